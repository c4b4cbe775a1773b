/*
 * Plays one AAC track from the extractor through an asynchronous MediaCodec into an AudioTrack.
 * run() reads the track format, builds the AudioTrack and then the codec, whose callback thread
 * only queues free input indices and filled output buffers. Two worker HandlerThreads loop on
 * those queues: the input worker moves extractor samples into codec buffers and re-bases the
 * shared clock from each one, and the output worker writes PCM at the clock's time, padding with
 * silence or asking for a resync. mLock and mCallbackLock serialise teardown, pause, resume and
 * format changes against the output writes; resumePlaying restarts what pausePlaying stopped.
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
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread for AAC decoder: MediaCodec to an AudioTrack, kept in step with the reference clock.
 */
public class AACDecoderThread2 extends TrackPlayerThread implements ShouldResyncInterface {

    /**
     * An instance field from the runtime class, so a subclass logs and names its thread with its
     * own name.
     */
    public final String TAG = this.getClass().getSimpleName();

    private AudioTrack mAudioTrack;
    /**
     * Defaults hold until the track format or onOutputFormatChanged gives real values; the silence
     * and written-time arithmetic uses the current values.
     */
    private int mOutputSampleRate = 44100;
    private int mOutputChannelCount = 2;
    private final int mBytesPerSample = 2;
    private MediaCodec mDecoder;
    /**
     * Bytes written, or counted as written, since the last resync; with mInitialStreamTimeMs it
     * gives the stream time the written audio has reached. Reset on resync and on pause.
     */
    private double mBytesWrittenToAudioQueue = 0.0;
    private double mInitialStreamTimeMs = 0;

    private HandlerThread mHtInput;
    private HandlerThread mHtOutput;
    private HandlerThread mHtCallback;
    private volatile boolean mInterrupted = false;
    private volatile boolean mPaused = false;
    /**
     * Starts true, so the first output buffer that falls in the timing window restarts the track
     * with leading silence.
     */
    private volatile boolean needsResync = true;

    /**
     * mLock covers codec and track teardown in setInterrupted, pausePlaying and resumePlaying;
     * mCallbackLock is held by the output worker while it writes and by onOutputFormatChanged
     * while it swaps the track.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    private final ReentrantLock mCallbackLock = new ReentrantLock();

    /**
     * Free input buffer indices from the codec callback, taken by the input worker in arrival
     * order.
     */
    private final LinkedBlockingQueue<Integer> mInputIndices = new LinkedBlockingQueue<>();
    // output buffers are played by ascending presentation time
    private final PriorityBlockingQueue<TimeIndices> mOutputIndices = new PriorityBlockingQueue<>();

    /**
     * One filled output buffer: index, byte size and presentation time. compareTo looks at the
     * time only, so the queue hands out the earliest first; buffers arriving with 40000 µs and
     * then 20000 µs are taken 20000 first.
     */
    private static class TimeIndices implements Comparable<TimeIndices> {
        private final Long presentationTimeUs;
        private final Integer index;
        private final Integer size;

        public TimeIndices(Long presentationTimeUs, Integer size, Integer index) {
            this.presentationTimeUs = presentationTimeUs;
            this.index = index;
            this.size = size;
        }

        @Override
        public int compareTo(TimeIndices o) {
            return presentationTimeUs.compareTo(o.presentationTimeUs);
        }
    }

    /**
     * Only passes the arguments on and names the thread; no codec or track exists until run().
     */
    public AACDecoderThread2(GenericExtractor extractor, int trackNumber, TimeReferenceClock clock,
                             boolean lowLatencyMode, boolean playImmediately, int instanceCounter) throws UnexpectedArgumentException {
        super(extractor, trackNumber, clock, lowLatencyMode, playImmediately, instanceCounter);
        Log.d(TAG, "creating " + TAG + " lowLatencyMode=" + lowLatencyMode + " playImmediately=" + playImmediately + " instanceCounter=" + instanceCounter);
        setName(TAG);
    }

    @Override
    public void run() {
        Log.e(TAG, "Starting " + TAG);
        try {
            TWMediaFormat format = mExtractor.getMediaFormat(mTrack);
            mOutputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mOutputChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            // The track is built before the decoder because createDecoder ends by starting the
            // output worker, which writes to mAudioTrack.
            createAudioPlayer(mOutputSampleRate, mOutputChannelCount);
            createDecoder(format);
        } catch (Exception e) {
            e.printStackTrace();
            setInterrupted(true);
        }
    }

