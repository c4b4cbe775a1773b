/*
 * Decodes one audio track read from a GenericExtractor through an asynchronous MediaCodec and
 * plays the 16-bit PCM on an AudioTrack, keeping it in step with a shared TimeReferenceClock.
 * run() reads the track format and creates the decoder, its callback thread and two worker
 * HandlerThreads, then the audio player. The codec callback only queues buffer indices: input
 * indices in arrival order, decoded buffers ordered by presentation time. The input worker fills
 * codec buffers from the extractor and feeds the clock's time base. The output worker asks the
 * clock how long to wait, writes PCM or silence, and resyncs when the written audio drifts too
 * far; pause, resume, error and shutdown stop and restart the workers under mLock and
 * mCallbackLock.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import de.zenlaro.libEZTVPlayerPro.ShouldResyncInterface;
import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.StringUtil;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread for AC3 decoder
 *
 */
public class AC3DecoderThread extends TrackPlayerThread implements ShouldResyncInterface {

    /**
     * Simple class name, used as the log tag and, through setName in the constructor, as this
     * thread's name.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Stream-mode 16-bit PCM sink; recreated when the decoder reports a new output format, and set
     * to null by releaseAudioPlayer.
     */
    private AudioTrack mAudioTrack;

    /**
     * Input format values filled in createDecoder (defaults 48000 Hz and 6 channels) and used only
     * to configure the decoder.
     */
    private int mSampleRate;
    private int mChannelCount;
    /**
     * Output format used to turn byte counts into milliseconds; they keep these defaults until
     * onOutputFormatChanged overwrites them.
     */
    private int mOutputSampleRate = 44100;
    private int mOutputChannelCount = 2;

    /**
     * Two bytes per sample, matching ENCODING_PCM_16BIT.
     */
    private final int mBytesPerSample = 2;
    private MediaCodec mDecoder;
    /**
     * PCM and silence bytes written since the last resync, pause or player rebuild; the basis of
     * the computed audio time in the output worker.
     */
    private double mBytesWrittenToAudioQueue = 0.0;

    /**
     * mHtInput and mHtOutput each run one worker loop; mHtCallback hosts the MediaCodec callbacks.
     */
    private HandlerThread mHtInput;
    private HandlerThread mHtOutput;
    private HandlerThread mHtCallback;

    /**
     * mInterrupted ends both worker loops; mPaused makes the workers sleep in 10 ms steps instead
     * of taking indices.
     */
    private boolean mInterrupted = false;
    private boolean mPaused = false;

    /**
     * Starts true, so the first output buffer whose wait falls inside the window does a full
     * pause, flush and play with leading silence; the counter is only logged.
     */
    private boolean needsResync = true;
    private int needsResyncCount = 0;

    /**
     * Held while the decoder is torn down, paused or restarted.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Held by the output worker for each buffer, by onOutputFormatChanged, and by pause and
     * resume, so the AudioTrack is not flushed or replaced in the middle of a write.
     */
    private final ReentrantLock mCallbackLock = new ReentrantLock();
    /**
     * Stream time at the last resync; added as the offset to the time computed from bytes written.
     */
    private double mInitialStreamTimeMs = 0;

    /**
     * Input indices are served in arrival order; output entries come out earliest presentation
     * time first even if the codec reports them in another order.
     */
    private final LinkedBlockingQueue<Integer> mInputIndices = new LinkedBlockingQueue<>();
    private final PriorityBlockingQueue<TimeIndices> mOutputIndices = new PriorityBlockingQueue<>();

    /**
     * One decoded output buffer: its codec index, its valid byte count and its presentation time
     * in microseconds.
     */
    private static class TimeIndices implements Comparable<TimeIndices> {
        private final Long presentationTimeUs;
        private final Integer index;
        private final Integer size;

        /**
         * The argument order is time, size, index, unlike the field order; the callback passes
         * them in that order.
         */
        public TimeIndices(Long presentationTimeUs, Integer size, Integer index) {
            this.presentationTimeUs = presentationTimeUs;
            this.index = index;
            this.size = size;
        }

