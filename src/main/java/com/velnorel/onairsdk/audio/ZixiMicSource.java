/*
 * Captures mono 16-bit PCM from the microphone on its own worker thread and hands each chunk of up
 * to 2048 bytes to a listener, along with a timestamp computed from the running byte count.
 * start() launches the thread and then blocks on mStartLock until run() has tried to create the
 * AudioRecord and signalled. terminate() clears mRunning and blocks on the same lock until run()
 * has stopped and released the recorder and signalled again. The listener and the logger are held
 * weakly, so chunks and events are dropped once either is collected. While muted, reads and
 * timestamps go on, but the recorded bytes are overwritten with a fixed fill pattern.
 */
package com.velnorel.onairsdk.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.util.SimpleLock;

import java.lang.ref.WeakReference;

public class ZixiMicSource extends Thread {

    private static final String TAG = "ZixiMicSource";

    private final WeakReference<ZixiMicrophoneEvents> mEventsHandler;
    private final WeakReference<ZixiLogEvents> mLogEvents;
    private SimpleLock mStartLock;
    /**
     * Volatile because setMute is called from the caller's thread and the worker loop reads it for
     * every chunk.
     */
    private volatile boolean mMuteMicrophone;

    private final int mSampleRate;
    /**
     * It is the same length as the read buffer, so the copy in handleRead overwrites the whole
     * chunk.
     */
    private static byte []SILENCE_BUFFER = new byte[2048];
    private AudioRecord mAudioRecorder;
    private boolean mRecordingInitialized = false;
    /**
     * run() sets this to true first, then clears it if init failed; terminate clears it to end the
     * read loop.
     */
    private volatile boolean mRunning = false;
    /**
     * Set under mStartLock by run() once init has finished, and once the recorder is released.
     */
    private boolean mStarted = false;
    private boolean mEnded = false;
    /**
     * Counts the bytes delivered since the thread started and is the only input to the chunk
     * timestamps; run() resets it before reading.
     */
    private long mTotalRead;

    // Buffer sent in place of recorded data while muted
    static {
        for (int i = 0; i < 2048; i++) {
            SILENCE_BUFFER[i] = -1;
        }
    }

    public void setMute(boolean mute) {
        mMuteMicrophone = mute;
    }

    public boolean isMuted() {
        return mMuteMicrophone;
    }

    protected void logMessage(int level,String message) {
        ZixiLogEvents log = mLogEvents != null ? mLogEvents.get() : null;
        if (log != null) {
            log.logMessage(level,TAG, message);
        }
    }

    public interface ZixiMicrophoneEvents
    {
        void onMicrophoneInitError(int err);
        void onMicrophoneInitialized();

        void onRawAudioBuffer(byte[] data, int size, long time);
    }


    /**
     * Only stores configuration; the AudioRecord is created later, on the worker thread, inside
     * run().
     */
    public ZixiMicSource(ZixiMicrophoneEvents eventsHandler, int sampleRate, boolean muteMicrophone, ZixiLogEvents logEvetns) {
        setName("ZixiMicSource");
        mSampleRate = sampleRate;
        mMuteMicrophone = muteMicrophone;
        mEventsHandler = new WeakReference<>(eventsHandler);
        mLogEvents = new WeakReference<>(logEvetns);
        mStartLock = new SimpleLock();
        mMuteMicrophone = muteMicrophone;
    }

    // Main thread start
    @Override
    public void start() {
        super.start();
        // Returns only after the worker has set mRunning and tried to create mAudioRecorder, so
        // callers can rely on a recorder object existing once start() returns unless init failed.
        waitForStart();
    }

    public void terminate() {
        logMessage(Log.INFO,"terminate");
        mRunning = false;
        // Waits for the final signal that run() sends after the recorder has been stopped and
        // released.
        waitForEnd();
        logMessage(Log.INFO,"terminate - done");
    }

    // ---------------------- Worker Thread ----------------------

    @Override
    public void run() {
        mRunning = true;
        mTotalRead = 0;
        boolean init = handleInitMicrophone()== 0;
        // This signal wakes waitForStart; it comes after handleInitMicrophone, so mAudioRecorder
        // is already assigned, unless init failed, when the waiter checks its condition again.
        mStartLock.lock();
        mStarted = true;
        mStartLock.signal();
        mStartLock.unlock();
        if (!init) {
            mRunning = false;
        }
        long startTime = System.currentTimeMillis();
        mTotalRead = 0;

        while (mRunning) {
            handleRead();
            if ( System.currentTimeMillis() - startTime > 1000 )
            {
                startTime = System.currentTimeMillis();
            }
        }
        // The recorder is released before the last signal, so terminate() returns only once the
        // device is freed.
        handleTerminiateMicrophone();
        mStartLock.lock();
        mEnded = true;
        mStartLock.signal();
        mStartLock.unlock();
    }

