/*
 * Base class for threads that each play one track of a GenericExtractor against a shared
 * TimeReferenceClock. The constructor rejects a null extractor or clock and stores them with the
 * track index and mode flags in protected fields. Subclasses supply the run loop and the pause,
 * resume, resync and interrupt controls. Setters attach a decoder name, a decoding time reference
 * and two listeners for subclasses to read. The two selection methods turn either a codec name or
 * a MIME type into a new MediaCodec, and throw IOException when none can be made.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;

import java.io.IOException;

public abstract class TrackPlayerThread extends Thread {
    /**
     * Uses the runtime class name, so log lines show the concrete subclass rather than this base
     * class.
     */
    public final String TAG = this.getClass().getSimpleName();

    protected int mInstanceCounter;
    protected GenericExtractor mExtractor;
    protected int mTrack;
    protected boolean mPlayImmediately;
    protected boolean mLowLatencyMode;
    protected TimeReferenceClock mClock;
    public String mDecoderName;
    DecodingTimeReference mTimeReference;
    protected OnTrackPlayerThreadMessage mOnTrackPlayerThreadMessage;
    protected OnTrackPlayerThreadVideoSizeChanged mOnTrackPlayerThreadVideoSizeChanged;

    /**
     * Replaces the clock after construction with the same null check as the constructor, so
     * neither path can store a null clock.
     */
    public void setTimeReferenceClock(TimeReferenceClock clock) throws UnexpectedArgumentException {
        if (null==clock) {
            throw new UnexpectedArgumentException("TrackPlayerThread must not be initialized with a null clock");
        }

        this.mClock = clock;
    }

    /**
     * The clock is checked before the extractor, so when both are null the message names the
     * clock. The track index is stored without any range check against the extractor.
     */
    public TrackPlayerThread(GenericExtractor extractor, int track, TimeReferenceClock clock,
        boolean lowLatencyMode, boolean playImmediately, int instanceCounter) throws UnexpectedArgumentException {
        if (null == clock) {
            throw new UnexpectedArgumentException("TrackPlayerThread must not be initialized with a null clock");
        }
        if (null == extractor) {
            throw new UnexpectedArgumentException("TrackPlayerThread must not be initialized with a null extractor");
        }
        mExtractor = extractor;
        mClock = clock;
        mTrack = track;
        mLowLatencyMode = lowLatencyMode;
        mPlayImmediately = playImmediately;
        mInstanceCounter = instanceCounter;
    }

    public abstract void pausePlaying();

    public abstract void resumePlaying();

    abstract public void setNeedsResync();

    abstract public void setInterrupted(boolean interrupted);

    /**
     * Only stores the name; nothing here creates a codec from it.
     */
    public void setDecoderByName(String name) {
        mDecoderName = name;
    }

    public void setDecodingTimeReference(DecodingTimeReference timeReference) {
        mTimeReference = timeReference;
    }

    public interface OnTrackPlayerThreadMessage {
        void onTrackPlayerThreadMessage(int messageId, String message);
    }

    public void setOnTrackPlayerThreadMessage(OnTrackPlayerThreadMessage onTrackPlayerThreadMessage) {
        mOnTrackPlayerThreadMessage = onTrackPlayerThreadMessage;
    }

    public interface OnTrackPlayerThreadVideoSizeChanged {
        void onTrackPlayerThreadVideoSizeChanged(int video_width, int video_height);
    }

    public void setOnTrackPlayerThreadVideoSizeChanged(OnTrackPlayerThreadVideoSizeChanged onTrackPlayerThreadVideoSizeChanged ) {
        mOnTrackPlayerThreadVideoSizeChanged = onTrackPlayerThreadVideoSizeChanged;
    }


    /**
     * Creates the codec straight from its platform name without searching the codec list, and lets
     * the IOException from createByCodecName propagate to the caller.
     */
    public MediaCodec selectDecoderByName(String name) throws IOException {
        Log.d(TAG, "select " + name);
        return MediaCodec.createByCodecName(name);

    }

    /**
     * Scans every codec, skipping encoders, for a case-insensitive MIME match. The first match is
     * kept, and on Android 10 and above any later hardware-accelerated match replaces it. With
     * matches A (software), B (hardware) and C (hardware), the result is C there and A on older
     * versions.
     */
    public MediaCodec selectDecoder(String desiredMimeType) throws IOException {

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

        MediaCodecInfo selectedCodecInfo = null;
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (String supportedType : supportedTypes) {
                if (supportedType.equalsIgnoreCase(desiredMimeType)) {
                    // isHardwareAccelerated exists only from API level 29, which is why both the
                    // log line and the preference below check the version first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Log.d(TAG, "codec " + codecInfo.getName() + " would support " + desiredMimeType + " HW:" + (codecInfo.isHardwareAccelerated() ? "yes" : "no"));
                    } else {
                        Log.d(TAG, "codec " + codecInfo.getName() + " would support " + desiredMimeType);
                    }

                    if (null == selectedCodecInfo) {
                        selectedCodecInfo = codecInfo;
                    }

                    // prefer a hardware accelerated decoder where the platform can tell
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (codecInfo.isHardwareAccelerated()) {
                            selectedCodecInfo = codecInfo;
                        }
                    }
                }
            }
        }
        // If nothing matched, selectedCodecInfo is still null and an IOException is thrown.
        if (null == selectedCodecInfo) {
            throw new IOException("No decoder found for " + desiredMimeType);
        }
        // Each call creates a new codec instance, which the caller then owns.
        return MediaCodec.createByCodecName(selectedCodecInfo.getName());
    }

}
