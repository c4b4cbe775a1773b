package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dramevex.EZTVCommunicator.okta.OktaAuthClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server (port 0) around each test; answers posted to the main looper are awaited. */
public class StandInRule extends ExternalResource {
    private final Path dataFile;
    public StandInServer server;

    public StandInRule() {
        this(Paths.get("stubs/server/data.json"));
    }

    public StandInRule(Path dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0, dataFile);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String address() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer in time", condition.getAsBoolean());
    }

    /** A main-looper handler that keeps the object of the first message it gets. */
    public static <T> Handler handler(AtomicReference<T> answer) {
        return new Handler(Looper.getMainLooper(), msg -> {
            @SuppressWarnings("unchecked") T obj = (T) msg.obj;
            answer.compareAndSet(null, obj);
            return true;
        });
    }

    /** Awaits and returns the object kept by handler(answer). */
    public static <T> T answer(AtomicReference<T> answer) throws InterruptedException {
        await(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Signs in as user on the stand-in's sign-in page, as the WebView would, and hands its redirect
     * to the WebView's client; returns the redirect.
     */
    public String signIn(WebView webView, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + address() + OktaSignInHandler.PATH).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("redirect_uri=" + Uri.encode(OktaAuthClient.REDIRECT_URI) + "&username=" + user + "&password=x")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getHeaderField("Location");
        load(webView, location);
        return location;
    }

    /** Hands a URL that the page loads to the WebView's client (the WebView runs no pages here). */
    public static void load(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
