/*
 * Robolectric tests of the video player and of the helper that launches it. Before each test, fake
 * decoders are installed: an AVC decoder that counts samples and can be held, and an AAC decoder
 * entered in the codec list. Each test starts VideoPlayerActivity with intent extras, fires the
 * surface callbacks by hand, and polls the main looper until the screen reaches the expected
 * state. The sample transport stream comes from test resources, the test server or UDP datagrams.
 * The hold flag and the videoSamples counter connect the decoder callback on codec threads with
 * the test thread, and the @After method releases the hold and stops any player still running.
 */
package de.zenlaro.androidstreamplayer.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper.VideoType;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;

/** The player jobs: pre-checks, playback of the sample media through the extractor stand-in, controls, stats, PiP, errors, report, stop. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Runs a server for each test that serves the sample over HTTPS and records the usage reports.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Incremented on the decoder's thread and read on the test thread. Tests compare counts taken
     * before and after an action.
     */
    private final AtomicInteger videoSamples = new AtomicInteger();
    /**
     * Written by the test thread and read inside the decoder loop on another thread.
     */
    private volatile boolean hold;
    private final AndroidStreamPlayerApplication app = (AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by start(), so that close() and the lifecycle steps in the tests act on the latest
     * player.
     */
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void decoders() {
        // Registers an AVC decoder with 65536-byte input and output buffers. The callback runs
        // once per sample.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            videoSamples.incrementAndGet();
            // a held decoder keeps the 1 s sample from ending (message 111) until it is let go or interrupted
            for (int i = 0; i < 500 && hold; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the codec thread still
                    // sees the interrupt and can end.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }));
        // The AAC decoder is registered by name and also added to the codec list with a 48 kHz
        // mono AAC format. This lets a lookup by MIME type find it.
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> { }));
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
    }

    @After
    public void close() {
        hold = false;
        // tests that finish the player stop it themselves, as the system does
        if (controller != null && !controller.get().isFinishing()) {
            controller.pause().stop();
        }
    }

    private static String sampleFile() throws Exception {
        // Converts the resource URL to a file: URI string, the form the player receives for local
        // files.
        return new File(VideoPlayerActivityTest.class.getResource("/media/avc_aac.ts").toURI()).toURI().toString();
    }

    private static int freePort() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves it free for the player to bind.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the player with the extras the helper puts, then lets its surface appear. */
    private VideoPlayerActivity start(Intent extras) {
        // sourceName and sourceID are always set; the report test later reads them as assetName
        // "Sample" and sourceId 3. putExtras comes last, so the extras passed in override them.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("sourceName", "Sample").putExtra("sourceID", 3)
                .putExtras(extras);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        SurfaceView surfaceView = activity.findViewById(R.id.videoPlayerSurfaceView);
        // The fake surface holder never creates a surface on its own. Calling every registered
        // surfaceCreated callback lets the player begin rendering.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return activity;
    }

    private VideoPlayerActivity start(VideoType type, String url) {
        return start(new Intent().putExtra("sourceType", type.toString()).putExtra("sourceUrlString", url));
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds, each advancing the looper clock 20 ms so that delayed posts run, and
        // sleeping 20 ms so that worker threads get real time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("not in time", condition.getAsBoolean());
    }

    /** Waits for message 110 and onStarted (which shows a VOD's duration). */
    private static void awaitStarted(VideoPlayerActivity activity) throws InterruptedException {
        TextView duration = activity.findViewById(R.id.videoPlayerDurationTextView);
        // Started means the spinner is hidden and the duration text is not empty.
        await(() -> !shown(activity, R.id.progressBar) && duration.length() > 0);
    }

    private static int image(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(VideoPlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The running threads of the extractor stand-in's sources. */
    private static Set<Thread> openSources() {
        // Identifies the sources by the thread name FFmpegSource, keeping only threads still
        // alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("FFmpegSource") && t.isAlive())
                .collect(Collectors.toSet());
    }

    @Test
    public void helperStartsThePlayerWithHttpsUnderSslOnlyAndTheTimeoutInMs() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.getSharedPreferencesAdapter().setUseSslOnly(true);
        app.getSharedPreferencesAdapter().setFailoverTimeout(5);

        VideoPlayerActivityHelper.startVideoPlayer(host, "http://127.0.0.1/a.ts", EncryptionType.UNENCRYPTED, null, null, VideoType.ASSET);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Under SSL-only, the helper rewrites http to https and converts the failover timeout from
        // 5 to 5000 ms.
        assertEquals("https://127.0.0.1/a.ts", intent.getStringExtra("sourceUrlString"));
        assertEquals(5000, intent.getIntExtra("failoverTimeout", 0));
        assertEquals("ASSET", intent.getStringExtra("sourceType"));
        // Expects UNENCRYPTED to travel as 0; the default of -1 shows a missing extra.
        assertEquals(0, intent.getIntExtra("encryptionTypeInt", -1));
    }

    @Test
    public void helperRefusesWithoutNetworkAndOnCellularUnlessAllowed() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferencesAdapter prefs = app.getSharedPreferencesAdapter();

        // With no active network, the helper shows a toast and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VideoPlayerActivityHelper.startVideoPlayer(host, "http://127.0.0.1/a.ts", EncryptionType.UNKNOWN, null, null, VideoType.ASSET);
        assertEquals(host.getString(R.string.noNetworkConnection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // A connected mobile network is refused while cellular use is not allowed.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        VideoPlayerActivityHelper.startVideoPlayer(host, "http://127.0.0.1/a.ts", EncryptionType.UNKNOWN, null, null, VideoType.ASSET);
        assertEquals(host.getString(R.string.cellularNetworkDisabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Once cellular use is allowed, the same call starts the player. The URL keeps http
        // because SSL-only is not set in this test.
        prefs.setAllowCellularDataUse(true);
        VideoPlayerActivityHelper.startVideoPlayer(host, "http://127.0.0.1/a.ts", EncryptionType.UNKNOWN, null, null, VideoType.ASSET);
        assertEquals("http://127.0.0.1/a.ts", shadowOf(host).getNextStartedActivity().getStringExtra("sourceUrlString"));
    }

    @Test
    public void playsTheServersSampleAndHidesTheSpinnerOnMessage110() throws Exception {
        VideoPlayerActivity activity = start(VideoType.ASSET, "https://" + standIn.address() + "/media/avc_aac.ts");
        assertTrue(shown(activity, R.id.progressBar));

        awaitStarted(activity);
        await(() -> videoSamples.get() > 0);
        // onStarted: the surface takes the video's 160x96 aspect
        ViewGroup.LayoutParams surface = activity.findViewById(R.id.videoPlayerSurfaceView).getLayoutParams();
        // 160 / 96 is about 1.667. The 0.02 tolerance absorbs the rounding of integer layout
        // sizes.
        assertEquals(160.0 / 96, (double) surface.width / surface.height, 0.02);
    }

    @Test
    public void controlsPauseSeekResizeAndClose() throws Exception {
        // The hold keeps the one-second sample from ending before the controls are exercised.
        hold = true;
        VideoPlayerActivity activity = start(VideoType.ASSET, sampleFile());
        SeekBar seekBar = activity.findViewById(R.id.videoPlayerSeekBar);
        View play = activity.findViewById(R.id.videoPlayerPlayButton);
        View resize = activity.findViewById(R.id.resizeViewButton);
        awaitStarted(activity);
        // message 303: the file is seekable
        assertTrue(seekBar.isEnabled());

        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, image(play));
        // Counts samples before the seek, so the wait below counts only frames decoded after it.
        int samples = videoSamples.get();
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Sends the same sequence as a user drag: start, move to 0, stop.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        drag.onStopTrackingTouch(seekBar);
        // The hold is released before playback resumes, so the ten frames decode without delay.
        hold = false;
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, image(play));
        // all 10 frames of the file again, from the start
        await(() -> videoSamples.get() >= samples + 10);

        // Stores the fitted width so the larger width after the toggle can be compared with it.
        int fitWidth = activity.findViewById(R.id.videoPlayerSurfaceView).getLayoutParams().width;
        resize.performClick();
        assertEquals(R.drawable.fullscreen_neg_alt, image(resize));
        assertTrue(activity.findViewById(R.id.videoPlayerSurfaceView).getLayoutParams().width > fitWidth);
        resize.performClick();
        assertEquals(R.drawable.fullscreen_alt, image(resize));

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop();
    }

    @Test
    public void liveStatsShowBandwidthThenUdpTimeouts() throws Exception {
        int port = freePort();
        // The whole file is sent as 1316-byte datagrams, and the last one carries the remainder.
        byte[] ts = Files.readAllBytes(Paths.get(VideoPlayerActivityTest.class.getResource("/media/avc_aac.ts").toURI()));
        VideoPlayerActivity activity = start(VideoType.LIVE_CHANNEL, "udp://127.0.0.1:" + port);
        try (DatagramSocket sender = new DatagramSocket()) {
            // Each poll resends the whole file, so data keeps arriving until the info button
            // appears.
            await(() -> {
                for (int off = 0; off < ts.length; off += 1316) {
                    try {
                        sender.send(new DatagramPacket(ts, off, Math.min(1316, ts.length - off), InetAddress.getLoopbackAddress(), port));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                return shown(activity, R.id.info_button);
            });
        }
        // The bandwidth value must be made of digits and decimal separators only.
        assertTrue(((TextView) activity.findViewById(R.id.streamBandwidthValue)).getText().toString().matches("[0-9.,]+"));
        // None of these statistic boxes may show for a UDP source.
        assertFalse(shown(activity, R.id.streamSrtLatencyBox) || shown(activity, R.id.streamRttBox)
                || shown(activity, R.id.streamPacketLossBox) || shown(activity, R.id.streamEnd2EndLatencyBox));
        assertFalse(shown(activity, R.id.streamInfoDetails));
        activity.findViewById(R.id.info_button).performClick();
        assertTrue(shown(activity, R.id.streamInfoDetails));

        // no more data: the source counts a UDP timeout each second
        await(() -> shown(activity, R.id.streamUDPConnectionTimeoutsBox));
    }

    @Test
    public void pipKeepsPlayingTakesPauseAndPlayActionsAndLeavingBringsTheLauncherBack() throws Exception {
        // A fake app task whose base intent is the launcher intent. The test expects it to be
        // moved to the front when the player leaves PiP.
        ActivityManager.AppTask launcher = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(launcher).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(launcher));
        // a live source that sends nothing yet: pause stops it, play builds a new player
        VideoPlayerActivity activity = start(VideoType.LIVE_CHANNEL, "udp://127.0.0.1:" + freePort());
        View play = activity.findViewById(R.id.videoPlayerPlayButton);

        // userLeaving sends the user-leave hint, on which the player enters picture-in-picture.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The callback is called by hand and followed by pause, the order in which the system
        // calls them.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.pause();
        // In PiP the play button is hidden, but its icon still shows that playback is running.
        assertFalse(shown(activity, R.id.videoPlayerPlayButton));
        assertEquals(android.R.drawable.ic_media_pause, image(play));

        // FLAG_NO_CREATE returns only a PendingIntent the activity has already registered. Request
        // code 2 pauses, so the icon turns to play, and request code 1 below resumes.
        PendingIntent.getBroadcast(activity, 2, new Intent("media_control"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_play, image(play));
        PendingIntent.getBroadcast(activity, 1, new Intent("media_control"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_pause, image(play));

        // Leaving PiP and then stopping finishes the player and brings the launcher task back to
        // the front.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        controller.stop();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(launcher).hasMovedToFront());
    }

    @Test
    public void emergencyShowsItsTextOnlyAndIgnoresBack() throws Exception {
        // No sourceType is given; only the URL and the emergency text are passed.
        VideoPlayerActivity activity = start(new Intent().putExtra("sourceUrlString", sampleFile())
                .putExtra("emergencyString", "Fire alarm\nLeave the building"));

        assertEquals("Fire alarm\nLeave the building", ((TextView) activity.findViewById(R.id.emergencyTextView)).getText().toString());
        assertTrue(shown(activity, R.id.emergencyTextView));
        for (int id : new int[]{R.id.videoPlayerControlsViewTop, R.id.videoPlayerPlayButton, R.id.resizeViewButton, R.id.videoPlayerSeekBar}) {
            assertFalse(shown(activity, id));
        }
        // Five seconds of looper time go by and the controls view is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(shown(activity, R.id.videoPlayerControlsView));

        // Back is ignored while an emergency is shown.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableSourceFinishesWithTheToastOfItsCodeAndALogFile() throws Exception {
        // The extra is given directly in milliseconds here, unlike the helper's seconds. Nothing
        // is sent to the port, so the source times out after 300 ms.
        VideoPlayerActivity activity = start(new Intent().putExtra("sourceType", "LIVE_CHANNEL")
                .putExtra("sourceUrlString", "udp://127.0.0.1:" + freePort()).putExtra("failoverTimeout", 300));

        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.Udp_Connections_Timeouts), ShadowToast.getTextOfLatestToast());
        // The failure must leave exactly one file in CrashReports on external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "CrashReports").list().length);
        controller.pause().stop();
    }

    @Test
    public void playAndStopWithMinutesReachTheServerThenLogout() throws Exception {
        // Storing the server settings logs in, and the server records a first report.
        app.getSharedPreferencesAdapter().setExServerSettings("viewer", "viewer-pass", standIn.address(), true, 10);
        await(() -> standIn.server.getReports().size() == 1);
        VideoPlayerActivity activity = start(VideoType.ASSET, sampleFile());
        awaitStarted(activity);
        // destroy as well as stop, which the test expects to send the play-and-stop report.
        controller.pause().stop().destroy();
        await(() -> standIn.server.getReports().size() == 2);

        JSONObject report = new JSONObject(standIn.server.getReports().get(1));
        assertEquals(7, report.getInt("userId"));
        JSONArray activities = report.getJSONArray("activities");
        // The report must hold Play and then Stop, in that order.
        assertEquals(2, activities.length());
        assertEquals("Play", activities.getJSONObject(0).getString("action"));
        assertEquals("Stop", activities.getJSONObject(1).getString("action"));
        assertEquals("VOD", activities.getJSONObject(1).getString("assetType"));
        assertEquals("Sample", activities.getJSONObject(1).getString("assetName"));
        JSONObject usage = report.getJSONArray("resourceUsages").getJSONObject(0);
        assertEquals(3, usage.getInt("sourceId"));
        // The playback lasted under a minute, so the usage records 0 minutes.
        assertEquals(0, usage.getInt("minutes"));

        // Removing the settings sends a third report that carries the Logout action.
        app.getSharedPreferencesAdapter().removeServerSettings();
        await(() -> standIn.server.getReports().size() == 3);
        JSONObject logout = new JSONObject(standIn.server.getReports().get(2));
        assertEquals(7, logout.getInt("userId"));
        assertEquals("Logout", logout.getJSONArray("activities").getJSONObject(0).getString("action"));
    }

    @Test
    public void stopReleasesThePlayerAndFinishes() throws Exception {
        // held, so the 1 s sample can't end (message 111 stops the player) before its source is counted
        hold = true;
        // Threads already alive are taken out, so only the source opened by this player is
        // counted.
        Set<Thread> before = openSources();
        VideoPlayerActivity activity = start(VideoType.ASSET, sampleFile());
        awaitStarted(activity);
        Set<Thread> source = openSources();
        source.removeAll(before);
        assertEquals(1, source.size());

        controller.pause().stop();
        assertTrue(activity.isFinishing());
        // The source thread has ended by the time stop returns.
        assertFalse(source.iterator().next().isAlive());

        // a player stopped before its surface appears finishes too
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                .putExtra("sourceName", "Sample").putExtra("sourceID", 3).putExtra("sourceType", VideoType.ASSET.toString())
                .putExtra("sourceUrlString", sampleFile())).setup();
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }
}
