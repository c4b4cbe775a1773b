package de.zenlaro.shadows;

import de.zenlaro.mediaextractor.GStreamerExtractor.GStreamerExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.StreamingStats;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;
import de.zenlaro.mediaextractor.exceptions.NullDecoderContextException;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.ffmpeg.global.avutil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of GStreamerExtractor (libgstreamer_android, libgstreamerGlue):
 * one context per extractor, its pipeline an FFmpegSource. Calls with a context id that is 0 or
 * released throw NullDecoderContextException, as the glue does.
 */
@Implements(value = GStreamerExtractor.class, isInAndroidSdk = false)
public class ShadowGStreamerExtractor {
    private static final AtomicInteger sNextContextId = new AtomicInteger(1);

    private int mContextId;
    private FFmpegSource mSource;

    /**
     * Empty body: Robolectric runs this method in place of GStreamerExtractor's static
     * initializer, so none of the real initializer's code runs while this shadow is active.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String nativeGetGStreamerInfo() {
        return "FFmpeg " + avutil.av_version_info().getString();
    }

    @Implementation
    protected int nativeCreateGStreamerContext() {
        mContextId = sNextContextId.getAndIncrement();
        return mContextId;
    }

    @Implementation
    protected void nativeSetMessageCallback(GStreamerExtractor extractor, int contextId) {
        if (contextId == mContextId) {
            mSource = new FFmpegSource(extractor);
        }
    }

    private FFmpegSource source(int contextId) throws NullDecoderContextException {
        if (contextId == 0 || contextId != mContextId || mSource == null) {
            throw new NullDecoderContextException("no decoder context " + contextId);
        }
        return mSource;
    }

    @Implementation
    protected void nativeSetDecryptionParams(int encryptionType, String password, String iv, int contextId)
            throws NullDecoderContextException {
        // the stand-in reads unencrypted sources only
        source(contextId);
    }

    @Implementation
    protected void nativeInitExtractor(String sourceString, int timeout, int contextId)
            throws NullDecoderContextException {
        try {
            source(contextId).open(sourceString, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void nativeAbortInit(int contextId) {
        if (contextId == mContextId && mSource != null) {
            mSource.abortInit();
        }
    }

    @Implementation
    protected void nativeRelease(int contextId) throws NullDecoderContextException {
        source(contextId).close();
        mContextId = 0;
    }

    @Implementation
    protected void nativePause(int contextId) throws NullDecoderContextException {
        source(contextId).setPaused(true);
    }

    @Implementation
    protected void nativeResume(int contextId) throws NullDecoderContextException {
        source(contextId).setPaused(false);
    }

    @Implementation
    protected int nativeGetTrackCount(int contextId) throws NullDecoderContextException {
        return source(contextId).trackCount();
    }

    @Implementation
    protected long nativeGetDuration(int contextId) throws NullDecoderContextException {
        return source(contextId).durationMs();
    }

    @Implementation
    protected long nativeGetCurrentPosition(int contextId) throws NullDecoderContextException {
        return source(contextId).positionMs();
    }

    @Implementation
    protected boolean nativeIsSeekable(int contextId) {
        return contextId == mContextId && mSource != null && mSource.seekable();
    }

    @Implementation
    protected void nativeSeek(long timeMs, int contextId) throws NullDecoderContextException {
        source(contextId).seek(timeMs);
    }

    @Implementation
    protected long nativeGetSampleTimeUs(int trackNum, int contextId)
            throws NullDecoderContextException {
        return source(contextId).sampleTimeUs(trackNum);
    }

    @Implementation
    protected long nativePeakTailPTS(int trackNum, int contextId)
            throws NullDecoderContextException {
        return source(contextId).tailPtsUs(trackNum);
    }

    @Implementation
    protected void nativeAdvance(int trackNum, int contextId) throws NullDecoderContextException {
        source(contextId).advance(trackNum);
    }

    @Implementation
    protected void nativeDropSample(int trackNum, int contextId)
            throws NullDecoderContextException {
        source(contextId).advance(trackNum);
    }

    @Implementation
    protected int nativeReadSampleData(int trackNum, int contextId, ByteBuffer mediaBuf, int offset)
            throws NullDecoderContextException {
        return source(contextId).read(trackNum, mediaBuf, offset);
    }

    @Implementation
    protected TWMediaFormat nativeGetGStreamerExtraData(int trackNum, int contextId)
            throws NullDecoderContextException {
        return source(contextId).format(trackNum);
    }

    @Implementation
    protected StreamingStats nativeGetStreamingStats(int contextId)
            throws NullDecoderContextException {
        return source(contextId).stats();
    }

    @Implementation
    protected int nativeGetQueueCountForTrack(int trackNum, int contextId)
            throws NullDecoderContextException {
        return source(contextId).queueCount(trackNum);
    }

    @Implementation
    protected void nativeFlushQueueForTrack(int trackNum, int contextId)
            throws NullDecoderContextException {
        source(contextId).flush(trackNum);
    }

    @Implementation
    protected void nativeIgnoreCodec(int trackNum, int contextId)
            throws NullDecoderContextException {
        source(contextId).ignore(trackNum);
    }
}
