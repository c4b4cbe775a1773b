/*
 * Decodes one AVC video track from a GenericExtractor into a Surface using MediaCodec in
 * asynchronous mode. Codec callbacks run on their own handler thread and only enqueue buffer
 * indices; an input loop thread fills input buffers from the extractor, and an output loop thread
 * releases decoded frames at times set by the shared TimeReferenceClock. run builds the codec
 * format, including SPS/PPS codec data, creates the codec and starts the loops. pausePlaying stops
 * the codec and loops, resumePlaying rebuilds the codec and restarts them, and setInterrupted
 * tears everything down the first time it is called with true.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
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
import de.zenlaro.mediaextractor.TSExtractor.NALHeader;
import de.zenlaro.mediaextractor.exceptions.EndOfSourceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AVCDecoderThread extends TrackPlayerThread
{
	/**
	 * Also becomes this thread's name through setName in the constructor.
	 */
	public final String TAG = getClass().getSimpleName();

	/**
	 * Null means there is no codec: pausePlaying and resumePlaying then do nothing, and
	 * setInterrupted skips stop and release.
	 */
	private MediaCodec mDecoder;

	private MediaFormat mMediaFormat;
	/**
	 * Wherever both locks are held, mLock is taken before mCallbackLock, in onError, pausePlaying
	 * and resumePlaying alike; setInterrupted takes only mLock and onOutputFormatChanged only
	 * mCallbackLock.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	private final ReentrantLock mCallbackLock = new ReentrantLock();
	private LoopingMediaCodecCallback mLoopingMediaCodecCallback;
	private HandlerThread mCodecCallbackHT;
	private Handler mCodecCallbackHTHandler;
	/**
	 * Ends both loop threads and the SPS/PPS scans once true.
	 */
	private boolean mInterrupted = false;
	private boolean mPaused = false;

	private final Surface mSurface;

	/**
	 * SPS and PPS found by scanning are kept here so that resumePlaying rebuilds the format
	 * without scanning the stream again.
	 */
	private ByteBuffer mSps = null;
	private ByteBuffer mPps = null;

	private final boolean showUdpTimeouts;

	/**
	 * Filled by onInputBufferAvailable on the codec callback thread and drained with a blocking
	 * take by the input loop.
	 */
	private final LinkedBlockingQueue<Integer> mInputIndices = new LinkedBlockingQueue<Integer>();
	/**
	 * Ordered by presentation time, so the output loop always takes the earliest-timestamped
	 * decoded frame that is waiting, whatever order the codec reported them in.
	 */
	private final PriorityBlockingQueue<TimeIndices> mOutputIndices = new PriorityBlockingQueue<>();
	/**
	 * Keyed by presentation time: an entry exists from the moment its sample is queued until the
	 * codec reports a decoded frame with the same time.
	 */
	private final Map<Long, MonitorPacket> mMonitorPackets = new ConcurrentHashMap<>();
	private HandlerThread mHtInput;
	private HandlerThread mHtOutput;
	private long mFramesFromGStreamer = 0;
	private long mFramesDecoded = 0;
	private long mFramesDisplayed = 0;
	private long mFramesDroped = 0;
	/**
	 * Incremented once for each negative read while the input loop waits for data.
	 */
	private long mConnectionTimeout = 0;

	/**
	 * Counts rendered frames and logs the pipeline counters every 1000 frames; for example, 5000
	 * read, 4990 decoded and 4980 displayed logs diffs of 10 still in the decoder and 10 decoded
	 * but not yet shown.
	 */
	private class RenderedListener implements MediaCodec.OnFrameRenderedListener
	{
		@Override
		public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long renderTimeNs) {
			mFramesDisplayed++;
			if (mFramesDisplayed%1000 == 0) {
				Log.e(TAG, "mFramesFromGStreamer=" + mFramesFromGStreamer
						+ " mFramesDecoded=" + mFramesDecoded
						+ "(diff=" + (mFramesFromGStreamer - mFramesDecoded) + ")"
						+ " mFramesDisplayed=" + mFramesDisplayed
						+ "(diff=" + (mFramesDecoded - mFramesDisplayed) + ")"
						+ " droped=" + mFramesDroped);
			}
		}
	} ;

	@Override
	public void setNeedsResync()
	{

	}

	/**
	 * Compares on presentation time only, so two frames with equal times compare equal and leave
	 * the queue in no defined order.
	 */
	private static class TimeIndices implements Comparable<TimeIndices> {
		private final Long presentationTimeUs;
		private final Integer indexx;
		public TimeIndices(Long presentationTimeUs, Integer indexx) {
			this.presentationTimeUs = presentationTimeUs;
			this.indexx = indexx;
		}
		@Override
		public int compareTo(TimeIndices o) {
			return this.presentationTimeUs.compareTo(o.presentationTimeUs);
		}
		@Override
		public String toString()
		{
			return "[" + presentationTimeUs + "]";
		}
	}

	/**
	 * Stores when an input buffer was queued; getDuration gives the nanoseconds elapsed since
	 * then.
	 */
	static class MonitorPacket {
		private final long queuedAtNs;
		private final int inputIndex;

		public MonitorPacket(long queuedAtNs, int inputIndex) {
			this.queuedAtNs = queuedAtNs;
			this.inputIndex = inputIndex;
		}

		public long getDuration(long nowNs) {
			return nowNs - queuedAtNs;
		}
		public int getInputIndex() {
			return inputIndex;
		}
	}

	/**
	 * Only logs the AVC decoders the device offers; the decoder itself is chosen later in
	 * setupDecoder.
	 */
	public AVCDecoderThread(GenericExtractor extractor, int trackNumber, TimeReferenceClock clock, Surface surface,
							boolean lowLatencyMode, boolean playImmediately, int instanceCounter) throws UnexpectedArgumentException
	{
		super(extractor, trackNumber, clock, lowLatencyMode, playImmediately, instanceCounter);
		showUdpTimeouts = false;
		Log.d(TAG, "creating " + TAG + " lowLatencyMode=" + lowLatencyMode + " playImmediately=" + playImmediately + " instanceCounter=" + instanceCounter);
		MediaCodecList codlist = new MediaCodecList(MediaCodecList.ALL_CODECS);
		for (MediaCodecInfo codec :  codlist.getCodecInfos()) {
			if (!codec.isEncoder()) {
				for (String type : codec.getSupportedTypes()) {
					if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
						Log.i(TAG, "codec:" + codec.getName() + ",MIME=" + type );
					}
				}
			}
		}

		mSurface = surface;

		setName(TAG);
	}

	/**
	 * One pass of the input loop: it blocks until the codec offers an input buffer, then copies
	 * the next sample into it. While a read yields no data, it polls every 10 ms until data
	 * arrives or the thread is interrupted or paused. An IllegalStateException is only printed, so
	 * the loop goes on; an InterruptedException ends the loop; any other exception shuts the
	 * player down.
	 */
	private void onInputBufferAvailableThread() throws InterruptedException
	{
		if (!mPaused) {
			try {
				Integer index = mInputIndices.take();
				ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);
				int dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
				long sampleTimeUsPresentation = mExtractor.takeSampleTimeUs(mTrack);
				while (dataSize <= 0 && !mInterrupted && !mPaused) {
					Thread.yield();
					Thread.sleep(10);
					if (!mPaused) {
						dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
						sampleTimeUsPresentation = mExtractor.takeSampleTimeUs(mTrack);
					}
					if (dataSize < 0) {
						Log.e(TAG, "onInputBufferAvailable takeSampleData returns value < 0: dataSize=" + dataSize);
						mConnectionTimeout++;
					}
				}
				// Counted for every taken input index, including the ones that end up not queued
				// below.
				mFramesFromGStreamer++;
				if (mClock != null) {
					// For example, a sample time of 2500000 µs gives 2500 ms; in low-latency mode
					// the newest time the extractor holds for this track is used instead.
					long realTimeMs = sampleTimeUsPresentation / 1000L;
					if (mLowLatencyMode) {
						// peak data
						realTimeMs = mExtractor.peakTailPTS(mTrack) / 1000L;
					}
					mClock.setTimeBase(this, realTimeMs);
				}
				if (!mInterrupted && (dataSize > 0)) {
					// Recorded before queueing, so the entry already exists when the codec's
					// output callback for this timestamp tries to remove it.
					mMonitorPackets.put(sampleTimeUsPresentation, new MonitorPacket(System.nanoTime(), index));
					mDecoder.queueInputBuffer(index, 0, dataSize, sampleTimeUsPresentation, 0);
					// The extractor moves to the next sample only after this one has been handed
					// to the codec.
					mExtractor.advance(mTrack);
				} else {
					Log.e(TAG, "No queueInputBuffer");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.e(TAG, "onInputBufferAvailable was interrupted while it was processing. " + e);
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				setInterrupted(true);
			}
		} else {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.e(TAG, "onInputBufferAvailable was interrupted while it was sleeping. " + e);
				throw e;
			}
		}
	}

	/**
	 * One pass of the output loop. A frame is shown at once when playImmediately is set or the
	 * clock reports no wait. It is scheduled when the wait is positive and below 1000 ms plus the
	 * decoder buffer time. Any other frame is dropped, which covers late frames (negative wait)
	 * and frames too far ahead.
	 */
	private void onOutputBufferAvailableThread() throws InterruptedException
	{
		if (!mPaused) {
			try {
				TimeIndices timeIndices = mOutputIndices.take();
				int index = timeIndices.indexx;
				long sampleTimeMsPresentation = timeIndices.presentationTimeUs / 1000L;
				long timeToWait = mClock.getTimeToWaitForPresentationTimeMs(this, sampleTimeMsPresentation);
				if (mPlayImmediately || timeToWait == 0) {
					mDecoder.releaseOutputBuffer(index, true);
					return;
				}
				if (timeToWait > 0 && timeToWait < (1000 + mClock.getDecoderBufferMs())) {
					// render at the presentation time, sleeping most of the wait beforehand
					long renderTimeNS = System.nanoTime() + (timeToWait * 1000 * 1000);
					if (timeToWait >= 100) {
						Thread.sleep(timeToWait - 30);
					}
					if (timeToWait < 40) {
						Log.d(TAG, "maybe this frame comes to late. timeToWait=" + timeToWait);
					}
					mDecoder.releaseOutputBuffer(index, renderTimeNS);
				} else {
					mFramesDroped++;
					// Releasing without rendering returns the buffer to the codec so decoding can
					// go on.
					mDecoder.releaseOutputBuffer(index, false);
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
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.e(TAG, "onOutputBufferAvailable was interrupted while it was sleeping. " + e);
				throw e;
			}
		}
	}
	/**
	 * Runs on mCodecCallbackHT; the buffer callbacks only enqueue indices, so the codec thread
	 * never waits on the extractor or the clock.
	 */
	private class LoopingMediaCodecCallback extends MediaCodec.Callback
	{
		@Override
		public void onInputBufferAvailable(MediaCodec codec, final int index)
		{
			mInputIndices.add(index);
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec codec, final int index, final MediaCodec.BufferInfo info)
		{
			mOutputIndices.add(new TimeIndices(info.presentationTimeUs, index));
			mFramesDecoded++;
			mMonitorPackets.remove(info.presentationTimeUs);
		}

		/**
		 * Holding both locks keeps this teardown from interleaving with pausePlaying or
		 * resumePlaying; setInterrupted takes mLock again, which a ReentrantLock allows on the
		 * same thread.
		 */
		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e)
		{
			// Checked before taking the locks so that repeated errors after shutdown do not contend
			// with pausePlaying or resumePlaying.
			if (!mInterrupted) {
				mLock.lock();
				mCallbackLock.lock();
				try {
					Log.e(TAG, "MediaCodec encountered an error: " + e);
					setInterrupted(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					mCallbackLock.unlock();
					mLock.unlock();
				}
			}
		}

		/**
		 * Reports the decoded size from the codec's current output format to the listener. Because
		 * pause and resume hold mCallbackLock, a format change waits until a rebuild is finished.
		 * An IllegalStateException, such as from a codec that is already stopped, is ignored;
		 * other failures shut the player down.
		 */
		@Override
		public void onOutputFormatChanged(MediaCodec codec, final MediaFormat format)
		{
			Log.e(TAG, "onOutputFormatChanged");
			mCallbackLock.lock();
			try {
				Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
				Log.d(TAG, "New format " + format);
				if (!mInterrupted) {
					mMediaFormat = codec.getOutputFormat();
					int width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
					int height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
					if (mOnTrackPlayerThreadVideoSizeChanged != null) {
						mOnTrackPlayerThreadVideoSizeChanged.onTrackPlayerThreadVideoSizeChanged(width, height);
					}
				}
			} catch ( IllegalStateException e ) {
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
	 * Width and height default to 100 when the track format lacks them. This thread ends once the
	 * loops have started, and decoding continues on the loop threads and the codec callback
	 * thread. Any failure leads to setInterrupted(true).
	 */
	@Override
	public void run()
	{
		Log.e(TAG, "Starting " + TAG);

		try {
			TWMediaFormat mf = mExtractor.getMediaFormat(mTrack);

			MediaFormat codecFormat = MediaFormat.createVideoFormat(
					mf.getString(MediaFormat.KEY_MIME),
					mf.getInteger(MediaFormat.KEY_WIDTH, 100),
					mf.getInteger(MediaFormat.KEY_HEIGHT, 100));

			setExtraData(mf, codecFormat);

			if (!setupDecoder(codecFormat)) {
				Log.e(TAG, "failed to setup decoder, try to use OMX.google.h264.decoder");
				// setupDecoder keeps a codec that is already set, so this named software decoder
				// is configured with the same format.
				mDecoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
				setupDecoder(codecFormat);
			}
			Log.d(TAG, "use decoder " + mDecoder.getName());
			startBufferAvailableThreads();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setInterrupted(true);
		}
	}

	/**
	 * Starts separate input and output loop threads. Each loop runs until mInterrupted is set or
	 * the thread is interrupted while blocked in take() or sleep(). Synchronized with
	 * interruptBufferAvailableThreads, so a stop never quits a loop thread before its looper runs.
	 */
	private synchronized void startBufferAvailableThreads() {
		Log.e(TAG, "Starting startBufferAvailableThreads");
		// The video thread priority is requested only on Android P and later; earlier versions use
		// the default priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			mHtInput = new HandlerThread("VideoInputHandlerThread", Process.THREAD_PRIORITY_VIDEO);
		} else {
			mHtInput = new HandlerThread("VideoInputHandlerThread");
		}
		mHtInput.start();
		Handler handler = new Handler(mHtInput.getLooper());
		// The posted loop occupies the looper for the thread's lifetime, so quit() alone cannot
		// end it; the interrupt sent by interruptBufferAvailableThreads breaks take() or sleep()
		// and lets the looper exit.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Starting VideoInputHandlerThread");
				try {
					while (!mInterrupted) {
						onInputBufferAvailableThread();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "VideoInputHandlerThread was interrupted. " + e);
				}
				Log.e(TAG, "Stopping VideoInputHandlerThread");
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			mHtOutput = new HandlerThread("VideoOutputHandlerThread", Process.THREAD_PRIORITY_VIDEO);
		} else {
			mHtOutput = new HandlerThread("VideoOutputHandlerThread");
		}
		mHtOutput.start();
		Handler handler2 = new Handler(mHtOutput.getLooper());
		handler2.post(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Starting VideoOutputHandlerThread");
				try {
					while (!mInterrupted) {
						onOutputBufferAvailableThread();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "VideoOutputHandlerThread was interrupted. " + e);
				}
				Log.e(TAG, "Stopping VideoOutputHandlerThread");
			}
		});
	}

	/**
	 * The interrupt wakes a loop blocked in take() or sleep(), and quit() then lets the looper end
	 * so that join returns. A loop thread never joins itself: when setInterrupted is called from
	 * inside a loop after an exception, joining its own thread would never return.
	 */
	private synchronized void interruptBufferAvailableThreads() {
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
	 * Acts only on the first call with true; false or repeated calls do nothing. The loops are
	 * stopped before the codec, so no loop touches a stopped or released codec. The queued indices
	 * are cleared because they belong to the codec being stopped. The callback thread quits only
	 * after the codec is released.
	 */
	@Override
	public void setInterrupted(boolean interrupted)
	{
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
					mDecoder.release();
					Log.d(TAG, "did release decoder");
					mDecoder = null;
					mExtractor.dropSample(mTrack);
				}
			}
			mLock.unlock();
			if (mCodecCallbackHT != null) {
				mCodecCallbackHT.quitSafely();
				mCodecCallbackHT = null;
				mCodecCallbackHTHandler = null;
			}
		}
	}


	/**
	 * Does nothing without a codec. The queues are cleared because stop invalidates their indices;
	 * the codec object is kept, so resumePlaying finds it non-null and rebuilds it.
	 */
	@Override
	public void pausePlaying()
	{
		mLock.lock();
		mCallbackLock.lock();
		try {
			if (mDecoder != null) {
				interruptBufferAvailableThreads();
				mPaused = true;
				mOutputIndices.clear();
				mInputIndices.clear();
				mDecoder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mCallbackLock.unlock();
			mLock.unlock();
		}
	}

	/**
	 * The clock resync restarts timing after the pause. The old codec is released and set to null,
	 * so setupDecoder creates a new one instead of keeping it. mPaused is cleared last, so the new
	 * loops sleep in 10 ms steps until the codec is ready.
	 */
	@Override
	public void resumePlaying()
	{
		mLock.lock();
		mCallbackLock.lock();
		try {
			if (mClock != null) {
				mClock.forceResync();
			}
			if (mDecoder != null) {
				mInterrupted = false;
				TWMediaFormat mf = mExtractor.getMediaFormat(mTrack);
				MediaFormat codecFormat = MediaFormat.createVideoFormat(
						mf.getString(MediaFormat.KEY_MIME),
						mf.getInteger(MediaFormat.KEY_WIDTH, 100),
						mf.getInteger(MediaFormat.KEY_HEIGHT, 100));

				setExtraData(mf, codecFormat);
				mDecoder.release();
				mDecoder = null;
				setupDecoder(codecFormat);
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
	 * The callback object and its handler thread are created once and reused across rebuilds.
	 * setCallback comes before configure, as MediaCodec's asynchronous mode requires. Output goes
	 * to the Surface only if it is valid, otherwise to no surface. Returns false, with the codec
	 * released and null, when configure fails; a creation failure becomes a RuntimeException.
	 */
	private boolean setupDecoder(MediaFormat codecFormat) {
		String mimeType = mExtractor.getMediaFormat(mTrack).getString(MediaFormat.KEY_MIME);
		if (mLoopingMediaCodecCallback == null) {
			mLoopingMediaCodecCallback = new LoopingMediaCodecCallback();
		}
		if (mCodecCallbackHT == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				mCodecCallbackHT = new HandlerThread("VideoCodecCallbackThread", Process.THREAD_PRIORITY_VIDEO);
			} else {
				mCodecCallbackHT = new HandlerThread("VideoCodecCallbackThread");
			}
			mCodecCallbackHT.start();
		}
		if (mCodecCallbackHTHandler == null) {
			mCodecCallbackHTHandler = new Handler(mCodecCallbackHT.getLooper());
		}
		try {
			// a decoder already set by the caller is kept;
			// "auto" or no name lets the system pick a decoder for the mime type
			if (mDecoder != null) {
				Log.d(TAG, "keep decoder " + mDecoder.getName());
			} else if (Objects.equals(mDecoderName, "auto") ||
			mDecoderName == null || mDecoderName.isEmpty()) {
				mDecoder = MediaCodec.createDecoderByType(mimeType);
			} else {
				mDecoder = selectDecoderByName(mDecoderName);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mDecoder.setCallback(mLoopingMediaCodecCallback, mCodecCallbackHTHandler);

		mMediaFormat = codecFormat;

		RenderedListener listener = new RenderedListener();
		mDecoder.setOnFrameRenderedListener(listener, null);

		try {
			mDecoder.configure(codecFormat, mSurface != null && mSurface.isValid() ? mSurface : null, null, 0);
		} catch (Exception e) {
			Log.e(TAG, "failed to configure decoder " + e);
			mDecoder.release();
			mDecoder = null;
			return false;
		}
		mDecoder.start();
		return true;
	}

	/**
	 * Reads samples into a 1024-byte buffer and parses NAL headers from its whole backing array,
	 * returning the first SPS found. Samples without one are skipped and never decoded. The sample
	 * holding the SPS is not advanced past, so findPPS starts on it and finds a PPS carried in the
	 * same sample. Returns null on interrupt or end of source.
	 */
	private ByteBuffer findSPS()
	{
		ByteBuffer inputBuffer = ByteBuffer.allocate(1024);
		try {
			while (!mInterrupted) {
				int dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
				if (dataSize > 0) {
					ArrayList<NALHeader> headers = NALHeader.initAndParseMultiHeadersFromBytes(inputBuffer.array());
					for (int i = 0; i < headers.size(); i++) {
						if (headers.get(i).isSPS()) {
							Log.e(TAG, "did Find SPS with size: " + dataSize);

							return ByteBuffer.wrap(headers.get(i).getData());
						}
					}
				}
				// switch to next sample
				mExtractor.advance(mTrack);
			}
		}
		catch(EndOfSourceException | InterruptedException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like findSPS, but returns the first PPS, starting from the sample where findSPS
	 * stopped.
	 */
	private ByteBuffer findPPS()
	{

		ByteBuffer inputBuffer = ByteBuffer.allocate(1024);
		try {
			while (!mInterrupted) {
				int dataSize = mExtractor.takeSampleData(mTrack, inputBuffer, 0);
				if (dataSize > 0) {
					ArrayList<NALHeader> headers = NALHeader.initAndParseMultiHeadersFromBytes(inputBuffer.array());
					for (int i = 0; i < headers.size(); i++) {
						if (headers.get(i).isPPS()) {
							Log.e(TAG, "did Find PPS with size: " + dataSize);
							return ByteBuffer.wrap(headers.get(i).getData());
						}
					}
				}
				mExtractor.advance(mTrack);
			}
		}
		catch(EndOfSourceException | InterruptedException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies csd-0, csd-1 and so on from the track format until the first missing key; for
	 * example, a track with csd-0 and csd-1 ends with next at 2 and nothing is scanned. Only when
	 * there is no csd at all are SPS and PPS set as csd-0 and csd-1, and only if both exist.
	 */
	private void setExtraData(TWMediaFormat mf, MediaFormat codecFormat)
	{
		int next = 0;
		boolean doBreak = true;
		while (doBreak) {
			ByteBuffer buffer = mf.getByteBuffer("csd-" + next);
			if (buffer != null) {
				codecFormat.setByteBuffer("csd-" + next, mf.getByteBuffer("csd-" + next));
				next++;
				doBreak = true;
			} else {
				doBreak = false;
			}
		}
		if (next == 0) {
			ByteBuffer sps = mSps;
			ByteBuffer pps = mPps;
			// If either one is missing, both are scanned again from the stream.
			if (sps == null || pps == null) {
				sps = findSPS();
				pps = findPPS();
			}
			if (sps != null && pps != null) {
				mSps = sps;
				mPps = pps;
				codecFormat.setByteBuffer("csd-0", sps);
				codecFormat.setByteBuffer("csd-1", pps);
			}
		}
	}
}
