/*
 * Robolectric tests of the main screen against a local test server run by StandInRule. Each test
 * sets the app's preferences, builds MainActivity and waits with StandInRule.await for the
 * server's answers. It then checks the bottom navigation tabs, the fragment in the container, the
 * list rows, dialogs, toasts and stored login tokens. Helpers read the shown fragment and its
 * adapter, tap tabs and run the main looper. The tests cover start-up, tab visibility by mode,
 * back navigation, rotation, sign-in after an expired token, token renewal, emergency messages
 * over UDP, logout reports and the older server API.
 */
package de.zenlaro.androidstreamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVContentGroup;
import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.okta.OktaAuthClient;
import com.dramevex.EZTVCommunicator.util.EZTVEmergencyReceiver;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.fragments.DynamicChannelsListFragment;
import de.zenlaro.fragments.LiveChannelCategoriesListFragment;
import de.zenlaro.fragments.LiveChannelsListFragment;
import de.zenlaro.fragments.PreferencesFragment;
import de.zenlaro.fragments.RecordingListFragment;
import de.zenlaro.fragments.VodOptionFragment;
import de.zenlaro.shadows.ShadowDeviceWithoutIgmp;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Starts a server for each test. Its address goes into the server settings, and the reports it
     * records are read back in the assertions.
     */
    @Rule public StandInRule standIn = new StandInRule();
    private AndroidStreamPlayerApplication app;
    private SharedPreferencesAdapter prefs;

    @Before
    public void setUp() {
        // Robolectric builds the application class from the manifest, which is why the cast to the
        // app's own type holds.
        app = (AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferencesAdapter();
        // the permission that the start asks for, already given
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the app as the viewer of the stand-in server. */
    private ActivityController<MainActivity> start() {
        // The preferences must be written before setup, because the activity reads the server
        // settings while it is created.
        prefs.setExServerSettings("viewer", "viewer-pass", standIn.address(), true, 10);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static BottomNavigationView navigation(MainActivity activity) {
        return activity.findViewById(R.id.navigation);
    }

    private static Menu tabs(MainActivity activity) {
        return navigation(activity).getMenu();
    }

    private static void tap(MainActivity activity, int tab) {
        navigation(activity).setSelectedItemId(tab);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private static int rows(MainActivity activity) {
        // Returns 0 instead of throwing while the container holds no list fragment or no adapter
        // yet. This lets await conditions poll it during loading.
        ListAdapter adapter = shown(activity) instanceof ListFragment ? ((ListFragment) shown(activity)).getListAdapter() : null;
        return adapter == null ? 0 : adapter.getCount();
    }

    private static Object row(MainActivity activity, int position) {
        return ((ListFragment) shown(activity)).getListAdapter().getItem(position);
    }

    /** Taps the group "Sports" (second of News, Sports) once the groups are shown. */
    private static void openSports(MainActivity activity) throws Exception {
        // The groups load asynchronously from the server, so the click waits until both rows
        // exist.
        StandInRule.await(() -> rows(activity) == 2);
        ListView list = ((ListFragment) shown(activity)).getListView();
        // ListView positions count header views first, so the second group sits at 1 plus the
        // number of headers.
        shadowOf(list).performItemClick(1 + list.getHeaderViewsCount());
        idle();
    }

    private static String header(MainActivity activity) {
        // ListView keeps its header views in a private field, read here by reflection. The first
        // header's text is the breadcrumb path that the rotation test compares.
        List<ListView.FixedViewInfo> headers = ReflectionHelpers.getField(((ListFragment) shown(activity)).getListView(), "mHeaderViewInfos");
        return ((TextView) headers.get(0).view).getText().toString();
    }

    @Test
    public void startShowsTheLogoWithoutProAndTheLiveGroups() throws Exception {
        // a fresh install, with no server set: the message shows, not covered by the empty list
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = fresh.findViewById(R.id.emptyView);
        assertEquals(fresh.getString(R.string.vodAssets_disabled), message.getText().toString());
        assertTrue(message.isShown());
        // Checks the empty-state message against the list view itself, so the message is not
        // hidden behind an empty list.
        assertFalse(((ListFragment) shown(fresh)).getListView().isShown());

        MainActivity activity = start().get();
        ImageView logo = (ImageView) activity.getSupportActionBar().getCustomView();
        // getCreatedFromResId tells which drawable resource the action bar logo was built from.
        assertEquals(R.drawable.ez_tv_player_logowo_pro, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(R.id.navigation_liveChannels, navigation(activity).getSelectedItemId());
        assertTrue(shown(activity) instanceof LiveChannelCategoriesListFragment);
        StandInRule.await(() -> rows(activity) == 2);
        assertEquals("News", ((EZTVContentGroup) row(activity, 0)).getName());
    }

    @Test
    public void tabsFollowModeAndServerConfig() throws Exception {
        MainActivity activity = start().get();
        // the stand-in has VODEnabled=True and licenses no ACM module
        StandInRule.await(() -> tabs(activity).findItem(R.id.navigation_vodAssets).isVisible());
        assertTrue(tabs(activity).findItem(R.id.navigation_liveChannels).isVisible());
        assertTrue(tabs(activity).findItem(R.id.navigation_dynamicChannels).isVisible());
        assertFalse(tabs(activity).findItem(R.id.navigation_userChannels_virtualRemote).isVisible());

        // the user switches to standalone mode in Settings
        tap(activity, R.id.navigation_settings);
        // The radio click changes the mode, and the tab visibility is asserted at once, without
        // idling the looper.
        activity.findViewById(R.id.radioStandalone).performClick();
        assertFalse(tabs(activity).findItem(R.id.navigation_liveChannels).isVisible());
        assertFalse(tabs(activity).findItem(R.id.navigation_dynamicChannels).isVisible());
        assertFalse(tabs(activity).findItem(R.id.navigation_vodAssets).isVisible());
        assertTrue(tabs(activity).findItem(R.id.navigation_userChannels_virtualRemote).isVisible());
        assertEquals("User Channels", tabs(activity).findItem(R.id.navigation_userChannels_virtualRemote).getTitle().toString());
        assertTrue(tabs(activity).findItem(R.id.navigation_settings).isVisible());
    }

    @Test
    public void tappedTabLoadsItsRoot() throws Exception {
        MainActivity activity = start().get();
        openSports(activity);
        assertTrue(shown(activity) instanceof LiveChannelsListFragment);
        tap(activity, R.id.navigation_dynamicChannels);
        assertTrue(shown(activity) instanceof DynamicChannelsListFragment);
        tap(activity, R.id.navigation_vodAssets);
        assertTrue(shown(activity) instanceof VodOptionFragment);
        tap(activity, R.id.navigation_settings);
        assertTrue(shown(activity) instanceof PreferencesFragment);
        // Switching tabs replaces the root fragment without adding back-stack entries, so nothing
        // is left to pop after four taps.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @Config(shadows = ShadowDeviceWithoutIgmp.class)
    public void multicastWarningOnFirstStartOnly() {
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog must both record that it was shown and turn off multicast
        // channels.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getDidPresentMulticastDialog());
        assertFalse(prefs.getShallDisplayMulticastChannels());

        // The dialog count is compared before and after a second start, which proves that the
        // stored flag suppresses the warning.
        int shownDialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shownDialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Stores an expired Okta token, as a sign-in from an earlier run leaves it. */
    private void storeExpiredOktaToken() throws Exception {
        prefs.setAuthenticationMode(AUTH_TYPE.OKTA);
        prefs.setExServerIpAddress(standIn.address());
        // expirationUTC is 1, a point long past, so on start the activity is expected to reject
        // the token and open the sign-in dialog.
        prefs.setExServerToken(new EZTVServerLoginToken(new JSONObject("{\"token\":\"expired\",\"userID\":7,\"expirationUTC\":1,\"secondsToExpire\":3600}")));
    }

    /** Completes the sign-in in the Okta dialog's WebView as the sign-in page's redirect does. */
    private String signIn(MainActivity activity) throws Exception {
        Fragment okta = activity.getSupportFragmentManager().findFragmentByTag("okta_auth_fragment");
        // The fragment's authContainer holds the WebView as its first child.
        WebView webView = (WebView) ((ViewGroup) okta.getView().findViewById(R.id.authContainer)).getChildAt(0);
        assertEquals("https://" + standIn.address() + OktaAuthClient.SIGN_IN_PATH + "?redirect_uri=eztvokta%3A%2F%2Fsignin",
                shadowOf(webView).getLastLoadedUrl());
        // The server's sign-in returns the redirect URL. Its login query parameter holds the login
        // JSON whose token the app should store, and idling lets the app handle that redirect.
        String login = Uri.parse(standIn.signIn(webView, "viewer")).getQueryParameter("login");
        idle();
        return new JSONObject(login).getString("token");
    }

    @Test
    public void invalidStoredTokenAsksForOktaSignInAndSavesTheNewToken() throws Exception {
        storeExpiredOktaToken();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = signIn(activity);
        assertEquals(token, prefs.getExServerToken().getToken());
        assertTrue(prefs.getExServerToken().isValid());
        assertEquals("Logged in successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renewedTokenIsStored() throws Exception {
        // an AD login first, then an Okta sign-in whose token is past half its lifetime: renewed
        // at once; with "save login" off only the activity's observer keeps the renewed token
        MainActivity activity = start().get();
        // Turns save login off after the first login, so the renewed token below can reach the
        // preferences only through the activity.
        prefs.setExServerSaveLogin(false);
        prefs.setAuthenticationMode(AUTH_TYPE.OKTA);
        // The server's own login answer is used, with only secondsToExpire changed, and stored as
        // the current token. The wait below ends once the stored token string differs, which shows
        // that a renewal replaced it.
        JSONObject login = new JSONObject(standIn.server.loginAnswer("viewer")).put("secondsToExpire", 8000);
        prefs.setExServerSettings(new EZTVServerLoginToken(login), standIn.address(), true, 10);
        StandInRule.await(() -> {
            try {
                return !prefs.getExServerToken().getToken().equals(login.getString("token"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(prefs.getExServerToken().isValid());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuRefreshesOpensAboutAndAddsUserChannelsUpToFive() throws Exception {
        ActivityController<MainActivity> controller = start();
        StandInRule.await(() -> rows(controller.get()) == 2);
        // a rotation first: Refresh reaches the restored list
        controller.recreate();
        MainActivity activity = controller.get();
        StandInRule.await(() -> rows(activity) == 2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
        // Refresh empties the list at once, before the reload fills it again.
        assertEquals(0, rows(activity));
        StandInRule.await(() -> rows(activity) == 2);

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // getNextStartedActivity removes the intent from the queue as it reads it.
        assertEquals(AboutDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(activity, R.id.navigation_settings);
        activity.findViewById(R.id.radioStandalone).performClick();
        tap(activity, R.id.navigation_userChannels_virtualRemote);
        shadowOf(activity).clickMenuItem(R.id.menu_add_user_channel);
        idle();
        // The edit fragment is looked up in the framework fragment manager, not the support one.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("userChannelEditFragment"));

        // Stores channels 0 to 4 directly with ports 9000 to 9004, filling the limit of five. The
        // next add is therefore refused with a toast.
        for (int i = 0; i < 5; i++) {
            prefs.setUserChannel(new UserChannel(i, "srt://127.0.0.1:900" + i, "Channel " + i, i + 1));
        }
        shadowOf(activity).clickMenuItem(R.id.menu_add_user_channel);
        assertEquals(activity.getString(R.string.addUserChannelFull), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesUpThenAsksThenQuitsWithinTwoSeconds() throws Exception {
        MainActivity activity = start().get();
        openSports(activity);
        assertTrue(shown(activity) instanceof LiveChannelsListFragment);
        // From a pushed list, back pops to the group list instead of asking to quit.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof LiveChannelCategoriesListFragment);

        // At the root, the first press only shows the toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressBackAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // after 2 s the first press is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTabViewChannelAndRecording() throws Exception {
        ActivityController<MainActivity> controller = start();
        openSports(controller.get());
        StandInRule.await(() -> rows(controller.get()) > 0);
        EZTVChannel channel = (EZTVChannel) row(controller.get(), 0);
        // These calls stand in for user selections: didSelectRecording pushes the channel's
        // recordings, and didSelectSegmentFromAdapter pushes the recording's segments.
        controller.get().didSelectRecording(channel);
        EZTVRecording recording = new EZTVRecording(new JSONObject(
                "{\"id\":201,\"channelId\":21,\"name\":\"Morning News\",\"url\":\"\",\"end\":\"2024-05-02T08:00:00Z\",\"state\":\"DONE\"}"), "v1");
        controller.get().didSelectSegmentFromAdapter(recording);
        idle();
        // Every level except the last is shortened to its first three characters plus "...". For
        // example, "Sports" becomes "Spo..." and "Morning News" becomes "Mor...", followed by
        // "Segments".
        String path = "Spo.../" + channel.getName().substring(0, 3) + ".../Mor.../Segments";
        assertEquals(path, header(controller.get()));

        controller.recreate();
        idle();
        // After recreate, the selected tab, the pushed fragment and the header path must all come
        // back from the saved state.
        assertEquals(R.id.navigation_liveChannels, navigation(controller.get()).getSelectedItemId());
        assertTrue(shown(controller.get()) instanceof RecordingListFragment);
        assertEquals(path, header(controller.get()));
        controller.get().onBackPressed();
        idle();
        // Back from the segments must restore the recordings level with its own path.
        assertEquals("Spo.../" + channel.getName().substring(0, 3) + ".../Recordings", header(controller.get()));
    }

    @Test
    public void rotationDuringOktaSignInKeepsTheSignIn() throws Exception {
        storeExpiredOktaToken();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The rotation happens while the sign-in dialog is open, and signIn must still find the
        // restored fragment under its tag.
        controller.recreate();
        idle();
        String token = signIn(controller.get());
        assertEquals(token, prefs.getExServerToken().getToken());
    }

    @Test
    public void emergencyOnOpensThePlayerOffClosesIt() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity rotated = controller.get();
        controller.recreate();   // only the new activity is told
        MainActivity activity = controller.get();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        // the receiver as the app restarts it for the server's listener settings, keeping its listeners
        EZTVEmergencyReceiver receiver = new EZTVEmergencyReceiver(app.getEztvEmergencyReceiver());
        // Points the receiver at loopback and the free port, so it listens where the test sends.
        receiver.setIp("127.0.0.1");
        receiver.setPort(port);
        // The receiver blocks while it listens, so it runs on its own thread while the test sends
        // and idles the looper.
        Thread thread = new Thread(receiver);
        thread.start();
        String on = "{\"emergencyOn\":true,\"type\":\"UDP\",\"ip\":\"127.0.0.1\",\"port\":1234,\"encryptionType\":\"bit128\","
                + "\"encryptionKey\":\"00ff\",\"name\":\"Fire\",\"description\":\"Leave the building\"}";
        try (DatagramSocket socket = new DatagramSocket()) {
            // sent again only while nothing answered: the receiver may not listen yet
            for (int i = 0; i < 20 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
                send(socket, on, port);
                for (int j = 0; j < 25 && shadowOf(activity).peekNextStartedActivityForResult() == null; j++) {
                    Thread.sleep(20);
                    idle();
                }
            }
            ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
            // The test expects this request code for the player started by an emergency.
            assertEquals(15, opened.requestCode);
            Intent player = opened.intent;
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("udp://127.0.0.1:1234", player.getStringExtra("sourceUrlString"));
            // The player's text is the name and the description joined by a newline.
            assertEquals("Fire\nLeave the building", player.getStringExtra("emergencyString"));
            assertEquals(16, player.getIntExtra("encryptionTypeInt", 0));
            // The instance destroyed by recreate must not start anything.
            assertNull(shadowOf(rotated).peekNextStartedActivityForResult());

            // OFF closes it, so the next ON opens the player again
            send(socket, "{\"emergencyOn\":false}", port);
            send(socket, on, port);
            StandInRule.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            assertEquals(15, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            // Stops the receiver even after a failure, and waits at most 2 s for its thread to
            // end.
            receiver.stopReceiver();
            thread.join(2000);
        }
    }

    private static void send(DatagramSocket socket, String message, int port) throws Exception {
        // Each message is sent as one UTF-8 JSON datagram.
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void removedServerSettingsSendTheLogoutReport() throws Exception {
        start();
        // The user id 7 comes from the server's login answer. Waiting for it ensures that the
        // login finished before the settings are removed.
        StandInRule.await(() -> app.getExServerManager().getUserId() == 7);
        // Removing the server settings must send a report that names the Logout action and the
        // same user id.
        prefs.removeServerSettings();
        StandInRule.await(() -> standIn.server.getReports().stream().anyMatch(r -> r.contains("Logout") && r.contains("\"userId\":7")));
        assertFalse(app.getExServerManager().primaryEZTVIsSet());
    }

    @Test
    public void oldServerGivesTheLiveGroupsAndChannelsThroughTheOldApi() throws Exception {
        Path data = Files.createTempFile("old-server", ".json");
        data.toFile().deleteOnExit();
        // The regex \\{ matches the first literal brace, so "oldServer": true becomes the first
        // key of the data's top-level object.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.json")).replaceFirst("\\{", "{\"oldServer\": true,"));
        // The running server is replaced by one on a free port that serves the changed data.
        // standIn.address() is read afterwards, by start().
        standIn.server.stop();
        standIn.server = StandInServer.start(0, data);

        MainActivity activity = start().get();
        StandInRule.await(() -> rows(activity) == 2);
        assertEquals("News", ((EZTVContentGroup) row(activity, 0)).getName());
        openSports(activity);
        // the old API's video channels of Sports, by number (the web page is not asked for)
        StandInRule.await(() -> rows(activity) == 3);
        assertEquals("Match Highlights", ((EZTVChannel) row(activity, 2)).getName());
        assertEquals("https://" + standIn.address() + "/media/avc_aac.ts", ((EZTVChannel) row(activity, 2)).getUrl());
        // an old API's channel goes through a parcel, as when the screen is recreated
        Parcel parcel = Parcel.obtain();
        ((EZTVChannel) row(activity, 2)).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals("Match Highlights", EZTVChannel.CREATOR.createFromParcel(parcel).getName());
    }
}
