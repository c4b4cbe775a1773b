/*
 * Decodes one extracted AC3 track in software and plays the PCM through an AudioTrack, pacing each
 * packet against a shared TimeReferenceClock. run() reads the sample rate and channel count, then
 * creates the decoder, which starts a HandlerThread loop, and then the AudioTrack. That loop takes
 * one packet per pass, updates the clock's time base, decodes, and writes to the track. It pads
 * with silence when far ahead and drops packets that are late. pausePlaying() stops the loop and
 * flushes the decoder and the track, resumePlaying() restarts playback and the loop, and
 * setInterrupted(true) tears everything down once.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import de.zenlaro.libEZTVPlayerPro.FFmpeg.AudioSoftwareDecoder;
import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.StringUtil;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AC3 audio decoder thread
 */
public class AC3SoftwareDecoderThread extends AC3DecoderThread {
    public final String TAG = this.getClass().getSimpleName();

    // mutex locks for synchronizing
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Taken only by pausePlaying() and resumePlaying(), always after mLock, so both keep the same
     * lock order.
     */
    private final ReentrantLock mCallbackLock = new ReentrantLock();
    private AudioTrack mAudioTrack = null;
    private HandlerThread mHtInput;
    /**
     * Volatile because the handler loop reads it on its own thread while control methods on other
     * threads set it.
     */
    private volatile boolean mInterrupted = false;
    /**
     * Guards setInterrupted(true) so teardown runs only on the first request.
     */
    private boolean mStopped = false;
    private boolean mPaused = false;
    // should resync the audio output
    private boolean needsResync = false;
    // amount of bytes written to queue
    private double mBytesWrittenToAudioQueue = 0;
    private double mInitialStreamTimeMs = 0;
    private AudioSoftwareDecoder mSoftwareDecoder = null;
    /**
     * Counts packets dropped because they arrived too late to play.
     */
    private int warningCount = 0;

    public AC3SoftwareDecoderThread(GenericExtractor extractor, int track, TimeReferenceClock clock, boolean lowLatencyMode, boolean playImmediately, int instanceCounter) throws UnexpectedArgumentException {
        super(extractor, track, clock, lowLatencyMode, playImmediately, instanceCounter);
        Log.d(TAG, "creating " + TAG);
        this.setName(TAG);
    }

