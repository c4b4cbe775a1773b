/*
 * Runs the software HEVC and AC-3 decoder threads against a GStreamerExtractor opened on a sample
 * transport stream. A TimeReferenceClock is shared between the threads. The HEVC test chains the
 * decoder thread through a bounded queue into YUVRenderThread and waits for a rendered PTS. The
 * AC-3 test watches the PCM written to AudioTrack. In both tests the decoder thread is set as the
 * clock's master before it starts, and the threads are stopped with setInterrupted.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import static org.junit.Assert.assertTrue;

import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GStreamerExtractor.GStreamerExtractor;
import de.zenlaro.shadows.ShadowYUVRenderThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HEVC and AC-3 as PlayerHolder plays them without platform decoders (Robolectric lists none):
 * through FFmpeg, the pictures to the YUV renderer, the sound into an AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoftwareDecodingTest {
    private final TimeReferenceClock mClock = new TimeReferenceClock();
    private GStreamerExtractor mExtractor;

    @Before
    public void openSample() throws Exception {
        // 500 ms of decoder buffer is set on the clock before any thread uses it.
        mClock.setDecoderBufferMs(500);
        mExtractor = new GStreamerExtractor(RuntimeEnvironment.getApplication());
        mExtractor.setDataSource(new File(getClass().getResource("/media/hevc_ac3.ts").toURI()).toURI());
    }

    @After
    public void stop() {
        mExtractor.stop();
    }

    /**
     * Linear search for the first track with exactly this MIME type. It throws AssertionError when
     * the sample lacks that track, so the test fails with the MIME in its message.
     */
    private int track(String mime) {
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            if (mime.equals(mExtractor.getMimeType(i))) {
                return i;
            }
        }
        throw new AssertionError("no " + mime + " track");
    }

    @Test
    public void hevcPicturesReachTheRenderer() throws Exception {
        mExtractor.start();
        // Capacity 5 bounds how many decoded pictures wait for the renderer before the decoder
        // blocks.
        ArrayBlockingQueue<DecodedFrame> queue = new ArrayBlockingQueue<>(5);
        YUVRenderThread renderer = new YUVRenderThread(mClock, queue, null);
        HEVCDecoderThread decoder = new HEVCDecoderThread(mExtractor, track("video/hevc"), queue, mClock, false, false, 1);
        // The decoder thread becomes the timing master for both the clock and the renderer.
        mClock.setMasterTrackPlayerThread(decoder);
        renderer.setTimeReferenceMasterObject(decoder);
        decoder.start();
        renderer.start();
        // Polls up to 100 × 50 ms = 5 s; a negative value means nothing has been rendered yet.
        for (int i = 0; i < 100 && ShadowYUVRenderThread.lastRenderedPtsMs() < 0; i++) {
            Thread.sleep(50);
        }
        decoder.setInterrupted(true);
        renderer.setInterrupted(true);
        // the sample lasts one second; its pictures carry their PTS in ms
        long ptsMs = ShadowYUVRenderThread.lastRenderedPtsMs();
        assertTrue("pts " + ptsMs, ptsMs >= 0 && ptsMs < 1000);
    }

    @Test
    public void ac3SoundReachesTheAudioTrack() throws Exception {
        AtomicInteger loudestSample = new AtomicInteger();
        // Rebuilds each signed 16-bit little-endian sample: the low byte is masked to 0..255 and
        // the sign-extended high byte is shifted up. For example, 0x00, 0x80 gives -32768, whose
        // absolute value counts as 32768.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                loudestSample.accumulateAndGet(Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))), Math::max);
            }
        });
        // held until the thread has its AudioTrack: the file is read far faster than played
        mExtractor.pause();
        mExtractor.start();
        // Looks up the AC-3 track by MIME; the remaining arguments are passed as fixed test
        // values.
        AC3SoftwareDecoderThread decoder = new AC3SoftwareDecoderThread(mExtractor, track("audio/ac3"), mClock, false, false, 1);
        mClock.setMasterTrackPlayerThread(decoder);
        decoder.start();
        Thread.sleep(1000);
        // Resumes the extractor after a 1 s head start for the decoder thread.
        mExtractor.resume();
        for (int i = 0; i < 100 && loudestSample.get() == 0; i++) {
            Thread.sleep(50);
        }
        decoder.setInterrupted(true);
        // Above 1000 means real signal reached the track, not just near-silence.
        assertTrue("loudest " + loudestSample.get(), loudestSample.get() > 1000);
    }
}
