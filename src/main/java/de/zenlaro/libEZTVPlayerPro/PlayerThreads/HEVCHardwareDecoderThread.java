/*
 * Decodes one HEVC video track from the extractor with an Android MediaCodec in asynchronous mode
 * and renders the frames to a Surface at times set by the shared clock. run builds a MediaFormat
 * and fills in codec-specific data, either from the track format or by scanning the stream for
 * VPS, SPS and PPS. It then creates the decoder and starts two handler threads. Codec callbacks,
 * which arrive on their own looper thread, only queue buffer indices: input indices in arrival
 * order, output indices by presentation time. The input thread fills input buffers from the
 * extractor, and the output thread waits for each frame's presentation time before releasing it or
 * dropping it. setInterrupted(true) tears everything down, pausePlaying stops the decoder, and
 * resumePlaying builds a fresh one.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;
import de.zenlaro.mediaextractor.TSExtractor.HEVCNalHeader;
import de.zenlaro.mediaextractor.exceptions.EndOfSourceException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * run only sets up decoding and returns; the work then goes on in the two buffer handler threads
 * and the codec callback thread, which share the queues and flags below.
 */
public class HEVCHardwareDecoderThread extends TrackPlayerThread {
    public final String TAG = getClass().getSimpleName();
    private final Surface mSurface;
    /**
     * Set once by setInterrupted(true) and cleared again only by resumePlaying; both buffer loops
     * and the error callback check it to stop.
     */
    private boolean mInterrupted = false;
    /**
     * While true, each pass of both buffer loops sleeps 10 ms instead of taking an index.
     */
    private boolean mPaused = false;
    /**
     * onError, pausePlaying and resumePlaying take mLock before mCallbackLock; setInterrupted
     * takes mLock only around stopping and releasing the decoder.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Serializes the format change callback with pause, resume and error handling without needing
     * mLock.
     */
    private final ReentrantLock mCallbackLock = new ReentrantLock();
    /**
     * Holds the input format after setupDecoder, and is replaced by the codec output format when
     * onOutputFormatChanged runs.
     */
    private MediaFormat mMediaFormat;

    private HandlerThread mCodecCallbackHT;
    private Handler mCodecCallbackHTHandler;
    private LoopingMediaCodecCallback mLoopingMediaCodecCallback;
    private MediaCodec mDecoder;
    private HandlerThread mHtInput;
    private HandlerThread mHtOutput;

    /**
     * Parameter sets found by scanning the stream; they are kept across resume, so the scan runs
     * again only while one of them is still null.
     */
    private ByteBuffer mSps = null;
    private ByteBuffer mPps = null;
    private ByteBuffer mVps = null;
    /**
     * Free input buffer indices reported by the codec, taken in arrival order by the input thread;
     * unbounded, so add never blocks a callback.
     */
    private final LinkedBlockingQueue<Integer> mInputIndices = new LinkedBlockingQueue<>();
    /**
     * Decoded buffers ordered by pts, so take returns the earliest pending frame; outputs at 40000
     * us and then 20000 us are taken as 20000 first.
     */
    private final PriorityBlockingQueue<TimeIndices> mOutputIndices = new PriorityBlockingQueue<>();
    /**
     * Keyed by pts in microseconds: an entry is put when a sample is queued and removed when an
     * output with the same pts appears; a second input with the same pts replaces the first entry.
     */
    private final Map<Long, MonitorPacket> mMonitorPackets = new ConcurrentHashMap<>();
    // statistics
    private long mFramesFromGStreamer = 0;
    /**
     * Counters written from the callback thread and the output thread and used only for the log in
     * RenderedListener.
     */
    private long mFramesDecoded = 0;
    private long mFramesDisplayed = 0;
    private long mFramesDroped = 0;

    // sort by pts first
    private static class TimeIndices implements Comparable<TimeIndices> {

        /**
         * Boxed pts, so compareTo compares Long values; frames with equal pts have no defined
         * order in the queue.
         */
        private final Long presentationTimeUs;
        private final Integer index;

        public TimeIndices(Long presentationTimeUs, Integer index) {
            this.presentationTimeUs = presentationTimeUs;
            this.index = index;
        }

        @Override
        public int compareTo(TimeIndices o) {
            return presentationTimeUs.compareTo(o.presentationTimeUs);
        }

        @Override
        public String toString() {
            return "[" + presentationTimeUs + "]";
        }
    }

