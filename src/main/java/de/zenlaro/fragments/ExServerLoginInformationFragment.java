/*
 * Builds the server login settings screen, filling every field from the shared
 * SharedPreferencesAdapter and writing most edits back to it, some as they are typed and the rest
 * on login. A radio group switches between user/password entry (AD) and a token sign-in. The token
 * sign-in opens OktaAuthFragment as a dialog, and that dialog hands an EZTVServerLoginToken back
 * through a Handler into onSuccess. While the stored mode is AUTH_TYPE.OKTA and a sign-in is in
 * effect, the address field is locked. onCreate must run before onCreateView because the view
 * setup reads mPreferencesAdapter.
 */
package de.zenlaro.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.util.TokenManager;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.IPAddressValidator;
import de.zenlaro.util.ModStringUtil;
import de.zenlaro.util.SharedPreferencesAdapter;

import org.json.JSONException;

public class ExServerLoginInformationFragment extends Fragment {

    public static final String TAG = ExServerLoginInformationFragment.class.getSimpleName();
    /**
     * Entry name popped with POP_BACK_STACK_INCLUSIVE on login, so that entry and everything
     * stacked above it, this fragment included, leave the back stack.
     */
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    /**
     * These wrappers show the error texts that checkValidity sets and that clearErrors and the
     * interval watcher remove.
     */
    TextInputLayout mUserInputLayout;
    TextInputLayout mPasswordInputLayout;
    TextInputLayout mAddressInputLayout;
    TextInputLayout mUpdateintervalInputLayout;

    private EditText mUserEditText;
    private EditText mPasswordEditText;
    private EditText mAddressEditText;
    private EditText mIntervalEditText;
    private CheckBox mDisplayChannelNumbersCheckBox;
    private CheckBox mSaveLoginCheckBox;
    private Button mLoginButton;
    private Button mOktaSignInButton;
    /**
     * The visibility of this icon serves as the signed-in flag: the sign-in button checks it to
     * act as logout, and the view setup checks it to decide whether to lock the address.
     */
    private ImageView mOktaSigninCheck;

    private TextView mUserTextView;
    private TextView mPasswordTextView;
    private RadioGroup mAuthenticationMode;
    private ExServerManager mExServerManager;
    private WebView mSamlLoginView;
    private SharedPreferencesAdapter mPreferencesAdapter;

    public static ExServerLoginInformationFragment newInstance() {
        return new ExServerLoginInformationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change builds a new instance and onCreate fetches the
        // adapter again.
        setRetainInstance(false);

        AndroidStreamPlayerApplication mobileServerPlayerApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();

        mPreferencesAdapter = mobileServerPlayerApplication.getSharedPreferencesAdapter();
        mExServerManager = mobileServerPlayerApplication.getExServerManager();

        // The action bar may be absent, so the up button is only enabled when one exists.
        if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exserver_login_info_layout, container, false);
        mOktaSigninCheck = (ImageView)view.findViewById(R.id.oktaSigninCheck);

        mOktaSignInButton = (Button)view.findViewById(R.id.oktaSigninButton);

        mAddressInputLayout = (TextInputLayout)view.findViewById(R.id.addressInputLayout);
        mUserInputLayout = (TextInputLayout)view.findViewById(R.id.userInputLayout);
        mPasswordInputLayout = (TextInputLayout)view.findViewById(R.id.passwordInputLayout);
        mUpdateintervalInputLayout = (TextInputLayout)view.findViewById(R.id.updateintervalInputLayout);


        mUserTextView = (TextView)view.findViewById(R.id.userTextView);
        mUserEditText = (EditText)view.findViewById(R.id.userEditText);
        mUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefilled from preferences; onStart and onPause write this text back, so the stored user
        // follows the field even without a login.
        mUserEditText.setText(this.mPreferencesAdapter.getExServerUser());

