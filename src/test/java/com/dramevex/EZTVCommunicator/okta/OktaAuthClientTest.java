package com.dramevex.EZTVCommunicator.okta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.OktaSignInHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OktaAuthClientTest {
    private EZTVServerLoginToken token;

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Posts the sign-in form as the WebView would and returns where the page redirects to. */
    private static String signInRedirect(String address, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + OktaSignInHandler.PATH).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("redirect_uri=" + Uri.encode(OktaAuthClient.REDIRECT_URI) + "&username=" + user + "&password=x")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void signInAnswerBecomesTheToken() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        long expiry = System.currentTimeMillis() + 3_600_000;
        server.createContext(OktaSignInHandler.PATH, new OktaSignInHandler(user -> user.equals("bob")
                ? "{\"token\":\"t-bob\",\"userID\":7,\"userName\":\"bob\",\"expirationUTC\":" + expiry + ",\"secondsToExpire\":3600}"
                : "{\"message\":\"unknown user\",\"id\":1}"));
        server.start();
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort();
            FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
            OktaAuthClient client = new OktaAuthClient(address, container) {
                @Override
                public void onSuccess(EZTVServerLoginToken serverLoginToken) {
                    token = serverLoginToken;
                }
            };
            client.signIn();
            WebView webView = (WebView) container.getChildAt(0);
            String signInUrl = "https://" + address + OktaSignInHandler.PATH + "?redirect_uri=eztvokta%3A%2F%2Fsignin";
            assertEquals(signInUrl, shadowOf(webView).getLastLoadedUrl());

            // an answer without a token starts the sign-in again
            webView.loadUrl("about:blank");
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(signInRedirect(address, "eve")));
            assertNull(token);
            assertEquals(signInUrl, shadowOf(webView).getLastLoadedUrl());

            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(signInRedirect(address, "bob")));
            assertEquals("t-bob", token.getToken());
            assertEquals(7, token.getUserId());
            assertEquals("bob", token.getUserName());
        } finally {
            server.stop(0);
        }
    }
}
