/*
 * Builds and drives a settings screen: onCreateView inflates the layout, fills every control from
 * the shared SharedPreferencesAdapter, and attaches listeners that write user changes straight
 * back to that adapter. The stored dynamic-channels flag decides whether the SAP multicast address
 * and port fields are editable. The Apply button is enabled only for a valid address and port that
 * differ from the stored pair. Lifecycle callbacks come in pairs: onCreate registers with the
 * adapter and onDestroy unregisters, onResume registers an RSSI broadcast receiver that onPause
 * removes, and onStart starts signal-strength listening that onPause stops. A background task
 * fills the device-info text with an IPv4 address and the network type, and holding that text for
 * five seconds opens a password fragment.
 */
package de.zenlaro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.util.IPAddressValidator;
import de.zenlaro.util.NetUtil;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with the preferences adapter as a server-settings listener; of the four
 * callbacks only the pro-license one changes the screen, the others are empty.
 */
public class PreferencesFragment extends Fragment
        implements
        SharedPreferencesAdapter.OnSharedPreferencesAdapterExServerSettingsChange {

    /**
     * Log tag used for every Log call in this class.
     */
    public static final String TAG = "PreferencesFragment";

    /**
     * Every detail fragment pushed from this screen goes onto the back stack under this same name,
     * so back navigation returns here.
     */
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    /**
     * Network snapshot taken in onCreate and replaced by checkForNetworkConnectivity;
     * writeIpAddressToDeviceInfoAsync decides between a lookup and the no-network text from it and
     * takes the shown type name from it.
     */
    NetworkInfo mNetworkInfo;
    private TextView mDeviceInfoTextView;
    private Button mEditLoginButton;
    private EditText mSapPortEditText;
    private Button mUseDefaultButton;
    private Button mApplyCustomButton;
    private TextView mAppVersionTextView;
    private EditText mPlayerbufferMsEditText;
    private CheckBox mDisplayDynamicChannelsCheckBox;
    private CheckBox mUseCellularDataCheckBox;
    private EditText mMulticastAddressEditText;
    /**
     * Application-wide adapter fetched in onCreate; all listeners read and write preferences
     * through it, so it must be set before onCreateView runs.
     */
    private SharedPreferencesAdapter mPreferencesAdapter;
    private TextInputLayout mSapPortTextInput;
    private TextInputLayout mSapMulticastTextInput;
    private CheckBox mUseSecondaryExServerCheckBox;
    private Button mEditSecondaryLoginButton;
    private CheckBox mUseDeviceDecoderCheckBox;
    private CheckBox mDisplayMulticastChannelsCheckBox;
    /**
     * Radio group holding the standalone or server choice; standalone hides
     * mEztvServerSettingsGroup.
     */
    private RadioGroup mOperationMode;
    private LinearLayout mEztvServerSettingsGroup;
    private EditText mNtpServerEditText;

    public PreferencesFragment() {
        // Required empty public constructor
    }

    public static PreferencesFragment newInstance() {
        PreferencesFragment fragment = new PreferencesFragment();
        return fragment;
    }

    /**
     * Casts the host to MainActivity, so this fragment only works inside that activity; called
     * right after each detail fragment transaction is committed so the activity can react to the
     * detail view.
     */
    private void openDetailSettingsView() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.didOpenDetailSettingsView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept across configuration changes, so SAP field contents come back
        // through the bundle written in onSaveInstanceState.
        setRetainInstance(false);
        AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication) getActivity().getApplication();
        mPreferencesAdapter = application.getSharedPreferencesAdapter();
        // Registration that onDestroy undoes; from here on
        // onSharedPreferencesAdapterExServerProLicense may be called, possibly before any view
        // exists.
        mPreferencesAdapter.addOnSharedPreferencesAdapterExServerSettingsChange(this);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null when no network is active; writeIpAddressToDeviceInfoAsync checks for null
        // before using it.
        mNetworkInfo = connectivityManager.getActiveNetworkInfo();

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate so the adapter stops calling back into a destroyed
        // fragment.
        mPreferencesAdapter.removeOnSharedPreferencesAdapterExServerSettingsChange(this);
        // The NTP server text is persisted only here, on destroy, rather than on each keystroke
        // like the player buffer field.
        mPreferencesAdapter.setNtpServer(mNtpServerEditText.getText().toString());
    }

    private void setStandaloneMode(boolean cond) {
        // Convenience overload that also persists the chosen mode.
        setStandaloneMode(cond, true);
    }

    /**
     * cond true means standalone: the server settings group becomes GONE, otherwise VISIBLE;
     * writeSettings false changes only the visibility and leaves the stored mode alone.
     */
    private void setStandaloneMode(boolean cond, boolean writeSettings) {
        int val = cond ? View.GONE : View.VISIBLE;
        mEztvServerSettingsGroup.setVisibility(val);
        if (writeSettings) {
            mPreferencesAdapter.setStandaloneMode(cond);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.preferences_layout, container, false);

        mDeviceInfoTextView = rootView.findViewById(R.id.deviceInfoTextView);
        // This listener implements the five-second hold that opens the tech mode password screen.
        mDeviceInfoTextView.setOnTouchListener(mOnDeviceInfoTouchListener);
        mEditLoginButton = rootView.findViewById(R.id.editLoginButton);
        mDisplayDynamicChannelsCheckBox =
                rootView.findViewById(R.id.displayDynamicChannelsCheckBox);
        mUseCellularDataCheckBox = rootView.findViewById(R.id.useCellurlarDataCheckBox);
        mMulticastAddressEditText = rootView.findViewById(R.id.sapMulticastAddressEditText);
        // Both SAP fields use plain text input with suggestions off, so the keyboard allows any
        // characters and validation happens in the text watchers below.
        mMulticastAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mSapPortEditText = rootView.findViewById(R.id.sapPortEditText);
        mSapPortEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mApplyCustomButton = rootView.findViewById(R.id.applyCustomSapSettingsButton);
        mUseDefaultButton = rootView.findViewById(R.id.useDefaultAddressAndPortButton);
        mAppVersionTextView = rootView.findViewById(R.id.appVersionTextView);
        mPlayerbufferMsEditText = rootView.findViewById(R.id.playerbufferMsEditText);
        mUseDeviceDecoderCheckBox = rootView.findViewById(R.id.useDeviceDecoderCheckBox);
        mDisplayMulticastChannelsCheckBox =
                rootView.findViewById(R.id.displayMulticastChannelsCheckBox);
        mSapPortTextInput = rootView.findViewById(R.id.sapPortInputLayout);
        mSapMulticastTextInput = rootView.findViewById(R.id.sapMulticastInputLayout);
        mOperationMode = rootView.findViewById(R.id.operationModeRadioGroup);
        mEztvServerSettingsGroup = rootView.findViewById(R.id.ezTvServerSettings);
        mNtpServerEditText = rootView.findViewById(R.id.ntpServerEditText);

        // The saved mode is applied before the change listener is attached, so this initial check
        // does not trigger the listener; in the else branch the group keeps the visibility it had
        // when inflated.
        if (mPreferencesAdapter.getStandaloneMode()) {
            mOperationMode.check(R.id.radioStandalone);
            setStandaloneMode(true);
        } else {
            mOperationMode.check(R.id.radioUseExServer);
        }

        // Attached after the initial check, so it only reacts to later selections.
        mOperationMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                boolean standAlone;
                // Any id other than the standalone button counts as server mode and makes the
                // settings group visible again.
                if (i == R.id.radioStandalone) {
                    standAlone = true;
                } else {
                    standAlone = false;
                }
                setStandaloneMode(standAlone);
            }
        });

        // When the SSL-only flag is set, the dynamic channels checkbox is disabled so the user
        // cannot toggle it.
        boolean useSslOnly = mPreferencesAdapter.getUseSslOnly();

        // Shown checked only if the stored flag and the pro license are both true; for example, a
        // stored true without a license shows unchecked while the stored value stays unchanged.
        mDisplayDynamicChannelsCheckBox.setChecked(
                mPreferencesAdapter.getEnableDynamicChannels() &&
                        mPreferencesAdapter.getPlayerProLicense()
        );
        mDisplayDynamicChannelsCheckBox.setEnabled(!useSslOnly);
        mUseCellularDataCheckBox.setChecked(
                mPreferencesAdapter.getAllowCellularDataUse());
        // Loads the stored buffer size; the watcher added further down is not attached yet, so
        // this does not write the value back.
        mPlayerbufferMsEditText.setText(Integer.valueOf(
                mPreferencesAdapter.getPlayerbufferMs()).toString());
        mUseDeviceDecoderCheckBox
                .setChecked(
                        mPreferencesAdapter.getShallUseDeviceDecoderIfPossible()
                );
        mDisplayMulticastChannelsCheckBox.setChecked(
                mPreferencesAdapter.getShallDisplayMulticastChannels() &&
                        mPreferencesAdapter.getPlayerProLicense()
        );

        mNtpServerEditText.setText(mPreferencesAdapter.getNtpServer());

        // Replaces the content of flContainer with the primary login fragment under a tag and
        // pushes it to the back stack, then notifies the activity.
        mEditLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExServerLoginInformationFragment fragment = ExServerLoginInformationFragment.newInstance();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.flContainer, fragment, "ExServerLoginInformationFragment");
                ft.addToBackStack(BACK_STACK_ROOT_TAG);
                ft.commit();
                openDetailSettingsView();
            }
        });

        mDisplayDynamicChannelsCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // With a license the new state is stored; without one, a check is
                                // undone by setChecked(false), which calls this listener again
                                // with false and only recomputes the SAP controls, so the
                                // preference is never written.
                                if (mPreferencesAdapter.getPlayerProLicense()) {
                                    mPreferencesAdapter.setEnableDynamicChannels(isChecked);

                                } else {
                                    if (isChecked) {
                                        mDisplayDynamicChannelsCheckBox.setChecked(false);
                                        Toast.makeText(getActivity(), R.string.only_pro,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                // Recomputes SAP control state from the stored preference, not
                                // from the checkbox, so it follows whatever was actually saved.
                                enableDisableSapSettings();
                            }
                        }
                );


        mUseCellularDataCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Stored immediately with no license or other condition.
                                mPreferencesAdapter.setAllowCellularDataUse(isChecked);
                            }
                        }

                );


        mMulticastAddressEditText
                .addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Runs on every edit, including programmatic setText calls, so the
                                // Apply button tracks the field contents as they change.
                                enableDisableSapSettings();
                                // A null error clears the message on the input layout; any invalid
                                // text shows the multicast error.
                                if (validateMulticastAddressString(s.toString())) {
                                    mSapMulticastTextInput.setError(null);
                                } else {
                                    mSapMulticastTextInput.setError(getResources().getString(R.string.multicastError));
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        }
                );


        mSapPortEditText
                .addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Same pattern as the address watcher: refresh the button state,
                                // then show or clear the port error.
                                enableDisableSapSettings();
                                if (validatePortString(s.toString())) {
                                    mSapPortTextInput.setError(null);
                                } else {
                                    mSapPortTextInput.setError(getResources().getString(R.string.validPort));
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        }
                );

        mApplyCustomButton
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Stores the pair only when both fields are valid; afterwards the
                                // fields equal the stored values, so enableDisableCustomButton
                                // disables Apply again.
                                String address = mMulticastAddressEditText.getText().toString();
                                String port = mSapPortEditText.getText().toString();
                                boolean validAddress = validateMulticastAddressString(address);
                                boolean validPort = validatePortString(port);
                                if (validAddress &&
                                        validPort) {
                                    // parseInt cannot fail here because validatePortString has
                                    // just parsed the same string.
                                    mPreferencesAdapter.setSapMulticastAddressAndPort(address,
                                            Integer.parseInt(port));
                                }
                                enableDisableCustomButton();
                            }
                        }
                );

        mUseDefaultButton
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Each setText fires the text watchers before the defaults are
                                // stored; the final enableDisableCustomButton call then sees
                                // fields matching the stored pair and disables Apply.
                                mMulticastAddressEditText.setText(sDEFAULT_SAP_MULTICAST_ADDRESS);
                                mSapPortEditText.setText(String.valueOf(sDEFAULT_SAP_PORT));
                                mPreferencesAdapter.setSapMulticastAddressAndPort(
                                        sDEFAULT_SAP_MULTICAST_ADDRESS, sDEFAULT_SAP_PORT);
                                enableDisableCustomButton();
                            }
                        }
                );

        // On first creation the fields come from preferences; on recreation they come from the
        // bundle, which onSaveInstanceState filled with the stored values, so unapplied edits are
        // not carried over.
        if (savedInstanceState == null) {
            mSapPortEditText.setText(String.valueOf(
                    mPreferencesAdapter.getSapAnnouncementPort()));

            mMulticastAddressEditText.setText(mPreferencesAdapter.
                    getMulticastAddressSapAnnouncements());
        } else {
            // The watchers are already attached, so these restored values are validated and update
            // the button state.
            mMulticastAddressEditText.setText(savedInstanceState.
                    getString(
                            cSAP_MULTICAST_ADDRESS_EDITTEXT_CONTENT_TAG
                    )
            );
            mSapPortEditText.setText(String.valueOf(savedInstanceState.
                    getInt(
                            cSAP_PORT_EDITTEXT_CONTENT_TAG
                    )));
        }


        try {
            // Flag 0 asks for the basic package info only, which is enough to read versionName.
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);

            String appVersionString = packageInfo.versionName;
            String[] separatedStrings = appVersionString.split("\\.", 0);
            String appVersionSubStr =
                    separatedStrings[0] + "." +
                            separatedStrings[1] + "." +
                            separatedStrings[2] + "." +
                            separatedStrings[3];

            mAppVersionTextView.setText(appVersionSubStr);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, " " + e.getMessage());
            mAppVersionTextView.setText("Error receiving version string!");
        }


        mPlayerbufferMsEditText
                .addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                try {
                                    // Each keystroke parses the whole field: typing 2, 25, 250
                                    // stores 2, then 25, then 250; empty or non-numeric text is
                                    // ignored, so the last valid number stays stored.
                                    int bufferSize = Integer.parseInt(s.toString());
                                    mPreferencesAdapter.setPlayerBufferMs(bufferSize);
                                } catch (Exception e) {
                                    // the value was not a number
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        }
                );

        // Run once after both SAP fields are filled, so the first comparison against the stored
        // pair uses the loaded text.
        enableDisableSapSettings();

        // Its checked state is set in onResume, not here, and that setChecked call runs the
        // listener below when the state changes.
        mUseSecondaryExServerCheckBox = rootView.findViewById(R.id.useSecondaryExServerCheckBox);

        mUseSecondaryExServerCheckBox.
                setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // With a license the edit button follows the checkbox, and
                                // unchecking removes the secondary server settings; CompoundButton
                                // only calls this on an actual change, so setting an already
                                // unchecked box to false removes nothing.
                                if (mPreferencesAdapter.getPlayerProLicense()) {
                                    mEditSecondaryLoginButton.setEnabled(isChecked);
                                    if (!isChecked) {
                                        mPreferencesAdapter.removeSecondaryServerSettings();
                                    }
                                } else {
                                    // Without a license a check is reverted, and the reverting
                                    // call comes back here with false and does nothing further.
                                    if (isChecked) {
                                        Toast.makeText(getActivity(), R.string.only_pro,
                                                Toast.LENGTH_LONG).show();
                                        mUseSecondaryExServerCheckBox.setChecked(false);
                                    }
                                }
                            }
                        }
                );

        // Looked up after the listener above that uses it; that listener only fires on later state
        // changes, by which time this field is set.
        mEditSecondaryLoginButton = rootView.findViewById(R.id.editSecondaryLoginButton);
        mEditSecondaryLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the primary login button, this transaction adds the fragment without a
                // tag.
                ExSecondaryServerLoginInformationFragment fragment = ExSecondaryServerLoginInformationFragment.newInstance();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.flContainer, fragment);
                ft.addToBackStack(BACK_STACK_ROOT_TAG);
                ft.commit();
                openDetailSettingsView();
            }
        });

        mUseDeviceDecoderCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Stored immediately with no license check.
                                mPreferencesAdapter.setShallUseDeviceDecoderIfPossible(isChecked);
                            }
                        }
                );

        mDisplayMulticastChannelsCheckBox
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Same license gate as dynamic channels, but without recomputing
                                // the SAP controls.
                                if (mPreferencesAdapter.getPlayerProLicense()) {
                                    mPreferencesAdapter.setShallDisplayMulticastChannels(isChecked);
                                } else {
                                    if (isChecked) {
                                        mDisplayMulticastChannelsCheckBox.setChecked(false);
                                        Toast.makeText(getActivity(), R.string.only_pro,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                );

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the host activity finish when the user touches outside its window, which takes
        // effect when the activity is shown with a dialog-style window.
        getActivity().setFinishOnTouchOutside(true);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The registered listener only logs the strength; onPause sets LISTEN_NONE.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // Refreshes the device info each time the fragment becomes visible.
        writeIpAddressToDeviceInfoAsync();
    }


    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.preferencesDialogActivityTitle);


        // Read again on every resume because a detail fragment may have changed the secondary
        // server; a change here runs the checkbox listener above.
        mUseSecondaryExServerCheckBox.setChecked(mPreferencesAdapter.isSecondaryExServerSet());
        mEditSecondaryLoginButton.setEnabled(mPreferencesAdapter.isSecondaryExServerSet());
        mUseSecondaryExServerCheckBox.setEnabled(true);

        // Each RSSI change broadcast reruns the device info lookup; registered here and removed in
        // onPause so the receiver exists only while the fragment is resumed.
        getActivity().registerReceiver(
                mNetworkConnectivityReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        // Tells MainActivity that this screen is in front again, for example after back from a
        // detail fragment.
        returnToPreferenceFragment();
    }


    private void returnToPreferenceFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.didReturnToPreferenceFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must match the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(mNetworkConnectivityReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the signal-strength updates started in onStart.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the stored preference values rather than the field text, so a recreated fragment
        // shows the last applied pair.
        outState.putInt(cSAP_PORT_EDITTEXT_CONTENT_TAG,
                mPreferencesAdapter.getSapAnnouncementPort());

        outState.putString(cSAP_MULTICAST_ADDRESS_EDITTEXT_CONTENT_TAG,
                mPreferencesAdapter.getMulticastAddressSapAnnouncements());
    }

    /**
     * Accepts only decimal integers from 0 to 65535 inclusive: 9875 and 0 pass, while 70000, -1,
     * an empty string and 12a fail, the last two through NumberFormatException.
     */
    private boolean validatePortString(String s) {
        boolean numberValid = false;
        int SAPPort = -1;
        try {
            SAPPort = Integer.parseInt(s);
            numberValid = true;
        } catch (NumberFormatException nfe) {
            numberValid = false;
        }
        if (numberValid && SAPPort >= 0 && SAPPort <= 0xFFFF) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validateMulticastAddressString(String s) {
        // Delegates entirely to IPAddressValidator.validateIpv4Multicast.
        return IPAddressValidator.validateIpv4Multicast(s);
    }

    /**
     * Enables Apply only if both fields are valid, the pair differs from the stored one, and the
     * dynamic channels checkbox is checked; for example, stored port 9875 with 9876 typed and a
     * valid address enables it.
     */
    private void enableDisableCustomButton() {
        String address = mMulticastAddressEditText.getText().toString();
        String port = mSapPortEditText.getText().toString();
        String currentAddress = mPreferencesAdapter.getMulticastAddressSapAnnouncements();
        // The comparison is between strings, so a typed 09875 differs from stored 9875 and enables
        // Apply even though parseInt yields the same number.
        String currentPort = String.valueOf(mPreferencesAdapter.getSapAnnouncementPort());
        boolean validAddress = validateMulticastAddressString(address);
        boolean validPort = validatePortString(port);

        if (
                validAddress &&
                        validPort &&
                        !(address.equals(currentAddress) && port.equals(currentPort)) &&
                        mDisplayDynamicChannelsCheckBox.isChecked()
                ) {
            mApplyCustomButton.setEnabled(true);
        } else {
            mApplyCustomButton.setEnabled(false);
        }
    }

    /**
     * Sets the four SAP controls from the stored dynamic channels flag, then hands Apply to
     * enableDisableCustomButton; the order matters because the line above Apply's narrowing
     * enables it unconditionally when the flag is true.
     */
    private void
    enableDisableSapSettings() {
        boolean toggleData = mPreferencesAdapter.getEnableDynamicChannels();
        mMulticastAddressEditText.setEnabled(toggleData);
        mSapPortEditText.setEnabled(toggleData);
        mApplyCustomButton.setEnabled(toggleData);
        mUseDefaultButton.setEnabled(toggleData);

        enableDisableCustomButton();
    }

    /**
     * Refreshes mNetworkInfo, logs the connection type, and for Wi-Fi logs the level and address,
     * then logs every non-loopback address of every interface; a SocketException ends the listing
     * without a message.
     */
    private void checkForNetworkConnectivity() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            switch (mNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    Log.d(TAG, "Connection is TYPE_WIFI");
                    calculateWifiLevel();
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    Log.d(TAG, "Connection is TYPE_MOBILE");
                    break;
                default:
                    // intentionally left blank
            }
        } else {
            Log.d(TAG, "Network is not connected!");
        }
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface i = networkInterfaces.nextElement();
                Log.d(TAG, "networkInterfaces: " + i.toString());
                Enumeration<InetAddress> addresses = i.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        Log.d(TAG, "ip addresses: " + addr.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException ex) {
        }
    }

    /**
     * calculateSignalLevel sorts the RSSI into 5 buckets, 0 to 4; -1 is logged when there is no
     * connection info.
     */
    private void calculateWifiLevel() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int wifiLevel = -1;
        if (wifiInfo != null) {
            int numberOfLevels = 5;
            wifiLevel =
                    WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        }
        Log.d(TAG, "calculated wifi level: " + wifiLevel);

        // The int keeps the first octet in its lowest byte, so the masks below take bytes from low
        // to high; for example 0x0100A8C0 becomes C0, A8, 00, 01, which is 192.168.0.1.
        int wifiIpAddressInt =
                wifiManager.getConnectionInfo().getIpAddress();
        try {
            InetAddress wifiInetIpaddress = InetAddress.getByAddress(
                    new byte[]{
                            (byte) (wifiIpAddressInt & 0xFF),
                            (byte) ((wifiIpAddressInt >> 8) & 0xFF),
                            (byte) ((wifiIpAddressInt >> 16) & 0xFF),
                            (byte) ((wifiIpAddressInt >> 24) & 0xFF)
                    }
            );
            Log.d(TAG, "wifi ip-address: " + wifiInetIpaddress.getHostAddress());
        } catch (UnknownHostException e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Shows the no-network text right away if the snapshot is null or disconnected; otherwise
     * looks up the address on a background thread and sets the text on the main thread in
     * onPostExecute.
     */
    private void writeIpAddressToDeviceInfoAsync() {
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            // initiate AsyncTask; params don't do anything useful
            AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        String ipStr = "";
                        //this is needed as the used device might have multiple network options:
                        //usb, ethernet, wifi, vpn, ...
                        NetUtil NU = new NetUtil(getActivity());
                        // If NetUtil finds no Wi-Fi or Ethernet interface, the error text is shown
                        // instead of an address.
                        NetworkInterface NI = NU.getFirstWifiOrEthernetInterface();
                        if(NI != null) {
                            for (Enumeration<InetAddress> ips = NI.getInetAddresses(); ips.hasMoreElements(); ) {
                                InetAddress aip = ips.nextElement();
                                if(aip instanceof Inet4Address) {
                                    // The loop overwrites ipStr, so the last IPv4 address in the
                                    // enumeration wins; with no IPv4 address the text starts with
                                    // an empty address before the slash.
                                    ipStr = aip.getHostAddress();
                                }
                            }
                        } else {
                            return "Error retrieving local InetAddress";
                        }
                        String deviceInfo = ipStr + " / " + mNetworkInfo.getTypeName();
                        return deviceInfo;
                    } catch (Exception e) {
                        return "Error retrieving local InetAddress";
                    }
                }

                // this is called when doInBackground(...) finishes
                @Override
                protected void onPostExecute(String outMess) {
                    mDeviceInfoTextView.setText(outMess);
                }
            };
            asyncTask.execute("");
        } else {
            // Shown without starting a background task.
            mDeviceInfoTextView.setText(R.string.noNetworkConnection);
        }
    }

    /**
     * Only logs each new signal strength and passes it to the superclass; nothing on screen
     * changes.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "onSignalStrengthChanged: " + signalStrength.toString());
            super.onSignalStrengthsChanged(signalStrength);
        }
    };

    /**
     * Registered for RSSI changes in onResume, so every Wi-Fi signal change refreshes the device
     * info text.
     */
    private BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            writeIpAddressToDeviceInfoAsync();
        }
    };

    /**
     * Bundle keys used by onSaveInstanceState and onCreateView to carry the SAP port and address
     * across recreation.
     */
    public static final String cSAP_PORT_EDITTEXT_CONTENT_TAG =
            "sapPortEditTextContentTag";
    public static final String cSAP_MULTICAST_ADDRESS_EDITTEXT_CONTENT_TAG =
            "sapMulticastAddressEditTextContentTag";

    /**
     * Default port and address written to both fields and to preferences by the Use Default
     * button.
     */
    public static final int sDEFAULT_SAP_PORT = 9875;
    public static final String sDEFAULT_SAP_MULTICAST_ADDRESS = "224.2.127.254";

    // holding the device info text for 5 seconds opens the tech mode password prompt
    private View.OnTouchListener mOnDeviceInfoTouchListener =
            new View.OnTouchListener() {

                // Holds the executor of the current press; each ACTION_DOWN replaces it, and
                // shutdownNow cancels a prompt that has not run yet.
                private ScheduledExecutorService mSceduledPasswordExecutor;

                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    switch (event.getAction()) {

                        // Shuts down any earlier executor first so an old press cannot fire, then
                        // schedules the password fragment to open five seconds after the press
                        // begins.
                        case MotionEvent.ACTION_DOWN:
                            Log.d(TAG, "Action_Down");
                            if (mSceduledPasswordExecutor != null) {
                                mSceduledPasswordExecutor.shutdownNow();
                            }
                            mSceduledPasswordExecutor =
                                    Executors.newSingleThreadScheduledExecutor();
                            Runnable passwordPrompt = new Runnable() {
                                @Override
                                public void run() {
                                    TechModePasswordFragment fragment = TechModePasswordFragment.newInstance();
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    ft.replace(R.id.flContainer, fragment);
                                    ft.addToBackStack(BACK_STACK_ROOT_TAG);
                                    ft.commit();
                                    openDetailSettingsView();
                                }
                            };
                            mSceduledPasswordExecutor.schedule(passwordPrompt, 5, TimeUnit.SECONDS);
                            break;

                        case MotionEvent.ACTION_UP:
                            Log.d(TAG, "Action_Up");
                            // Releasing within five seconds cancels the pending prompt; after it
                            // has run, shutdownNow only ends the idle thread.
                            mSceduledPasswordExecutor.shutdownNow();
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            Log.d(TAG, "ACTION_CANCEL");
                            // A cancelled gesture, for example when a parent view takes over the
                            // touch, drops the pending prompt the same way as a release.
                            mSceduledPasswordExecutor.shutdownNow();
                            break;

                        default:
                            break;
                    }
                    // Consuming every event keeps the view receiving the rest of the gesture,
                    // including the up or cancel event that stops the timer.
                    return true;
                }
            };

    /**
     * No-op: primary and secondary server changes do not update this screen.
     */
    @Override
    public void onSharedPreferencesAdapterExServerSettingsChange(
            String user, String password, String ipAddress, String secondaryUser,
            String secondaryPassword, String secondaryIpAddress, boolean useSecureConnection, int updateInterval,
            EZTVServerLoginToken loginToken) {
    }

    @Override
    public void onSharedPreferencesAdapterExServerConfig(boolean hasACM, boolean hasVOD) {

    }

    /**
     * The null check covers calls that arrive after onCreate registers the listener but before
     * onCreateView assigns the views; setChecked here fires the checkbox listeners, which store or
     * revert the value according to the license the adapter reports.
     */
    @Override
    public void onSharedPreferencesAdapterExServerProLicense(boolean proLicense) {
        Log.i(TAG, "ProLicense callback==" + proLicense);
        if (mDisplayMulticastChannelsCheckBox != null) {
            mDisplayMulticastChannelsCheckBox.setChecked(
                    proLicense &&
                            mPreferencesAdapter.getShallDisplayMulticastChannels()
            );
            boolean useSslOnly = mPreferencesAdapter.getUseSslOnly();
            // Unlike onCreateView, this also requires SSL-only to be off, so with SSL-only set the
            // box ends up unchecked.
            mDisplayDynamicChannelsCheckBox.setChecked(
                    proLicense && mPreferencesAdapter.
                            getEnableDynamicChannels() && !useSslOnly
            );
        }
    }

    /**
     * No-op: removed server settings do not change this screen.
     */
    @Override
    public void onSharedPreferencesAdapterExServerRemovedSettings() {

    }

}
