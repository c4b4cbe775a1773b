/*
 * Stand-in for the Android device that hosts the program. It starts the stand-in server, points the
 * app at it the way the Settings screen does, launches the manifest's launcher activity (MainActivity)
 * under Robolectric with the app's own Application class, and for the first screen and then each tab
 * prints what the screen shows and writes a PNG of it to target/screens/.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ProgramHost
 *   (add -Dexec.args=--no-server to start as a fresh install, with no server set)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramHost {
    static final String PORT = "standin.server.port";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // the stand-in's certificate, made by the build (tools/standin-cert.sh): served and trusted
        for (String store : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
            System.setProperty(store, "target/standin.p12");
            System.setProperty(store + "Password", "standin");
        }
        StandInServer server = null;
        if (!Arrays.asList(args).contains("--no-server")) {
            server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
            System.setProperty(PORT, String.valueOf(server.getPort()));
        }
        Result result = JUnitCore.runClasses(ProgramHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidStreamPlayerApplication app = (AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication();
        String port = System.getProperty(PORT);
        if (port != null) {
            app.getSharedPreferencesAdapter().setExServerSettings("viewer", "viewer-pass", "127.0.0.1:" + port, true, 10);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "start");
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Menu tabs = navigation.getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.getItem(i).isVisible()) {
                navigation.setSelectedItemId(tabs.getItem(i).getItemId());
                show(activity, tabs.getItem(i).getTitle().toString());
            }
        }
    }

    /** Lets the server's answers arrive, then prints the screen's texts and writes its PNG. */
    private static void show(MainActivity activity, String name) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + file + ")");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!coveredByLaterSibling(group, i)) {
                    print(group.getChildAt(i));
                }
            }
        }
    }

    /** In a FrameLayout, a later visible child with a background and the same bounds hides this one. */
    private static boolean coveredByLaterSibling(ViewGroup group, int index) {
        View child = group.getChildAt(index);
        for (int i = index + 1; group instanceof FrameLayout && i < group.getChildCount(); i++) {
            View later = group.getChildAt(i);
            if (later.getVisibility() == View.VISIBLE && later.getBackground() != null
                    && later.getWidth() == child.getWidth() && later.getHeight() == child.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