        // Runs clearErrors on every keystroke; it only removes messages once a field has become
        // valid and never adds new ones.
        mUserEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrors();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordTextView = (TextView)view.findViewById(R.id.passwordTextView);
        mPasswordEditText = (EditText)view.findViewById(R.id.passwordEditText);
        mPasswordEditText.setText(this.mPreferencesAdapter.getExServerPassword());
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrors();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        mAddressEditText = (EditText)view.findViewById(R.id.addressEditText);
        mAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mAddressEditText.setText(this.mPreferencesAdapter.getExServerIpAddress());
        mAddressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrors();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        mAuthenticationMode = (RadioGroup)view.findViewById(R.id.authenticationModeRadioGroup);
        // Registered before the initial check() below, so that first selection also runs this code
        // and sets field visibility and the address lock.
        mAuthenticationMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only radioAuthAD counts as local authentication; any other checked id shows the
                // token sign-in.
                boolean isLocalAuth = checkedId == R.id.radioAuthAD;

                if(isLocalAuth ){
                    mAddressEditText.setFocusableInTouchMode(true);
                    mAddressEditText.clearFocus();
                    // Hiding the token controls also hides the check icon, so the signed-in flag
                    // reads as false after switching to AD.
                    hideOktaSigninButton();
                } else {
                    mAddressEditText.clearFocus();

                    // lock the address editor while the stored authentication mode is Okta
                    if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
                        // Besides blocking touch focus, this installs a click listener that
                        // explains by toast why the address cannot be edited.
                        disenabledServerChangeForOkta();
                    } else {
                        // With AD still stored, choosing the token option leaves the address
                        // editable, so a server can be entered before signing in.
                        mAddressEditText.setFocusableInTouchMode(true);
                    }

