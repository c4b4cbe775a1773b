/*
 * Hosts a WebView that shows the server's virtual-remote page. The activity is locked to whatever
 * orientation the screen has when the fragment is created. The server address comes from the
 * shared-preferences adapter and the token from the server manager. Both are read once in onCreate
 * and combined into the page URL in onCreateView. A custom WebViewClient handles certificate
 * errors and stops navigation to URLs ending in /AC/.
 */
package de.zenlaro.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class VirtualRemoteFragment extends Fragment {
    public static final String TAG = VirtualRemoteFragment.class.getSimpleName();

    private String ipAddress;

    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to its current physical orientation, so rotating the device does not
        // reorient the remote page.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(getCurrentOrientation());

        AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication)getActivity().getApplication();
        token = application.getExServerManager().getEZTVToken();
        ipAddress = application.getSharedPreferencesAdapter().getExServerIpAddress();

        setRetainInstance(false);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtuell_remote, container, false);

        WebView webView = view.findViewById(R.id.webview);

        if(!token.isEmpty()) {
            webView.loadUrl("https://" + ipAddress + "/AC/vr/?token=" + token + "&hl=true");
        }
        else {
            Toast.makeText(view.getContext(), "You are not logged into the EZ TV Server", Toast.LENGTH_SHORT).show();
        }

        WebSettings  webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // setSafeBrowsingEnabled exists only from API 26 (Android O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                SslCertificate cert = error.getCertificate();

                if (cert != null && cert.getIssuedTo() != null
                        && error.getPrimaryError() == SslError.SSL_IDMISMATCH
                        && !error.hasError(SslError.SSL_NOTYETVALID)
                        && !error.hasError(SslError.SSL_EXPIRED)) { // WARNING: dangerous
                    String certHost = cert.getIssuedTo().getCName();
                    String siteHost = null;
                    try {
                        siteHost = new URL(error.getUrl()).getHost();
                    } catch (MalformedURLException e) {
                        super.onReceivedSslError(view, handler, error);
                        return;
                    }
                    if (certHost.equals(siteHost)) {
                        handler.proceed();
                        return;
                    }
                }

                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                String url = request.getUrl().toString();
                // Returning true keeps the WebView from loading any URL ending in /AC/. Every
                // other URL loads normally in the WebView.
                if (url.endsWith("/AC/")) {
                    return true;
                }

                return false;
            }
        });


        return view;
    }

    /**
     * Combines the display rotation with the current width and height, because the natural
     * orientation can be portrait or landscape depending on the device.
     */
    private int getCurrentOrientation() {
        Display display = Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        {
            // At rotation 0 or 180, a size such as 1080x1920 (x <= y) maps to portrait, or to
            // reverse portrait at 180. A wider-than-tall size maps to landscape, or to reverse
            // landscape at 180.
            if (size.x <= size.y)
                return rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else
                return rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        else
        {
            // At rotation 90 or 270, a size such as 1920x1080 maps to landscape at 90 and reverse
            // landscape at 270. A taller-than-wide size maps to reverse portrait at 90 and
            // portrait at 270.
            if (size.x <= size.y)
                return rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else
                return rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
    }
}
