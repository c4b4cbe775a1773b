/*
 * Declares the abstract demuxer that player threads read from. A subclass is given a source as a
 * URI or an SDP session description, opens it in start(), then serves each track's format, samples
 * and times by index. HEVCDecoderThread shows the order of calls: takeSampleData and
 * takeSampleTimeUs for one sample, then advance once it is decoded. The listener and timeout are
 * only stored here for subclasses.
 */
package de.zenlaro.mediaextractor.GenericMediaExtractor.util;

import de.zenlaro.mediaextractor.exceptions.EndOfSourceException;
import de.zenlaro.mediaextractor.exceptions.ExtractorDataSourceTimeoutException;
import de.zenlaro.mediaextractor.exceptions.ExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorMessageException;
import de.zenlaro.mediaextractor.exceptions.PreperationInterruptedException;
import de.zenlaro.mediaextractor.exceptions.UninitializedException;
import de.zenlaro.mediaextractor.exceptions.UnsupportedMethodException;

import java.net.URI;
import java.nio.ByteBuffer;

import net.sourceforge.jsdp.SessionDescription;

/**
 * Media format agnostic demuxer contract: a source is opened by start(), its tracks are read
 * sample by sample (read/take, then advance). Errors and messages reach the listener.
 */
public abstract class GenericExtractor {

    /**
     * Receiver of errors and messages; one listener is kept, and each set replaces the previous
     * one.
     */
    public interface GenericExtractorListener {
        void onGStreamerError(GenericExtractorErrorException exception);

        void onGStreamerMessage(GenericExtractorMessageException message);
    }

    protected GenericExtractorListener mGenericExtractorListener;

    /**
     * Time in milliseconds start() waits for the source; 0 leaves the extractor's default.
     */
    protected int mTimeoutMillis;

    public static String getVersionString() {
        return "1.0.0";
    }

    public void setGenericExtractorListenerListener(GenericExtractorListener listener) {
        mGenericExtractorListener = listener;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    /**
     * A source is named either by URI or by a parsed session description; a subclass may refuse
     * either form with UnsupportedMethodException.
     */
    public abstract void setDataSource(URI uri) throws UnsupportedMethodException;

    public abstract void setDataSource(SessionDescription sessionDescription)
            throws UnsupportedMethodException;

    /**
     * Comes after setDataSource; mTimeoutMillis bounds how long it waits for the source.
     */
    public abstract void start() throws ExtractorDataSourceTimeoutException,
            UninitializedException, PreperationInterruptedException,
            ExtractorErrorException;

    public abstract void stop();

    public abstract void release();

    public abstract void pause();

    public abstract void resume();

    public abstract int getTrackCount();

    public abstract void subscribeTrack(int index);

    public abstract void unsubscribeTrack(int index);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean isSeekable();

    public abstract void seek(long positionMs);

    public abstract String getMimeType(int index);

    public abstract boolean didEmptyQueue(int trackIndex);

    public abstract boolean didRecognizeSampleError(int trackIndex);

    public abstract long getSampleTimeUs(int trackIndex) throws InterruptedException,
            EndOfSourceException;

    public abstract long takeSampleTimeUs(int trackIndex) throws InterruptedException,
            EndOfSourceException;

    public abstract int readSampleData(int trackIndex, ByteBuffer buffer, int offset)
            throws EndOfSourceException, InterruptedException;

    /**
     * In the decoder thread the result is the byte count written at the offset, with 0 or less
     * meaning no sample yet; takeSampleTimeUs gives that sample's time in microseconds.
     */
    public abstract int takeSampleData(int trackIndex, ByteBuffer buffer, int offset)
            throws EndOfSourceException, InterruptedException;

    /**
     * Read in microseconds by the decoder thread, which uses it instead of the sample time for the
     * clock offset in low latency mode.
     */
    public abstract long peakTailPTS(int trackIndex) throws InterruptedException,
            EndOfSourceException;

    /**
     * The decoder thread calls this once per sample, after decoding it.
     */
    public abstract void advance(int trackIndex);

    public abstract void dropSample(int trackIndex);

    /**
     * Supplies the decoder's width, height and csd-N setup data.
     */
    public abstract TWMediaFormat getMediaFormat(int trackIndex);

    public abstract ByteBuffer getExtraData(int trackIndex);

    public abstract StreamingStats getStreamingStats();

    public abstract int getQueueCountForTrack(int trackIndex);

    public abstract void flushQueueForTrack(int trackIndex);
}