                    // Besides showing the button, this reads the stored token and may set the
                    // signed-in icon and lock the address again.
                    showOktaSigninButton();
                }
            }
        });

        // Only AUTH_TYPE.OKTA selects the token radio; any other stored mode falls back to
        // radioAuthAD.
        if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA){
            mAuthenticationMode.check(R.id.radioAuthOkta);
        } else {
            mAuthenticationMode.check(R.id.radioAuthAD);
        }


        mIntervalEditText = (EditText)view.findViewById(R.id.updateIntervalEditText);
        mIntervalEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mIntervalEditText.setText(String.valueOf(mPreferencesAdapter.getExServerUpdateInterval()));
        mIntervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared first and set again only on bad input, so what is shown
                // always matches the current text.
                mUpdateintervalInputLayout.setError(null);
                try{
                    // Every valid keystroke is stored at once without pressing login. For example,
                    // typing "15" stores 1 and then 15. Both "0" and "abc" end in the catch, "0"
                    // through the explicit throw.
                    int newInterval = Integer.parseInt(s.toString());
                    if(newInterval>0){
                        mPreferencesAdapter.setExServerUpdateInterval(newInterval);
                    } else {
                        throw new NumberFormatException();
                    }

                } catch (NumberFormatException nfe){
                    mUpdateintervalInputLayout.setError(getResources().getString(R.string.updateIntervalError));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        mDisplayChannelNumbersCheckBox = (CheckBox)view.findViewById(R.id.displayChannelNumbersCheckBox);
        // The stored value is loaded before the listener is attached, so the initial setChecked
        // writes nothing back; later toggles save immediately.
        mDisplayChannelNumbersCheckBox.setChecked(mPreferencesAdapter.getExServerDisplayChannelnumber());
        mDisplayChannelNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // saving the display channel number states
                mPreferencesAdapter.setExServerDisplayChannelnumber(isChecked);
            }
        });

        mSaveLoginCheckBox = (CheckBox)view.findViewById(R.id.saveMyLoginCheckBox);
        mSaveLoginCheckBox.setChecked(mPreferencesAdapter.getExServerSaveLogin());

        if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
            mSaveLoginCheckBox.setChecked(mPreferencesAdapter.getExServerSaveLogin());
        }

        mSaveLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If setExServerSaveLogin throws JSONException, it is only logged, and the
                // checkbox keeps its new state.
                try {
                    // saving the save login state
                    mPreferencesAdapter.setExServerSaveLogin(isChecked);
                } catch (JSONException je) {
                    Log.e(TAG, " " + je.getMessage());
                }
            }
        });


        mOktaSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read at click time, and the sign-in dialog is opened for this
                // server.
                final String remoteServer = mAddressEditText.getText().toString();

                // An empty address blocks sign-in and unlocks the field so a server can be typed.
                if(remoteServer.isEmpty()){
                    mAddressEditText.setFocusableInTouchMode(true);
                    Toast.makeText(getContext(), R.string.oktaForceAddress, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // With the check icon visible the user is already signed in, so the same
                    // button logs out and unlocks the address instead of opening the dialog.
                    if(mOktaSigninCheck.getVisibility() == View.VISIBLE){
                        logout();
                        mAddressEditText.setFocusableInTouchMode(true);
                        return;
                    }
                }

                Log.v(TAG, "CREATING AUTH CLIENT");

                FragmentManager fm = getActivity().getSupportFragmentManager();
                OktaAuthFragment dialog = OktaAuthFragment
                        .newInstance(remoteServer, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                // message.obj must hold an EZTVServerLoginToken; a null token
                                // reaches onSuccess, which ignores it.
                                EZTVServerLoginToken loginToken = (EZTVServerLoginToken)message.obj;
                                onSuccess( loginToken);
                                return true;
                            }
                        }));
                dialog.show(fm, "okta_auth_fragment");
            }
        });

        // By this point the initial radio selection has already set the icon, so a stored valid
        // token keeps the address locked.
        if(mOktaSigninCheck.getVisibility() == View.VISIBLE){
            disenabledServerChangeForOkta();
        } else {
            mAddressEditText.setFocusableInTouchMode(true);
        }


        mLoginButton = (Button)view.findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // checkValidity puts error texts on the layouts; on false nothing is saved and
                    // the screen stays open.
                    if(checkValidity()){
                        final String newIpAddress = mAddressEditText.getText().toString();

                        // An interval that does not parse throws here, and the outer catch skips
                        // every later save and the back stack pop.
                        int newUpdateInterval = Integer.parseInt(mIntervalEditText.getText().toString());

                        // User and password were written from the fields in onStart, so these
                        // stored values are compared against what was typed since this screen
                        // started.
                        String curIpAddressValue = mPreferencesAdapter.getExServerIpAddress();
                        String curPassword = mPreferencesAdapter.getExServerPassword();
                        String curUser  = mPreferencesAdapter.getExServerUser();

                        final String newPassword = mPasswordEditText.getText().toString();
                        final String newUser = mUserEditText.getText().toString();
                        MainActivity mainActivity = (MainActivity)getActivity();

                        boolean isLocalAuth = (mAuthenticationMode.getCheckedRadioButtonId() == R.id.radioAuthAD);

                        if( isLocalAuth ){
                            // compare the values
                            if(!curIpAddressValue.equals(newIpAddress) || !curPassword.equals(newPassword) || !curUser.equals(newUser)){
                                // seem to be different
                                // Update the ExServer Login information
                                mPreferencesAdapter.setExServerSettings(newUser, newPassword, newIpAddress, true, newUpdateInterval);
                                getActivity().getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                // Reset the live channel view to the root of its stack
                                mainActivity.setLiveChannelViewToRoot();
                            } else {
                                // Unchanged credentials are still saved when the previous mode was
                                // AUTH_TYPE.OKTA, so switching back to AD takes effect. The mode
                                // check reads the old value because the new mode is only stored
                                // further down.
                                if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
                                    mPreferencesAdapter.setExServerSettings(newUser, newPassword, newIpAddress, true, newUpdateInterval);
                                    mainActivity.setLiveChannelViewToRoot();
                                }

                                getActivity().getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } else {
                            // remove local securiy credential
                            mUserEditText.setText("");
                            mPasswordEditText.setText("");
                            mPreferencesAdapter.setExServerUser("");
                            mPreferencesAdapter.setExServerPassword("");
                        }

                        // save the authentication mode
                        mPreferencesAdapter.setAuthenticationMode((mAuthenticationMode.getCheckedRadioButtonId() == R.id.radioAuthAD) ? AUTH_TYPE.AD : AUTH_TYPE.OKTA);


                        // exits this fragment
                        getActivity().getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } catch( Exception e){
                    // handles the wrong input
                }

            }
        });

        return view;
    }

    /**
     * Called with the dialog's result; a null token changes nothing. The steps run in order: mark
     * the UI as signed in, store the token with the current address and interval, store the mode
     * from the radio, and then lock or unlock the address.
     */
    public void onSuccess( EZTVServerLoginToken loginToken){
        // save token, remote server and login state to shared preferences
        if (loginToken != null){
           String  remoteServer = mAddressEditText.getText().toString();

           onOktaLoggedIn();

            int newUpdateInterval = getTypedOrStoredInterval();
            mPreferencesAdapter.setExServerSettings(loginToken, remoteServer,true, newUpdateInterval);

            // This path is only reachable from the token button, which is visible only when the
            // token radio is checked, so this normally stores AUTH_TYPE.OKTA.
            mPreferencesAdapter.setAuthenticationMode((mAuthenticationMode.getCheckedRadioButtonId() == R.id.radioAuthAD) ? AUTH_TYPE.AD : AUTH_TYPE.OKTA);

            if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
                disenabledServerChangeForOkta();
            } else {
                mAddressEditText.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Removes all WebView cookies so the next sign-in starts without a session, then stores empty
     * user and password while keeping the address and interval.
     */
    private void logout() {

        // clear cookies and stored credentials
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().removeAllCookie();

        final String newIpAddress = mAddressEditText.getText().toString();
        int newUpdateInterval = getTypedOrStoredInterval();
         mPreferencesAdapter.setExServerSettings("", "", newIpAddress, true, newUpdateInterval);

        mOktaSignInButton.setText(R.string.signinWithOkta);
        // Hiding the icon clears the signed-in flag, so the next click on the button opens the
        // sign-in dialog again.
        mOktaSigninCheck.setVisibility(View.GONE);

        // Stops the token refresh that TokenManager would otherwise keep running after logout.
        TokenManager.getInstance().cancelRefreshToken();
    }

    /**
     * Sets the signed-in flag read by the sign-in button and the view setup, and relabels the
     * button as logout.
     */
    private void onOktaLoggedIn(){
        mOktaSigninCheck.setVisibility(View.VISIBLE);
        mOktaSignInButton.setText(R.string.logoutFromOkta);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the host activity from finishing when a touch lands outside its window.
        getActivity().setFinishOnTouchOutside(false);
        // Stores the typed user and password when the screen starts; onPause repeats this, so the
        // text survives leaving without a login, even in token mode where the fields are hidden.
        getExServerUserAndPassForAD();
    }

    @Override
    public void onPause() {
        super.onPause();
        getExServerUserAndPassForAD();
    }

    private int getTypedOrStoredInterval() {
        try {
            return Integer.parseInt(mIntervalEditText.getText().toString());
        } catch (NumberFormatException nfe) {
            return mPreferencesAdapter.getExServerUpdateInterval();
        }
    }

    private void getExServerUserAndPassForAD(){
        mPreferencesAdapter.setExServerUser(mUserEditText.getText().toString());
        mPreferencesAdapter.setExServerPassword(mPasswordEditText.getText().toString());
    }

    /**
     * Takes away touch focus so the keyboard cannot open on the address. Calling
     * setFocusableInTouchMode(true) elsewhere unlocks it again.
     */
    private void disenabledServerChangeForOkta() {
        mAddressEditText.clearFocus();
        mAddressEditText.setFocusableInTouchMode(false);
        mAddressEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.oktaEditAddress, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the user and password fields, then decides from the stored token whether the button
     * acts as sign-in or logout.
     */
    private void showOktaSigninButton() {
        mOktaSignInButton.setVisibility(View.VISIBLE);
        mUserEditText.setVisibility(View.GONE);
        mUserTextView.setVisibility(View.GONE);
        mPasswordEditText.setVisibility(View.GONE);
        mPasswordTextView.setVisibility(View.GONE);
        mPasswordInputLayout.setVisibility(View.GONE);

        // check if there's already called login for okta
        try {
            // Parsing the stored token can throw JSONException, which is handled below like a
            // missing token.
            EZTVServerLoginToken loginToken = mPreferencesAdapter.getExServerToken();
            // A null token or one whose isValid is false leaves the icon hidden, so the button
            // offers sign-in.
            if (loginToken!=null && loginToken.isValid()) {

                onOktaLoggedIn();

                // The address is locked only when the stored mode is already AUTH_TYPE.OKTA, so a
                // valid token alone does not lock it.
                if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
                    disenabledServerChangeForOkta();
                } else {
                    mAddressEditText.setFocusableInTouchMode(true);
                }
            } else {
                mOktaSigninCheck.setVisibility(View.GONE);
            }
        } catch (JSONException je) {
            Log.e(TAG, " " + je.getMessage() );
            mOktaSigninCheck.setVisibility(View.GONE);
        }

    }

    /**
     * Also hides the signed-in icon, so returning to the token option must read the stored token
     * again to restore it.
     */
    private void hideOktaSigninButton() {
        mOktaSigninCheck.setVisibility(View.GONE);
        mOktaSignInButton.setVisibility(View.GONE);
        mUserEditText.setVisibility(View.VISIBLE);
        mUserTextView.setVisibility(View.VISIBLE);
        mPasswordEditText.setVisibility(View.VISIBLE);
        mPasswordTextView.setVisibility(View.VISIBLE);
        mPasswordInputLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Only ever removes errors, field by field. For example, user "a b" keeps its error until the
     * space is gone, and an address clears only once validateIpv4 or validateDNSAddress accepts
     * it.
     */
    private void clearErrors() {
        if(!ModStringUtil.isNullOrEmpty(mUserEditText.getText().toString())  &&  !mUserEditText.getText().toString().contains(" "))
            mUserInputLayout.setError(null);
        if(!ModStringUtil.isNullOrEmpty(mAddressEditText.getText().toString()) &&
                ( IPAddressValidator.validateIpv4( mAddressEditText.getText().toString() ) || IPAddressValidator.validateDNSAddress( mAddressEditText.getText().toString() ) ) )
            mAddressInputLayout.setError(null);
        if(!ModStringUtil.isNullOrEmpty(mPasswordEditText.getText().toString()))
            mPasswordInputLayout.setError(null);
    }

    /**
     * Checks only user and address; the password is never checked. An empty user passes because
     * only a space fails it, so an empty user with an address that validateIpv4 accepts returns
     * true.
     */
    private boolean checkValidity() {
        boolean result  = true;

        if(mUserEditText.getText().toString().contains(" ")) {
            mUserInputLayout.setError(getResources().getString(R.string.user) );
            result = false;
        } else {
            mUserInputLayout.setError(null);
        }

        if (!ModStringUtil.isNullOrEmpty(mAddressEditText.getText().toString()) &&
                (IPAddressValidator.validateIpv4(mAddressEditText.getText().toString()) ||
                        IPAddressValidator.validateDNSAddress(mAddressEditText.getText().toString()))) {
            mAddressInputLayout.setError(null);
        }
        else {
            mAddressInputLayout.setError(getResources().getString(R.string.serverAddressError));
            result = false;
        }

        return result;
    }
}
