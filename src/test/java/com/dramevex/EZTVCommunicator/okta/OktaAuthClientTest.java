/*
 * Tests the sign-in of OktaAuthClient. signIn adds a WebView to the container and loads the
 * sign-in page of the rule's server. The test then posts the form itself, hands redirect URLs to
 * the WebView with StandInRule.load, and checks the token that the overridden onSuccess stored.
 */
package com.dramevex.EZTVCommunicator.okta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInRule;

/** The WebView runs no pages here: the test posts the sign-in form and hands the redirect to the client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OktaAuthClientTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Set only by onSuccess, so it stays null until a sign-in answer with a token comes in.
     */
    private EZTVServerLoginToken token;

    /** Posts the sign-in form of the loaded page and returns the answer's code and redirect. */
    private static String[] submit(String pageUrl, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body repeats the page's own query, redirect_uri included, and adds the user name
            // and a password.
            out.write((Uri.parse(pageUrl).getEncodedQuery() + "&username=" + user + "&password=x").getBytes(StandardCharsets.UTF_8));
        }
        return new String[]{String.valueOf(connection.getResponseCode()), connection.getHeaderField("Location")};
    }

    @Test
    public void signInAnswerBecomesTheToken() throws Exception {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        OktaAuthClient client = new OktaAuthClient(standIn.address(), container) {
            @Override
            public void onSuccess(EZTVServerLoginToken serverLoginToken) {
                token = serverLoginToken;
            }
        };
        client.signIn();
        WebView webView = (WebView) container.getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The loaded page carries the client's redirect URI, URL-encoded, as redirect_uri.
        assertEquals("https://" + standIn.address() + "/EZTVWebAPI/api/v1/eztv/okta/signin?redirect_uri=eztvokta%3A%2F%2Fsignin", page);

        // An unknown user gets 200, while "viewer" gets a 302 whose Location is the answer used
        // below.
        assertEquals("200", submit(page, "nobody")[0]);
        String[] answer = submit(page, "viewer");
        assertEquals("302", answer[0]);

        // an answer without a token starts the sign-in again
        webView.loadUrl("about:blank");
        // "%7B%7D" is a URL-encoded "{}", a login object with no token.
        StandInRule.load(webView, OktaAuthClient.REDIRECT_URI + "?login=%7B%7D");
        assertNull(token);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Handing over the redirect from the 302 is what makes onSuccess store the token.
        StandInRule.load(webView, answer[1]);
        assertEquals(7, token.getUserId());
        assertEquals("viewer", token.getUserName());
    }
}