        /**
         * Orders only by presentation time, so PriorityBlockingQueue.take returns the earliest
         * buffer; equal times have no defined order.
         */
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
     * Only hands the arguments to the superclass; the decoder, player and worker threads are
     * created later in run().
     */
    public AC3DecoderThread(GenericExtractor extractor,
                            int trackNumber,
                            TimeReferenceClock clock,
                            boolean lowLatencyMode,
                            boolean playImmediately,
                            int instanceCounter
    ) throws UnexpectedArgumentException {
        super(extractor, trackNumber, clock, lowLatencyMode, playImmediately, instanceCounter);

        Log.d(TAG, "creating " + TAG + " lowLatencyMode=" + lowLatencyMode + " playImmediately=" + playImmediately + " instanceCounter=" + instanceCounter);

        setName(TAG);
    }

    /**
     * When true, the first failed read in an input wait is reported once through the message
     * callback with code 504.
     */
    private boolean showUdpTimeouts = false;

    /**
     * One pass of the input worker: blocks until the codec offers an input index, reads one sample
     * into that buffer, polls the extractor every 10 ms while no data is available, updates the
     * clock time base, then queues the buffer and advances the extractor.
     */
    private void onInputBufferAvailableThread() throws InterruptedException {
        if (!mPaused) {
            try {
                // take next index
                int index = mInputIndices.take();

                // get data from extractor
                ByteBuffer buffer = mDecoder.getInputBuffer(index);
                // Writes the sample at offset 0; a value of zero or less means no sample was
                // available, and a negative value is treated as an error below.
                int dataSize = mExtractor.takeSampleData(mTrack, buffer, 0);

                // get presentationTimeUs ... taken to update the extractor to the next position
                long presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);

                // Limits the 504 report to once per outage; it is cleared as soon as a read stops
                // failing.
                boolean didReportUdpTimeout = false;
                // Ends on data, interruption or pause; each empty pass costs about 10 ms, so 50
                // empty passes wait roughly half a second.
                while (dataSize <= 0 && !mInterrupted && !mPaused) {
                    Thread.yield();
                    Thread.sleep(10);

                    // allow pausing while waiting for data
                    if (!mPaused) {
                        // The time is read again together with the data so it belongs to the same
                        // sample.
                        dataSize = mExtractor.takeSampleData(mTrack, buffer, 0);
                        presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
                    }

                    // this might be a network problem, or we might have an invalid file
                    if (dataSize < 0) {
                        Log.e(TAG, "onInputBufferAvailable takeSampleData returns value < 0: dataSize=" + dataSize);
                        if (showUdpTimeouts && !didReportUdpTimeout) {
                            // The message callback runs under mCallbackLock so it never overlaps
                            // the output worker's buffer work.
                            mCallbackLock.lock();
                            try {
                                didReportUdpTimeout = true;
                                mOnTrackPlayerThreadMessage.onTrackPlayerThreadMessage(
                                        504,
                                        "don't get data from network"
                                );
                            } finally {
                                mCallbackLock.unlock();
                            }
                        }
                    } else {
                        // a timeout is reported again after the extractor recovered
                        didReportUdpTimeout = false;
                    }
                }

                // Integer division gives milliseconds, e.g. 1234567 µs becomes 1234 ms; in
                // low-latency mode the tail value from peakTailPTS is used instead. This runs even
                // when no data was read.
                if (mClock != null) {
                    long pts = presentationTimeUs / 1000; // microseconds to milliseconds
                    if (mLowLatencyMode) {
                        // use tailPTS to get the smallest delay
                        pts = mExtractor.peakTailPTS(mTrack) / 1000; // microseconds to milliseconds
                    }
                    mClock.setTimeBase(this, pts);
                }

                // Reached when the wait ended through interruption or pause without data; the
                // taken input index is then not queued.
                if (mInterrupted || dataSize <= 0) {
                    Log.e(TAG, "No queueInputBuffer");
                    return;
                }

                // The presentation time passed here comes back in the output BufferInfo and is
                // stored in TimeIndices for synchronisation.
                mDecoder.queueInputBuffer(
                        index,
                        0,
                        dataSize,
                        presentationTimeUs,
                        0
                );

                // The extractor is advanced only after the buffer was handed to the codec.
                mExtractor.advance(mTrack);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.e(TAG, "onInputBufferAvailable was interrupted while it was processing. " + e);
                // Rethrowing ends the worker's while loop, which is how
                // interruptBufferAvailableThreads stops it.
                throw e;
            } catch (Exception e) {
                // Any other failure shuts the whole player down; this runs on the worker, and
                // interruptBufferAvailableThreads skips joining the current thread.
                e.printStackTrace();
                setInterrupted(true);
            }
        } else {
            try {
                Thread.sleep(10); // let some time pass; other threads need acquire mLock
            } catch (InterruptedException e) {
                Log.e(TAG, "onInputBufferAvailable was interrupted while it was sleeping. " + e);
                throw e;
            }
        }
    }

