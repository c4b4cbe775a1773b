/*
 * Drives the player end to end on the Robolectric main looper. Each test builds a player through
 * newPlayer, which records errors and the started callback in fields. It then points the player at
 * a sample file or an unreachable UDP port, calls play, and polls with awaitOnMainLooper until the
 * expected callbacks or decoder input arrive. The @After hook releases whichever player the last
 * newPlayer call created.
 */
package de.zenlaro.libEZTVPlayerPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import de.zenlaro.libEZTVPlayerPro.exceptions.EZTVPlayerProMediaExtractionErrorException;
import de.zenlaro.libEZTVPlayerPro.exceptions.EZTVPlayerProMediaExtractionMessageException;
import de.zenlaro.libEZTVPlayerPro.util.EZTVPlayerProListener;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EZTVPlayerProTest {
    /**
     * Filled by the listener's onError. Tests compare it against an empty list, so a failure
     * prints the errors that were reported.
     */
    private final List<Exception> mErrors = new ArrayList<>();
    private boolean mStarted;
    private EZTVPlayerPro mPlayer;

    /**
     * Stores the player in mPlayer so release() can free it after the test. onStarted sets
     * mStarted, and onError appends to mErrors; the other callbacks are ignored.
     */
    private EZTVPlayerPro newPlayer() throws Exception {
        mPlayer = new EZTVPlayerPro(RuntimeEnvironment.getApplication());
        mPlayer.setEZTVPlayerProListener(new EZTVPlayerProListener() {
            public void onError(Exception e) { mErrors.add(e); }
            public void onMessage(EZTVPlayerProMediaExtractionMessageException e) { }
            public void onStarted() { mStarted = true; }
            public void onVideoSizeChanged(int width, int height) { }
            public void onDecoderBufferMsChanged(int decoderBufferMs) { }
        });
        return mPlayer;
    }

    /**
     * Idles the paused main looper so callbacks posted there run, then sleeps 20 ms before
     * checking again. On timeout it simply returns, and the test's assertions that follow report
     * the failure.
     */
    private static void awaitOnMainLooper(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Test
    public void playsAFileWithSamplesReachingTheVideoAndAudioDecoders() throws Exception {
        AtomicReference<byte[]> firstVideoSample = new AtomicReference<>();
        AtomicInteger audioSamples = new AtomicInteger();
        // The AVC codec copies at most the first 5 bytes of each input buffer. compareAndSet keeps
        // only the first sample it sees, so the assertion below checks the very first access unit.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] head = new byte[Math.min(5, in.remaining())];
            in.get(head);
            firstVideoSample.compareAndSet(null, head);
        }));
        // the AAC thread picks its decoder by name from the codec list
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> audioSamples.incrementAndGet()));
        // A codec-list entry advertising AAC at 48 kHz mono, so that the lookup by name finds the
        // decoder registered just above.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());

        EZTVPlayerPro player = newPlayer();
        // Turns the classpath resource into a file URI string. The test fails here if the sample
        // is missing from the test resources.
        player.setDataSourceUrl(new File(getClass().getResource("/media/avc_aac.ts").toURI()).toURI().toString());
        player.play();
        // Waits up to 5 s for all three signals: the started callback, the first video bytes and
        // at least one audio sample.
        awaitOnMainLooper(() -> mStarted && firstVideoSample.get() != null && audioSamples.get() > 0, 5000);

        assertEquals(Arrays.asList(), mErrors);
        assertTrue(mStarted);
        assertEquals(EZTVPlayerPro.PlayerState.PLAYING, player.getPlayerState());
        // 160 is the width of the bundled sample stream.
        assertEquals(160, player.getVideoWidth());
        // video reaches the decoder as Annex-B access units
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x09}, firstVideoSample.get());
        assertTrue(audioSamples.get() > 0);
    }

    @Test
    public void anAc3TrackDecodedInSoftwareIsNotReportedAsUsingTheDeviceDecoder() throws Exception {
        // No decoders are registered in this test, so the AC-3 track has no platform codec to use.
        EZTVPlayerPro player = newPlayer();
        player.setDataSourceUrl(new File(getClass().getResource("/media/hevc_ac3.ts").toURI()).toURI().toString());
        player.play();
        awaitOnMainLooper(() -> mStarted, 5000);

        // get() throws if no stream has "ac3" in its MIME type, which also fails the test.
        StreamInfo ac3 = player.getPlayedBackStreamInfo().stream()
                .filter(si -> si.getMimeType().contains("ac3")).findFirst().get();
        assertFalse(ac3.isUsingDeviceDecoder());
    }

    @Test
    public void anUnreachableSourceEndsInOnErrorWithItsCodeWithinTheSetTimeout() throws Exception {
        int port;
        // Binds an ephemeral port only to learn a free number, then closes the socket so nothing
        // sends to that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        EZTVPlayerPro player = newPlayer();
        // With a 300 ms timeout, the error should arrive well inside the 4 s wait below.
        player.setTimeoutMillis(300);
        player.setDataSourceUrl("udp://127.0.0.1:" + port);
        player.play();
        awaitOnMainLooper(() -> !mErrors.isEmpty(), 4000);

        // Exactly one error, so the timeout is reported once and not repeated while the test
        // waits.
        assertEquals(1, mErrors.size());
        EZTVPlayerProMediaExtractionErrorException error = (EZTVPlayerProMediaExtractionErrorException) mErrors.get(0);
        assertEquals(504, error.getMessageCode());
        // VideoPlayerActivity.getErrorMsg reads the code in front of the first colon
        assertEquals("504", error.getMessage().split(":")[0]);
    }
}
