/*
 * Runs one MediaCodec encoder on its own Looper thread, with the subclass supplying
 * initialization, a Handler and the stop logic. start() and run() hand off through mStartLock. The
 * caller blocks until run has initialized the codec and created the handler. run signals again
 * after the looper quits, so a thread waiting in a stop call wakes. Static helpers enumerate
 * codecs (cached on API 21 and later, enumerated on each call before that) and choose an encoder
 * for a MIME type, preferring any encoder over the Google software ones.
 */
package com.velnorel.onairsdk.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.util.SimpleLock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class EncoderBase extends Thread {
    /**
     * Google's software H.264 and HEVC encoders, which getEncoderInfoIntern returns only when no
     * other encoder matches.
     */
    protected static  final String GOOGLE_H264_ENCODER = "OMX.google.h264.encoder";
    protected static final String GOOGLE_HEVC_ENCODER = "OMX.google.hevc.encoder";

    private static final String TAG = "EncoderBase";

    /**
     * Created on the encoder thread in run() and read from caller threads; null before
     * initialization and after the looper exits.
     */
    protected Handler mHandler;
    private String mName;

    /**
     * Filled once by getEncodersListV21 under CODECS_INFO_ACCESS and then shared by every
     * instance.
     */
    private static volatile MediaCodecInfo[] CODECS_INFO;

    protected MediaCodec mEncoder;
    protected MediaCodec.BufferInfo mBufferInfo;

    private boolean mReady;
    private boolean mRunning;
    private volatile boolean mInitFailed = false;
    protected SimpleLock mStartLock = new SimpleLock();
    private final WeakReference<ZixiLogEvents> mLogger;


    public EncoderBase(String name, ZixiLogEvents logger)
    {
        mBufferInfo = new MediaCodec.BufferInfo();
        mLogger = new WeakReference(logger);

        mReady = false;
        mRunning = false;
        mName = new String(name);
        setName(name);
    }

    protected abstract Handler getHandler(Looper looper);

    protected void setReady()
    {
        mReady = true;
    }

    /**
     * Overrides Thread.start so the caller returns only after run() has created mHandler. The loop
     * re-checks all three conditions, so a wake-up that comes before they hold just waits again.
     */
    public void start()
    {
        super.start();

        logMessage(Log.INFO, "started");

        mStartLock.lock();
        while(!mInitFailed && (mHandler == null || !mRunning || !mReady)) {
            logMessage(Log.DEBUG, "start - wait");
            mStartLock.await();
            logMessage(Log.DEBUG, "start - wait done");
        }
        mStartLock.unlock();

        logMessage(Log.DEBUG, "start - unlocked");
    }

    public void run()
    {
        logMessage(Log.INFO, "running");

        mRunning = true;
        // Prepared before onInitializeEncoder and getHandler so the handler binds to this thread's
        // looper.
        Looper.prepare();
        if(onInitializeEncoder()) {
            mHandler = getHandler(Looper.myLooper());
            mReady = true;

            mStartLock.lock();
            logMessage(Log.DEBUG, "run - signal");
            mStartLock.signal();
            logMessage(Log.DEBUG, "run - signaled");
            mStartLock.unlock();
            // Processes messages until a handler quits this looper.
            Looper.loop();
        }
        else {
            Looper.myLooper().quit();
            mStartLock.lock();
            mInitFailed = true;
            mStartLock.signal();
            mStartLock.unlock();
            return;
        }
        // After the loop exits, the handler is cleared before the signal, so waiters in
        // onStopEncoder and waitForEnd see the thread as finished.
        mReady = false;
        mHandler = null;

        mStartLock.lock();
        mStartLock.signal();
        mStartLock.unlock();

        logMessage(Log.INFO, "run - done");
    }

    protected abstract boolean onInitializeEncoder();

    public void stopEncoder()
    {
        logMessage(Log.INFO, "stop");
        onStopEncoder();
    }

    protected abstract void onStopEncoder();

    /**
     * Polls with 16 ms joins until run() clears mHandler, ignoring interrupts. mHandler is cleared
     * before run() takes the lock, so this loop can finish while holding it.
     */
    protected void waitForEnd() {
        mStartLock.lock();
        while((this.mHandler != null)) {
            try {
                join(16);
            }
            catch(InterruptedException x) {
            }
        }
        mStartLock.unlock();
    }

    /**
     * Waits on mStartLock until run() has created the handler and signaled.
     */
    protected void waitForStart() {
        mStartLock.lock();
        while((this.mHandler == null)) {
            mStartLock.await();
        }
        mStartLock.unlock();
    }

    /**
     * Drops the message when no logger was given or it has been collected; the tag is the name
     * passed at construction.
     */
    protected void logMessage(int logLevelMoSdk, String message) {
        ZixiLogEvents logger = null;
        if(mLogger != null) {
            logger = mLogger.get();
        }
        if(logger != null) {
            logger.logMessage(logLevelMoSdk, mName, message);
        }
    }

    /**
     * Returns the first encoder, in list order, that lists the exact MIME type and is not a Google
     * software encoder. When only those match, it returns the last one seen, and null when nothing
     * matches. For example, a list of OMX.google.h264.encoder then another "video/avc" encoder
     * returns the second.
     */
    protected static MediaCodecInfo getEncoderInfoIntern(String mime) {
        MediaCodecInfo result = null;
        MediaCodecInfo fallBack = null;

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                boolean found = false;
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length && !found; ++j) {
                    if (types[j].equals(mime)) {
                        found = true;

                        //This is only a software codec. We should try to find another a hw encoder first, and if not
                        //succeeded we will return it.
                        if (info.getName().equalsIgnoreCase(GOOGLE_H264_ENCODER) ||
                                info.getName().equalsIgnoreCase(GOOGLE_HEVC_ENCODER)) {
                            fallBack = info;
                            // Clearing found skips this codec below, but the scan still checks its
                            // remaining types.
                            found = false;
                        }
                    }
                }

                if (!found) {
                    continue;
                }

                if (result == null) {
                    result = info;
                }
            }
        }

        if (result == null && fallBack != null) {
            result = fallBack;
        }

        return result;
    }

    /**
     * Double-checked lazy initialization: the codec array is built once per process, and each call
     * wraps it in a new read-only list.
     */
    private static List<MediaCodecInfo> getEncodersListV21() {
        if(CODECS_INFO == null) {
            synchronized (CODECS_INFO_ACCESS) {
                if (CODECS_INFO == null) {
                    CODECS_INFO = (new MediaCodecList(MediaCodecList.ALL_CODECS)).getCodecInfos();
                }
            }
        }

        return Collections.unmodifiableList(Arrays.asList(CODECS_INFO));
    }

    /**
     * Enumerates every codec, decoders included, on each call; callers filter with isEncoder.
     * Returns null when the device reports no codecs, which getDeviceCaps handles.
     */
    private static List<MediaCodecInfo> getEncodersList() {
        List<MediaCodecInfo> result = null;

        int numCodecs = MediaCodecList.getCodecCount();
        if(numCodecs > 0) {
            List<MediaCodecInfo> tempList = new ArrayList();
            for(int i = 0; i < numCodecs; ++i) {
                tempList.add(MediaCodecList.getCodecInfoAt(i));
            }

            if(tempList.size() > 0) {
                result = Collections.unmodifiableList(tempList);
            }
        }

        return result;
    }

    /**
     * Uses the MediaCodecList instance API on API 21 and later, and the static index API on older
     * releases.
     */
    protected static List<MediaCodecInfo> getEncodersInfo() {
        List<MediaCodecInfo> result = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = getEncodersListV21();
        } else {
            result = getEncodersList();
        }

        return result;
    }

    /**
     * Declared last but set during class initialization, before any static method can use it.
     */
    private static final Object CODECS_INFO_ACCESS = new Object();

}