    /**
     * stores the time an input buffer was queued and its input index
     */
    static class MonitorPacket {
        /**
         * System.nanoTime when the input buffer was queued.
         */
        private final long queuedAtNs;
        private final int inputIndex;

        public MonitorPacket(long queuedAtNs, int inputIndex) {
            this.queuedAtNs = queuedAtNs;
            this.inputIndex = inputIndex;
        }

        /**
         * Nanoseconds elapsed since queuing; e.g. queued at 1000000000 and now 1500000000 gives
         * 500000000.
         */
        public long getDuration(long nowNs) {
            return nowNs - queuedAtNs;
        }

        public int getInputIndex() {
            return inputIndex;
        }
    }


    /**
     * The surface may be null or invalid; setupDecoder then configures the decoder without an
     * output surface.
     */
    public HEVCHardwareDecoderThread(GenericExtractor ex, int trackNum, TimeReferenceClock clock, Surface surface, boolean isLowLatencyMode, boolean isPlayImmediately, int instanceCounter) throws UnexpectedArgumentException {
        super(ex, trackNum, clock,  isLowLatencyMode, isPlayImmediately, instanceCounter);
        Log.d(TAG, "creating " + TAG + " lowLatencyMode=" + isLowLatencyMode + " playImmediately=" + isPlayImmediately + " instanceCounter=" + instanceCounter);
        mSurface = surface;
        setName(TAG);
    }

    /**
     * Runs on mCodecCallbackHT through mCodecCallbackHTHandler and only hands indices to the
     * buffer threads, so codec callbacks never block on the extractor or the clock.
     */
    private class LoopingMediaCodecCallback extends MediaCodec.Callback {

        // called on a looper thread
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            mInputIndices.add(index);
        }