    private void handleTerminiateMicrophone() {
        logMessage(Log.INFO, "handleTerminiateMicrophone");
        // stop() applies only to a recorder whose startRecording succeeded; one that failed to
        // start is only released.
        if (mRecordingInitialized && mAudioRecorder!=null)
        {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder= null;
        }
        else if ( mAudioRecorder!=null )
        {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        ZixiMicrophoneEvents eventsHandler = mEventsHandler != null ? mEventsHandler.get() : null;
        if ( eventsHandler != null )
        {

        }
        logMessage(Log.INFO, "handleTerminiateMicrophone - done");
    }

    private void handleRead() {
        if  ( mAudioRecorder != null )
        {
            // A fresh array is allocated for every read because the listener receives the array
            // itself and may keep it.
            byte[] audioBuffer = new byte[2048];
            int read = 0;


            read = mAudioRecorder.read(audioBuffer, 0, audioBuffer.length);

            if ( read > 0 )
            {
                if ( mEventsHandler != null && mEventsHandler.get()!= null ) {
                    mTotalRead += read;

                    // The multiplication is done in long arithmetic. Example at 48000 Hz: after
                    // the first 2048-byte chunk, time = 2048*45000/48000 = 1920; after the second,
                    // 4096*45000/48000 = 3840.
                    long time = (mTotalRead * 45000) / mSampleRate;
                    if ( mMuteMicrophone )
                    {
                        // Overwrites all 2048 bytes even when read is smaller; the size passed on
                        // stays read, so the listener sees the same length as when unmuted.
                        System.arraycopy(SILENCE_BUFFER,0,audioBuffer,0,SILENCE_BUFFER.length);
                    }
                    mEventsHandler.get().onRawAudioBuffer(audioBuffer, read, time);
                }
            }
        }
    }
    @SuppressLint("MissingPermission")
    private int handleInitMicrophone() {
        logMessage(Log.INFO, "handleInitMicrophone");
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // The buffer is the platform minimum for this rate, mono and 16-bit; the recorder is
        // stored in mAudioRecorder before starting so that it can be released even if
        // startRecording throws.
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSizeInBytes = minBufferSize;
        if (bufferSizeInBytes <= 0) {
            ZixiMicrophoneEvents eventsHandler = mEventsHandler != null ? mEventsHandler.get() : null;
            if (eventsHandler != null) {
                eventsHandler.onMicrophoneInitError(-1);
            }
            return -1;
        }

        AudioRecord audioRecorder = mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

        try {
            audioRecorder.startRecording();
            mRecordingInitialized = true;
        }
        catch (IllegalStateException e) {
        }

        long endTime = System.currentTimeMillis();


        if ( mEventsHandler != null && mEventsHandler.get() != null )
        {
            if ( mRecordingInitialized ) {
                mEventsHandler.get().onMicrophoneInitialized();
            }
            else
            {
                mEventsHandler.get().onMicrophoneInitError(-1);
            }
        }

        return mRecordingInitialized ? 0 : -1;
    }

    private void waitForEnd() {
        logMessage(Log.DEBUG,"waitForEnd - start");
        mStartLock.lock();
        logMessage(Log.DEBUG,"waitForEnd - wait");
        while ( !mEnded ) {
            mStartLock.await();
        }
        logMessage(Log.DEBUG,"waitForEnd - unlock");
        mStartLock.unlock();
        logMessage(Log.DEBUG,"waitForEnd - done");
    }

    private void waitForStart() {
        logMessage(Log.DEBUG,"waitForStart");
        mStartLock.lock();
        // The loop covers a wake-up that arrives before run() has finished initialising the
        // recorder.
        while ( !mStarted ) {
            logMessage(Log.DEBUG,"waitForStart  wait");
            mStartLock.await();
            logMessage(Log.DEBUG,"waitForStart  wait - done");
        }
        mStartLock.unlock();
        logMessage(Log.INFO, "waitForStart - done");
    }


}