    /**
     * One pass of the output worker: takes the earliest decoded buffer, asks the clock how long
     * until it is due, and then writes it at once, writes it with drift correction when the wait
     * lies inside a window, or discards it while still counting its bytes.
     */
    private void onOutputBufferAvailableThread() throws InterruptedException {
        if (!mPaused) {
            try {
                // take next index
                TimeIndices timeIndices = mOutputIndices.take();
                // Interruptible, so a pause or shutdown that interrupts this thread can free it
                // even while another thread holds the lock.
                mCallbackLock.lockInterruptibly();
                try {
                int index = timeIndices.index;
                long presentationTimeUs = timeIndices.presentationTimeUs;

                // synchronize
                long presentationTimeMs = presentationTimeUs / 1000; // microseconds to milliseconds
                long msToWait = mClock.getTimeToWaitForPresentationTimeMs(this, presentationTimeMs);
                double streamTimeMs = mClock.getSteamTimeForPresentationTimeMs(presentationTimeMs);

                // Immediate play or a zero wait skips all drift correction and counts the bytes
                // written.
                if (mPlayImmediately || msToWait == 0) {
                    // we are lucky
                    ByteBuffer buffer = mDecoder.getOutputBuffer(index);
                    // Copies the BufferInfo size from the codec buffer into an array for the
                    // byte[] overload of AudioTrack.write.
                    byte[] tempBuffer = new byte[timeIndices.size];
                    buffer.get(tempBuffer, 0, tempBuffer.length);
                    mBytesWrittenToAudioQueue += mAudioTrack.write(tempBuffer, 0, tempBuffer.length);

                    // release the buffer
                    mDecoder.releaseOutputBuffer(
                            index,
                            false
                    );

                    // The buffer was released above, so the shared release at the end is skipped.
                    return;
                }

                // The window is open at zero and bounded by the clock's decoder buffer plus one
                // second, e.g. a 500 ms buffer gives 0 < msToWait < 1500.
                if (msToWait > 0 && msToWait < mClock.getDecoderBufferMs() + 1000) {
                    // Pause, flush and play drop everything queued in the AudioTrack; msToWait of
                    // silence then delays this buffer until it is due. Zeroing the byte count
                    // after writeSilence leaves the silence out of the count, so the computed
                    // audio time restarts at this buffer's stream time.
                    if (needsResync) {
                        needsResyncCount++;
                        mAudioTrack.pause();
                        mAudioTrack.flush();
                        mAudioTrack.play();

                        // do another resync
                        Log.d(TAG, "pause, flush, play adding " + msToWait + " ms silence. needsResyncCount=" + needsResyncCount);

                        // clear all flags
                        needsResync = false;

                        // this will add some samples to the buffer
                        writeSilence(msToWait);

                        // set a few vars
                        mInitialStreamTimeMs = streamTimeMs;
                        mBytesWrittenToAudioQueue = 0;
                    }

                    if (!mPaused && !mHtOutput.isInterrupted()) {
                        // stream time relative... according to how much audio was written so far
                        double mpdCalculatedAudioTimeMs = (1000 * mBytesWrittenToAudioQueue / (mOutputSampleRate * mBytesPerSample * mOutputChannelCount)) + mInitialStreamTimeMs;

                        // calculate difference between our progress and mpd
                        double streamLatencyMs = streamTimeMs - mpdCalculatedAudioTimeMs;

                        ByteBuffer buffer = mDecoder.getOutputBuffer(index);
                        byte[] tempBuffer = new byte[timeIndices.size];
                        buffer.get(tempBuffer, 0, tempBuffer.length);

                        // A lag between 20 and 100 ms is filled with silence; 35 ms at 48000 Hz
                        // stereo adds 6720 bytes.
                        if (streamLatencyMs > 20 && streamLatencyMs < 100) {
                            // synchronize by adjusting delay
                            Log.e(TAG, "adding latency: " + streamLatencyMs + " for pts: " + presentationTimeMs);
                            writeSilence(streamLatencyMs);
                        } else if (streamLatencyMs >= 100) {
                            Log.e(TAG, "needsResync with latency: " + streamLatencyMs + " for pts: " + presentationTimeMs);
                            needsResync = true;
                            mExtractor.flushQueueForTrack(mTrack);
                        }

                        if (!needsResync) {
                            // only write if we are not about to resync
                            mBytesWrittenToAudioQueue += mAudioTrack.write(tempBuffer, 0, tempBuffer.length);
                        }
                    }
                } else {
                    // Reached when the buffer is late (negative wait) or due too far ahead; it is
                    // not played, but its size is counted.
                    Log.e(TAG, "msToWait out of range " + msToWait + " for pts: " + presentationTimeMs);
                    mBytesWrittenToAudioQueue += timeIndices.size; // pretend we have processed that data to keep things in sync
                }

                // Released without rendering, since the decoder has no output surface.
                mDecoder.releaseOutputBuffer(
                        index,
                        false
                );
                } finally {
                    mCallbackLock.unlock();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.e(TAG, "onOutputBufferAvailable was interrupted while it was processing. " + e);
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                setInterrupted(true);
            }
        } else {
            try {
                Thread.sleep(10); // let some time pass; other threads need acquire mLock
            } catch (InterruptedException e) {
                Log.e(TAG, "onOutputBufferAvailable was interrupted while it was sleeping. " + e);
                throw e;
            }
        }
    }

    /**
     * Runs on this thread only for setup: it creates the decoder, which also starts the worker
     * threads, then an AudioTrack at the track's sample rate (48000 Hz if absent) with two
     * channels, and returns. Any failure shuts the player down.
     */
    @Override
    public void run() {
        Log.e(TAG, "Starting " + TAG);

        try {
            TWMediaFormat format = mExtractor.getMediaFormat(mTrack);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
            createDecoder();
            createAudioPlayer(sampleRate, 2);
        } catch (Exception e) {
            e.printStackTrace();
            setInterrupted(true);
        }
    }

    /**
     * Creates two new HandlerThreads each call, including on resume, at audio priority from
     * Android P on. Each gets a single Runnable that loops until mInterrupted is set or an
     * InterruptedException escapes, so it occupies its looper for the whole run.
     */
    private void startBufferAvailableThreads() {
        Log.e(TAG, "Starting startBufferAvailableThreads");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mHtInput = new HandlerThread("AudioInputHandlerThread", Process.THREAD_PRIORITY_AUDIO);
        } else {
            mHtInput = new HandlerThread("AudioInputHandlerThread");
        }
        mHtInput.start();
        new Handler(mHtInput.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Starting AudioInputHandlerThread");

                try {
                    while (!mInterrupted) {
                        onInputBufferAvailableThread();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "AudioInputHandlerThread was interrupted. " + e);
                }

                Log.e(TAG, "Stopping AudioInputHandlerThread");
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mHtOutput = new HandlerThread("AudioOutputHandlerThread", Process.THREAD_PRIORITY_AUDIO);
        } else {
            mHtOutput = new HandlerThread("AudioOutputHandlerThread");
        }
        mHtOutput.start();
        new Handler(mHtOutput.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Starting AudioOutputHandlerThread");

                try {
                    while (!mInterrupted) {
                        onOutputBufferAvailableThread();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "AudioOutputHandlerThread was interrupted. " + e);
                }

                Log.e(TAG, "Stopping AudioOutputHandlerThread");
            }
        });
    }

    /**
     * interrupt makes a blocked take, sleep or lockInterruptibly throw, which ends the worker
     * loops; quit stops each looper once its Runnable returns; join waits for both. mInterrupted
     * is not changed here.
     */
    private void interruptBufferAvailableThreads() {
        Log.d(TAG, "interruptBufferAvailableThreads");
        if (mHtInput != null) {
            mHtInput.interrupt();
            mHtInput.quit();
        }
        if (mHtOutput != null) {
            mHtOutput.interrupt();
            mHtOutput.quit();
        }
        Log.d(TAG, "wait for join interruptBufferAvailableThreads");
        try {
            // Joining the current thread would block forever, which happens when a worker shuts
            // the player down from its own error path.
            if (mHtInput != null && mHtInput != Thread.currentThread()) {
                mHtInput.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "wait for join interruptBufferAvailableThreads done 1");
        try {
            if (mHtOutput != null && mHtOutput != Thread.currentThread()) {
                mHtOutput.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "wait for join interruptBufferAvailableThreads done all");
    }

    /**
     * Acts only on the first call with true; false is ignored. The workers are stopped first so no
     * thread touches the codec while it is stopped and released, and the queues are cleared
     * because their indices become invalid.
     */
    @Override
    public void setInterrupted(boolean interrupted) {
        if (interrupted && !mInterrupted) {
            interruptBufferAvailableThreads();

            Log.d(TAG, "stopping " + TAG);
            mInterrupted = true;

            mOutputIndices.clear();
            mInputIndices.clear();

            mLock.lock();
            if (mDecoder != null) {
                try {
                    Log.d(TAG, "beginning of stop decoder");
                    mDecoder.stop();
                    Log.d(TAG, "did stop decoder");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Released in finally even if stop throws; the null decoder makes later pause
                    // and resume calls skip their work.
                    mDecoder.release();
                    Log.d(TAG, "did release decoder");
                    mDecoder = null;
                    mExtractor.dropSample(mTrack);
                }
            }
            releaseAudioPlayer();
            // The callback looper is quit after the decoder is released, so no further callbacks
            // are posted to it.
            if (mHtCallback != null) {
                mHtCallback.quit();
                mHtCallback = null;
            }
            mLock.unlock();
        }
    }

    /**
     * Flushes this track's pending extractor data and flags a resync; the next output buffer
     * inside the wait window does the pause, flush, play and silence sequence.
     */
    @Override
    public void setNeedsResync() {
        mExtractor.flushQueueForTrack(mTrack);
        needsResync = true;
    }

    @Override
    public void shouldResync() {
        setNeedsResync();
    }

    /**
     * Locks are taken in the same order as in resumePlaying and onError. The workers are stopped
     * before the flush so none of them keeps an old index; the output worker's interruptible lock
     * lets it leave even though mCallbackLock is held here. The flush invalidates every index, so
     * both queues are cleared, and the AudioTrack is emptied with its byte count.
     */
    @Override
    public void pausePlaying() {
        mLock.lock();
        mCallbackLock.lock();
        try {
            if (mDecoder != null) {
                interruptBufferAvailableThreads();
                mPaused = true;
                mDecoder.flush();
                mOutputIndices.clear();
                mInputIndices.clear();
                mAudioTrack.pause();
                mAudioTrack.flush();
                mBytesWrittenToAudioQueue = 0.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCallbackLock.unlock();
            mLock.unlock();
        }
    }

    /**
     * Forces a clock resync, restarts the AudioTrack and the codec, which in asynchronous mode
     * needs start after flush, and starts new workers. mPaused is cleared last, so the new workers
     * sleep until then.
     */
    @Override
    public void resumePlaying() {
        mLock.lock();
        mCallbackLock.lock();
        try {
            if (mClock != null) {
                mClock.forceResync();
            }
            if (mDecoder != null) {
                mInterrupted = false;
                mBytesWrittenToAudioQueue = 0.0;
                mAudioTrack.play();
                mDecoder.start();
                startBufferAvailableThreads();
                mPaused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCallbackLock.unlock();
            mLock.unlock();
        }
    }

    /**
     * Will write silence to mAudioTrack
     *
     * @param ms the time of silence we want to write
     */
    private void writeSilence(double ms) {
        Log.e(TAG, "insert " + ms + " ms of silence");
        int byteCountForSilence = (int) (mOutputSampleRate * mBytesPerSample * mOutputChannelCount * (ms / 1000));
        ByteBuffer buffer = ByteBuffer.allocate(byteCountForSilence);
        Arrays.fill(buffer.array(), (byte) 0);
        int ret = mAudioTrack.write(buffer.array(), 0, byteCountForSilence);
        mBytesWrittenToAudioQueue += ret;
        Log.e(TAG, "ret: " + ret + " for byteCountForSilence: " + byteCountForSilence);
    }

    /**
     * Callback for decoder
     */
    private class LoopingMediaCodecCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            mInputIndices.add(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            mOutputIndices.add(new TimeIndices(bufferInfo.presentationTimeUs, bufferInfo.size, index));
        }

        /**
         * Only the first error while running shuts down, with both locks taken in the same order
         * as pause and resume.
         */
        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            if (!mInterrupted) {
                mLock.lock();
                mCallbackLock.lock();
                try {
                    setInterrupted(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    mCallbackLock.unlock();
                    mLock.unlock();
                }
            }
        }

        /**
         * Rebuilds the AudioTrack for the decoder's actual rate and channel count and requests a
         * resync, since the new track starts empty. Runs under mCallbackLock so no write is in
         * progress; any exception other than IllegalStateException shuts the player down.
         */
        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            Log.e(TAG, "onOutputFormatChanged");
            mCallbackLock.lock();
            try {
                Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                Log.d(TAG, "New format " + mediaFormat);
                mOutputSampleRate = mediaFormat.getInteger("sample-rate");
                mOutputChannelCount = mediaFormat.getInteger("channel-count");
                releaseAudioPlayer();
                createAudioPlayer(mOutputSampleRate, mOutputChannelCount);
                setNeedsResync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                setInterrupted(true);
            } finally {
                mCallbackLock.unlock();
            }
        }
    }

    /**
     * Maps 1, 2 and 6 channels to mono, stereo and 5.1 masks and any other count to
     * CHANNEL_OUT_DEFAULT, builds a stream-mode 16-bit track with a newly generated session and
     * starts it, so written data plays right away.
     */
    private void createAudioPlayer(int sampleRate, int outputChannelCount) {
        int channelConfiguration;
        switch (outputChannelCount) {
            case 1:
                channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 6:
                channelConfiguration = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            default:
                channelConfiguration = AudioFormat.CHANNEL_OUT_DEFAULT;
                break;
        }

        // Uses the platform's minimum buffer size for this rate, channel mask and 16-bit encoding.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);

        Log.d(TAG, "channelCount: " + outputChannelCount);
        Log.d(TAG, "sampleRateInHz: " + sampleRate);
        Log.d(TAG, "bufferSizeInBytes: " + bufferSizeInBytes);

        // create audio player
        AudioFormat af = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfiguration)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();

        mAudioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                af,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );

        mAudioTrack.play();
    }

    /**
     * Does nothing without a player; the byte count is reset because a new track starts with
     * nothing queued.
     */
    private void releaseAudioPlayer() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
            mBytesWrittenToAudioQueue = 0.0;
        }
    }

    /**
     * Builds the codec configuration from the track's mime, rate and channel count and copies the
     * csd-0, csd-1, … entries until the first missing index. The decoder is chosen by mime for
     * "auto", null or empty names, otherwise by the given name. The workers start only after the
     * codec started; an IOException returns before that.
     */
    private void createDecoder() throws IOException {
        TWMediaFormat inputFormat = mExtractor.getMediaFormat(mTrack);

        final String mime = inputFormat.getString(MediaFormat.KEY_MIME);

        Log.d(TAG, "createDecoder start");

        mSampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
        mChannelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 6);

        String key;
        MediaFormat configFormat = MediaFormat.createAudioFormat(
                mime,
                mSampleRate,
                mChannelCount
        );

        int i = 0;
        key = "csd-" + i;
        while (inputFormat.containsKey(key)) {
            // add data from inputFormat
            Log.d(TAG, "checking " + key);
            // clear resets position and limit, so the whole backing array is handed to the codec.
            ByteBuffer buf = inputFormat.getByteBuffer("csd-" + i);
            ((Buffer) buf).clear();

            Log.d(TAG, "adding csd-" + i + ": " + StringUtil.bytesToHex(buf.array()));
            configFormat.setByteBuffer("csd-" + i, buf);

            // and look for the next
            i += 1;
            key = "csd-" + i;
        }

        final MediaCodec.Callback callback = new LoopingMediaCodecCallback();

        // The callback thread always gets audio priority, while the workers get it only from
        // Android P on.
        HandlerThread ht = new HandlerThread("AudioCodecCallbackThread", Process.THREAD_PRIORITY_AUDIO);
        ht.start();
        mHtCallback = ht;

        try {
            Log.d(TAG, "create decoder for " + mime);
            if (Objects.equals(mDecoderName, "auto") || mDecoderName == null || mDecoderName.isEmpty()) {
                mDecoder = selectDecoder(
                        mime
                );
            } else {
                mDecoder = selectDecoderByName(
                        mDecoderName // use user selected decoder
                );
            }

            Log.d(TAG, "use decoder " + mDecoder.getName());
            // The callback is set before configure, as asynchronous MediaCodec operation requires;
            // configure gets no surface, no crypto and flags 0.
            mDecoder.setCallback(callback, new Handler(ht.getLooper()));
            mDecoder.configure(configFormat, null, null, 0);
            mDecoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "failed to start decoder");
            return;
        }

        startBufferAvailableThreads();

        Log.e(TAG, "createDecoder done");
    }
}
