/*
 * Wraps one native GStreamer context, identified by the int id from nativeCreateGStreamerContext,
 * behind the GenericExtractor API. The constructor sets GStreamer debug variables, initializes
 * GStreamer, creates the context and registers this object so native code can report through
 * message(). The expected order is setDataSource(URI), which only stores the location, then
 * start(), which hands it with the timeout to native init, then the track and sample calls, and
 * finally stop() or release(), which destroy the context and reset the id to 0. Most methods take
 * mLock around their native call; on NullDecoderContextException they print the trace and return
 * 0, false or null.
 */
package de.zenlaro.mediaextractor.GStreamerExtractor;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.StreamingStats;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;
import de.zenlaro.mediaextractor.exceptions.EndOfSourceException;
import de.zenlaro.mediaextractor.exceptions.ExtractorDataSourceTimeoutException;
import de.zenlaro.mediaextractor.exceptions.ExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorMessageException;
import de.zenlaro.mediaextractor.exceptions.NullDecoderContextException;
import de.zenlaro.mediaextractor.exceptions.PreperationInterruptedException;
import de.zenlaro.mediaextractor.exceptions.UninitializedException;
import de.zenlaro.mediaextractor.exceptions.UnsupportedMethodException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.jsdp.SessionDescription;

import org.freedesktop.gstreamer.GStreamer;

/**
 * A more generic (Multimedia format agnostic) extractor based on GStreamer.
 */
public class GStreamerExtractor extends GenericExtractor {
	public static final String TAG = "GStreamerExtractor";

	private Boolean mNeedresync;

	/**
	 * True only while start() runs; isSeekable() and stop() read it to skip mLock, which start()
	 * holds for the whole native init.
	 */
	private Boolean mStarting;

	private String mSourceString;

	/**
	 * Serializes native calls on the shared context, so no two threads use the same mContextId at
	 * once.
	 */
	private final ReentrantLock mLock = new ReentrantLock();

	/**
	 * Handle of the native context, passed as the last argument to each context-bound native call;
	 * set to 0 by release() and stop().
	 */
	int mContextId;

	/**
	 * Sole constructor, sets up the GStreamer environment and creates the
	 * native context.
	 */
	public GStreamerExtractor(Context context) {
		// nativeGetGStreamerInfo already works here because the static block loaded the native
		// libraries when the class was initialized.
		Log.e(TAG, "GStreamerExtractor init. GStreamer version: "
				+ nativeGetGStreamerInfo());
		mLock.lock();
		try {
			// The variables are set before GStreamer.init below, so GStreamer already sees them
			// during initialization.
			Os.setenv("GST_DEBUG", "1,appsink:1,mpegtspacketizer:1", true);
			
			Os.setenv("GST_DEBUG_DUMP_DOT_DIR", context.getExternalFilesDir(null).getAbsolutePath() + "/", true);
			Os.setenv("GST_DEBUG_NO_COLOR", "1", true);
			Log.e(TAG, "DOT files will be saved to " + context.getExternalFilesDir(null).getAbsolutePath() + "/");

		} catch (ErrnoException e2) {
			// A failed setenv is only printed; construction goes on with GStreamer's default debug
			// settings.
			e2.printStackTrace();
		}

		try {
			GStreamer.init(context);
		} catch (Exception e) {
			// An init failure is printed and swallowed, so a native context is still created
			// afterwards.
			e.printStackTrace();
		}

		mContextId = nativeCreateGStreamerContext();

		// After this, native code can call message(code, message) on this instance.
		nativeSetMessageCallback(this, mContextId);

		mNeedresync = false;
		mStarting = false;
		mLock.unlock();
	}

	// Called from native code
	public void message(final int code, final String message) {
		Log.e(TAG, "message:" + message + " code:" + code);

		if (mGenericExtractorListener != null) {
			// Codes of 400 and above go to the error callback, lower ones to the message callback;
			// for example 404 is reported as an error, 200 as a message. With no listener set, the
			// message is only logged.
			if (code >= 400) {
				mGenericExtractorListener
						.onGStreamerError(new GenericExtractorErrorException(
								message, code));
			} else {
				mGenericExtractorListener
						.onGStreamerMessage(new GenericExtractorMessageException(
								message, code));
			}
		}
	}

