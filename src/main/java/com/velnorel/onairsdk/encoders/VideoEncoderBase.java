/*
 * Shared base for this SDK's video encoders. Static helpers probe the platform codec list into
 * VIDEO_ENCODER_CAPS, pick an encoder name, derive profile/level info for VideoSettings, and read
 * codec-specific data by encoding one blank frame. Each instance forwards startEncoder, frame,
 * setBitrate and stop as messages to a VideoEncoderHandler on the looper EncoderBase supplies, so
 * a subclass's handle* methods all run on that one thread in posting order. mAccepting is set only
 * after the start message is handled and is cleared first on stop, which gates frame().
 * mAccessLock lets outside code hold off the subclass's teardown while it uses the encoder.
 */
package com.velnorel.onairsdk.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.settings.VideoSettings;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VideoEncoderBase extends EncoderBase {
    private static final String TAG = VideoEncoderBase.class.getSimpleName().toString();

    /**
     * Callbacks raised by subclasses from the handler thread. The listener is held only through a
     * weak reference, so the owner must keep it reachable.
     */
    public interface VideoEncoderEvents {
        void onVideoEncoderInitialized();
        void onVideoBitrateSet(int encoderBitrate, int codecBitrate);
        void spsPpsChanged(byte[] sps, byte[] pps);
        void onVideoFrameEncoded(byte[] frame, int frameLength, long pts);
    }

    protected static final String MIME_TYPE = "video/avc";
    /**
     * Written on the handler thread: set after handleStartEncoder and cleared before
     * handleStopEncoder. frame() posts work only while it is true.
     */
    protected volatile boolean mAccepting = false;

    /**
     * Reentrant lock taken through startAccess/endAccess. A subclass can hold it while releasing
     * the codec, so other holders wait for teardown to finish.
     */
    private ReentrantLock mAccessLock = new ReentrantLock();

    protected boolean mVerticalOrientation;
    protected WeakReference<VideoEncoderEvents> mEventsHandler;

    protected final VideoSettings mSettings;


    public VideoEncoderBase(VideoEncoderEvents events, VideoSettings settings, boolean vertical, String tag, ZixiLogEvents loggerEvents) {
        super(tag, loggerEvents);

        mVerticalOrientation = vertical;
        // A null listener leaves mEventsHandler null, so every callback site has to check the
        // reference before use.
        if (null != events) {
            mEventsHandler = new WeakReference<VideoEncoderEvents>(events);
        }
        mSettings = settings;
    }

    private static void logMessage(ZixiLogEvents loggerEvents, int level, String tag, String msg) {
        if (null != loggerEvents) {
            loggerEvents.logMessage(level, tag, msg);
        }
    }

    /**
     * Filled by getDeviceCaps and read by getEncoderName and subclasses. It stays null until
     * getDeviceCaps finds at least one encoder, and iterating it before then throws
     * NullPointerException.
     */
    static ZixiVideoEncoderCaps[] VIDEO_ENCODER_CAPS = null;

    /**
     * Chooses the mime from encoderType (0 is H.264, any other value HEVC). Returns the name of
     * the first VIDEO_ENCODER_CAPS entry with that mime, or null if none matches. getDeviceCaps
     * lists non-software encoders before the software fallbacks, so a hardware entry wins when one
     * exists.
     */
    public static String getEncoderName(VideoSettings settings) {
        String mime = (settings.encoderType == 0) ? MIME_TYPE : "video/hevc";
        String retVal = null;
        ZixiVideoEncoderCaps software = null;
        // the first caps entry matching the mime type decides
        for (ZixiVideoEncoderCaps caps : VIDEO_ENCODER_CAPS) {
            if (caps.mime.compareToIgnoreCase(mime) != 0) {
                continue;
            }
            if (!caps.software) {
                retVal = caps.name;
                break;
            }
            software = caps;
            break;
        }
        if (null == retVal && null != software) {
            retVal = software.name;
        }
        return retVal;
    }

    /**
     * Learns the codec-specific data (csd-0) the platform encoder produces for these settings. It
     * configures a throwaway encoder in byte-buffer mode, feeds it one zero-filled frame and reads
     * the output format. Returns null when creation, configuration or getOutputFormat fails, or
     * when csd-0 never appears.
     */
    public static byte[] getSpsBuffer(VideoSettings settings, ZixiLogEvents loggerEvents) {
        String mime = (settings.encoderType == 0) ? MIME_TYPE : "video/hevc";
        logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer " + mime);
        byte[] retVal = null;
        ZixiCameraPreset preset = VideoSettings.PRESETS(settings.frameSizePreset);
        MediaCodec encoder = null;
        int w = preset.width;
        int h = preset.height;

        MediaFormat format = MediaFormat.createVideoFormat(mime, w, h);
        format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.gop);
        // Fallback color format chosen by API level. It is replaced by the first color format the
        // created codec advertises, if it lists any.
        int colorFormat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible :
                (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, preset.fps);
        logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer format set");

        // A YUV 4:2:0 frame holds w*h luma bytes plus half as many chroma bytes. For example,
        // 1280x720 gives 921,600 + 460,800 = 1,382,400 zero bytes.
        byte[] dummyFrame = new byte[w * h * 3 / 2];
        logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer allocated dummy frame");

        boolean fail = false;
        try {
            encoder = MediaCodec.createEncoderByType(mime);
            MediaCodecInfo codecInfo = encoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mime);
            if (null != codecCapabilities && null != codecCapabilities.colorFormats && codecCapabilities.colorFormats.length > 0) {
                colorFormat = codecCapabilities.colorFormats[0];
            }
        } catch (Exception ex) {
            if (null != encoder) encoder.release();
            return retVal;
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        if (null != encoder) {
            logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer encoder created");
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer encoder configured");
            } catch (Exception ex) {
                logMessage(loggerEvents, Log.WARN, TAG, "getSpsBuffer failed to configure encoder!");
                fail = true;
                encoder.release();
            }
            if (!fail) {
                logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer starting encoder");
                encoder.start();
                logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer encoder started");
                ByteBuffer inputBuffers[] = encoder.getInputBuffers();
                int bufferindex = encoder.dequeueInputBuffer(0);
                // With a zero timeout, dequeueInputBuffer returns -1 (INFO_TRY_AGAIN_LATER) while
                // no buffer is free, so this spins until one is. Any other negative result falls
                // through to the failure branch.
                while (-1 == bufferindex) {
                    bufferindex = encoder.dequeueInputBuffer(0);
                }
                if (bufferindex >= 0) {
                    logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer got a buffer");
                    inputBuffers[bufferindex].put(dummyFrame, 0, dummyFrame.length);
                    logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer pushing dummy frame");
                    // Queued with presentation time 0 and no flags; this is the only frame ever
                    // submitted.
                    encoder.queueInputBuffer(bufferindex, 0, dummyFrame.length, 0, 0);
                    MediaFormat outputFormat = null;
                    logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer query output format");
                    try {
                        outputFormat = encoder.getOutputFormat();
                    } catch (IllegalStateException ise) {
                        encoder.release();
                        return retVal;
                    }
                    // csd-0 may be absent until the codec has processed the queued frame, hence
                    // the polling branch.
                    ByteBuffer bb = outputFormat.getByteBuffer("csd-0");
                    int count = 0;
                    if (null == bb) {
                        // poll the output format a few times until the codec data shows up
                        do {
                            try {
                                // Five tries at 166 ms give the codec about 830 ms in total. An
                                // interrupt only shortens one wait.
                                Thread.sleep(166);
                            } catch (InterruptedException iex) {
                            }
                            logMessage(loggerEvents, Log.DEBUG, TAG, "AGAIN!");
                            outputFormat = encoder.getOutputFormat();
                            ByteBuffer bb2 = outputFormat.getByteBuffer("csd-0");
                            if (null != bb2) {
                                bb = bb2;
                                logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer query found buffer");
                                // limit() bounds the copy to the valid bytes of the codec-data
                                // buffer.
                                retVal = new byte[bb.limit()];
                                bb.get(retVal, 0, bb.limit());
                            }
                            count++;
                        } while (null == bb && count < 5);
                    } else {
                        logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer query found buffer");
                        retVal = new byte[bb.limit()];
                        bb.get(retVal, 0, bb.limit());
                    }
                    // stop runs only when a buffer was queued, while release below runs in both
                    // branches.
                    encoder.stop();
                    logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer stopping encoder");
                } else {
                    logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer failed to get a buffer!");
                }
                encoder.release();
                logMessage(loggerEvents, Log.DEBUG, TAG, "getSpsBuffer encoder released");
            }
        } else {
            logMessage(loggerEvents, Log.WARN, TAG, "getSpsBuffer failed to create encoder");
        }

        return retVal;
    }

    /**
     * Scans the profile/level pairs of the encoder returned by getEncoderInfoIntern. It keeps the
     * highest level seen for profile value 2 in the Base pair and for profile value 1 in the High
     * pair, then hands both to VideoSettings. With no encoder, or neither profile present,
     * VideoSettings is told there is no encoder info.
     */
    public static void initialize() {
        MediaCodecInfo info = getEncoderInfoIntern(MIME_TYPE);
        if (null == info) {
            VideoSettings.setNoEncoderInfo();
        } else {
            int h264LevelBase = -1, h264LevelHigh = -1;
            int h264ProfileBase = -1, h264ProfileHigh = -1;
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME_TYPE);
            if (null != caps) {
                for (int i = 0; i < caps.profileLevels.length; ++i) {
                    // For example, pairs (2, 64), (2, 256), (1, 512) leave Base at level 256 and
                    // High at level 512. Other profile values are ignored.
                    if (caps.profileLevels[i].profile == 2) {
                        if (caps.profileLevels[i].level > h264LevelBase) {
                            h264LevelBase = caps.profileLevels[i].level;
                            h264ProfileBase = caps.profileLevels[i].profile;
                        }
                    } else if (caps.profileLevels[i].profile == 1) {
                        if (caps.profileLevels[i].level > h264LevelHigh) {
                            h264LevelHigh = caps.profileLevels[i].level;
                            h264ProfileHigh = caps.profileLevels[i].profile;
                        }
                    }
                }
            }
            // A pair still at -1 is passed on as -1 whenever the other pair was found.
            if (-1 == h264LevelBase && -1 == h264LevelHigh) {
                VideoSettings.setNoEncoderInfo();
            } else {
                VideoSettings.setEncoderInfo(h264LevelBase, h264ProfileBase, h264LevelHigh, h264ProfileHigh);
            }
        }
    }

    /**
     * Set video bitrate for encoder
     *
     * @param bits Bitrate in bits/sec
     */
    public void setBitrate(int bits) {
        // Calls made before the handler exists are dropped. Otherwise the value reaches
        // handleSetBitrate on the handler thread.
        if (null != mHandler) {
            ((VideoEncoderHandler) mHandler).setBitrate(bits);
        }
    }

    /**
     * Builds VIDEO_ENCODER_CAPS from the platform encoder list, adding one non-software entry per
     * mime for every encoder advertising H.264 or HEVC. An encoder supporting both mimes yields
     * two entries. The two named software codecs are held aside and appended, flagged software,
     * only when no other encoder for their mime was found.
     */
    public static void getDeviceCaps(ZixiLogEvents loggerEvents) {
        List<MediaCodecInfo> mediaCodecInfos = getEncodersInfo();
        ArrayList<ZixiVideoEncoderCaps> tmpList = new ArrayList<ZixiVideoEncoderCaps>();
        MediaCodecInfo h264hardwareCaps = null;
        boolean hasValidHWMime = false;
        MediaCodecInfo hevchardwareCaps = null;
        boolean hasValidHEVCMime = false;
        if (null != mediaCodecInfos && mediaCodecInfos.size() > 0) {
            for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
                if (mediaCodecInfo.isEncoder()) {
                    // These named codecs are kept out of the main list. The variables named
                    // hardware end up holding them with the software flag set.
                    if (0 == mediaCodecInfo.getName().compareToIgnoreCase("OMX.google.h264.encoder")) {
                        h264hardwareCaps = mediaCodecInfo;
                        continue;
                    }
                    if (0 == mediaCodecInfo.getName().compareToIgnoreCase("OMX.google.hevc.encoder")) {
                        hevchardwareCaps = mediaCodecInfo;
                        continue;
                    }
                    String mimes[] = mediaCodecInfo.getSupportedTypes();
                    if (null != mimes && mimes.length > 0) {
                        if (supportsH264(mimes)) {
                            // check for h264 support
                            tmpList.add(ZixiVideoEncoderCaps.create(mediaCodecInfo.getName(), mediaCodecInfo.getCapabilitiesForType(MIME_TYPE), MIME_TYPE, false, loggerEvents));
                            hasValidHWMime = true;
                        }
                        if (supportsHevc(mimes)) {
                            tmpList.add(ZixiVideoEncoderCaps.create(mediaCodecInfo.getName(), mediaCodecInfo.getCapabilitiesForType("video/hevc"), "video/hevc", false, loggerEvents));
                            hasValidHEVCMime = true;
                        }
                    }
                }
            }
        }
        if (!hasValidHWMime && null != h264hardwareCaps) {
            if (null != loggerEvents) {
                loggerEvents.logMessage(Log.WARN, TAG, "No hardware h264 encoder found software only!!!");
            }
            tmpList.add(ZixiVideoEncoderCaps.create(h264hardwareCaps.getName(), h264hardwareCaps.getCapabilitiesForType(MIME_TYPE), MIME_TYPE, true, loggerEvents));
        }
        if (!hasValidHEVCMime && null != hevchardwareCaps) {
            if (null != loggerEvents) {
                loggerEvents.logMessage(Log.WARN, TAG, "No hardware hevc encoder found software only!!!");
            }
            tmpList.add(ZixiVideoEncoderCaps.create(hevchardwareCaps.getName(), hevchardwareCaps.getCapabilitiesForType("video/hevc"), "video/hevc", true, loggerEvents));
        }
        // An empty result leaves any earlier array in place, so a rescan that finds nothing never
        // clears the caps.
        if (tmpList.size() > 0) {
            ZixiVideoEncoderCaps[] tmpArr = new ZixiVideoEncoderCaps[tmpList.size()];
            tmpList.toArray(tmpArr);
            VIDEO_ENCODER_CAPS = tmpArr;
        }
    }

    /**
     * Case-insensitive scan that stops at the first match; null or empty input gives false.
     */
    private static boolean supportsHevc(String[] mimes) {
        boolean retVal = false;
        if (null != mimes && mimes.length > 0) {
            for (int i = 0; i < mimes.length && !retVal; ++i) {
                retVal = mimes[i].equalsIgnoreCase("video/hevc");
            }
        }
        return retVal;
    }


    /**
     * Same scan as supportsHevc, but for the H.264 mime.
     */
    private static boolean supportsH264(String[] mimes) {
        boolean retVal = false;
        if (null != mimes && mimes.length > 0) {
            for (int i = 0; i < mimes.length && !retVal; ++i) {
                retVal = mimes[i].equalsIgnoreCase(VideoEncoderBase.MIME_TYPE);
            }
        }
        return retVal;
    }

    /**
     * Returns the shared array itself, so element changes by a caller affect getEncoderName and
     * every encoder.
     */
    public static ZixiVideoEncoderCaps[] deviceCaps() {
        return VIDEO_ENCODER_CAPS;
    }

    @Override
    protected Handler getHandler(Looper looper) {
        // Instance methods here cast mHandler to VideoEncoderHandler, so an override of this
        // method must keep returning that type.
        return new VideoEncoderHandler(this, looper);
    }

    public void startEncoder() {
        if (null != mHandler) {
            ((VideoEncoderHandler) mHandler).startEncoder();
        }
    }

    /**
     * Blocks the caller until mHandler becomes null, posting the stop message again after each
     * wake-up of mStartLock.await(). That message makes the handler thread drain and release the
     * codec, then quit its looper.
     */
    @Override
    protected void onStopEncoder() {
        logMessage(Log.INFO, "onStopEncoder");
        if (null != mHandler) {
            mStartLock.lock();
            while (null != mHandler) {
                ((VideoEncoderHandler) mHandler).stopEncoder();
                mStartLock.await();
            }
            mStartLock.unlock();
        }
        logMessage(Log.INFO, "onStopEncoder - done");
    }

    /**
     * Posts one drain request per call. Calls made before start is handled, or after stop has
     * begun, are dropped.
     */
    public void frame() {
        if (null != mHandler && mAccepting) {
            ((VideoEncoderHandler) mHandler).frame();
        }
    }

    /**
     * Every startAccess must be paired with endAccess on the same thread, because the lock is
     * reentrant and counts its holds.
     */
    public void startAccess() {
        try {
            mAccessLock.lock();
        } catch (Exception err) {
            logMessage(Log.ERROR, "startAccess - ERROR");
        }
    }

    public void endAccess() {
        try {
            // Unlocking from a thread that does not hold the lock throws
            // IllegalMonitorStateException, which is only logged here.
            mAccessLock.unlock();
        } catch (Exception err) {
            logMessage(Log.ERROR, "endAccess - ERROR");
        }
    }

    /**
     * Subclass hooks. The handle* methods are called only from VideoEncoderHandler, on its looper
     * thread, in message order.
     */
    public abstract boolean encoderAlive();
    public abstract Surface getEncoderSurface();
    protected abstract void handleStartEncoder();
    protected abstract void handleStopEncoder();
    protected abstract void handleFrame();
    protected abstract void handleSetBitrate(int bitrate);

    /**
     * Holds the encoder weakly so queued messages do not keep it alive; messages for a collected
     * encoder are ignored.
     */
    protected static class VideoEncoderHandler extends Handler {
        private static final int MSG_ID_START_ENCODER = 0;
        private static final int MSG_ID_STOP_ENCODER = 1;
        private static final int MSG_ID_FRAME = 2;
        private static final int MSG_ID_SET_BITRATE = 3;

        private final WeakReference<VideoEncoderBase> mVideoEncoder;

        public VideoEncoderHandler(VideoEncoderBase encoder, Looper loop) {
            super(loop);

            mVideoEncoder = new WeakReference<VideoEncoderBase>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEncoderBase encoder = null;
            if (null != mVideoEncoder) {
                encoder = mVideoEncoder.get();
            }
            if (null == encoder) {
                return;
            }
            switch (msg.what) {
                case MSG_ID_START_ENCODER:
                    encoder.handleStartEncoder();
                    // Set only after the codec has started, so frame() cannot post drains against
                    // an unstarted codec.
                    encoder.mAccepting = true;
                    break;
                case MSG_ID_STOP_ENCODER:
                    // Cleared before teardown so frame() posts nothing new. removeMessages then
                    // discards frame messages still queued, and quitting the looper ends the
                    // handler thread.
                    encoder.mAccepting = false;
                    encoder.handleStopEncoder();
                    removeMessages(MSG_ID_FRAME);
                    Looper.myLooper().quit();
                    break;
                case MSG_ID_FRAME:
                    encoder.handleFrame();
                    break;
                case MSG_ID_SET_BITRATE:
                    // The bitrate travels as a boxed Integer in msg.obj.
                    encoder.handleSetBitrate((Integer) msg.obj);
                    break;

            }
        }

        public void startEncoder() {
            sendMessage(obtainMessage(MSG_ID_START_ENCODER));
        }

        public void stopEncoder() {

            sendMessage(obtainMessage(MSG_ID_STOP_ENCODER));
        }

        public void frame() {
            sendMessage(obtainMessage(MSG_ID_FRAME));
        }

        public void setBitrate(int bitrate) {
            sendMessage(obtainMessage(MSG_ID_SET_BITRATE, bitrate));
        }
    }
}
