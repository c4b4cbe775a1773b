/*
 * Decodes AC-3 and E-AC-3 samples from test resources through AudioSoftwareDecoder into one shared
 * little-endian PCM buffer. The tests check the byte count, the loudness, the stereo duplication
 * of a mono source, and silence on input without a sync frame. The decoder is deinitialised after
 * each test.
 */
package de.zenlaro.libEZTVPlayerPro.FFmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioSoftwareDecoderTest {
    private final AudioSoftwareDecoder mDecoder = new AudioSoftwareDecoder();
    /**
     * The output is read as 16-bit little-endian samples, so the byte order must match what the
     * decoder writes.
     */
    private final ByteBuffer mPcm = ByteBuffer.allocateDirect(20000).order(ByteOrder.LITTLE_ENDIAN);

    @After
    public void deinit() {
        mDecoder.deinit();
    }

    /** One sample in a 20000 byte direct buffer, as AC3SoftwareDecoderThread hands it over. */
    private static ByteBuffer sample(String name) throws Exception {
        // Direct buffers start zeroed, so the bytes after the file's data are zeros. The buffer is
        // not flipped after put.
        ByteBuffer buffer = ByteBuffer.allocateDirect(20000);
        try (InputStream in = AudioSoftwareDecoderTest.class.getResourceAsStream("/audio/" + name)) {
            buffer.put(in.readAllBytes());
        }
        return buffer;
    }

    @Test
    public void ac3FramesOfOneSampleBecome48kStereoPcm() throws Exception {
        // two 1536-sample frames of a 1 kHz tone at half scale
        int bytes = mDecoder.decode(sample("sine48k_stereo.ac3"), mPcm);
        // 2 frames × 1536 samples × 2 channels × 2 bytes = 12288 bytes.
        assertEquals(2 * 1536 * 4, bytes);
        int peak = 0;
        for (int i = 0; i < bytes; i += 2) {
            peak = Math.max(peak, Math.abs(mPcm.getShort(i)));
        }
        // Half scale of 16-bit audio is about 16384; the window 12000 to 20000 allows for coding
        // loss.
        assertTrue("peak " + peak, peak > 12000 && peak < 20000);
    }

    @Test
    public void eac3At44kMonoIsResampledTo48kStereo() throws Exception {
        int bytes = mDecoder.decode(sample("sine44k_mono.eac3"), mPcm);
        // 1536 samples at 44.1 kHz are 1672 at 48 kHz, less what the resampler holds back
        assertTrue("bytes " + bytes, bytes > 1600 * 4 && bytes <= 1672 * 4);
        // Steps through one stereo frame (4 bytes) at a time. The left and right samples must be
        // equal, as a mono source copied to both channels.
        for (int i = 0; i < bytes; i += 4) {
            assertEquals(mPcm.getShort(i), mPcm.getShort(i + 2));
        }
    }

    @Test
    public void noSyncFrameGivesNoPcm() {
        // A zeroed buffer holds no sync frame, so the decoder must return 0 bytes.
        assertEquals(0, mDecoder.decode(ByteBuffer.allocateDirect(20000), mPcm));
    }
}