	@Override
	public void release() {
		Log.e(TAG, "release");

		mLock.lock();
		try {
			nativeRelease(mContextId);
			// The id is reset in both the normal and the exception path, so later calls never
			// reuse the released handle.
			mContextId = 0;
		} catch (Exception e) {
			e.printStackTrace();
			mContextId = 0;
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void pause() {

		mLock.lock();
		try {
			nativePause(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void resume() {

		mLock.lock();
		try {
			nativeResume(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public int getTrackCount() {

		mLock.lock();
		try {
			return nativeGetTrackCount(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		// Reached only when the native call threw NullDecoderContextException.
		return 0;
	}

	@Override
	public void subscribeTrack(int index) {
	}

	@Override
	public void unsubscribeTrack(int index) {
	}

	@Override
	public long getDuration() {

		mLock.lock();
		try {
			return nativeGetDuration(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return 0;
	}

	@Override
	public long getCurrentPosition() {

		mLock.lock();
		try {
			return nativeGetCurrentPosition(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return 0;
	}

	@Override
	public boolean isSeekable() {

		boolean locked = false;
		// While start() is in progress it holds mLock for the native init; taking the lock here
		// would block until init finished, so the query runs unlocked and locked records whether
		// to unlock.
		if (!mStarting) {
			mLock.lock();
			locked = true;
		}

		try {
			return nativeIsSeekable(mContextId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (locked) {
				mLock.unlock();
			}
		}

		// Any exception, not just a missing context, makes the stream count as not seekable.
		return false;

	}

	@Override
	public void seek(long positionMs) {

		mLock.lock();
		try {
			nativeSeek(positionMs, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public String getMimeType(int index) {
		mLock.lock();
		String mime = null;

		try {
			TWMediaFormat format = nativeGetGStreamerExtraData(index,
					mContextId);
			if (format != null) {
				// The MIME type is read from the "mime" key of the track's format; null when there
				// is no format or no context.
				mime = format
						.getString("mime");
			}
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return mime;
	}

	native void nativeIgnoreCodec(int trackIndex, int contextId)
			throws NullDecoderContextException;

	@Override
	public boolean didEmptyQueue(int trackIndex) {

		return false;
	}

	@Override
	public boolean didRecognizeSampleError(int trackIndex) {

		return false;
	}

	@Override
	public void setDataSource(URI uri) throws UnsupportedMethodException {
		// Only stores the string; nothing touches the source until start().
		mSourceString = uri.toString();
	}

	@Override
	public void setDataSource(SessionDescription sessionDescription)
			throws UnsupportedMethodException {
		throw new UnsupportedMethodException(
				"setDataSource(SessionDescription sessionDescription) not yet implemented in GStreamerExtractor");
	}

	@Override
	public void start() throws ExtractorDataSourceTimeoutException,
			UninitializedException, PreperationInterruptedException,
			ExtractorErrorException {
		Log.e(TAG, "start");
		// Set before waiting for the lock, so a concurrent isSeekable() or stop() can tell that
		// init is pending and avoid blocking on it.
		mStarting = true;

		mLock.lock();
		try {
			// mTimeoutMillis comes from GenericExtractor and bounds the native init.
			nativeInitExtractor(mSourceString, mTimeoutMillis, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		// Cleared only after the lock is released, so while this flag is true stop() may run
		// without the lock.
		mStarting = false;

		Log.e(TAG, "start done");
	}

	@Override
	public void stop() {
		Log.e(TAG, "stop");
		// During start() the lock is skipped so the context can be released while native init
		// still holds mLock.
		if (!mStarting) {
			mLock.lock();
		}

		try {
			nativeRelease(mContextId);
			mContextId = 0;
		} catch (Exception e) {
			e.printStackTrace();
			mContextId = 0;
		} finally {
			// The lock is taken only when mStarting was false, so ownership is checked instead of
			// unlocking unconditionally.
			if (mLock.isHeldByCurrentThread())
				mLock.unlock();
		}
	}

	@Override
	public long getSampleTimeUs(int trackIndex) throws InterruptedException,
			EndOfSourceException {

		long time = 0;
		mLock.lock();
		try {
			time = nativeGetSampleTimeUs(trackIndex, mContextId);
			// The resync flag only makes the next sample time be logged once and is cleared here.
			if (mNeedresync) {
				Log.d(TAG, "resync getSampleTimeUs time: " + time);
				mNeedresync = false;
			}

		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return time;
	}

	@Override
	public long takeSampleTimeUs(int trackIndex) throws InterruptedException,
			EndOfSourceException {

		// No separate take semantics: the same value as getSampleTimeUs is returned and nothing is
		// dequeued here.
		return getSampleTimeUs(trackIndex);
	}

	@Override
	public int readSampleData(int trackIndex, ByteBuffer buffer, int offset)
			throws EndOfSourceException, InterruptedException {

		mLock.lock();
		try {
			// The native side writes the sample into buffer starting at offset; the returned int
			// is passed straight through, and 0 is returned when the context is missing.
			return nativeReadSampleData(trackIndex, mContextId, buffer, offset);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return 0;

	}

	@Override
	public int takeSampleData(int trackIndex, ByteBuffer buffer, int offset)
			throws EndOfSourceException, InterruptedException {

		// Same as readSampleData; the sample stays queued until advance() or dropSample() is
		// called.
		return readSampleData(trackIndex, buffer, offset);
	}

	@Override
	public void advance(int trackIndex) {

		mLock.lock();
		try {
			nativeAdvance(trackIndex, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

	}

	@Override
	public void dropSample(int trackIndex) {

		mLock.lock();
		try {
			nativeDropSample(trackIndex, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public TWMediaFormat getMediaFormat(int trackIndex) {

		mLock.lock();
		try {
			// Unlike the other lookups, any exception here yields null.
			return nativeGetGStreamerExtraData(trackIndex, mContextId);
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public ByteBuffer getExtraData(int trackIndex) {
		mLock.lock();
		ByteBuffer codecInitData = null;

		try {
			TWMediaFormat format = nativeGetGStreamerExtraData(trackIndex,
					mContextId);
			if (format != null) {
				// The codec initialization data sits under the "csd-0" key of the track format.
				codecInitData = format
						.getByteBuffer("csd-0");

			}
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return codecInitData;
	}

	@Override
	public StreamingStats getStreamingStats() {
		// This empty object is returned only if the native call throws; otherwise the native
		// result replaces it.
		StreamingStats stats = new StreamingStats();

		mLock.lock();
		try {
			stats = nativeGetStreamingStats(mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return stats;
	}

	public void setDecryptionParams(final int encryptionType, final String password,
			final String iv) {
		mLock.lock();
		try {
			// The strings and type are forwarded unchanged; a missing context is only printed, so
			// the parameters are then silently not applied.
			nativeSetDecryptionParams(encryptionType, password, iv, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public long peakTailPTS(int trackIndex) throws InterruptedException,
			EndOfSourceException {

		mLock.lock();
		try {
			return nativePeakTailPTS(trackIndex, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return 0;
	}

	@Override
	public int getQueueCountForTrack(int trackIndex) {

		mLock.lock();
		try {
			return nativeGetQueueCountForTrack(trackIndex, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}

		// A missing context is reported as an empty queue.
		return 0;
	}

	@Override
	public void flushQueueForTrack(int trackIndex) {

		mLock.lock();
		try {
			nativeFlushQueueForTrack(trackIndex, mContextId);
		} catch (NullDecoderContextException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}

	// Native methods
	native int nativeCreateGStreamerContext();

	native void nativeInitExtractor(String sourceString, int timeout,
			int contextId) throws NullDecoderContextException;

	native void nativeAbortInit(int contextId);

	native void nativeRelease(int contextId) throws NullDecoderContextException;

	native void nativePause(int contextId) throws NullDecoderContextException;

	native void nativeResume(int contextId) throws NullDecoderContextException;

	native int nativeGetTrackCount(int contextId)
			throws NullDecoderContextException;

	native long nativeGetDuration(int contextId)
			throws NullDecoderContextException;

	native long nativeGetCurrentPosition(int contextId)
			throws NullDecoderContextException;

	native boolean nativeIsSeekable(int contextId);

	native void nativeSeek(long timeMs, int contextId)
			throws NullDecoderContextException;

	native long nativeGetSampleTimeUs(int trackNum, int contextId)
			throws NullDecoderContextException;

	native long nativePeakTailPTS(int trackNum, int contextId)
			throws NullDecoderContextException;

	native void nativeAdvance(int trackNum, int contextId)
			throws NullDecoderContextException;

	native void nativeDropSample(int trackNum, int contextId)
			throws NullDecoderContextException;

	native int nativeReadSampleData(int trackNum, int contextId,
			ByteBuffer mediaBuf, int offset)
			throws NullDecoderContextException;

	native String nativeGetGStreamerInfo();

	native TWMediaFormat nativeGetGStreamerExtraData(int trackNum,
			int contextId) throws NullDecoderContextException;

	native StreamingStats nativeGetStreamingStats(int contextId)
			throws NullDecoderContextException;

	native void nativeSetMessageCallback(GStreamerExtractor extractor,
			int contextId);

	native void nativeSetDecryptionParams(int encryptionType, String password,
			String iv, int contextId) throws NullDecoderContextException;

	native int nativeGetQueueCountForTrack(int trackNum, int contextId)
			throws NullDecoderContextException;

	native void nativeFlushQueueForTrack(int trackNum, int contextId)
			throws NullDecoderContextException;

	static {
		// Both libraries load when the class is initialized, before any instance can call a native
		// method.
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("gstreamerGlue");
	}

}