    // callback thread
    private void onInputBufferAvailableThread() throws InterruptedException {
        if (!this.mPaused) {
            try {
                // Sized as the minimum AudioTrack buffer for 48 kHz stereo 16-bit, whatever the
                // track's real rate. Both buffers are allocated anew on every call, that is, once
                // per packet.
                ByteBuffer mConvertedSamples = ByteBuffer.allocateDirect(AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));

                // A packet must fit in these 20000 bytes.
                ByteBuffer mInputBuf = ByteBuffer.allocateDirect(20000);
                int sampleSizeInBytes = 0;
                long presentationTimeUs = 0;

                // take next package from stream section

                while (sampleSizeInBytes <= 0 && !this.mInterrupted && !this.mPaused) {
                    // The loop repeats only while takeSampleData returns zero or a negative value,
                    // so one positive packet ends the call and the handler loop calls again.
                    sampleSizeInBytes = this.mExtractor.takeSampleData(this.mTrack, mInputBuf, 0);
                    presentationTimeUs = this.mExtractor.takeSampleTimeUs(this.mTrack);
                    long presentationTimeMs = presentationTimeUs / 1000;
                    double streamTimeMs = this.mClock.getSteamTimeForPresentationTimeMs(presentationTimeMs);

                    // A negative size retries at once, without advancing the extractor.
                    if (sampleSizeInBytes < 0) { // error
                        Log.e(this.TAG, "onInputBufferAvailable takeSampleData returns value < 0: dataSize=" + sampleSizeInBytes);
                        continue;
                    }

                    // update timeBase with data from offered packet
                    if (this.mClock != null) {
                        long presentationTimeMsTail;
                        if (this.mLowLatencyMode) { // rough estimate only
                            presentationTimeMsTail = this.mExtractor.peakTailPTS(this.mTrack) / 1000;
                        } else { // accurate value
                            presentationTimeMsTail = presentationTimeUs / 1000;
                        }
                        // A tail PTS of 0 falls back to an estimate from bytes written: 192000
                        // bytes per second is 48000 Hz × 2 channels × 2 bytes, so 96000 bytes
                        // gives 500 ms.
                        if (presentationTimeMsTail != 0) {
                            this.mClock.setTimeBase(this, presentationTimeMsTail);
                        } else { // estimate from bytes written (192000 bytes per second)
                            long presentationTimeMsEst = (long) ((this.mBytesWrittenToAudioQueue / 192000.0) * 1000);
                            this.mClock.setTimeBase(this, presentationTimeMsEst);
                        }
                    }

                    if (!this.mInterrupted && sampleSizeInBytes > 0) { // takeSampleData was able to load a package

                        // The InterruptedException propagates to the handler loop's catch and ends
                        // that loop.
                        if (this.mSoftwareDecoder == null) {
                            Log.e(this.TAG, "SoftwareDecoder was stopped");
                            throw new InterruptedException(); // stop thread
                        }

                        // The returned byte count is used as the write length for the converted
                        // samples.
                        int bytesRead = this.mSoftwareDecoder.decode(mInputBuf, mConvertedSamples);

                        if (this.mAudioTrack != null) {
                            long msToWait = this.mClock.getTimeToWaitForPresentationTimeMs(this, presentationTimeMs);

                            // Example: a packet due 250 ms from now gets 48000 bytes of silence
                            // first. The byte counter is then reset to 0, overriding the value
                            // writeSilence stored, so later estimates restart from this point.
                            if (msToWait >= 100) { // any latency >= 100ms is filled with silence
                                Log.e(this.TAG, "needsResync with latency: " + msToWait + " for pts: " + presentationTimeMs);
                                this.needsResync = true;
                                this.writeSilence(msToWait);
                                this.mBytesWrittenToAudioQueue = 0;
                                this.mInitialStreamTimeMs = streamTimeMs;
                            }

                            // From 1 to 99 ms ahead the packet is written directly. The blocking
                            // write paces the loop to the track's playback rate.
                            if (msToWait > 0) {
                                this.mBytesWrittenToAudioQueue += this.mAudioTrack.write(mConvertedSamples, bytesRead, AudioTrack.WRITE_BLOCKING);
                            } else { // too late: drop this packet but count it as written
                                this.warningCount++;
                                Log.e(this.TAG, "msToWait out of range " + msToWait + " for pts: " + presentationTimeMs);
                                this.mBytesWrittenToAudioQueue += bytesRead;
                            }
                        }
                        // Reached for every positive packet, so a packet is consumed even when it
                        // was dropped or no AudioTrack exists yet.
                        this.mExtractor.advance(this.mTrack);

                    } else {
                        // Reached when the size is 0 or the thread was interrupted. The while
                        // condition then decides whether to retry.
                        Log.e(this.TAG, "No queueInputBuffer");
                    }
                } // end while
            } catch (IllegalStateException ex) {
                // An IllegalStateException only ends this pass, and the handler loop calls again.
                // Any other non-interrupt exception tears the whole player down.
                ex.printStackTrace();
            } catch (final InterruptedException ex) {
                Log.e(this.TAG, "onInputBufferAvailable was interrupted while it was processing. " + ex);
                ex.printStackTrace();
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
                this.setInterrupted(true);
            }
        } else { // paused
            try {
                // Sleeping 10 ms keeps the handler loop from spinning while paused.
                sleep(10);
            } catch (InterruptedException e) {
                Log.e(this.TAG, "onInputBufferAvailable was interrupted while it was sleeping. " + e);
                throw e;
            }
        }
    }

    // using software decoder to decode the audio track
    @Override
    public void run() {
        Log.e(this.TAG, "Starting " + this.TAG);
        try {

            TWMediaFormat inputFormat = this.mExtractor.getMediaFormat(this.mTrack);

            // Defaults of 48000 Hz and 6 channels apply when the track format lacks these keys.
            int sampleRateInHz = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
            int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 6);
            // create decoder
            this.createDecoder();
            this.createAudioPlayer(sampleRateInHz, channelCount);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure releases everything through the one-time teardown.
            this.setInterrupted(true);
        }
    }

    private void startBufferAvailableThreads() {
        Log.e(this.TAG, "Starting startBufferAvailableThreads");
        // On Android P and newer the loop thread runs at audio priority; older versions use the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mHtInput = new HandlerThread("AudioInputHandlerThread", Process.THREAD_PRIORITY_AUDIO);
        } else {
            this.mHtInput = new HandlerThread("AudioInputHandlerThread");
        }
        this.mHtInput.start();
        // One posted runnable occupies the looper for the whole playback loop, which runs until
        // mInterrupted is set.
        new Handler(this.mHtInput.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(AC3SoftwareDecoderThread.this.TAG, "Starting AudioInputHandlerThread");
                try {
                    while (!AC3SoftwareDecoderThread.this.mInterrupted) {
                        AC3SoftwareDecoderThread.this.onInputBufferAvailableThread();
                    }
                } catch (InterruptedException ex) {
                    Log.e(AC3SoftwareDecoderThread.this.TAG, "AudioInputHandlerThread was interrupted. " + ex);
                }
                Log.e(AC3SoftwareDecoderThread.this.TAG, "Stopping AudioInputHandlerThread");
            }
        });
    }

    private void interruptBufferAvailableThreads() {
        Log.d(this.TAG, "interruptBufferAvailableThreads");
        // The flag is set first so the loop condition fails. interrupt() breaks a sleep, quit()
        // stops the looper, and join() waits until the loop has returned.
        this.mInterrupted = true;

        if (this.mHtInput != null) {
            this.mHtInput.interrupt();
            this.mHtInput.quit();
        }
        Log.e(this.TAG, "mInterrupted=" + this.mInterrupted);
        Log.d(this.TAG, "wait for join interruptBufferAvailableThreads");
        try {
            if (this.mHtInput != null) {
                this.mHtInput.join(); // wait for the thread to terminate
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(this.TAG, "wait for join interruptBufferAvailableThreads done all");
    }

    @Override
    public void setInterrupted(boolean interrupted) {
        if (interrupted) { // flag is requested and was not set yet
            // mLock is held while releasing so pausePlaying() and resumePlaying() cannot touch the
            // track mid-release. The decoder is deinitialised but its reference is kept.
            if (!this.mStopped) {
                this.mStopped = true;
                this.mInterrupted = true;
                this.interruptBufferAvailableThreads();
                Log.d(this.TAG, "stopping " + this.TAG);
                this.mLock.lock();
                if (this.mSoftwareDecoder != null) {
                    this.mSoftwareDecoder.deinit();
                }
                if (this.mAudioTrack != null) {
                    this.mAudioTrack.release();
                    this.mAudioTrack = null;
                }
                this.mLock.unlock();
            }
        }
    }

    @Override
    public void setNeedsResync() {
        // Drops queued packets for this track so decoding restarts from fresh data.
        this.mExtractor.flushQueueForTrack(this.mTrack);
        this.needsResync = true;
    }

    @Override
    public void shouldResync() {
        this.setNeedsResync();
    }

    @Override
    public void pausePlaying() {
        this.mLock.lock();
        this.mCallbackLock.lock();
        try {
            if (this.mSoftwareDecoder != null) {
                // The loop is stopped and joined before the flushes, so no write runs concurrently
                // with flushing the decoder and track.
                this.interruptBufferAvailableThreads();
                this.mPaused = true;
                this.mSoftwareDecoder.flush();
                this.mAudioTrack.pause();
                // flush() discards audio still queued in the track. It leaves the track paused,
                // which is why resumePlaying() calls play().
                this.mAudioTrack.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.mCallbackLock.unlock();
            this.mLock.unlock();
        }
    }

    @Override
    public void resumePlaying() {
        this.mLock.lock();
        this.mCallbackLock.lock();
        try {
            if (this.mClock != null) {
                // Forcing a clock resync makes the timing restart from the next packet instead of
                // from the pre-pause position.
                this.mClock.forceResync();
            }
            if (this.mSoftwareDecoder != null) {
                // Must be cleared before starting the new HandlerThread, or its loop would exit at
                // once. mPaused is cleared afterwards, so the new loop may sleep 10 ms once before
                // decoding.
                this.mInterrupted = false; // reset flag
                this.mAudioTrack.play(); // flush stops playback
                startBufferAvailableThreads();

                this.mPaused = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.mCallbackLock.unlock();
            this.mLock.unlock();
        }
    }

    // write length ms of silence (192000 bytes per second)
    private void writeSilence(double ms) {
        // Zero or negative durations write nothing.
        if (ms <= 0) {
            return;
        }
        Log.e(this.TAG, "insert " + ms + " ms of silence");
        // 192000 bytes per second of 48 kHz stereo 16-bit PCM: 150 ms gives 28800 bytes. The cast
        // truncates fractions.
        int silence = (int) (192000 * (ms / 1000.0));
        ByteBuffer buffer = ByteBuffer.allocate(silence);
        byte[] bytesBuffer = buffer.array();
        // fill with 0
        Arrays.fill(bytesBuffer, (byte) 0);

        // Assigns rather than adds the written count. In stream mode this write blocks until all
        // bytes are queued.
        this.mBytesWrittenToAudioQueue = this.mAudioTrack.write(buffer.array(), 0, silence);
    }

    private void createAudioPlayer(int sampleRateInHz, int channelCount) {
        // channelCount is only logged. The format sets no channel mask, and the buffer size
        // assumes stereo 16-bit output.
        final int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(this.TAG, "channelCount: " + channelCount);
        Log.d(this.TAG, "sampleRateInHz: " + sampleRateInHz);
        Log.d(this.TAG, "bufferSizeInBytes: " + bufferSizeInBytes);
        AudioFormat audioConfig = new AudioFormat.Builder()
                .setSampleRate(sampleRateInHz)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        this.mAudioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                audioConfig,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        // Playing starts immediately so the blocking writes from the input loop drain.
        this.mAudioTrack.play();
    }

    private void createDecoder() throws IOException {
        TWMediaFormat inputFormat = this.mExtractor.getMediaFormat(this.mTrack);
        String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(this.TAG, "createDecoder start");
        int sampleRateInHz = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
        int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 6);

        MediaFormat decoderInputFormat = MediaFormat.createAudioFormat(mime, sampleRateInHz, channelCount);
        // Copies csd-0, csd-1 and so on until the first missing index. clear() resets position and
        // limit so the whole backing array is logged and copied.
        String csd = "csd-";
        // copy all codec specific data entries
        for (int i = 0; inputFormat.containsKey(csd + i); i++) {
            Log.d(this.TAG, "checking " + csd + i);
            ByteBuffer buffer = inputFormat.getByteBuffer(csd + i);
            buffer.clear();
            Log.d(this.TAG, "adding " + csd + i + ": " + StringUtil.bytesToHex(buffer.array()));
            decoderInputFormat.setByteBuffer(csd + i, buffer);
        }

        this.mSoftwareDecoder = new AudioSoftwareDecoder();
        // The loop starts only after mSoftwareDecoder is assigned, so its null check does not end
        // the loop at once.
        this.startBufferAvailableThreads();
        Log.e(this.TAG, "createDecoder done");
    }
}