        // called on a looper thread
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // this output is done
            mOutputIndices.add(new TimeIndices(info.presentationTimeUs, index));
            // Counts each decoded output; nothing here resets it.
            mFramesDecoded++;
            long duration = 0L;
            int inputIndex = 0;
            // Removing the entry keeps the map from growing with every frame; if the codec reports
            // a pts with no entry, duration stays 0 and no warning is logged.
            MonitorPacket mp = mMonitorPackets.remove(info.presentationTimeUs);
            if (mp != null) {
                duration = mp.getDuration(System.nanoTime());
                inputIndex = mp.getInputIndex();
            }
            // 400000000 ns is 400 ms; a frame queued at 1000000000 ns and output at 1500000000 ns
            // took 500 ms and is logged.
            if (duration > 400000000) {
                Log.w(TAG, "decode takes " + (duration / 1000000) + " ms (should be < 300 ms) "
                        + "indexx=" + index + " inputIndex was=" + inputIndex + " pts=" + info.presentationTimeUs);
            }

        }

        // called on a looper thread
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Errors arriving after teardown has begun are ignored so the decoder is not stopped
            // twice.
            if (mInterrupted) {
                return;
            }
            // Same lock order as pausePlaying and resumePlaying, so error teardown cannot run in
            // the middle of a pause or resume.
            mLock.lock();
            mCallbackLock.lock();
            try {
                setInterrupted(true); // this should safely call stop()
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mCallbackLock.unlock();
                mLock.unlock();
            }
        }

        // called on a looper thread
        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.e(TAG, "onOutputFormatChanged");
            // uses a second lock to not run into a deadlock with mLock
            mCallbackLock.lock();
            try {

                Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");

                Log.d(TAG, "New format " + format);
                // The output format is read only while running; after teardown the codec may
                // already be released.
                if (!mInterrupted) {
                    mMediaFormat = codec.getOutputFormat();
                    // Width and height come from the codec output format and are reported to the
                    // listener only if one is set.
                    int width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    if (mOnTrackPlayerThreadVideoSizeChanged != null) {
                        mOnTrackPlayerThreadVideoSizeChanged.onTrackPlayerThreadVideoSizeChanged(width, height);
                    }

                }
            } catch (IllegalStateException ise) {
                // IllegalStateException is only logged; any other failure tears the player down.
                ise.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                setInterrupted(true); // this should safely call stop()
            } finally {
                mCallbackLock.unlock();
            }
        }


    }

    // counts the rendered frames and logs the frame statistics every 1000 frames
    private class RenderedListener implements MediaCodec.OnFrameRenderedListener {
        @Override
        public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
            // Incremented on the codec's callback thread for each frame that reaches the surface;
            // frames released with render false are not counted.
            mFramesDisplayed++;
            if (mFramesDisplayed % 1000 == 0) {
                Log.e(TAG, "mFramesFromGStreamer=" + mFramesFromGStreamer
                        + " mFramesDecoded=" + mFramesDecoded + "(diff=" + (mFramesFromGStreamer - mFramesDecoded) + ")"
                        + " mFramesDisplayed=" + mFramesDisplayed + "(diff=" + (mFramesDecoded - mFramesDisplayed) + ")"
                        + " droped=" + mFramesDroped);
            }
        }
    }


    // helper functions to play by presentation timestamps
    private void onInputBufferAvailableThread() throws InterruptedException {
        if (!mPaused) {
            try {
                // Blocks until the codec reports a free input buffer;
                // interruptBufferAvailableThreads ends the wait with an InterruptedException.
                int index = mInputIndices.take(); // might throw an java.lang.InterruptedException
                ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);

                // Copies the next sample into the codec buffer at offset 0; the size returned
                // decides whether anything is queued.
                int dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
                long presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
                // try as long as no data are available
                while ((dataSize <= 0) && !mInterrupted && !mPaused) {
                    Thread.yield();
                    Thread.sleep(10);
                    // check if pause / pause ended
                    if (!mPaused) {
                        // Re-read only while not paused; if a pause begins, the loop exits with
                        // dataSize still not positive and nothing is queued.
                        dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
                        presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
                    }
                    if (dataSize < 0) {
                        Log.e(TAG, "onInputBufferAvailable takeSampleData returns value < 0: dataSize=" + dataSize);
                    }
                }

                // Counted even when the sample ends up not being queued.
                mFramesFromGStreamer++;

                if (mClock != null) {
                    // use the peak PTS for offset calculation if in lowLatencyMode
                    long ptsForOffset = mLowLatencyMode ? mExtractor.peakTailPTS(mTrack) / 1000 : presentationTimeUs / 1000;
                    mClock.setTimeBase(this, ptsForOffset);
                }


                // The sample is queued and advanced past only when data was read, so after a pause
                // or interrupt it stays in the extractor for the next attempt.
                if (!mInterrupted && dataSize > 0) {
                    // actually "register" the new Input
                    mMonitorPackets.put(presentationTimeUs, new MonitorPacket(System.nanoTime(), index));

                    // Flags 0 marks a regular sample; the monitor entry was put first so the
                    // output callback can find it.
                    mDecoder.queueInputBuffer(index, 0, dataSize, presentationTimeUs, 0);
                    // swallow this packet
                    mExtractor.advance(mTrack);
                } else {
                    Log.e(TAG, "No queueInputBuffer");
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (InterruptedException ie) {
                Log.e(TAG, "onInputBufferAvailable was interrupted while it was processing. " + ie);
                throw ie;
            } catch (Exception ex) {
                ex.printStackTrace();
                setInterrupted(true); // this should safely call stop()
            }
        } else {
            // While paused the loop still sleeps so it does not spin, and an interrupt still ends
            // it.
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                Log.e(TAG, "onInputBufferAvailable was interrupted while it was sleeping. " + ie);
                throw ie;
            }
        }

    }

    /**
     * One pass of the output loop: take the earliest decoded frame, ask the clock how long to
     * wait, then render, schedule or drop it.
     */
    private void onOutputBufferAvailableThread() throws InterruptedException {
        if (!mPaused) {
            try {
                // Blocks until a decoded frame is queued; the priority queue hands out the lowest
                // pts first.
                TimeIndices timeIndices = mOutputIndices.take(); // might throw an java.lang.InterruptedException
                int index = timeIndices.index;
                long pUS = timeIndices.presentationTimeUs; // pts in us
                // Converts microseconds to milliseconds for the clock; 3600000 us becomes 3600 ms.
                long pts = pUS / 1000;

                long timeToWait = mClock.getTimeToWaitForPresentationTimeMs(this, pts);
                // Play-immediately mode, or a wait of exactly 0 ms, renders at once without
                // scheduling.
                if (mPlayImmediately || timeToWait == 0) {
                    Log.d(TAG, "play immediately");
                    mDecoder.releaseOutputBuffer(index, true);
                    return;
                }
                // A frame is dropped if its time has passed or if it is 1000 ms plus the decoder
                // buffer or more ahead; with a 500 ms buffer, a wait of 1499 ms is kept and 1500
                // ms is dropped.
                if ((timeToWait < 0) || (timeToWait >= 1000 + mClock.getDecoderBufferMs())) {
                    // this frame will be late or it is out of decoder buffering range and will not be rendered at all
                    Log.e(TAG, "onOutputBufferAvailable drop late frame: " + timeToWait + " pts=" + pts);
                    mFramesDroped++;
                    // Passing false returns the buffer to the codec without rendering it.
                    mDecoder.releaseOutputBuffer(index, false);
                } else {
                    // renderTime is fixed before the sleep, so the target stays absolute; for a
                    // 250 ms wait it is now plus 250000000 ns, the thread sleeps 220 ms, then
                    // hands the buffer to the codec with that timestamp.
                    long now = System.nanoTime();
                    long renderTime = now + timeToWait * 1000000;
                    if (timeToWait >= 100) {
                        // let other threads run when we are far enough away from presentation time
                        Thread.sleep(timeToWait - 30);
                    }
                    if (timeToWait < 40) {
                        Log.d(TAG, "maybe this frame comes to late. timeToWait=" + timeToWait);
                    }
                    // The timestamp is in the System.nanoTime time base, which MediaCodec uses to
                    // schedule rendering on the surface.
                    mDecoder.releaseOutputBuffer(index, renderTime);
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (InterruptedException ie) {
                Log.e(TAG, "onOutputBufferAvailable was interrupted while it was processing. " + ie);
                throw ie;
            } catch (Exception ex) {
                ex.printStackTrace();
                setInterrupted(true); // this should safely call stop()
            }
        } else {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                Log.e(TAG, "onOutputBufferAvailable was interrupted while it was sleeping. " + ie);
                throw ie;
            }
        }
    }

    @Override
    public void run() {
        Log.e(TAG, "Starting " + TAG);
        try {
            // Create decoder here
            TWMediaFormat trackMediaFormat = mExtractor.getMediaFormat(mTrack);
            // Width and height default to 100 when the track format lacks them; setExtraData may
            // override them.
            MediaFormat format = MediaFormat.createVideoFormat(trackMediaFormat.getString(MediaFormat.KEY_MIME), trackMediaFormat.getInteger(MediaFormat.KEY_WIDTH, 100), trackMediaFormat.getInteger(MediaFormat.KEY_HEIGHT, 100));

            // Extra data must be in the format before setupDecoder configures the decoder.
            setExtraData(trackMediaFormat, format); // will find and set SPS / PPS
            setupDecoder(format);
            Log.d(TAG, "use decoder " + mDecoder.getName());
            // The buffer threads start only after the decoder has started, since they call
            // getInputBuffer and releaseOutputBuffer on it.
            startBufferAvailableThreads();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure tears down whatever parts were already created.
            setInterrupted(true); // this should safely call stop()
        }
    }

    /**
     * Each HandlerThread runs one posted runnable that loops until mInterrupted is set or the
     * thread is interrupted, so its looper serves only that task.
     */
    private void startBufferAvailableThreads() {
        Log.e(TAG, "Starting " + "startBufferAvailableThreads");
        // start thread to handle input
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            mHtInput = new HandlerThread("VideoInputHandlerThread", Process.THREAD_PRIORITY_VIDEO);
        } else {
            mHtInput = new HandlerThread("VideoInputHandlerThread");
        }
        // The looper is needed by the Handler created on the next line.
        mHtInput.start();
        Handler handlerInput = new Handler(mHtInput.getLooper());
        handlerInput.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Starting " + "VideoInputHandlerThread");
                        try {
                            // The flag is checked between passes; a pass blocked in take is ended
                            // by interrupt instead.
                            while (!mInterrupted) {
                                onInputBufferAvailableThread();
                            }
                        } catch (InterruptedException ie) {
                            Log.e(TAG, "VideoInputHandlerThread was interrupted. " + ie);
                        }
                        Log.e(TAG, "Stopping " + "VideoInputHandlerThread");
                    }
                }
        );

        // start thread to handle output
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            mHtOutput = new HandlerThread("VideoOutputHandlerThread", Process.THREAD_PRIORITY_VIDEO);
        } else {
            mHtOutput = new HandlerThread("VideoOutputHandlerThread");
        }
        mHtOutput.start();
        Handler handlerOutput = new Handler(mHtOutput.getLooper());
        handlerOutput.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Starting " + "VideoOutputHandlerThread");
                        try {
                            // Same loop shape as the input side, driving
                            // onOutputBufferAvailableThread.
                            while (!mInterrupted) {
                                onOutputBufferAvailableThread();
                            }
                        } catch (InterruptedException ie) {
                            Log.e(TAG, "VideoOutputHandlerThread was interrupted. " + ie);
                        }
                        Log.e(TAG, "Stopping " + "VideoOutputHandlerThread");
                    }
                }
        );
    }

    /**
     * interrupt wakes a blocked take or sleep, quit stops the looper once the runnable returns,
     * and join waits for both threads to end.
     */
    private void interruptBufferAvailableThreads() {
        Log.d(TAG, "interruptBufferAvailableThreads");
        // also interrupt the buffer handling thread
        if (mHtInput != null) {
            mHtInput.interrupt();
            mHtInput.quit();
        }
        if (mHtOutput != null) {
            mHtOutput.interrupt();
            mHtOutput.quit();
        }
        // join to wait for the threads to finish
        Log.d(TAG, "wait for join interruptBufferAvailableThreads");
        try {
            // Joining is skipped when called from that thread itself, as when setInterrupted runs
            // from a failure inside the input loop, since a thread cannot wait for its own end.
            if (mHtInput != null && mHtInput != Thread.currentThread()) mHtInput.join();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        Log.d(TAG, "wait for join interruptBufferAvailableThreads done 1");

        try {
            if (mHtOutput != null && mHtOutput != Thread.currentThread()) mHtOutput.join();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        Log.d(TAG, "wait for join interruptBufferAvailableThreads done all");

    }

    /** setInterrupted(true) stops the buffer handling threads and stops and releases the decoder.
     * setInterrupted(false) has no effect.
     */
    @Override
    public void setInterrupted(boolean interrupted) {
        // Only the first call with true does anything; later calls are no-ops until resumePlaying
        // clears mInterrupted.
        if (interrupted && !mInterrupted) {
            // The buffer threads are stopped and joined first, so they no longer take indices or
            // call the decoder when it is stopped and released.
            interruptBufferAvailableThreads();

            Log.d(TAG, "stopping " + TAG);
            mInterrupted = true;
            // Queued indices belong to the decoder being released and would be invalid for any
            // later one.
            mOutputIndices.clear();
            mInputIndices.clear();
            mLock.lock();
            if (mDecoder != null) {
                try {
                    Log.d(TAG, "beginning of stop decoder");
                    mDecoder.stop();
                    Log.d(TAG, "did stop decoder");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs in finally so the decoder is released even when stop throws.
                    mDecoder.release(); // call only once
                    Log.d(TAG, "did release decoder");
                    mDecoder = null;
                    // set the track this thread has been locking back as this is where the file stops
                    mExtractor.dropSample(mTrack);
                }
            }
            mLock.unlock();
            if (mCodecCallbackHT != null) {
                // quitSafely lets callback messages already queued finish before the looper ends.
                mCodecCallbackHT.quitSafely();
            }
        }
    }

    /**
     * The stopped decoder is kept in mDecoder, so resumePlaying's null check passes and
     * setupDecoder releases it before creating a new one.
     */
    @Override
    public void pausePlaying() {
        // stop the buffer handling directly to not end up in a strange state
        mLock.lock();
        mCallbackLock.lock();
        try {
            if (mDecoder != null) {
                // The buffer threads are joined before the flag is set and the codec is stopped,
                // so neither loop touches the codec while it stops.
                interruptBufferAvailableThreads();

                mPaused = true;
                // After stop the old indices are no longer valid, so both queues are cleared.
                mDecoder.stop();
                mOutputIndices.clear();
                mInputIndices.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mCallbackLock.unlock();
            mLock.unlock();
        }
    }

    @Override
    public void resumePlaying() {
        mLock.lock();
        mCallbackLock.lock();
        try {
            // make sure the time basing is resyncing when we resume playing
            if (mClock != null) { // on init the clock is null
                // The clock is told to resync because the stream time moved on during the pause.
                mClock.forceResync();
            }
            if (mDecoder != null) {
                // Cleared before startBufferAvailableThreads, otherwise the new loops would exit
                // at once.
                mInterrupted = false;

                TWMediaFormat trackMediaFormat = mExtractor.getMediaFormat(mTrack);
                MediaFormat format = MediaFormat.createVideoFormat(trackMediaFormat.getString(MediaFormat.KEY_MIME), trackMediaFormat.getInteger(MediaFormat.KEY_WIDTH, 100), trackMediaFormat.getInteger(MediaFormat.KEY_HEIGHT, 100));
                // the video format is created again so that setExtraData sets the csd-0
                setExtraData(trackMediaFormat, format);

                setupDecoder(format);
                startBufferAvailableThreads();
                // Cleared last, so the new loops sleep until the decoder and threads are ready.
                mPaused = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mCallbackLock.unlock();
            mLock.unlock();
        }
    }

    // create a new decoder that reports through the callback thread
    private void setupDecoder(MediaFormat format) {
        String mMime = mExtractor.getMediaFormat(mTrack).getString(MediaFormat.KEY_MIME);
        if (mLoopingMediaCodecCallback == null) { // init if once needed
            mLoopingMediaCodecCallback = new LoopingMediaCodecCallback();
        }
        // create if not existing
        if (mCodecCallbackHT == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                mCodecCallbackHT = new HandlerThread("VideoCodecCallbackThread", Process.THREAD_PRIORITY_VIDEO);
            } else {
                mCodecCallbackHT = new HandlerThread("VideoCodecCallbackThread");
            }
            mCodecCallbackHT.start();
        }

        if (mCodecCallbackHTHandler == null) {
            mCodecCallbackHTHandler = new Handler(mCodecCallbackHT.getLooper());
        }

        // a decoder stopped in pausePlaying is released before it is replaced
        if (mDecoder != null) {
            mDecoder.release();
        }
        try {
            // "auto", null or empty selects by mime type; any other value is passed to
            // selectDecoderByName.
            if (Objects.equals(mDecoderName, "auto") || mDecoderName == null || mDecoderName.isEmpty()) {
                mDecoder = MediaCodec.createDecoderByType(mMime);
            } else {
                mDecoder = selectDecoderByName(mDecoderName);
            }
        } catch (IOException e) {
            // A failure to create the codec is rethrown unchecked, so the caller's catch tears
            // down.
            throw new RuntimeException(e);
        }
        // For asynchronous mode the callback must be set before configure.
        mDecoder.setCallback(mLoopingMediaCodecCallback, mCodecCallbackHTHandler);

        // setup
        mMediaFormat = format;
        mDecoder.setOnFrameRenderedListener(new RenderedListener(), null);
        // The surface is used only when it is non-null and valid; otherwise the decoder is
        // configured without one.
        mDecoder.configure(format, (mSurface != null && mSurface.isValid()) ? mSurface : null, null, 0);
        mDecoder.start();
    }

    /**
     * Reads samples from the extractor's current position into a 1024-byte buffer and advances
     * past each one without a VPS; the matching sample is not advanced past, so it stays next for
     * the input thread. Returns null at end of source or on interruption.
     */
    private ByteBuffer findVPS() {
        try {
            ByteBuffer sample = null;
            int dataSize;
            ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
            while (!mInterrupted) {
                dataSize = mExtractor.takeSampleData(mTrack, dataBuffer, 0);
                sample = ByteBuffer.allocate(dataSize);
                sample.put(dataBuffer);
                if (dataSize > 0) {
                    ArrayList<HEVCNalHeader> mNalHeaders = HEVCNalHeader.initAndParseMultiHeadersFromBytes(sample.array());
                    for (int i = 0; i < mNalHeaders.size(); i++) {
                        if (mNalHeaders.get(i).isVPS()) {
                            byte[] realData = mNalHeaders.get(i).getData();
                            Log.e(TAG, "did Find VPS with size: " + dataSize);
                            return ByteBuffer.wrap(realData); // we got a hit
                        }
                    }
                }
                mExtractor.advance(mTrack);
            }
        } catch (EndOfSourceException eose) {
            eose.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan for an SPS; since setExtraData searches VPS, SPS and PPS in that order, this
     * search starts at the sample where the VPS was found.
     */
    private ByteBuffer findSPS() {
        try {
            ByteBuffer sample = null;
            int dataSize;
            ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
            while (!mInterrupted) {
                dataSize = mExtractor.takeSampleData(mTrack, dataBuffer, 0);
                sample = ByteBuffer.allocate(dataSize);
                sample.put(dataBuffer);
                if (dataSize > 0) {
                    ArrayList<HEVCNalHeader> mNalHeaders = HEVCNalHeader.initAndParseMultiHeadersFromBytes(sample.array());
                    for (int i = 0; i < mNalHeaders.size(); i++) {
                        if (mNalHeaders.get(i).isSPS()) {
                            byte[] realData = mNalHeaders.get(i).getData();
                            Log.e(TAG, "did Find SPS with size: " + dataSize);
                            return ByteBuffer.wrap(realData); // we got a hit
                        }
                    }
                }
                mExtractor.advance(mTrack);
            }
        } catch (EndOfSourceException eose) {
            eose.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan for a PPS, starting where the SPS search stopped.
     */
    private ByteBuffer findPPS() {
        try {
            ByteBuffer sample = null;
            int dataSize;
            ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
            while (!mInterrupted) {
                dataSize = mExtractor.takeSampleData(mTrack, dataBuffer, 0);
                sample = ByteBuffer.allocate(dataSize);
                sample.put(dataBuffer);
                if (dataSize > 0) {
                    ArrayList<HEVCNalHeader> mNalHeaders = HEVCNalHeader.initAndParseMultiHeadersFromBytes(sample.array());
                    for (int i = 0; i < mNalHeaders.size(); i++) {
                        if (mNalHeaders.get(i).isPPS()) {
                            byte[] realData = mNalHeaders.get(i).getData();
                            Log.e(TAG, "did Find PPS with size: " + dataSize);
                            return ByteBuffer.wrap(realData); // we got a hit
                        }
                    }
                }
                mExtractor.advance(mTrack);
            }
        } catch (EndOfSourceException eose) {
            eose.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return null;
    }

    // required to get proper VPS / SPS / PPS yet there is no clear interface to get it unfortunately
    private void setExtraData(TWMediaFormat trackMediaFormat, MediaFormat mediaFormat) {
        boolean foundData = false;
        boolean found = true;
        int index = 0;
        // With csd-0 and csd-1 present and csd-2 missing, two buffers are copied and the loop
        // stops at index 2.
        while (found) {
            if (trackMediaFormat.getByteBuffer("csd-" + index) != null) {
                mediaFormat.setByteBuffer("csd-" + index, trackMediaFormat.getByteBuffer("csd-" + index));
                ++index;
                foundData = true;
            } else {
                // csd-<index> is not found
                found = false;
            }
        }

        // fallback if not available yet
        if (!foundData) {
            // find these in the stream first
            // SPS (Sequence Parameter Set): NAL unit type 33.
            // PPS (Picture Parameter Set): NAL unit type 34.
            // VPS (Video Parameter Set): NAL unit type 32.
            if (mSps == null || mPps == null || mVps == null) { // only find them once
                // Each search is caught separately, so a failure in one still leaves the others to
                // run, though csd-0 is built only if all three succeed.
                try {
                    mVps = findVPS();
                } catch (Exception ex) {
                    Log.e(TAG, "failed to get VPS");
                }
                try {
                    mSps = findSPS();
                } catch (Exception ex) {
                    Log.e(TAG, "failed to get SPS");
                }

                try {
                    mPps = findPPS();
                } catch (Exception ex) {
                    Log.e(TAG, "failed to get PPS");
                }
            }
            // The fallback csd-0 is set only when all three parameter sets were found; otherwise
            // the format has no codec-specific data.
            if (mVps != null && mSps != null && mPps != null) {
                // Encode the extra data to be managed by MediaCodec
                ((Buffer) mVps).rewind();
                ((Buffer) mSps).rewind();
                ((Buffer) mPps).rewind();
                // Rewinding first makes remaining the full length of each set; e.g. 24 + 40 + 8
                // bytes gives a 72-byte buffer.
                int totalSize = mVps.remaining() + mSps.remaining() + mPps.remaining(); // no -1 required

                ByteBuffer codecData = ByteBuffer.allocate(totalSize);
                // Concatenated in VPS, SPS, PPS order into the single csd-0 buffer.
                codecData.put(mVps);
                codecData.put(mSps);
                codecData.put(mPps);

                mediaFormat.setByteBuffer("csd-0", codecData);

                // fixed video size when the extra data had to be found in the stream
                int w = 1920;
                int h = 1080;
                // When csd-0 comes from the stream scan, width and height are set to 1920 by 1080
                // in place of the track values.
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, w);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, h);
            }
        }
    }

    /**
     * Empty override; resync is instead forced in resumePlaying through the clock.
     */
    @Override
    public void setNeedsResync() {
    }

}
