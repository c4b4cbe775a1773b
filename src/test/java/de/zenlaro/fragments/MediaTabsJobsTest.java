/*
 * Robolectric tests that boot MainActivity, switch bottom-navigation tabs, and check the list
 * fragments, dialogs and player intents that result. In server mode, settings for StandInRule's
 * address are stored before the activity starts, and the test waits until the VOD tab appears. In
 * standalone mode, user channels are stored after startup. All helpers read the activity and
 * controller fields set by start(), so start or one of its wrappers must run first. tab, click and
 * longClick idle the main looper afterwards, so posted fragment and adapter work is finished
 * before any assertion. Licence-gated features are exercised below the gate by feeding the
 * application SAP packets or setting a list adapter by hand.
 */
package de.zenlaro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVCommunicator;
import com.dramevex.EZTVCommunicator.EZTVServerRecordingResponse;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.sappacketmanager.EZTVSAPPacket;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.UserChannel;
import de.zenlaro.androidstreamplayer.listadapters.RecordingsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.CaptureActivityPortrait;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper.VideoType;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;

/** Dynamic channels, VOD, user channels and the virtual remote, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsJobsTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private AndroidStreamPlayerApplication app;
    private SharedPreferencesAdapter prefs;
    /**
     * Kept alongside the activity so a test can drive lifecycle steps such as pause and resume on
     * the same instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh application object is handed out for each test, so preferences stored here do
        // not carry over between tests.
        app = (AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferencesAdapter();
        // Stored before start(), so the value is already present when MainActivity is created.
        prefs.setAllowCellularDataUse(true);
    }

    private void start() {
        // setup() runs create, start, resume and visible, so the bottom navigation and the first
        // fragment exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Server mode as the login screen sets it, then the VOD config has arrived. */
    private void startServerMode() throws InterruptedException {
        prefs.setExServerSettings("viewer", "viewer-pass", standIn.address(), true, 10);
        start();
        // The VOD tab becomes visible only once the server's configuration has been processed.
        // Waiting here means every server-mode test begins with that data loaded.
        StandInRule.await(() -> menuItemVisible(R.id.navigation_vodAssets));
    }

    private boolean menuItemVisible(int id) {
        return ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(id).isVisible();
    }

    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        // Selecting an item only posts the fragment change to the main looper. Idling runs it, so
        // the new tab's views can be found straight away.
        idle();
    }

    private static void idle() {
        // Runs every task on the main looper that is due now. Delayed tasks and work on background
        // threads are not run, which is why network-backed results are polled with
        // StandInRule.await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /** The texts of the list's rows below its headers. */
    private List<String> rows(int textId) {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private void click(int position) {
        // Goes through the list's OnItemClickListener. The position counts from the adapter's
        // start, headers included.
        shadowOf(list()).performItemClick(position);
        idle();
    }

    private void longClick(int position) {
        ListView list = list();
        // Calls the long-click listener directly with no row view and id 0, so only the position
        // carries information.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        idle();
    }

    private View dialog(String tag) {
        // These info dialogs are platform android.app.DialogFragments, so they are looked up in
        // the activity's platform fragment manager, not the support one.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog is named in the report.
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent player() {
        // Takes the next intent from the shadow's queue of started activities. A second call does
        // not return the same intent again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no player started", intent);
        return intent;
    }

    // ---- Dynamic channels

    private static EZTVSAPPacket sap(int id, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x20, 0, 0, (byte) id, 127, 0, 0, 1});
        out.writeBytes(("application/sdp\0v=0\r\no=anna 1 1 IN IP4 127.0.0.1\r\ns=" + name
                + "\r\nt=0 0\r\nm=video 5004 UDP 33\r\nc=IN IP4 239.1.1." + id + "/16\r\n").getBytes(StandardCharsets.US_ASCII));
        // The byte[] parsing constructor is not public, so reflection is used to reach it.
        java.lang.reflect.Constructor<EZTVSAPPacket> parse = EZTVSAPPacket.class.getDeclaredConstructor(byte[].class);
        parse.setAccessible(true);
        return parse.newInstance((Object) out.toByteArray());
    }

    @Test
    public void dynamicTabWithoutProShowsTheDisabledText() throws Exception {
        // Dynamic channels are switched on in the preferences, but without Pro the tab shows only
        // the disabled text.
        prefs.setEnableDynamicChannels(true);
        startServerMode();
        tab(R.id.navigation_dynamicChannels);

        assertEquals(activity.getString(R.string.dynamic_channels_disabled), text(activity.findViewById(R.id.flContainer), android.R.id.empty));
        // No SAP packet manager is created when the Pro check fails.
        assertNull(app.getSapPacketManager());
    }

    @Test
    public void sapListPlaysAndShowsInfo() throws Exception {
        startServerMode();
        tab(R.id.navigation_dynamicChannels);
        // below the Pro check: the SAP listener hands the application its packet list
        ArrayList<EZTVSAPPacket> packets = new ArrayList<>(List.of(sap(1, "Lobby"), sap(2, "Hall")));
        // Calls the listener callback the SAP manager would call, because no manager exists
        // without Pro.
        app.sapPacketManagerPacketlistChanged(packets);
        idle();
        assertEquals(List.of("Lobby", "Hall"), rows(R.id.liveChannelsRowTextView));

        // This list has no header, so position 1 is the second packet, "Hall".
        click(1);
        Intent play = player();
        assertEquals("udp://239.1.1.2:5004", play.getStringExtra("sourceUrlString"));
        assertEquals("Hall", play.getStringExtra("sourceName"));

        longClick(0);
        View info = dialog("dynamicChannelsInfoFragment");
        assertEquals("Lobby", text(info, R.id.channelNameTextView));
        // The source shown in the info dialog is the SDP origin's user name.
        assertEquals("anna", text(info, R.id.sourceTextView));
    }

    @Test
    public void sapListStaysLiveAfterThePlayerReturns() throws Exception {
        startServerMode();
        tab(R.id.navigation_dynamicChannels);
        app.sapPacketManagerPacketlistChanged(new ArrayList<>(List.of(sap(1, "Lobby"))));
        idle();
        // The second packet list must still reach the adapter after a resume, otherwise the rows
        // would stay at "Lobby" alone.
        controller.pause().resume(); // the player covers the list, then returns
        app.sapPacketManagerPacketlistChanged(new ArrayList<>(List.of(sap(1, "Lobby"), sap(2, "Hall"))));
        idle();
        assertEquals(List.of("Lobby", "Hall"), rows(R.id.liveChannelsRowTextView));
    }

    // ---- VOD

    @Test
    public void vodMenuGroupsAssetsPlayAndInfo() throws Exception {
        startServerMode();
        tab(R.id.navigation_vodAssets);
        // The menu list has one header, so click(1) below opens "VOD Assets" and click(2) opens
        // "Private Recordings".
        assertEquals(List.of("VOD Assets", "Private Recordings"), rows(android.R.id.text1));

        click(1);
        // Groups arrive from the server asynchronously. A count above 1 means at least one row
        // besides the header.
        StandInRule.await(() -> list().getAdapter() != null && list().getAdapter().getCount() > 1);
        assertEquals(List.of("News", "Training Videos"), rows(R.id.liveChannelsRowTextView));

        // Position 2 is "Training Videos", the second group under the header.
        click(2);
        StandInRule.await(() -> list().getAdapter() != null && list().getAdapter().getCount() > 1);
        assertEquals(List.of("Camera Setup", "Election Night Special", "Safety Induction"), rows(R.id.liveChannelsRowTextView));

        // Position 3 is the third asset, "Safety Induction".
        click(3);
        Intent play = player();
        // The play URL combines https, the server address and the asset's media path. The asset's
        // server id arrives as sourceID.
        assertEquals("https://" + standIn.address() + "/media/hevc_ac3.ts", play.getStringExtra("sourceUrlString"));
        assertEquals(101, play.getIntExtra("sourceID", 0));

        longClick(1);
        View info = dialog("assetsInfoFragment");
        assertEquals("Camera Setup", text(info, R.id.assetNameTextView));
        // The asset's duration is shown as hours:minutes:seconds.
        assertEquals("00:07:00", text(info, R.id.durationTextView));
        assertEquals("Setting up a field camera", text(info, R.id.descriptionTextView));
    }

    @Test
    public void privateRecordingsStopAtTheProCheckAndPlayBelowIt() throws Exception {
        startServerMode();
        tab(R.id.navigation_vodAssets);
        click(2);
        // About 400 ms of idling and sleeping, because the test is checking that something does
        // not happen and has no condition to wait for.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(20);
        }
        // without Pro, ExServerManager.getPrivateRecordings never asks the server
        assertEquals(activity.getString(R.string.vodAssetsLoading), text(activity.findViewById(R.id.flContainer), R.id.emptyView));
        assertNull(list().getAdapter());

        // below the check: the signed-in user's recordings, filtered as getPrivateRecordings asks
        Map<String, String> filter = new HashMap<>();
        filter.put("ownerUserId", String.valueOf(app.getExServerManager().getUserId()));
        filter.put("isPVR", "false");
        AtomicReference<EZTVServerRecordingResponse> answer = new AtomicReference<>();
        // Fetches the recordings directly with the same account. The handler stores the response
        // in answer.
        new EZTVCommunicator(standIn.address(), true, "viewer", "viewer-pass").getAllRecordings(StandInRule.handler(answer), filter, false, true);
        RecordingListFragment fragment = (RecordingListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // Sets the adapter the fragment would have set if the check had passed. VideoType.PVR is
        // what makes the player intent report sourceType PVR.
        fragment.setListAdapter(new RecordingsListAdapter(activity, StandInRule.answer(answer).getRecordings(), VideoType.PVR, false));
        assertEquals(List.of("My Clip of News 24"), rows(R.id.liveChannelsRowTextView));

        // Position 1 is the single recording under the header.
        click(1);
        Intent play = player();
        assertEquals("https://" + standIn.address() + "/media/avc_aac.ts", play.getStringExtra("sourceUrlString"));
        assertEquals("PVR", play.getStringExtra("sourceType"));
    }

    @Test
    public void vodMenuOffersPrivateRecordingsToASignedInUserOrOkta() {
        // Without a server account there is no user id, so only "VOD Assets" is offered.
        start(); // no server account: no user id
        showVodMenu();
        assertEquals(List.of("VOD Assets"), rows(android.R.id.text1));

        // In Okta mode, "Private Recordings" is offered even though no user id is stored.
        prefs.setAuthenticationMode(AUTH_TYPE.OKTA);
        showVodMenu();
        assertEquals(List.of("VOD Assets", "Private Recordings"), rows(android.R.id.text1));
    }

    private void showVodMenu() {
        // commitNow runs the transaction synchronously, so the menu rows exist without idling.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, new VodOptionFragment()).commitNow();
    }

    // ---- User channels, standalone mode

    private void startStandalone(UserChannel... channels) {
        // Standalone mode is stored before start(). The channels are stored after start(), and
        // idling lets the already-shown list pick them up.
        prefs.setStandaloneMode(true);
        start();
        for (UserChannel channel : channels) {
            prefs.setUserChannel(channel);
        }
        idle();
    }

    private View editDialog() {
        return dialog("userChannelEditFragment");
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void userChannelsListedByNumberAndPlayed() {
        // Rows are sorted by the fourth constructor argument, the channel number: 3 comes before
        // 5. A channel with an empty name shows its URL instead.
        startStandalone(new UserChannel(2, "srt://127.0.0.1:9000", "Cam", 5), new UserChannel(4, "https://127.0.0.1/a.ts", "", 3));
        assertEquals(List.of("https://127.0.0.1/a.ts", "Cam"), rows(R.id.userChannelsRowTextView));
        assertEquals(List.of("3", "5"), rows(R.id.userChannelsRowChannelNumberTextView));

        // There is no header here, so position 1 is the second row, "Cam", which has number 5.
        click(1);
        Intent play = player();
        assertEquals("srt://127.0.0.1:9000", play.getStringExtra("sourceUrlString"));
        assertEquals("Cam", play.getStringExtra("sourceName"));
    }

    @Test
    public void addAndEditUserChannel() {
        startStandalone(new UserChannel(0, "srt://127.0.0.1:9000", "Cam", 1));
        shadowOf(activity).clickMenuItem(R.id.menu_add_user_channel);
        idle();
        View edit = editDialog();
        View save = edit.findViewById(R.id.userChannelEditSave);
        // The existing channel has number 1, and the new-channel dialog proposes the next number,
        // 2.
        assertEquals("2", text(edit, R.id.channelNumberTextView));

        // An ftp URL is not accepted, so Save stays disabled.
        type(edit, R.id.sourceTextViewName, "ftp://127.0.0.1/a.ts");
        assertFalse(save.isEnabled());
        type(edit, R.id.sourceTextViewName, "http://127.0.0.1/a.ts");
        // Number 1 already belongs to "Cam", so Save is disabled until a free number is typed.
        type(edit, R.id.channelNumberTextView, "1");
        assertFalse("number taken", save.isEnabled());
        type(edit, R.id.channelNumberTextView, "0");
        assertTrue(save.isEnabled());
        type(edit, R.id.channelNameTextView, "Web");
        save.performClick();
        idle();

        // Slot 0 is taken by the existing channel, so the new one is stored in slot 1.
        UserChannel added = prefs.getUserChannel(1);
        assertTrue(added.isEnabled());
        assertEquals("http://127.0.0.1/a.ts", added.getUrl());
        // "Web" has number 0, so it sorts ahead of "Cam", which has number 1.
        assertEquals(List.of("Web", "Cam"), rows(R.id.userChannelsRowTextView));

        // edit: the row's button opens the dialog with the channel's values
        list().getAdapter().getView(1, null, list()).findViewById(R.id.userChannelRowEditBtn).performClick();
        idle();
        edit = editDialog();
        assertEquals("srt://127.0.0.1:9000", text(edit, R.id.sourceTextViewName));
        type(edit, R.id.channelNameTextView, "Camera");
        edit.findViewById(R.id.userChannelEditSave).performClick();
        idle();
        // Editing rewrites slot 0 in place instead of adding another channel.
        assertEquals("Camera", prefs.getUserChannel(0).getDescription());
        assertEquals(List.of("Web", "Camera"), rows(R.id.userChannelsRowTextView));
    }

    @Test
    public void deleteUserChannelAfterConfirm() {
        startStandalone(new UserChannel(3, "srt://127.0.0.1:9000", "Cam", 7));
        list().getAdapter().getView(0, null, list()).findViewById(R.id.userChannelRowEditBtn).performClick();
        idle();
        editDialog().findViewById(R.id.userChannelEditDelete).performClick();
        idle();
        // The delete button opens a confirmation dialog, and only its positive button removes the
        // channel.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deletion disables the slot and clears its URL.
        assertFalse(prefs.getUserChannel(3).isEnabled());
        assertEquals("", prefs.getUserChannel(3).getUrl());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void qrScanFillsTheUrlField() {
        startStandalone();
        shadowOf(activity).clickMenuItem(R.id.menu_add_user_channel);
        idle();
        editDialog().findViewById(R.id.imageView).performClick();
        // The QR button starts CaptureActivityPortrait for a result.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());

        // what zxing's CaptureActivity returns for a QR code
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "srt://127.0.0.1:7000").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        idle();
        assertEquals("srt://127.0.0.1:7000", text(editDialog(), R.id.sourceTextViewName));
        // A scanned srt URL passes the same check as a typed one, so Save becomes enabled.
        assertTrue(editDialog().findViewById(R.id.userChannelEditSave).isEnabled());

        // A cancelled scan leaves the field alone and shows a toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    // ---- Virtual remote

    @Test
    public void virtualRemoteTabHiddenWithoutAcm() throws Exception {
        startServerMode();
        // The server used here reports no ACM, so the virtual remote tab stays hidden.
        assertFalse(prefs.getHasAcm());
        assertFalse(menuItemVisible(R.id.navigation_userChannels_virtualRemote));
    }

    @Test
    public void virtualRemoteBelowTheCheckLoadsTheTokenUrl() throws Exception {
        startServerMode();
        // The token arrives from the server asynchronously, so the test polls until it is not
        // empty.
        StandInRule.await(() -> !app.getExServerManager().getEZTVToken().isEmpty());
        String token = app.getExServerManager().getEZTVToken();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, new VirtualRemoteFragment()).commitNow();

        WebView web = activity.findViewById(R.id.webview);
        // The remote page is loaded from the server address with the token and hl=true appended as
        // query parameters.
        assertEquals("https://" + standIn.address() + "/AC/vr/?token=" + token + "&hl=true", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void virtualRemoteWithoutTokenLoadsNothing() {
        startStandalone();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, new VirtualRemoteFragment()).commitNow();

        // Standalone mode has no token, so the WebView loads nothing and a toast explains why.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("You are not logged into the EZ TV Server", ShadowToast.getTextOfLatestToast());
    }
}
