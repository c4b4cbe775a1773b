package de.zenlaro.libEZTVPlayerPro.util;

import android.util.Log;

import de.zenlaro.libEZTVPlayerPro.ShouldResyncInterface;

import java.util.ArrayList;

/**
 * Maps presentation timestamps to local wall-clock time, so that tracks wait until their samples
 * are due and resync when the stream drifts or jumps.
 */
public class TimeReferenceClock {

	public String TAG = "TimeReferenceClock";
	
	protected int mDecoderBufferMs = 0;
	protected int mResyncCount = 0;

	/**
	 * A value of -1 means not yet set; the methods below check for a negative value rather than
	 * for -1 exactly.
	 */
	long mTimeBaseMs = -1;
	long mInitialTimeReferenceForCurrentPostionMs=-1; 
	long mNewestCurrentPositionMs = -1;

	long mLocalTimeReferenceMs = -1;
	
	protected Object mMasterObject;

	protected final ArrayList<ShouldResyncInterface> mObservers = new ArrayList<ShouldResyncInterface>();

	public long getTimeToWaitForPresentationTimeMs(Object requestingObject,
			long presentationTimeMs) {
		if (mTimeBaseMs < 0) {
			Log.e(TAG,
					"getTimeToWaitForPresentationTimeMs returning 0 because mTimeBaseMs is not set.");
			return 0;
		}

		// nanoTime is monotonic, so wall-clock changes do not disturb the waits.
		long currentTimeMs = System.nanoTime() / 1000000;
		long runningSinceLocalTimeReferenceMs = currentTimeMs
				- mLocalTimeReferenceMs;
		// Example: base 1000, pts 1500, 200 ms elapsed and a 100 ms buffer gives a wait of 500 -
		// 200 + 100 = 400 ms.
		long timeSinceTimeBase = presentationTimeMs - mTimeBaseMs;
		long timeToWaitBeforeRendering = timeSinceTimeBase
				- runningSinceLocalTimeReferenceMs;

		long timeToWaitForPresentationTimeMs = timeToWaitBeforeRendering
				+ mDecoderBufferMs;

		// Only the master updates the reported position; other tracks only query it.
		if (mMasterObject == requestingObject) {
			mNewestCurrentPositionMs = ((presentationTimeMs - mInitialTimeReferenceForCurrentPostionMs) + mDecoderBufferMs)
					- timeToWaitForPresentationTimeMs;
		}

		return timeToWaitForPresentationTimeMs;
	}

	public long getSteamTimeForPresentationTimeMs(long presentationTimeMs) {
		if (mTimeBaseMs < 0) {
			Log.e(TAG,
					"getSteamTimeForPresentationTimeMs returning 0 because mTimeBaseMs is not set.");
			return 0;
		}

		return (presentationTimeMs - mTimeBaseMs) + mDecoderBufferMs;
	}

	/*
	 * Sets the time base on the first call and afterwards checks whether we
	 * are still in sync. If not, the time base is reset and all observers are
	 * told to resync. Only the master object (or anyone, if no master is set)
	 * may set the time base.
	 */
	public void setTimeBase(Object requestingObject, long timeBaseMs) {

		// With a master set, calls from any other object are ignored, so tracks cannot fight over
		// the base.
		if (mMasterObject != null && mMasterObject != requestingObject) {
			return;
		}

		// The first base seen is kept as the zero point for getCurrentPosition across all later
		// resyncs.
		if (mInitialTimeReferenceForCurrentPostionMs < 0) {
			mInitialTimeReferenceForCurrentPostionMs = timeBaseMs;
		}

		if (mLocalTimeReferenceMs >= 0 && mTimeBaseMs >= 0) {
			// resync if the time to wait is more than one decoder buffer ahead
			// or more than three decoder buffers behind
			long currentTimeMs = System.nanoTime() / 1000000;
			long runningSinceLocalTimeReferenceMs = currentTimeMs
					- mLocalTimeReferenceMs;
			long timeSinceTimeBase = timeBaseMs - mTimeBaseMs;
			long timeToWait = timeSinceTimeBase
					- runningSinceLocalTimeReferenceMs;
			// do we drifted outside of our desired timefrid or do we jump in
			// the stream due to seeking?
			if (timeToWait > mDecoderBufferMs
					|| timeToWait < -(mDecoderBufferMs * 3L)) {
				Log.d(TAG, "resyncing with ttw: " + timeToWait + " timeBase: "
						+ timeBaseMs);
				mLocalTimeReferenceMs = System.nanoTime() / 1000000;
				mTimeBaseMs = timeBaseMs;
				mResyncCount++;
				// Observers are called while this clock is already updated, so they see the new
				// base.
				for (int i = 0; i < mObservers.size(); i++)
					mObservers.get(i).shouldResync();
			}
		} else {
			Log.d(TAG, "setting timeBase to " + timeBaseMs);
			mLocalTimeReferenceMs = System.nanoTime() / 1000000;
			mTimeBaseMs = timeBaseMs;
		}
	}

	public long runnigSinceLastTimebaseMs() {
		long currentTimeMs = System.nanoTime() / 1000000;
		return currentTimeMs - mLocalTimeReferenceMs;
	}

	public void forceResync() {
		Log.e(TAG, "forceResync");
		mResyncCount = mResyncCount + 1;
		// Clearing the base makes the next setTimeBase take the initial branch and set a fresh
		// local reference.
		mTimeBaseMs = -1;

		for (int i = 0; i < mObservers.size(); i++) {
			mObservers.get(i).shouldResync();
		}
	}

	public void addResyncObserver(ShouldResyncInterface observer) {
		// Adding the same observer twice has no effect, so each one is notified once.
		if (!mObservers.contains(observer))
			mObservers.add(observer);
	}

	public void removeObserver(ShouldResyncInterface observer) {
		mObservers.remove(observer);
	}

	public long getCurrentPosition() {
		// Returns 0 until the master has requested at least one wait.
		if (mInitialTimeReferenceForCurrentPostionMs >= 0 && mNewestCurrentPositionMs >= 0) {
			return mNewestCurrentPositionMs;
		} else
			return 0;
	}

	public int getDecoderBufferMs() {
		return mDecoderBufferMs;
	}

	public long getTimeBase() {
		return mTimeBaseMs;
	}

	public void setDecoderBufferMs(int bufferMs) {
		mDecoderBufferMs = bufferMs;
	}
	
	public void setMasterTrackPlayerThread(Object thread) {
		mMasterObject = thread;
	}
	
	public void setTag(String tag){
		TAG = tag;
	}
}
