/*
 * Implements a manual "tech mode" stream launcher: the user picks a streaming type, fills in the
 * fields that type needs, can turn on decryption, and presses OK to start the video player with a
 * URL built from those fields. The streaming-type spinner is the single point that sets
 * mStreamingType and shows or hides the matching inputs, and the OK handler switches on that same
 * value to build the URL. A background task fills a label with the device's IPv4 address, and it
 * relies on the network snapshot taken in onCreate. Cancel leaves the screen by popping the back
 * stack back past its root entry.
 */
package de.zenlaro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;

import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.util.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class TechModeFragment extends Fragment {

    public static final String TAG = "TechModeFragment";

    /**
     * Name of the back stack entry that Cancel pops inclusively; TechModePasswordFragment pops the
     * same literal name.
     */
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";
    /**
     * Captured once in onCreate, so the IP label logic checks connectivity as it was when the
     * fragment was created, not as it is now.
     */
    NetworkInfo mNetworkInfo;
    private Button mOkButton;
    private Button mCancelButton;
    private Spinner mStreamingTypeSpinner;
    private TextView mChannelNameTextView;
    private EditText mChannelNameEditText;
    private TextView mStreamNameTextView;
    private EditText mStreamNameEditText;
    private TextView mIpAddressTextView;
    private EditText mIpAddressEditText;
    private TextView mPortTextView;
    private EditText mPortEditText;
    private CheckBox mUseEncryptionCheckBox;
    private Spinner mEncryptionTypeSpinner;
    private EditText mEncryptionPassword;
    private TextView mDeviceIpLabel;
    /**
     * Written only by the streaming-type spinner listener and read by the OK handler's switch.
     */
    private StreamingType mStreamingType;
    /**
     * Mirrors the checkbox state and decides which startVideoPlayer overload of arguments the OK
     * handler passes.
     */
    private boolean mUseEncryption = false;
    /**
     * Written by the encryption spinner listener, which falls back to UNENCRYPTED for unknown
     * positions or no selection.
     */
    private EncryptionType mEncryptionType;
    /**
     * Re-runs the device IP lookup each time it receives a broadcast.
     */
    private BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeIpAddressToDeviceInfoAsync();
        }
    };

    /**
     * Builds the stream URL from the fields the current streaming type shows, picks a video type,
     * and launches the player; any exception is caught and logged, so a bad input leaves the user
     * on this screen with no message.
     */
    private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                VideoPlayerActivityHelper.VideoType videoType = VideoPlayerActivityHelper.VideoType.LIVE_CHANNEL;
                String videoUrl = null;
                switch (mStreamingType) {
                    case UDP_TS:
                        videoUrl = "udp://" + mIpAddressEditText.getText().toString() + ":" + mPortEditText.getText().toString();
                        break;
                    case RTP:
                        videoUrl = "rtsp://" + mIpAddressEditText.getText().toString() + "/" + mChannelNameEditText.getText().toString();
                        videoType = VideoPlayerActivityHelper.VideoType.CHANNEL_RECORDINGS;
                        break;
                    case MOBILE:
                        videoUrl = "http://" + mIpAddressEditText.getText().toString() + ":" + mPortEditText.getText().toString() + "/ios_android/" + mStreamNameEditText.getText().toString() + ".stream/playlist.m3u8";
                        break;
                    case URL_VIDEO:
                        // The IP field is taken verbatim as the whole URL, so the user types a
                        // complete address into it.
                        videoUrl = mIpAddressEditText.getText().toString();
                        videoType = VideoPlayerActivityHelper.VideoType.CHANNEL_RECORDINGS;
                        break;
                    case SRT:
                        // srt://192.168.0.35:9161
                        videoUrl = "srt://" + mIpAddressEditText.getText().toString() + ":" + mPortEditText.getText().toString();
                        break;
                }
                // With decryption on, the chosen type, the typed password and a fixed hex string
                // are passed; otherwise the type is UNKNOWN and both strings are null.
                if (mUseEncryption) {
                    VideoPlayerActivityHelper.startVideoPlayer(getContext(), videoUrl, mEncryptionType,
                            mEncryptionPassword.getText().toString(), "610BF29559CB4898A2210157CD3C4996",
                            videoType);
                } else {
                    VideoPlayerActivityHelper.startVideoPlayer(getContext(), videoUrl, EncryptionType.UNKNOWN,
                            null, null, videoType);
                }
            } catch (Exception ex) {
                Log.e(TAG, " " + ex.getMessage());
            }
        }
    };

    /**
     * Leaves tech mode and turns the action bar's up arrow back off, reversing what
     * TechModePasswordFragment.onCreate turned on.
     */
    private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Inclusive pop removes the "root_fragment" entry itself as well as everything added
            // above it.
            getActivity().getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    };

    /**
     * Takes no arguments; all state is built in onCreateView from the layout and defaults.
     */
    public static TechModeFragment newInstance() {
        TechModeFragment fragment = new TechModeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.tech_mode_fragment_layout, container, false);

        mOkButton = (Button) rootView.findViewById(R.id.techModeOKButton);
        mOkButton.setOnClickListener(mOkButtonClickListener);
        mCancelButton = (Button) rootView.findViewById(R.id.techModeCancelButton);
        mCancelButton.setOnClickListener(mCancelButtonClickListener);

        mStreamingTypeSpinner = (Spinner) rootView.findViewById(R.id.streamingTypeSpinner);
        // The order of these labels must match the positions 0 to 4 handled in the switch below.
        String[] spinnerItems = new String[]{"UDP TS", "RTP", "Mobile", "URL Video","SRT"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_left_aligned, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStreamingTypeSpinner.setAdapter(adapter);
        // This listener touches views that are looked up further down in this method, so those
        // fields must be assigned before any selection callback runs.
        mStreamingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case sets the streaming type and shows only the inputs its URL uses; e.g.
                // position 1 (RTP) shows channel name and IP but hides the port, matching the rtsp
                // URL built in the OK handler.
                switch (position) {
                    case 0:
                        mStreamingType = StreamingType.UDP_TS;
                        mChannelNameTextView.setVisibility(View.GONE);
                        mChannelNameEditText.setVisibility(View.GONE);
                        mStreamNameTextView.setVisibility(View.GONE);
                        mStreamNameEditText.setVisibility(View.GONE);

                        mIpAddressTextView.setVisibility(View.VISIBLE);
                        mIpAddressEditText.setVisibility(View.VISIBLE);
                        mPortTextView.setVisibility(View.VISIBLE);
                        mPortEditText.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mStreamingType = StreamingType.RTP;
                        mChannelNameTextView.setVisibility(View.VISIBLE);
                        mChannelNameEditText.setVisibility(View.VISIBLE);
                        mStreamNameTextView.setVisibility(View.GONE);
                        mStreamNameEditText.setVisibility(View.GONE);

                        mIpAddressTextView.setVisibility(View.VISIBLE);
                        mIpAddressEditText.setVisibility(View.VISIBLE);
                        mPortTextView.setVisibility(View.GONE);
                        mPortEditText.setVisibility(View.GONE);
                        break;
                    case 2:
                        mStreamingType = StreamingType.MOBILE;
                        mChannelNameTextView.setVisibility(View.GONE);
                        mChannelNameEditText.setVisibility(View.GONE);
                        mStreamNameTextView.setVisibility(View.VISIBLE);
                        mStreamNameEditText.setVisibility(View.VISIBLE);

                        mIpAddressTextView.setVisibility(View.VISIBLE);
                        mIpAddressEditText.setVisibility(View.VISIBLE);
                        mPortTextView.setVisibility(View.VISIBLE);
                        mPortEditText.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        mStreamingType = StreamingType.URL_VIDEO;
                        mChannelNameTextView.setVisibility(View.GONE);
                        mChannelNameEditText.setVisibility(View.GONE);
                        mStreamNameTextView.setVisibility(View.GONE);
                        mStreamNameEditText.setVisibility(View.GONE);

                        mIpAddressTextView.setVisibility(View.VISIBLE);
                        mIpAddressEditText.setVisibility(View.VISIBLE);
                        mPortTextView.setVisibility(View.GONE);
                        mPortEditText.setVisibility(View.GONE);
                        break;
                    case 4:
                        mStreamingType = StreamingType.SRT;
                        mChannelNameTextView.setVisibility(View.GONE);
                        mChannelNameEditText.setVisibility(View.GONE);
                        mStreamNameTextView.setVisibility(View.GONE);
                        mStreamNameEditText.setVisibility(View.GONE);

                        mIpAddressTextView.setVisibility(View.VISIBLE);
                        mIpAddressEditText.setVisibility(View.VISIBLE);
                        mPortTextView.setVisibility(View.VISIBLE);
                        mPortEditText.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mChannelNameTextView = (TextView) rootView.findViewById(R.id.channelNameTextView);
        mChannelNameEditText = (EditText) rootView.findViewById(R.id.channelNameEditText);
        // No-suggestions keeps the keyboard from autocorrecting names and addresses typed into
        // these fields.
        mChannelNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mStreamNameTextView = (TextView) rootView.findViewById(R.id.streamNameTextView);
        mStreamNameEditText = (EditText) rootView.findViewById(R.id.streamNameEditText);
        mStreamNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mIpAddressTextView = (TextView) rootView.findViewById(R.id.ipAddressTextView);
        mIpAddressEditText = (EditText) rootView.findViewById(R.id.ipAddressEditText);
        mIpAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Defaults suit the initial UDP TS selection; they stay in place when the user switches
        // types.
        mIpAddressEditText.setText("225.1.1.5");

        mPortTextView = (TextView) rootView.findViewById(R.id.portTextView);
        mPortEditText = (EditText) rootView.findViewById(R.id.portEditText);
        mPortEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mPortEditText.setText("30125");

        // The layout ids say decryption while the fields say encryption; both refer to the same
        // controls.
        mUseEncryptionCheckBox = (CheckBox) rootView.findViewById(R.id.useDecryptionCheckBox);
        mEncryptionTypeSpinner = (Spinner) rootView.findViewById(R.id.decryptionTypeSpinner);
        mEncryptionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of decryptionTypeItems below: 0 is 128-bit PC, 1 is
                // 128-bit PC/STB, 2 is 256-bit.
                switch (position) {
                    case 0:
                        mEncryptionType = EncryptionType.AES_CBC_128BIT_PC;
                        break;
                    case 1:
                        mEncryptionType = EncryptionType.AES_CBC_128BIT_PC_STB;
                        break;
                    case 2:
                        mEncryptionType = EncryptionType.AES_CBC_256BIT;
                        break;
                    default:
                        mEncryptionType = EncryptionType.UNENCRYPTED;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mEncryptionType = EncryptionType.UNENCRYPTED;
            }
        });
        // Three entries, so positions 0 to 2 map to specific AES types in the listener above.
        String[] decryptionTypeItems = new String[]{getResources().getString(R.string.aes_128_pc),
                getResources().getString(R.string.aes_128_pc_stb), getResources().getString(R.string.aes_256_pc)};
        ArrayAdapter<String> decryptionTypeAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_left_aligned, decryptionTypeItems);
        decryptionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEncryptionTypeSpinner.setAdapter(decryptionTypeAdapter);
        mEncryptionPassword = (EditText) rootView.findViewById(R.id.passwordEditText);
        // Unchecking also clears the password, so turning decryption back on starts with an empty
        // password.
        mUseEncryptionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mUseEncryption = isChecked;
                if (mUseEncryption) {
                    mEncryptionTypeSpinner.setVisibility(View.VISIBLE);
                    mEncryptionPassword.setVisibility(View.VISIBLE);
                } else {
                    mEncryptionPassword.setText("");
                    mEncryptionTypeSpinner.setVisibility(View.GONE);
                    mEncryptionPassword.setVisibility(View.GONE);
                }
            }
        });
        mDeviceIpLabel = (TextView) rootView.findViewById(R.id.deviceIPLabel);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One-off connectivity snapshot stored in mNetworkInfo for
        // writeIpAddressToDeviceInfoAsync.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the IP label each time the fragment becomes visible again.
        writeIpAddressToDeviceInfoAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.techModeTitle);
        // Re-syncs only the spinner's visibility with mUseEncryption; the password field's
        // visibility is left as the checkbox listener set it.
        if (mUseEncryption) {
            mEncryptionTypeSpinner.setVisibility(View.VISIBLE);
        } else {
            mEncryptionTypeSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * If the stored snapshot says connected, looks up the IPv4 address off the main thread;
     * otherwise shows the "no network" string straight away.
     */
    private void writeIpAddressToDeviceInfoAsync() {
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... channelName) {
                    NetUtil util = new NetUtil(getActivity());
                    String ipAddress = "";
                    // A null interface produces an error text instead of an address.
                    NetworkInterface neti = util.getFirstWifiOrEthernetInterface();
                    if (neti == null)
                        ipAddress = "Error retrieving local InetAddress";
                    else {
                        // Scans every address of the interface and keeps the last IPv4 one seen;
                        // if there is none, the label ends up empty.
                        Enumeration<InetAddress> en = neti.getInetAddresses();
                        while (en.hasMoreElements()) {
                            InetAddress inetAddress = en.nextElement();
                            // just check for IPv4
                            if (inetAddress instanceof Inet4Address)
                                ipAddress = inetAddress.getHostAddress();
                        }
                    }

                    return ipAddress;
                }

                @Override
                protected void onPostExecute(String ipAddress) {
                    // onPostExecute runs on the UI thread, which is where the label may be
                    // changed.
                    mDeviceIpLabel.setText(ipAddress);
                }
            };
            // The argument is not read by doInBackground.
            task.execute("");
        } else {
            mDeviceIpLabel.setText(R.string.noNetworkConnection);
        }
    }

    /**
     * Set from spinner positions by an explicit switch, so reordering these constants does not
     * change the mapping.
     */
    private enum StreamingType {
        UDP_TS,
        RTP,
        MOBILE,
        URL_VIDEO,
        SRT
    }
}