    private void createDecoder(TWMediaFormat inputFormat) throws IOException {
        final String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        // Rate and channel count come from the track format; the codec reports its real output
        // later through onOutputFormatChanged.
        MediaFormat configFormat = MediaFormat.createAudioFormat(mime, mOutputSampleRate, mOutputChannelCount);
        ByteBuffer csd = inputFormat.getByteBuffer("csd-0");
        if (csd != null) {
            // AudioSpecificConfig: the samples are raw access units
            configFormat.setByteBuffer("csd-0", csd);
        } else {
            // without a config the samples carry their ADTS headers
            configFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        }

        // All codec callbacks run on this thread; it is kept in mHtCallback so setInterrupted can
        // quit it.
        HandlerThread ht = new HandlerThread("AudioCodecCallbackThread", Process.THREAD_PRIORITY_AUDIO);
        ht.start();
        mHtCallback = ht;
        // "auto", null or empty picks a decoder by MIME type; any other value picks it by name.
        if (Objects.equals(mDecoderName, "auto") || mDecoderName == null || mDecoderName.isEmpty()) {
            mDecoder = selectDecoder(mime);
        } else {
            mDecoder = selectDecoderByName(mDecoderName);
        }
        Log.d(TAG, "use decoder " + mDecoder.getName());
        // setCallback before configure puts the codec in asynchronous mode, so buffers arrive only
        // through the callback.
        mDecoder.setCallback(new LoopingMediaCodecCallback(), new Handler(ht.getLooper()));
        mDecoder.configure(configFormat, null, null, 0);
        mDecoder.start();
        // Workers start after start(), since the codec hands out indices only once running.
        startBufferAvailableThreads();
    }

    /**
     * Fills the next free codec input buffer from the extractor, waiting while no sample is there.
     */
    private void onInputBufferAvailableThread() throws InterruptedException {
        // While paused the worker idles in 10 ms steps and keeps checking mInterrupted without
        // touching the codec.
        if (mPaused) {
            Thread.sleep(10);
            return;
        }
        try {
            // Blocks until the codec offers a buffer; an interrupt from
            // interruptBufferAvailableThreads ends the wait with InterruptedException.
            int index = mInputIndices.take();
            ByteBuffer buffer = mDecoder.getInputBuffer(index);
            int dataSize = mExtractor.takeSampleData(mTrack, buffer, 0);
            long presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
            // Polls every 10 ms until a sample arrives, the player stops or pauses; the taken
            // index stays held meanwhile.
            while (dataSize <= 0 && !mInterrupted && !mPaused) {
                Thread.sleep(10);
                dataSize = mExtractor.takeSampleData(mTrack, buffer, 0);
                presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
                if (dataSize < 0) {
                    Log.e(TAG, "onInputBufferAvailable takeSampleData returns value < 0: dataSize=" + dataSize);
                }
            }
            // audio is the clock master: each sample re-bases the clock
            long pts = mLowLatencyMode ? mExtractor.peakTailPTS(mTrack) / 1000 : presentationTimeUs / 1000;
            // This runs before the check below, so the clock is also set when the wait ended on
            // pause or stop without a sample.
            mClock.setTimeBase(this, pts);

            if (mInterrupted || dataSize <= 0) {
                Log.e(TAG, "No queueInputBuffer");
                return;
            }
            // The extractor advances only after the sample is queued, so a sample counts as used
            // only once it reaches the codec.
            mDecoder.queueInputBuffer(index, 0, dataSize, presentationTimeUs, 0);
            mExtractor.advance(mTrack);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            setInterrupted(true);
        }
    }

