/*
 * Starts MainActivity under Robolectric against a server run by StandInRule on a rewritten copy of
 * the stub data, and checks the live-channel and recording lists as a user meets them: rows shown,
 * taps, long presses, search, pull-to-refresh, sign-in failures and the return from
 * picture-in-picture. Each test reaches its screen through start or openCategory and then waits
 * with StandInRule.await until rows() reads the expected names from the list fragment in
 * R.id.flContainer. Recording and segment lists are filled by calling a separate communicator
 * directly and handing its replies to the fragment's private handler through reflection. The prefs
 * field is taken from the application again whenever prefs() or start runs, and tearDown resets
 * the static picture-in-picture flag.
 */
package de.zenlaro.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVCommunicator;
import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVServerChannelsResponse;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper.VideoType;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInRule;

/** Live channels from MainActivity against the stand-in server, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelsJobsTest {
    /**
     * Hex key written into the data for Match Highlights; the play intent has to carry exactly
     * this string as the decryption password.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    /**
     * The stand-in's data with three changes: "Match Highlights" numbered 5 (so the server's order is
     * not the number order) and AES-encrypted, and "Field Unit" an RTP channel, so that only its
     * group's name ("Dynamic Channels") keeps that group out of the categories.
     */
    @Rule
    public StandInRule standIn = new StandInRule(data());

    private SharedPreferencesAdapter prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Reads stubs/server/data.json relative to the working directory and applies three text
     * replacements that depend on the file's exact spacing. String.replace changes every
     * occurrence of its literal, and replaceAll keeps the matched whitespace through $1. When a
     * pattern stops matching nothing is replaced and no error is raised, so the affected tests
     * fail later on their rows instead.
     */
    private static Path data() {
        try {
            String text = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8)
                    .replace("\"number\": 12, \"name\": \"Match Highlights\"", "\"number\": 5, \"name\": \"Match Highlights\"")
                    .replace("avc_aac.ts\", \"port\": \"\", \"encryptionKeyType\": \"\", \"encryptionKey\": \"\", \"encryptionType\": \"none\"",
                            "avc_aac.ts\", \"port\": \"\", \"encryptionKeyType\": \"Hex\", \"encryptionKey\": \"" + KEY + "\", \"encryptionType\": \"bit128\"")
                    .replaceAll("\"IPV4\",(\\s*)\"iPAddress\": \"239.10.10.41\"", "\"RTP\",$1\"iPAddress\": \"rtp://239.10.10.41:5040\"");
            // The rewritten data goes to a temporary file that is deleted when the JVM exits, so
            // the stub file itself stays unchanged.
            Path file = Files.createTempFile("live-channels", ".json");
            file.toFile().deleteOnExit();
            return Files.write(file, text.getBytes(UTF_8));
        } catch (IOException e) {
            // Wrapped unchecked because data() runs in the rule's field initialiser, which cannot
            // throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void tearDown() {
        // The picture-in-picture check is static, so without this reset a test that sets it would
        // carry over into the next test.
        RefreshableListFragment.setPipCheck(false);
    }

    // ---- the jobs, one test each ----

    @Test
    public void categoriesAreTheGroupsByNameFilteredWithoutDynamicChannels() throws Exception {
        start("viewer-pass");
        // Training Videos has no channel, Dynamic Channels is left out by its name
        assertRows("News", "Sports");
        // Child 0 is the header row showing the list's title; rows() leaves it out because it has
        // no liveChannelsRowTextView.
        assertEquals("Live Channel Categories", ((TextView) listView().getChildAt(0)).getText().toString());
        tap("Sports");
        // The category list is replaced by the channel list asynchronously, so the header is only
        // read once channel rows exist.
        StandInRule.await(() -> !rows().isEmpty());
        assertEquals("Sports", ((TextView) listView().getChildAt(0)).getText().toString());
    }

    @Test
    public void channelsAreFilteredAndSortedByNumber() throws Exception {
        openCategory("Sports");
        // Fixtures (URL_WEB) is dropped; Match Highlights (5) comes before 10 and 11
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
        // binding a row tells of no change in the list, which would bind the rows again
        int[] changes = {0};
        listView().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Binds position 1 outside any layout pass; the observer must stay at zero afterwards.
        listView().getAdapter().getView(1, null, listView());
        assertEquals(0, changes[0]);
        pressBack();
        // The activity is already running here, so openCategoryStarted skips start and only waits
        // for the News row.
        openCategoryStarted("News");
        // the UDP channels need the Pro licence, which the stand-in never grants
        assertRows("City Cam");
    }

    @Test
    public void tapPlaysTheChannelWithItsDecryptionAndMobileOverRtsp() throws Exception {
        openCategory("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
        // Reports a connected Wi-Fi network before the taps, whose intents are then read from the
        // shadow activity.
        onWifi();

        tap("Match Highlights");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The tap must produce the https URL built from the server address and the channel's media
        // path.
        assertEquals("https://" + standIn.address() + "/media/avc_aac.ts", play.getStringExtra("sourceUrlString"));
        assertEquals("Match Highlights", play.getStringExtra("sourceName"));
        assertEquals(VideoType.LIVE_CHANNEL.toString(), play.getStringExtra("sourceType"));
        // The data's bit128 encryption type has to reach the player as the integer value of
        // AES_CBC_128BIT_PC.
        assertEquals(EncryptionType.AES_CBC_128BIT_PC.getEncryptionValue(), play.getIntExtra("encryptionTypeInt", -1));
        assertEquals(KEY, play.getStringExtra("encryptionPasswordString"));
        assertEquals("6162636465666768696A6B6C6D6E6F70", play.getStringExtra("encryptionInitializationVectorString"));

        tap("Sports Mobile");
        // Sports Mobile carries an https URL besides its RTSP one, and this tap must start the
        // RTSP URL.
        assertEquals("rtsp://" + standIn.address() + "/mobile/sports",
                shadowOf(activity).getNextStartedActivity().getStringExtra("sourceUrlString"));
    }

    @Test
    public void longPressShowsTheChannelsNameAndDescription() throws Exception {
        openCategory("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");

        assertInfo(longPress("Studio Feed"), "Studio Feed", "Studio camera over RTSP");
    }

    @Test
    public void recordingsButtonStaysHiddenWithoutTheProLicence() throws Exception {
        openCategory("News");
        assertRows("City Cam"); // City Cam has a recording on the server
        // Waits a full second so that a late answer which would show the button has time to arrive
        // before the visibility is read.
        settle();
        assertEquals(View.GONE, row("City Cam").findViewById(R.id.recordingBtn).getVisibility());
        assertFalse(prefs.getPlayerProLicense());
    }

    @Test
    public void recordingsNewestFirstRunningInYellowPlayAndInfo() throws Exception {
        start("viewer-pass");
        // The recording list is put straight into the container, and recordingsOf then feeds it
        // the server's recordings of channel 11 through its own handler.
        RecordingListFragment list = show(RecordingListFragment.newinstance(VideoType.CHANNEL_RECORDINGS, "News", channel("News", "News 24"), null));
        recordingsOf(list, null);
        assertRows("News 24 Live Recording", "Morning News");
        // The running recording, the newest one, is drawn in yellow and the finished one is not.
        assertEquals(Color.YELLOW, rowTitle("News 24 Live Recording").getCurrentTextColor());
        assertNotEquals(Color.YELLOW, rowTitle("Morning News").getCurrentTextColor());
        onWifi();

        tap("News 24 Live Recording");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoType.CHANNEL_RECORDINGS.toString(), play.getStringExtra("sourceType"));
        // 202 is the server id of the running recording.
        assertEquals(202, play.getIntExtra("sourceID", -1));
        assertTrue(play.getBooleanExtra("recordingRunning", false));

        View info = longPress("Morning News");
        assertEquals("Morning News", ((TextView) info.findViewById(R.id.assetNameTextView)).getText().toString());
        // The one-hour recording is shown as hours, minutes and seconds.
        assertEquals("01:00:00", ((TextView) info.findViewById(R.id.durationTextView)).getText().toString());
    }

    @Test
    public void segmentsOfARecordingAndNoSegmentArrowWithoutTheProLicence() throws Exception {
        start("viewer-pass");
        EZTVChannel news24 = channel("News", "News 24");
        RecordingListFragment recordings = show(RecordingListFragment.newinstance(VideoType.CHANNEL_RECORDINGS, "News", news24, null));
        recordingsOf(recordings, null);
        assertRows("News 24 Live Recording", "Morning News");
        // Waits one second so that a late answer which would show the arrow has time to arrive.
        settle();
        // Morning News has three segments, but asking for them needs the Pro licence
        assertEquals(View.GONE, row("Morning News").findViewById(R.id.arrowBtn).getVisibility());

        RecordingListFragment segments = show(RecordingListFragment.newinstance(VideoType.RECORDING_SEGMENTS, "News", news24,
                (EZTVRecording) recordings.getListAdapter().getItem(1)));
        // The segments of recording 201 are fetched by a separate communicator that makes no
        // licence check, so the list can be filled even though the app never gets the Pro licence.
        communicator().getSegmentsForRecording(201, handlerOf(segments, null), filter("isPVR", "false", "isDone", "true"), false, true);
        assertRows("Morning News part 3", "Morning News part 2", "Morning News part 1");
        // The header shows a path of shortened names ending in Segments.
        assertEquals("New.../New.../Mor.../Segments", ((TextView) segments.getListView().getChildAt(0)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAndByNumber() throws Exception {
        openCategory("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");

        // Matches on a part of the name, without regard to case.
        search("mob");
        assertRows("Sports Mobile");
        search("1"); // digits match the channel numbers 10 and 11
        assertRows("Studio Feed", "Sports Mobile");
        search("");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
    }

    @Test
    public void pullToRefreshReloadsFromTheServer() throws Exception {
        openCategory("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
        // Renames channel 21 in the server's in-memory data, so only a fresh request can show the
        // new name.
        serverRecord("channels", 21).put("name", "Studio Feed HD");

        pull();
        assertRows("Match Highlights", "Studio Feed HD", "Sports Mobile");
    }

    @Test
    public void expiredOktaSignInOpensTheOktaDialog() throws Exception {
        prefs().setAuthenticationMode(AUTH_TYPE.OKTA);
        // Stores a token valid for one hour together with the server address, so the first load
        // runs on it without a new sign-in.
        prefs().setExServerSettings(token(3600), standIn.address(), true, 600);
        openCategoryStarted("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("okta_auth_fragment"));

        // With -1 the token's expiry lies one second in the past.
        prefs.setExServerToken(token(-1)); // the sign-in has expired meanwhile
        pull();
        // The pull finds the expired Okta token and adds the Okta dialog under its tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("okta_auth_fragment") instanceof OktaAuthFragment);
    }

    @Test
    public void returningFromPictureInPictureBringsThePlayerToTheFront() throws Exception {
        openCategory("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");
        // Clears the intents of earlier starts so that only the one caused by the resume is read
        // below.
        shadowOf(activity).clearNextStartedActivities();

        RefreshableListFragment.setPipCheck(true); // the player went into picture-in-picture
        // Pausing and resuming the activity runs the fragment's resume handling, which reads the
        // static flag set just above.
        controller.pause().resume();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), front.getComponent().getClassName());
        // The player is brought back with FLAG_ACTIVITY_REORDER_TO_FRONT rather than started as a
        // new screen.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    // ---- the rules and error paths the jobs rest on ----

    @Test
    public void sslOnlyKeepsOnlyGroupsAndChannelsWithAnHttpsUrl() throws Exception {
        // Set before start, so that the very first category load is already filtered.
        prefs().setUseSslOnly(true);
        start("viewer-pass");
        // News drops out because none of its channels has an https URL.
        assertRows("Sports");
        tap("Sports");
        // Studio Feed plays over RTSP only; Sports Mobile has an https URL besides its RTSP one
        assertRows("Match Highlights", "Sports Mobile");
    }

    @Test
    public void searchedRowsOpenTheItemShown() throws Exception {
        start("viewer-pass");
        assertRows("News", "Sports");
        search("spo");
        assertRows("Sports");
        // The tap has to open the Sports row as shown in the filtered list, not whatever sat at
        // that position before filtering.
        tap("Sports");
        assertRows("Match Highlights", "Studio Feed", "Sports Mobile");

        search("mob");
        assertRows("Sports Mobile");
        // Long-pressing a filtered row has to open the info of the channel shown in that row.
        assertInfo(longPress("Sports Mobile"), "Sports Mobile", "Sports for phones");
    }

    @Test
    public void searchedRecordingsPlayTheRowShown() throws Exception {
        start("viewer-pass");
        RecordingListFragment list = show(RecordingListFragment.newinstance(VideoType.CHANNEL_RECORDINGS, "News", channel("News", "News 24"), null));
        recordingsOf(list, null);
        assertRows("News 24 Live Recording", "Morning News");
        // Feeds the list again through the handler, this time with the query "morning".
        recordingsOf(list, "morning");
        assertRows("Morning News");
        onWifi();
        tap("Morning News");
        // 201 is Morning News, the only row left after the search, not the recording that was
        // first in the unfiltered list.
        assertEquals(201, shadowOf(activity).getNextStartedActivity().getIntExtra("sourceID", -1));
    }

    @Test
    public void wrongPasswordShowsNoChannelsNoOktaDialogAndAPullTriesAgain() throws Exception {
        start("wrong-pass");
        TextView empty = activity.findViewById(R.id.emptyView);
        // A failed sign-in leaves the list empty and the empty view shows the noLiveChannels text.
        StandInRule.await(() -> activity.getString(R.string.noLiveChannels).equals(empty.getText().toString()));
        assertEquals(Collections.emptyList(), rows());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("okta_auth_fragment")); // AD sign-in

        // User 7 is the viewer; once the server's password matches the stored wrong one, the next
        // pull signs in.
        serverRecord("users", 7).put("password", "wrong-pass"); // the account's password is changed on the server
        pull();
        assertRows("News", "Sports");
    }

    @Test
    public void recordingsPullWithoutOktaTokenGoesBackToTheLiveTab() throws Exception {
        prefs().setAuthenticationMode(AUTH_TYPE.OKTA);
        prefs().setExServerSettings(token(3600), standIn.address(), true, 600);
        start(null);
        show(RecordingListFragment.newinstance(VideoType.CHANNEL_RECORDINGS, "News", channel("News", "News 24"), null));
        // The token is removed after the fragment is shown, so only the pull meets the missing
        // Okta token.
        prefs.removeExServerToken();

        pull();
        // The recordings pull ends with PreferencesFragment in the container instead of a list.
        StandInRule.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof PreferencesFragment);
    }

    // ---- helpers ----

    private SharedPreferencesAdapter prefs() {
        // Takes the adapter the application itself holds, so that settings written here are the
        // ones MainActivity reads, and assigns it to the field on every call.
        prefs = ((AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication()).getSharedPreferencesAdapter();
        return prefs;
    }

    /** Points the app at the stand-in as the login screen does (password null: keep the settings) and starts it. */
    private void start(String password) {
        prefs();
        if (password != null) {
            prefs.setExServerSettings("viewer", password, standIn.address(), true, 600);
        }
        // setup drives the activity through create, start and resume, so the first category
        // request is already under way when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void openCategory(String name) throws InterruptedException {
        start("viewer-pass");
        openCategoryStarted(name);
    }

    /** Opens a category as a user taps it, starting the app with the stored settings if not yet running. */
    private void openCategoryStarted(String name) throws InterruptedException {
        // Only the first call in a test starts the activity; later calls reuse it, for example
        // after pressBack.
        if (activity == null) {
            start(null);
        }
        // Waits until the category row exists before tapping it, as the list loads asynchronously.
        StandInRule.await(() -> rows().contains(name));
        tap(name);
    }

    private void pressBack() {
        activity.onBackPressed();
        // Runs what the back press posted to the main looper, so the previous fragment is shown
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onWifi() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Builds a connected network of TYPE_WIFI and makes it the active network for the
        // activity's ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets answers that should not come have their time (1 s). */
    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms give one second, and each round runs whatever has been posted to the
        // main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private ListView listView() {
        return ((RefreshableListFragment) shown()).getListView();
    }

    /** The names in the shown list's rows (the header row aside). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Returns an empty list while another fragment is shown or the list fragment has no view
        // yet, so await keeps polling instead of failing.
        if (!(shown() instanceof RefreshableListFragment) || shown().getView() == null) {
            return rows;
        }
        ListView list = listView();
        // Robolectric does not lay out the ListView by itself; populateItems creates the child
        // views that getChildAt reads.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.liveChannelsRowTextView);
            // Rows without the name view, such as the header, are skipped.
            if (name != null) {
                rows.add(name.getText().toString().trim());
            }
        }
        return rows;
    }

    private void assertRows(String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        try {
            // Polls until the shown rows equal the expected names in the same order.
            StandInRule.await(() -> rows().equals(want));
        } catch (AssertionError e) {
            // On a timeout this reports the expected and the actual lists; if they match by now,
            // the original timeout is thrown again.
            assertEquals(want, rows());
            throw e;
        }
    }

    private View row(String name) {
        ListView list = listView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.liveChannelsRowTextView);
            if (title != null && title.getText().toString().trim().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row " + name + " in " + rows());
        return null;
    }

    private TextView rowTitle(String name) {
        return row(name).findViewById(R.id.liveChannelsRowTextView);
    }

    private void tap(String name) {
        ListView list = listView();
        View row = row(name);
        // The adapter position is the first visible position plus the row's index among the
        // children, the header at child 0 included.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and returns the view of the info dialog it opens. */
    private View longPress(String name) {
        ListView list = listView();
        View row = row(name);
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        // Calls the long-click listener directly and requires it to report the press as handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog is a framework DialogFragment, so the framework fragment manager, not
        // the support one, must run its pending transactions first.
        activity.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment dialog = null;
        // Keeps the last DialogFragment in the manager's list.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            dialog = f instanceof android.app.DialogFragment ? (android.app.DialogFragment) f : dialog;
        }
        assertNotNull("no info dialog", dialog);
        return dialog.getView();
    }

    private static void assertInfo(View info, String name, String description) {
        assertEquals(name, ((TextView) info.findViewById(R.id.channelNameTextView)).getText().toString());
        assertEquals(description, ((TextView) info.findViewById(R.id.descriptionTextView)).getText().toString());
    }

    /** Types into the search field of the shown list's menu. */
    private void search(String text) throws InterruptedException {
        // The search view exists only once the fragment's menu has been created, so it is waited
        // for first.
        StandInRule.await(() -> searchView() != null);
        searchView().setIconified(false);
        // Passing false sets the text without submitting it.
        searchView().setQuery(text, false);
    }

    private android.widget.SearchView searchView() {
        Fragment f = shown();
        // Channel lists hold their own searchView field, and every other list fragment uses the
        // one from RefreshableListFragment.
        return f instanceof LiveChannelsListFragment ? ((LiveChannelsListFragment) f).searchView : ((RefreshableListFragment) f).searchView;
    }

    /** Pulls the shown list down: what the layout's pull gesture ends in, its refresh listener. */
    private void pull() throws Exception {
        View root = shown().getView();
        // An empty list is shown inside empty_swipe_container, so the layout that is currently
        // visible is the one used.
        SwipeRefreshLayout layout = root.findViewById(root.findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE
                ? R.id.swipe_container : R.id.empty_swipe_container);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called as the end of a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T show(T fragment) {
        // commitNow replaces the fragment synchronously, so its view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** A communicator of its own, signed in as the viewer (no licence check on this level). */
    private EZTVCommunicator communicator() {
        // Uses the viewer's credentials directly rather than the app's stored settings.
        return new EZTVCommunicator(standIn.address(), true, "viewer", "viewer-pass", 600);
    }

    /** A channel as the stand-in lists it in its group (the filters of the list aside). */
    private EZTVChannel channel(String group, String name) throws Exception {
        EZTVCommunicator communicator = communicator();
        AtomicReference<Object> groups = new AtomicReference<>();
        // The group list is requested and awaited first, and its result is not used, before the
        // group's channels are asked for.
        communicator.getEZTVContentGroupList(StandInRule.handler(groups), true);
        StandInRule.answer(groups);
        AtomicReference<EZTVServerChannelsResponse> channels = new AtomicReference<>();
        communicator.getChannelListForCategory(group, StandInRule.handler(channels), true);
        for (EZTVChannel channel : StandInRule.answer(channels).getChannels()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        // Thrown when the group has no channel of that name.
        throw new AssertionError("no channel " + name);
    }

    /** Hands the stand-in's recordings of the fragment's channel (id 11) to the fragment's own answer handler. */
    private void recordingsOf(RecordingListFragment fragment, String query) throws Exception {
        // Asks for the recordings of channel 11 with isPVR set to false.
        communicator().getRecordingsForChannel(11, handlerOf(fragment, query), filter("isPVR", "false"), false, true);
    }

    private static Handler handlerOf(RecordingListFragment fragment, String query) throws Exception {
        // getHandler(boolean, String) is private, so it is called through reflection with false
        // and the given query.
        Method handler = RecordingListFragment.class.getDeclaredMethod("getHandler", boolean.class, String.class);
        handler.setAccessible(true);
        return (Handler) handler.invoke(fragment, false, query);
    }

    private static Map<String, String> filter(String... pairs) {
        // LinkedHashMap keeps the pairs in the order given; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> filter = new java.util.LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            filter.put(pairs[i], pairs[i + 1]);
        }
        return filter;
    }

    /** A token the stand-in issued to the viewer, valid for the given seconds from now. */
    private EZTVServerLoginToken token(long seconds) throws Exception {
        JSONObject login = new JSONObject(standIn.server.loginAnswer("viewer"));
        // expirationUTC is in milliseconds, so 3600 seconds puts the expiry one hour after now and
        // -1 one second before it.
        login.put("expirationUTC", System.currentTimeMillis() + seconds * 1000);
        return new EZTVServerLoginToken(login);
    }

    /** The stand-in's own record of a user or channel, to change it on the server. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> serverRecord(String list, int id) throws Exception {
        // Reads the server's private data field, a map from list names such as users or channels
        // to their records, and changes to a returned record reach later requests.
        Field data = standIn.server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        for (Map<String, Object> record : (List<Map<String, Object>>) ((Map<String, Object>) data.get(standIn.server)).get(list)) {
            // Ids are compared through Number.intValue because the parsed JSON number type is not
            // fixed.
            if (((Number) record.get("id")).intValue() == id) {
                return record;
            }
        }
        throw new AssertionError("no " + list + " " + id);
    }
}
