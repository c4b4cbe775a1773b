/*
 * Takes decoded frames from a shared blocking queue on its own thread and draws each one on a
 * Surface through native renderer calls, timed against a TimeReferenceClock. run wraps renderLoop,
 * which creates a native context and binds the surface. The loop then takes frames one by one,
 * waits until each presentation time, and either renders or drops the frame before returning it to
 * DecodedFramePool. setInterrupted ends the loop, and renderLoop's finally block releases the
 * native window on every exit path.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.util.Log;
import android.view.Surface;

import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;

import java.util.concurrent.ArrayBlockingQueue;

public class YUVRenderThread extends Thread {

    public static final String TAG = YUVRenderThread.class.getSimpleName();
    private TimeReferenceClock mClock;
    private ArrayBlockingQueue<DecodedFrame> mDecodedFrameQueue;
    private Surface mSurface;
    /**
     * Stop flag tested at the top of each loop pass; it can only be set to true, never back to
     * false.
     */
    private boolean mInterrupted = false;
    private int mContextId;
    private Object mTimeReferenceMasterObject;

    static {
        // The native library loads when the class initialises, so if it is missing the class fails
        // to load before any instance exists.
        System.loadLibrary("yuvrenderer");
    }

    public YUVRenderThread(TimeReferenceClock clock, ArrayBlockingQueue<DecodedFrame> queue, Surface surface) {
        mClock = clock;
        mDecodedFrameQueue = queue;
        mSurface = surface;
    }

    @Override
    public void run() {
        // Catching every Exception makes a failure end the thread with a log entry instead of an
        // uncaught exception.
        try {
            renderLoop();
        } catch (Exception ex) {
            Log.e(TAG, TAG + " crashed!");
            ex.printStackTrace();
        }
    }

    private void renderLoop() {

        try {
            // This context id is passed to every later native call and released in the finally
            // block.
            mContextId = YURRenderer_createContext();
            DecodedFramePool decodedFramePool = DecodedFramePool.getInstance();
            YUVRenderer_setSurface(mContextId, mSurface);
            while (!getInterrupted()) {
                ArrayBlockingQueue<DecodedFrame> q = mDecodedFrameQueue;
                if (q == null) {
                    continue;
                }
                try {
                    // Blocks until a frame arrives. An interrupt from setInterrupted wakes it with
                    // an InterruptedException, which the outer catch turns into a loop exit.
                    DecodedFrame df = q.take();

                    final long ptsMs = df.getPts();

                    // determine how much time we have to sleep until the presentation time
                    long sleepMs = mClock.getTimeToWaitForPresentationTimeMs(mTimeReferenceMasterObject, ptsMs);

                    // Only waits from 0 to 4999 ms are honoured. For example, sleepMs 40 sleeps 40
                    // ms and then renders, while -20 (already late) or 6000 skips rendering and
                    // only logs.
                    if ((sleepMs >= 0) && (sleepMs < 5000)) {
                        try {
                            sleep(sleepMs);
                            // NDK rendering
                            YUVRenderer_renderOnSurface(mContextId, df);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            setInterrupted(true);
                            decodedFramePool.releaseFrame(df);
                            break;
                        }
                    } else {
                        Log.e(TAG, "dequeue too late: " + sleepMs + " queueSize: " + mDecodedFrameQueue.size());
                    }
                    // Every dequeued frame returns to the pool, whether rendered or dropped.
                    decodedFramePool.releaseFrame(df);
                } catch (InterruptedException e) {
                    setInterrupted(true);
                    continue;
                }
            }
            Log.i(TAG, "finishing renderer thread");
        } catch (UnexpectedArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            try {
                YUVRenderer_releaseWindow(mContextId);
            } catch (UnexpectedArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passing false is ignored. Passing true raises the flag and also interrupts the thread, so a
     * thread blocked in take or sleep wakes up instead of waiting for the next frame.
     */
    public void setInterrupted(boolean interrupted) {
        if (true == interrupted) {
            mInterrupted = true;
            interrupt();
        }
    }

    private native int YURRenderer_createContext();

    private native void YUVRenderer_setSurface(int contextId, Surface surface) throws UnexpectedArgumentException;

    private native void YUVRenderer_renderOnSurface(int contextId, DecodedFrame df)
            throws UnexpectedArgumentException, IllegalStateException;

    private native void YUVRenderer_releaseWindow(int contextId) throws UnexpectedArgumentException;

    public boolean getInterrupted() {
        return mInterrupted;
    }

    public void setTimeReferenceMasterObject(Object timeReferenceMasterObject) {
        mTimeReferenceMasterObject = timeReferenceMasterObject;
    }
}