    /**
     * Writes decoded buffers to the AudioTrack at their clock time: a resync restarts the track
     * with silence up to the first buffer, a small drift is padded with silence, a large one
     * forces the next resync, late buffers are dropped.
     */
    private void onOutputBufferAvailableThread() throws InterruptedException {
        if (mPaused) {
            Thread.sleep(10);
            return;
        }
        try {
            // The lock is taken after the wait, so a pause or format change waiting for it is not
            // held up by an empty queue.
            TimeIndices timeIndices = mOutputIndices.take();
            mCallbackLock.lockInterruptibly();
            int index = timeIndices.index;
            long presentationTimeMs = timeIndices.presentationTimeUs / 1000;
            long msToWait = mClock.getTimeToWaitForPresentationTimeMs(this, presentationTimeMs);
            double streamTimeMs = mClock.getSteamTimeForPresentationTimeMs(presentationTimeMs);

            ByteBuffer buffer = mDecoder.getOutputBuffer(index);
            byte[] pcm = new byte[timeIndices.size];
            buffer.get(pcm, 0, pcm.length);

            // Immediate mode or an exact due time writes straight away, with no drift check.
            if (mPlayImmediately || msToWait == 0) {
                mBytesWrittenToAudioQueue += mAudioTrack.write(pcm, 0, pcm.length);
            } else if (msToWait > 0 && msToWait < mClock.getDecoderBufferMs() + 1000) {
                // The silence is written before the counter is reset to 0, so written time starts
                // at this buffer's stream time.
                if (needsResync) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mAudioTrack.play();
                    needsResync = false;
                    Log.d(TAG, "pause, flush, play adding " + msToWait + " ms silence");
                    writeSilence(msToWait);
                    mInitialStreamTimeMs = streamTimeMs;
                    mBytesWrittenToAudioQueue = 0;
                }
                // stream time according to how much audio was written so far
                double writtenTimeMs = (1000 * mBytesWrittenToAudioQueue / (mOutputSampleRate * mBytesPerSample * mOutputChannelCount)) + mInitialStreamTimeMs;
                // At 48 kHz stereo, 192000 bytes since resync are 1000 ms; with
                // mInitialStreamTimeMs 5000 and streamTimeMs 6050 the latency is 50 ms, so 50 ms
                // of silence is padded.
                double streamLatencyMs = streamTimeMs - writtenTimeMs;
                // Drift under 20 ms, and audio ahead of the stream (negative latency), are left
                // alone.
                if (streamLatencyMs > 20 && streamLatencyMs < 100) {
                    Log.e(TAG, "adding latency: " + streamLatencyMs + " for pts: " + presentationTimeMs);
                    writeSilence(streamLatencyMs);
                } else if (streamLatencyMs >= 100) {
                    Log.e(TAG, "needsResync with latency: " + streamLatencyMs + " for pts: " + presentationTimeMs);
                    // With the flag set this buffer is not written, and the next buffer in range
                    // restarts the track.
                    setNeedsResync();
                }
                if (!needsResync) {
                    mBytesWrittenToAudioQueue += mAudioTrack.write(pcm, 0, pcm.length);
                }
            } else {
                Log.e(TAG, "msToWait out of range " + msToWait + " for pts: " + presentationTimeMs);
                // The dropped buffer's size is still counted, so written time keeps pace with
                // stream time.
                mBytesWrittenToAudioQueue += pcm.length;
            }
            // Returned without rendering, since the PCM was copied out above.
            mDecoder.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Released before setInterrupted, which takes mLock; the finally check keeps it from
            // being unlocked twice.
            if (mCallbackLock.isHeldByCurrentThread()) {
                mCallbackLock.unlock();
            }
            setInterrupted(true);
        } finally {
            if (mCallbackLock.isHeldByCurrentThread()) {
                mCallbackLock.unlock();
            }
        }
    }

    /**
     * The posted Runnable loops inside the looper until mInterrupted or an interrupt, so quitting
     * the looper alone does not end it.
     */
    private HandlerThread startLoop(String name, final boolean input) {
        // From Android P the workers run at audio priority, before that at default priority.
        HandlerThread ht = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new HandlerThread(name, Process.THREAD_PRIORITY_AUDIO) : new HandlerThread(name);
        ht.start();
        new Handler(ht.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!mInterrupted) {
                        if (input) {
                            onInputBufferAvailableThread();
                        } else {
                            onOutputBufferAvailableThread();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, Thread.currentThread().getName() + " was interrupted. " + e);
                }
            }
        });
        return ht;
    }

    /**
     * Makes fresh threads on every call; resumePlaying calls it again after pausePlaying joined
     * the old ones.
     */
    private void startBufferAvailableThreads() {
        mHtInput = startLoop("AudioInputHandlerThread", true);
        mHtOutput = startLoop("AudioOutputHandlerThread", false);
    }

    /**
     * Interrupts both workers out of their take or sleep and joins them.
     */
    private void interruptBufferAvailableThreads() {
        for (HandlerThread ht : new HandlerThread[]{mHtInput, mHtOutput}) {
            if (ht != null) {
                ht.interrupt();
                ht.quit();
                try {
                    ht.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setInterrupted(boolean interrupted) {
        // Only the first call with true acts, so the callback, both workers and outside callers
        // can all call it; resumePlaying clears mInterrupted directly.
        if (interrupted && !mInterrupted) {
            mInterrupted = true;
            // Workers are stopped first so neither touches the codec while it is stopped and
            // released.
            interruptBufferAvailableThreads();
            Log.d(TAG, "stopping " + TAG);
            mOutputIndices.clear();
            mInputIndices.clear();
            mLock.lock();
            try {
                if (mDecoder != null) {
                    try {
                        mDecoder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mDecoder.release();
                        mDecoder = null;
                        // In finally, so it runs even when stop throws.
                        mExtractor.dropSample(mTrack);
                    }
                }
                releaseAudioPlayer();
                // The callback thread is quit last, after the codec that posts to it is released.
                if (mHtCallback != null) {
                    mHtCallback.quit();
                    mHtCallback = null;
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public void setNeedsResync() {
        mExtractor.flushQueueForTrack(mTrack);
        // Volatile, so the output worker sees it on its next buffer, whether set from there or
        // through shouldResync.
        needsResync = true;
    }

    @Override
    public void shouldResync() {
        setNeedsResync();
    }

    @Override
    public void pausePlaying() {
        // Locks are taken in the same order as in resumePlaying; the callback lock waits for an
        // output write in progress to finish.
        mLock.lock();
        mCallbackLock.lock();
        try {
            if (mDecoder != null) {
                // the workers stop before the flush, which voids their buffer indices
                interruptBufferAvailableThreads();
                mPaused = true;
                mDecoder.flush();
                mOutputIndices.clear();
                mInputIndices.clear();
                mAudioTrack.pause();
                mAudioTrack.flush();
                // mInitialStreamTimeMs is reset by the next resync, which resumePlaying forces.
                mBytesWrittenToAudioQueue = 0.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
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
            // the AudioTrack was flushed on pause, the old timing no longer holds
            mClock.forceResync();
            if (mDecoder != null) {
                mInterrupted = false;
                needsResync = true;
                mAudioTrack.play();
                // a flushed codec in asynchronous mode hands out its buffers again after start()
                mDecoder.start();
                startBufferAvailableThreads();
                // Cleared last, so the new workers idle in their 10 ms sleep until the codec and
                // track run again.
                mPaused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCallbackLock.unlock();
            mLock.unlock();
        }
    }

    private void writeSilence(double ms) {
        // 25 ms at 44100 Hz stereo gives 4410 bytes; dropping 4410 % 4 = 2 leaves 4408. The
        // silence is counted into the written total, so later drift checks include it.
        int byteCount = (int) (mOutputSampleRate * mBytesPerSample * mOutputChannelCount * (ms / 1000));
        // whole sample frames only, so the channels stay in place
        byteCount -= byteCount % (mBytesPerSample * mOutputChannelCount);
        mBytesWrittenToAudioQueue += mAudioTrack.write(new byte[byteCount], 0, byteCount);
    }

    /**
     * Runs on mHtCallback; the buffer callbacks only queue, so this thread never waits on the
     * extractor or the AudioTrack.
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

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Log.e(TAG, "codec error " + e);
            // A codec error stops the whole player from the callback thread.
            setInterrupted(true);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            Log.d(TAG, "New format " + mediaFormat);
            mCallbackLock.lock();
            try {
                int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Only a real change rebuilds the track; a first format matching the configured
                // 44100 Hz stereo keeps it.
                if (sampleRate != mOutputSampleRate || channelCount != mOutputChannelCount) {
                    // the output loop writes only under the callback lock: swap the track only once it is built
                    mOutputSampleRate = sampleRate;
                    mOutputChannelCount = channelCount;
                    AudioTrack old = mAudioTrack;
                    createAudioPlayer(sampleRate, channelCount);
                    old.stop();
                    old.release();
                    setNeedsResync();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCallbackLock.unlock();
            }
        }
    }

    private void createAudioPlayer(int sampleRate, int channelCount) {
        // One channel maps to mono, six to 5.1, any other count to stereo; four channels, for
        // example, get the stereo mask.
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : channelCount == 6 ? AudioFormat.CHANNEL_OUT_5POINT1 : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "sampleRateInHz: " + sampleRate + " channelCount: " + channelCount + " bufferSizeInBytes: " + bufferSizeInBytes);
        AudioTrack audioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        // The track plays at once so the output worker's writes are heard without a further call.
        audioTrack.play();
        mAudioTrack = audioTrack;
    }

    /**
     * Called under mLock from setInterrupted; the field is null afterwards, so a second call does
     * nothing.
     */
    private void releaseAudioPlayer() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
