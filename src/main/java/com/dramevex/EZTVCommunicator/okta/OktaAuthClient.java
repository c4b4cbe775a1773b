package com.dramevex.EZTVCommunicator.okta;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Okta sign-in of the server at the given address in a WebView that it puts into the
 * container. The server's sign-in page ends by loading the redirect URI with the server's login
 * answer (the JSON of a login) in the query parameter "login"; a valid token from it goes to
 * onSuccess, anything else starts the sign-in again.
 */
public class OktaAuthClient {

    public static final String TAG = OktaAuthClient.class.getSimpleName();
    public static final String SIGN_IN_PATH = "/EZTVWebAPI/api/v1/eztv/okta/signin";
    public static final String REDIRECT_URI = "eztvokta://signin";

    private final String mAddress;
    private final WebView mWebView;

    public OktaAuthClient(String address, ViewGroup container) {
        mAddress = address;
        mWebView = new WebView(container.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!url.toString().startsWith(REDIRECT_URI)) {
                    return false;
                }
                onAnswer(url.getQueryParameter("login"));
                return true;
            }
        });
        container.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void signIn() {
        mWebView.loadUrl("https://" + mAddress + SIGN_IN_PATH + "?redirect_uri=" + Uri.encode(REDIRECT_URI));
    }

    /**
     * Called on the main thread with the token of a completed sign-in.
     */
    public void onSuccess(EZTVServerLoginToken serverLoginToken) {
    }

    public void onSaveInstanceState(Bundle outState) {
        mWebView.saveState(outState);
    }

    /**
     * @param savedInstanceState null on the first show
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    private void onAnswer(String login) {
        if (login != null) {
            try {
                EZTVServerLoginToken token = new EZTVServerLoginToken(new JSONObject(login));
                if (token.isValid()) {
                    onSuccess(token);
                    return;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Sign-in answer is no JSON: " + e.getMessage());
            }
        }
        Log.w(TAG, "Sign-in gave no valid token: " + login);
        signIn();
    }
}
