/*
 * Encodes H.264 or HEVC from a Surface. onInitializeEncoder creates and configures a MediaCodec
 * for the chosen mime and preset and exposes its input Surface for a producer to render into. On
 * the handler thread, start launches the codec and notifies the listener. Each frame message pulls
 * every ready output buffer and forwards each as a byte array with a 90 kHz timestamp. Stop drains
 * to end of stream, then releases the codec under the access lock. Parameter sets go out through
 * spsPpsChanged when the output format changes, and runtime bitrate changes use setParameters with
 * a floor.
 */
package com.velnorel.onairsdk.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.settings.VideoSettings;
import com.velnorel.onairsdk.util.C;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoEncoderV18 extends VideoEncoderBase {
    private static final String TAG = "H264VideoEncoderV18";

    private Surface mEncoderSurface;
    private boolean hevcSession;
    private String mMime;

    /**
     * Replaced by C.supportsEncoderFeedback for the created codec. When false, handleSetBitrate
     * does nothing.
     */
    private boolean mSupportsFeedback = true;
    /**
     * Set by the first frame message. Stop signals end of stream and drains only when it is set.
     */
    private boolean mHadAFrame = false;

    public VideoEncoderV18(VideoEncoderEvents events, VideoSettings settings, boolean vertical, ZixiLogEvents loggerEvents) {
        super(events, settings, vertical, "H264VideoEncoderV18", loggerEvents);
        start();
    }

    @Override
    public boolean encoderAlive() {
        return null != mEncoder;
    }

    @Override
    public Surface getEncoderSurface() {
        return mEncoderSurface;
    }

    @Override
    protected boolean onInitializeEncoder() {
        hevcSession = false;
        String mime = MIME_TYPE;
        // encoderType 1 selects HEVC; 0 and any other value keep H.264.
        if (mSettings.encoderType == 0) {
            hevcSession = false;
            mime = MIME_TYPE;
        } else if (mSettings.encoderType == 1) {
            hevcSession = true;
            mime = "video/hevc";
        }

        mMime = mime;

        ZixiVideoEncoderCaps vencCaps = null;
        // Requires getDeviceCaps to have filled VIDEO_ENCODER_CAPS; the first entry with this mime
        // is used.
        for (ZixiVideoEncoderCaps caps : VIDEO_ENCODER_CAPS) {
            if (caps.mime.compareToIgnoreCase(mMime) == 0) {
                vencCaps = caps;
                break;
            }
        }
        if (null == vencCaps) {
            logMessage(Log.WARN, "Cant find encoder caps!!!");
        }
        ZixiCameraPreset preset = VideoSettings.PRESETS(mSettings.frameSizePreset);
        int w = preset.width;
        int h = preset.height;

        // XOR swap for portrait. For example, w=1280 and h=720 give w=1280^720, then h=720^w=1280,
        // then w^=h gives 720.
        if (mVerticalOrientation) {
            // swap width and height
            w ^= h;
            h ^= w;
            w ^= h;
        }
        logMessage(Log.INFO, String.format("onInitializeEncoder - [%dx%d]@%d fps, %d bps", w, h, preset.fps, mSettings.bitrate));
        try {
            if (null != vencCaps) {
                if (vencCaps.software) {
                    logMessage(Log.WARN, "onInitializeEncoder - initializing software encoder");
                }
                mEncoder = MediaCodec.createByCodecName(vencCaps.name);
            } else {
                // With no caps entry, the platform picks any encoder for the mime.
                mEncoder = MediaCodec.createEncoderByType(mime);
            }
            if (null != mEncoder) {
                mSupportsFeedback = C.supportsEncoderFeedback(mEncoder.getName());
            }
            logMessage(Log.DEBUG, "onInitializeEncoder - got encoder");
        } catch (IOException err) {
            logMessage(Log.ERROR, "onInitializeEncoder - failed to create encoder");
            return false;
        } catch (Exception err) {
            logMessage(Log.ERROR, "onInitializeEncoder - failed to create encoder");
            return false;
        }
        mHadAFrame = false;

        MediaFormat format = MediaFormat.createVideoFormat(mime, w, h);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mSettings.bitrate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mSettings.gop);
        // COLOR_FormatSurface means frames arrive only through the Surface from
        // createInputSurface, not through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, preset.fps);
        try {
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception err) {
            logMessage(Log.ERROR, "Failed to configure video encoder");
            // Released and nulled so encoderAlive reports false after a failed configure.
            mEncoder.release();
            mEncoder = null;
            return false;
        }

        // Must come after configure and before start, which handleStartEncoder performs later on
        // the handler thread.
        mEncoderSurface = mEncoder.createInputSurface();
        return true;
    }

    @Override
    protected void handleStopEncoder() {
        logMessage(Log.INFO, "handleStopEncoder");
        // Holds mAccessLock across teardown, so code bracketing its use with startAccess/endAccess
        // never sees a half-released codec.
        startAccess();
        if (mHadAFrame) {
            // Signals end of stream, then pulls output buffers until the end-of-stream buffer.
            drainEncoder(true);
        }
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        endAccess();
        logMessage(Log.INFO, "handleStopEncoder - done");
    }

    @Override
    protected void handleStartEncoder() {
        logMessage(Log.INFO, "handleStartEncoder");
        mEncoder.start();
        logMessage(Log.DEBUG, "handleStartEncoder - broadcasting");
        if (null != mEventsHandler && null != mEventsHandler.get()) {
            mEventsHandler.get().onVideoEncoderInitialized();
        }
        logMessage(Log.INFO, "handleStartEncoder - done");
    }

    @Override
    protected void handleFrame() {
        // Every ready output buffer is consumed per frame message, so no backlog builds up.
        mHadAFrame = true;
        drainEncoder(false);
    }

    @Override
    protected void handleSetBitrate(int bitrate) {
        logMessage(Log.INFO, mMime + " -> set bitrate " + bitrate);
        final String VIDEO_BITRATE = "video-bitrate";
        // setParameters needs API 19 (KITKAT). Without feedback support or on older releases the
        // request is ignored and no callback fires.
        if (mSupportsFeedback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle param = new Bundle();
            boolean succ = false;

            // never go below half of the configured bitrate
            int coreBitrate = bitrate;
            // For example, a configured 4,000,000 bps and a request of 1,500,000 set the codec to
            // 2,000,000. The listener still receives 1,500,000 and 4,000,000.
            if (bitrate < (mSettings.bitrate / 2)) {
                coreBitrate = mSettings.bitrate / 2;
            }

            logMessage(Log.INFO, mMime + " -> set bitrate CORE " + coreBitrate);
            param.putInt(VIDEO_BITRATE, coreBitrate);
            try {
                mEncoder.setParameters(param);
                succ = true;
            } catch (Exception err) {
                logMessage(Log.WARN, "Failed to set encoder bitrate " + err.getMessage());
            }
            if (succ) {
                if (null != mEventsHandler && null != mEventsHandler.get()) {
                    mEventsHandler.get().onVideoBitrateSet(bitrate, mSettings.bitrate);
                }
            }
        }
    }

    /**
     * Dequeues output statuses with a 10 ms timeout and handles each until none is ready, or,
     * when eos is true, until the end-of-stream buffer arrives. A buffer-set change
     * refreshes the local array, a format change reports parameter sets, and an encoded buffer is
     * copied out and released. When eos is true, it first tells the Surface-input codec that no
     * more frames will come.
     */
    public void drainEncoder(boolean eos) {
        final int TIMEOUT_USEC = 10000;
        if (eos) {
            mEncoder.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing available yet; keep waiting only while draining to end of stream
                if (!eos) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The refreshed array is used for the rest of this call; each call fetches the
                // output buffers again at its start.
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mEncoder.getOutputFormat();
                logMessage(Log.INFO, "Output format changed -> [" + newFormat.getInteger(MediaFormat.KEY_WIDTH) + " x " + newFormat.getInteger(MediaFormat.KEY_HEIGHT) + "]");
                byte[] sps = null, pps = null;
                // For HEVC all parameter sets come in csd-0, while for H.264 csd-0 and csd-1 carry SPS
                // and PPS separately. Each copy takes the buffer's full capacity.
                if (mSettings.encoderType == 1) {
                    ByteBuffer bb = newFormat.getByteBuffer("csd-0");
                    sps = new byte[bb.capacity()];
                    bb.get(sps);
                    if (null != mEventsHandler && null != mEventsHandler.get()) {
                        mEventsHandler.get().spsPpsChanged(sps, null);
                    }
                } else {
                    ByteBuffer bb = newFormat.getByteBuffer("csd-0");
                    sps = new byte[bb.capacity()];
                    bb.get(sps);
                    bb = newFormat.getByteBuffer("csd-1");
                    pps = new byte[bb.capacity()];
                    bb.get(pps);
                    if (null != mEventsHandler && null != mEventsHandler.get()) {
                        mEventsHandler.get().spsPpsChanged(sps, pps);
                    }
                }
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was already delivered with the
                    // INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo
                    ((Buffer) encodedData).position(mBufferInfo.offset);
                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
                    // hand the encoded data to the listener
                    byte[] videoData = new byte[mBufferInfo.size];
                    encodedData.get(videoData, 0,  mBufferInfo.size);
                    long pts = mBufferInfo.presentationTimeUs;
                    // microseconds to 90 kHz clock
                    long ptsAdjusted = (pts * 9)/100;
                    // For example, 1,000,000 µs gives 9,000,000 / 100 = 90,000 ticks. Multiplying
                    // before dividing avoids losing precision to early truncation.
                    if (null != mEventsHandler && null != mEventsHandler.get()) {
                        mEventsHandler.get().onVideoFrameEncoded(videoData, mBufferInfo.size, ptsAdjusted);
                    }

                }
                // Returned without rendering, in both the config and data cases, so the codec can
                // reuse the buffer.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
