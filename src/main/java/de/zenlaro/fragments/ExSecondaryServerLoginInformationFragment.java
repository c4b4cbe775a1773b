/*
 * Edits the secondary server login and failover settings stored in SharedPreferencesAdapter. Views
 * are bound in onCreateView, and onStart fills them from the stored values each time the fragment
 * starts, which replaces any unsaved edits. The sign-in button checks the three address fields.
 * When they pass and the three numbers parse, it writes every field back and pops the back stack
 * down to and including the "root_fragment" entry.
 */
package de.zenlaro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.IPAddressValidator;
import de.zenlaro.util.SharedPreferencesAdapter;

public class ExSecondaryServerLoginInformationFragment extends Fragment {
    /**
     * Used with POP_BACK_STACK_INCLUSIVE, so the entry with this name is removed along with
     * everything above it; if no entry has this name, nothing is popped.
     */
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    private EditText mSecUserEditText;
    private EditText mSecPwEditText;

    private EditText mSecAddressEditText;
    private EditText mPrimaryFmvmsAddressEditText;
    private EditText mSecondaryFmvmsAddressEditText;
    private EditText mDeltaMulticastEditText;
    private EditText mDeltaPortEditText;
    private EditText mFailoverTimeoutEditText;

    private SharedPreferencesAdapter mPreferencesAdapter;
    private ExServerManager mExServerManager;

    private Button mSignInBtn;

    /**
     * These layouts show the errors set by editTextsAreValid under the matching address fields.
     */
    private TextInputLayout mSecAddressInputLayout;
    private TextInputLayout mPrimFmvmsAddressInputLayout;
    private TextInputLayout mSecFmvmsAddressInputLayout;

    public static ExSecondaryServerLoginInformationFragment newInstance() {
        return new ExSecondaryServerLoginInformationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);

        AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication) getActivity().getApplication();
        mPreferencesAdapter = application.getSharedPreferencesAdapter();
        mExServerManager = application.getExServerManager();

        // Shows the action bar's up button while this screen is visible, when the activity has an
        // action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.secondary_server_settings_layout, container, false);

        mPrimaryFmvmsAddressEditText = (EditText) rootView.findViewById(R.id.primaryFmvmsAddressEditText);
        mSecondaryFmvmsAddressEditText = (EditText) rootView.findViewById(R.id.secondaryFmvmsAddressEditText);
        mDeltaMulticastEditText = (EditText) rootView.findViewById(R.id.deltaToMulticastEditText);
        mDeltaPortEditText = (EditText) rootView.findViewById(R.id.deltaToPortEditText);
        mFailoverTimeoutEditText = (EditText) rootView.findViewById(R.id.failoverTimeountEditText);

        mSecUserEditText = (EditText) rootView.findViewById(R.id.userEditText);
        mSecPwEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        mSecAddressEditText = (EditText) rootView.findViewById(R.id.addressEditText);

        mSignInBtn = (Button) rootView.findViewById(R.id.loginButton);

        mSecAddressInputLayout = (TextInputLayout) rootView.findViewById(R.id.addresInputLayout);
        // No cast is needed because generic findViewById infers TextInputLayout from the field
        // type.
        mPrimFmvmsAddressInputLayout = rootView.findViewById(R.id.primFmvmsAddressInputLayout);
        mSecFmvmsAddressInputLayout = rootView.findViewById(R.id.secFmvmsAddressInputLayout);

        mSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username and password fields are not validated; an empty or non-numeric
                // delta, port or timeout leaves every stored setting as it was.
                if (editTextsAreValid()) {
                    String secUser = mSecUserEditText.getText().toString();
                    String secPw = mSecPwEditText.getText().toString();
                    String ipAddress = mSecAddressEditText.getText().toString();
                    String primFmvmsAddress = mPrimaryFmvmsAddressEditText.getText().toString();
                    String secFmvmsAddress = mSecondaryFmvmsAddressEditText.getText().toString();
                    int deltaMulticast;
                    int deltaPort;
                    int failoverTimeout;
                    try {
                        // Integer.parseInt accepts signed values such as "-5", so no range is
                        // checked for delta, port or timeout.
                        deltaMulticast = Integer.parseInt(mDeltaMulticastEditText.getText().toString());
                        deltaPort = Integer.parseInt(mDeltaPortEditText.getText().toString());
                        failoverTimeout = Integer.parseInt(mFailoverTimeoutEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // Reached only after all three numbers have parsed, so the settings are either
                    // all written or none are.
                    mPreferencesAdapter.setSecondaryServerUser(secUser);
                    mPreferencesAdapter.setSecondaryPassword(secPw);
                    mPreferencesAdapter.setSecondaryExServerIpAddress(ipAddress);
                    mPreferencesAdapter.setPrimaryFmvmsAddress(primFmvmsAddress);
                    mPreferencesAdapter.setSecondaaryFmvmsAddress(secFmvmsAddress);
                    mPreferencesAdapter.setDeltaIpAddress(deltaMulticast);
                    mPreferencesAdapter.setDeltaPort(deltaPort);
                    mPreferencesAdapter.setFailoverTimeout(failoverTimeout);

                    // Leaves this screen only after saving; a failed validation or parse keeps the
                    // user here.
                    getActivity().getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        mSecUserEditText.setText(mPreferencesAdapter.getSecondaryExServerUser());
        mSecPwEditText.setText(mPreferencesAdapter.getSecondaryExServerPassword());
        mSecAddressEditText.setText(mPreferencesAdapter.getSecondaryExServerIpAddress());
        mPrimaryFmvmsAddressEditText.setText(mPreferencesAdapter.getPrimaryFmvmsAddress());
        mSecondaryFmvmsAddressEditText.setText(mPreferencesAdapter.getSecondaryFmvmsAddress());
        // The stored ints are shown as decimal strings, for example 0 becomes "0", and they are
        // parsed back on sign-in.
        mDeltaMulticastEditText.setText(Integer.toString(mPreferencesAdapter.getDeltaIpAddress()));
        mDeltaPortEditText.setText(Integer.toString(mPreferencesAdapter.getDeltaPort()));
        mFailoverTimeoutEditText.setText(Integer.toString(mPreferencesAdapter.getFailoverTimeout()));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Checks all three address fields even after one fails, so every wrong field shows its error
     * at once. The secondary server accepts an IPv4 address or a DNS name, while both FMVMS
     * addresses must be IPv4.
     */
    private boolean editTextsAreValid() {
        boolean editTextsAreValid = true;
        boolean secondaryIpAddressIsValid = IPAddressValidator.validateIpv4(mSecAddressEditText.getText().toString());

        if (!secondaryIpAddressIsValid) {
            secondaryIpAddressIsValid = IPAddressValidator.validateDNSAddress(mSecAddressEditText.getText().toString());
        }

        if (!secondaryIpAddressIsValid) {
            mSecAddressInputLayout.setError(getResources().getString(R.string.serverAddressError));
            editTextsAreValid = false;
        } else {
            // Clears an error left over from an earlier failed attempt.
            mSecAddressInputLayout.setError(null);
        }

        boolean primaryFmvmsAddressIsValid = IPAddressValidator.validateIpv4(mPrimaryFmvmsAddressEditText.getText().toString());
        if (!primaryFmvmsAddressIsValid) {
            mPrimFmvmsAddressInputLayout.setError(getResources().getString(R.string.ipAddresError));
            editTextsAreValid = false;
        } else {
            mPrimFmvmsAddressInputLayout.setError(null);
        }

        boolean secondaryFmvmsAddressIsValid = IPAddressValidator.validateIpv4(mSecondaryFmvmsAddressEditText.getText().toString());
        if (!secondaryFmvmsAddressIsValid) {
            mSecFmvmsAddressInputLayout.setError(getResources().getString(R.string.ipAddresError));
            editTextsAreValid = false;
        } else {
            mSecFmvmsAddressInputLayout.setError(null);
        }

        return editTextsAreValid;
    }
}
