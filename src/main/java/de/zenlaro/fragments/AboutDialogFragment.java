package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zenlaro.androidstreamplayer.LibsVersionsActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.util.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.LocalDate;
import java.util.Enumeration;

public class AboutDialogFragment extends DialogFragment {

    /**
     * Built from DialogFragment rather than this class, so log entries are tagged
     * "DialogFragment".
     */
    public static final String TAG = DialogFragment.class.getSimpleName();

    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the dialog is in
     * the foreground.
     */
    private BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            writeIpAddressToDeviceInfoAsync();
        }
    };

    TextView mAboutTextView;
    /**
     * Holds the middle line of the about text; it stays empty until a lookup or the no-network
     * branch sets it.
     */
    String mIPAddressText = "";
    /**
     * Taken once in onCreate and never refreshed, so later lookups still judge connectivity by the
     * state at creation. It is null when no network was active.
     */
    NetworkInfo mNetworkInfo;

    public static AboutDialogFragment newInstance(){
        AboutDialogFragment frag = new AboutDialogFragment();
        // Passing theme 0 lets the framework choose the default dialog theme for the style.
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = connMgr.getActiveNetworkInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.about_layout, container, false);
        mAboutTextView = (TextView) v.findViewById(R.id.textView);

        return v;
    }

    void writeAboutText() {

        // Below API 26 java.time is unavailable, so the year stays 0 and the last line ends in "
        // 0".
        int copyYear = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            copyYear = java.time.LocalDate.now().getYear();
        }

        String versionText;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String[] vString = packageInfo.versionName.split("\\.",0);
            versionText = getResources().getString(R.string.appVersion) + " "
                    + vString[0] + "." + vString[1] + "." + vString[2];
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, " " + e.getMessage());
            versionText = "Error receiving version string!";
        }

        String aboutInfoText = versionText + "\n"
                + mIPAddressText + "\n"
                + getResources().getString(R.string.logoCopyright) + " " + copyYear;

        // Rebuilds the spans only when the composed text differs from what the view already shows,
        // so repeated signal broadcasts with an unchanged address leave the view alone.
        if (!mAboutTextView.getText().equals(aboutInfoText)) {
            mAboutTextView.setText(aboutInfoText);

            // The first 22 characters open the library versions screen
            SpannableString spanString = new SpannableString(aboutInfoText);
            ClickableSpan myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(getActivity(), LibsVersionsActivity.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            // The end index 22 is exclusive, so the composed text must be at least 22 characters
            // long or setSpan throws.
            spanString.setSpan(myClickableSpan,0,22,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(
                    new ForegroundColorSpan(Color.rgb(186,186,186)),
                    0,22,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            mAboutTextView.setText(spanString);
            // Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
            // highlight hides the pressed-state colour.
            mAboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mAboutTextView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In the no-network branch the lookup writes the text synchronously, so the writeAboutText
        // call that follows finds identical text and changes nothing.
        writeIpAddressToDeviceInfoAsync();
        writeAboutText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // RSSI_CHANGED_ACTION fires when Wi-Fi signal strength changes, so it serves as a frequent
        // trigger to refresh the address.
        getActivity().registerReceiver(mNetworkConnectivityReceiver,
                new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mNetworkConnectivityReceiver);
    }

    private void writeIpAddressToDeviceInfoAsync() {

        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {

            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {

                    NetUtil netUtil = new NetUtil(getActivity());
                    NetworkInterface networkInterface = netUtil.getFirstWifiOrEthernetInterface();

                    if (networkInterface != null) {

                        Enumeration<InetAddress> inetAddressesEnumeration = networkInterface.getInetAddresses();
                        String ipAddress = "";
                        // Keeps the last IPv4 address the interface reports and skips IPv6 ones.
                        // With no IPv4 address, ipAddress stays empty and the line reads "<label>
                        // / <type>".
                        while (inetAddressesEnumeration.hasMoreElements()) {
                            InetAddress networkAddress = inetAddressesEnumeration.nextElement();
                            if (networkAddress instanceof Inet4Address) {
                                ipAddress = networkAddress.getHostAddress();
                            }
                        }

                        String netType;
                        // Wi-Fi gets a localized label, while other types show the framework's
                        // type name, such as "MOBILE".
                        if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            netType = getString(R.string.wifi);
                        } else {
                            netType = mNetworkInfo.getTypeName();
                        }

                        return getResources().getString(R.string.ipInfoLable) + " " + ipAddress + " / " + netType;

                    } else {

                        return getResources().getString(R.string.ipInfoLable) + "Error retrieving local InetAddress";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread, so updating the view here is allowed; a dialog
                    // dismissed meanwhile has no activity left to write to.
                    if (!isAdded()) return;
                    mIPAddressText = result;
                    writeAboutText();
                }
            }.execute("");

        } else {
            // Without a connected network no background task runs, and the text is updated at
            // once.
            mIPAddressText = getText(R.string.noNetworkConnection).toString();
            writeAboutText();
        }
    }

}
