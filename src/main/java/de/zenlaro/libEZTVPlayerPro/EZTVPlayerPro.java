package de.zenlaro.libEZTVPlayerPro;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import de.zenlaro.libEZTVPlayerPro.exceptions.EZTVPlayerProMediaExtractionErrorException;
import de.zenlaro.libEZTVPlayerPro.exceptions.EZTVPlayerProMediaExtractionMessageException;
import de.zenlaro.libEZTVPlayerPro.exceptions.NullContextException;
import de.zenlaro.libEZTVPlayerPro.exceptions.UnsupportedSourceAddressException;
import de.zenlaro.libEZTVPlayerPro.util.EZTVPlayerProListener;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import de.zenlaro.mediaextractor.GStreamerExtractor.GStreamerExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.StreamingStats;
import de.zenlaro.mediaextractor.exceptions.ExtractorDataSourceTimeoutException;
import de.zenlaro.mediaextractor.exceptions.ExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorErrorException;
import de.zenlaro.mediaextractor.exceptions.GenericExtractorMessageException;
import de.zenlaro.mediaextractor.exceptions.NativeMediaPlayerError;
import de.zenlaro.mediaextractor.exceptions.PreperationInterruptedException;
import de.zenlaro.mediaextractor.exceptions.UninitializedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SDPFactory;
import net.sourceforge.jsdp.SDPParseException;
import net.sourceforge.jsdp.SessionDescription;

/**
 * Player facade that runs a GStreamer-based extractor on a background thread and renders through a
 * PlayerHolder. Listener callbacks are posted to the Handler created in the constructor, so they
 * arrive on the thread that built this object, which therefore needs a Looper.
 */
public class EZTVPlayerPro implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        PlayerHolder.OnPlayerHolderVideoSizeChangedListener,
        PlayerHolder.OnPlayerHolderMessageListener,
        GenericExtractor.GenericExtractorListener {
    /**
     * Listener that informs about video streaming state changes.
     * EZTVPlayerProListener provides more detailed information about the video.
     *
     */
    static public abstract class VideoListener {
        /**
         * Called when the playback is started or resumed.
         */
        public  void onVideoStarted() {}

        /**
         * Called when the playback is paused.
         */
        public void onVideoStopped() {}
    };

    /**
     * Result of the multicast availability check.
     */
    public enum MulticastAvailability {
        MulticastAvailability_probablyAvailable,
        MulticastAvailability_probablyUnavailable,
        MulticastAvailability_availabilityUnknown
    }

    /**
     * An enumeration representing the current state of the EZTVPlayerPro object.
     *
     */
    public enum PlayerState {
        /**
         * IDLE is the initial state of the EZTVPlayerPro object. Setting the data source will put it
         * in INITIALIZED state.
         */
        IDLE,
        /**
         * When a the datasource is set with EZTVPlayerPro.setDataSourceUrl() or EZTVPlayerPro.setDataSourceSdp() the state is
         * INITIALIZED.
         */
        INITIALIZED,
        /**
         * A none paused playback is executed in this state.
         */
        PLAYING,
        /**
         * A paused playback is executed in this state.
         */
        PAUSE,
        PREPARING,
        PREPARED,
        /**
         * Whenever an error occurs, the player puts itself in ERROR state.
         */
        ERROR
    }

    /**
     * Thrown when a method is called while the player is in a wrong state.
     * The datasource can only be set in PlayerState.IDLE and must be set before starting the playout.
     *
     */
    public static class IllegalEZTVPlayerProStateException extends Exception {

        private static final long serialVersionUID = 1L;
        public IllegalEZTVPlayerProStateException(String detailMessage) {
            super(detailMessage);
        }
    }

	private final int cMAX_DECODER_BUFFER = 2000;
	private final int cMIN_DECODER_BUFFER = 200;
	private final int cINIT_DECODERBUFFER = 500;
	private int mDecoderBuffer = cINIT_DECODERBUFFER;
	/**
	 * This field is static, so one VideoListener is shared by every EZTVPlayerPro instance.
	 * setVideoListener replaces it for all of them.
	 */
	static VideoListener mVideoListener;
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth = -1;
	private int mVideoHeight = -1;
	private boolean mStopped = false;


	private boolean mUseDeviceDecoderIfPossible = false;

	private boolean mPlayImmediately = false;
	private int mTimeoutMillis;

    private String mEncryptionInitializationVector;
    private String mEncryptionPassword;
    private EncryptionType mEncryptionType;

	private final Handler mNotifyHandler;
	private final boolean mLowLatencyMode;
	private EZTVPlayerProListener mEZTVPlayerProListener;
	private final Context mContext;

	private SessionDescription mSessionDescription;
	private String mSourceAddress;
	private URI mUri;
	private File mTempSdpFile;

	private PlayerState mPlayerState;
	/**
	 * This counts every constructed instance and is never decremented. The current value is passed
	 * to each new PlayerHolder.
	 */
	private static int mInstanceCounter = 0;

	private PlayerHolder mPlayerHolder;
	private GenericExtractor mMediaExtractor;

	private Map<String, String> mPreferredDevice = new HashMap<String, String>();
    private Surface mSurface;

    public static final String TAG = "EZTVPlayerPro";

	/**
	 * Use this method to determine if the device probably supports multicast.
	 * The check looks for /proc/net/igmp.
	 */
	public static MulticastAvailability isMulticastAvailable() {
		// The file is only checked for existence. A SecurityException or any other failure yields
		// availabilityUnknown.
		try {
			File file = new File("/proc/net/igmp");
			if (file.exists()) {
				return MulticastAvailability.MulticastAvailability_probablyAvailable;
			} else {
				return MulticastAvailability.MulticastAvailability_probablyUnavailable;
			}
		} catch (Exception e) {
			return MulticastAvailability.MulticastAvailability_availabilityUnknown;
		}
	}

	/**
     * Use setting if low latency should be used or not.
     *
     * @param context context object
     * @param lowLatencyMode If set to true low latency mode is used
     * @throws NullContextException thrown when context is null
     */
    public EZTVPlayerPro(Context context, boolean lowLatencyMode) throws NullContextException {
        if (context == null) {
            mPlayerState = PlayerState.ERROR;
            throw new NullContextException("Context must not be null");
        }

        Log.d(TAG, "Initializing " + TAG + " version " + EZTVPlayerPro.getVersionString() + " with VIMediaExtractor version " + GenericExtractor.getVersionString());
        mPlayerState = PlayerState.IDLE;
        mContext = context;
        mNotifyHandler = new Handler();
        mLowLatencyMode = lowLatencyMode;
        mInstanceCounter++;
    }

    /**
	 * Create an EZTVPlayerPro object. Low latency mode is enabled by default.
	 * @param context Your application context
	 * @throws NullContextException Thrown when context is null
	 */
	public EZTVPlayerPro(Context context) throws NullContextException {
		if (context == null) {
			mPlayerState = PlayerState.ERROR;
			throw new NullContextException("Context must not be null");
		}

		Log.d(TAG, "Initializing " + TAG + " version " + EZTVPlayerPro.getVersionString() + " with VIMediaExtractor version " + GenericExtractor.getVersionString());
		mPlayerState = PlayerState.IDLE;
		mContext = context;
		mNotifyHandler = new Handler();
		mLowLatencyMode = true;
		mInstanceCounter++;
	}

	/**
	 * Returns the current EZTVPlayerProState state
	 * @return PlayerState
	 */
	public PlayerState getPlayerState() {
		// INITIALIZED, PREPARING and PREPARED are reported as PLAYING
		switch(mPlayerState) {
		case IDLE:
			return mPlayerState;
		case ERROR:
			return mPlayerState;
		case INITIALIZED:
			return PlayerState.PLAYING;
		case PAUSE:
			return PlayerState.PAUSE;
		case PLAYING:
			return mPlayerState;
		case PREPARED:
			return PlayerState.PLAYING;
		case PREPARING:
			return PlayerState.PLAYING;
		default:
			return PlayerState.IDLE;
		}
	}

	/**
	 * @param sourceAddress Specify your source via URI e.g. udp://, rtsp://, rtp://, file:// etc.
	 * @throws UnsupportedSourceAddressException Thrown if the URL is wrong or the URL is not supported
	 * @throws IllegalEZTVPlayerProStateException Thrown if the datasource is set while the player is not in PlayerState.IDLE
	 */
	public void setDataSourceUrl(String sourceAddress) throws UnsupportedSourceAddressException, IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.IDLE) {
			throw new IllegalEZTVPlayerProStateException("EZTVPlayerPro.setDataSource(String sourceAddress) must be called in PlayerState.IDLE only. Current State: " + mPlayerState);
		}
		try {
			mSourceAddress = sourceAddress;
			mUri = new URI(mSourceAddress);
            // Only udp, rtsp, rtp, http, https, file and srt are accepted, and the comparison is
            // case-sensitive. A rejected scheme leaves the state at IDLE, but a syntax error moves
            // it to ERROR.
            if (mUri.getScheme() == null || ! (mUri.getScheme().equals("udp") || mUri.getScheme().equals("rtsp") || mUri.getScheme().equals("rtp") || mUri.getScheme().equals("http") || mUri.getScheme().equals("file") || mUri.getScheme().equals("https") || mUri.getScheme().equals("srt"))) {
				throw new UnsupportedSourceAddressException(UnsupportedSourceAddressException.UnsupportedReason.UNSUPPORTED_PROTOCOL);
			}
		} catch (URISyntaxException e) {
			mPlayerState = PlayerState.ERROR;
			throw new UnsupportedSourceAddressException(UnsupportedSourceAddressException.UnsupportedReason.MALFORMED_URL);
		}
		mPlayerState = PlayerState.INITIALIZED;
	}

	/**
	 * Sets the data source from an SDP description
	 * @param sdp string
	 * @throws IllegalEZTVPlayerProStateException
	 * @throws UnsupportedSourceAddressException
	 */
	public void setDataSourceSdp(String sdp) throws IllegalEZTVPlayerProStateException, UnsupportedSourceAddressException {
		if (mPlayerState != PlayerState.IDLE) {
			throw new IllegalEZTVPlayerProStateException("EZTVPlayerPro.setDataSource(SessionDescription sessionDescription) must be called in PlayerState.IDLE only. Current State: " + mPlayerState);
		}
		try {
			SessionDescription sessionDescription = SDPFactory.parseSessionDescription(sdp);

			if(sessionDescription.getMediaDescriptionsCount() > 0 && sessionDescription.getMediaDescriptions()[0].getMedia().getProtocol().equals("RTP/AVP")) {
				File tempSdpFile;
				tempSdpFile = File.createTempFile("temp", ".sdp", mContext.getCacheDir());
				mTempSdpFile = tempSdpFile;

				FileOutputStream fileOutputStream = new FileOutputStream(tempSdpFile);
				Log.d(TAG, "writing: " + sdp);
				fileOutputStream.write(sdp.getBytes());
				fileOutputStream.close();

				mUri = new URI("file://" + tempSdpFile.getAbsolutePath());
			} else {
				mSessionDescription = sessionDescription;
			}
		} catch (SDPParseException | IOException | URISyntaxException e) {
			e.printStackTrace();
			throw new UnsupportedSourceAddressException(UnsupportedSourceAddressException.UnsupportedReason.MALFORMED_SDP);
		}
		mPlayerState = PlayerState.INITIALIZED;
	}

    /**
     * Set decryption parameters.
     * @param encryptionInitializationVector
     * @param encryptionPassword
     * @param encryptionType
     * @throws IllegalEZTVPlayerProStateException
     */
	public void setDecryptionParams(String encryptionInitializationVector, String encryptionPassword,
                                    EncryptionType encryptionType) throws IllegalEZTVPlayerProStateException {
		// Decryption parameters must be set before the data source, because the data source moves
		// the player out of IDLE.
		if (mPlayerState != PlayerState.IDLE) {
			throw new IllegalEZTVPlayerProStateException("EZTVPlayerPro.setDecryptionParams(" +
                    "String encryptionInitializationVector, " +
                    "String encryptionPassword," +
                    "Crypto.EncryptionType encryptionType) must be called in PlayerState.IDLE only. " +
                    "Current State: " + mPlayerState);
		}

		mEncryptionInitializationVector = encryptionInitializationVector;
        mEncryptionPassword = encryptionPassword;
        mEncryptionType = encryptionType;
	}

	/**
	 * Sets the device decoder buffer
	 * @param milliseconds size of the buffer, values above 2000ms are limited to 2000ms
	 * @throws IllegalArgumentException
	 */
	public void setDecoderBufferMs(int milliseconds) throws IllegalArgumentException {
		// Only the upper bound is applied. For example, 5000 becomes 2000, while 50 stays 50 even
		// though it is below cMIN_DECODER_BUFFER. A running PlayerHolder gets the new value at
		// once, and later holders get it in privatePlay().
		mDecoderBuffer = Math.min(milliseconds, cMAX_DECODER_BUFFER);

		if(mPlayerHolder != null) {
			mPlayerHolder.setDecoderBufferMs(mDecoderBuffer);
		}
	}

	/**
	 * Start the stream. Before starting the stream a playable source must be set via setDatasource()
	 * @throws IllegalEZTVPlayerProStateException
	 */
	public void play() throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.INITIALIZED) {
			throw new IllegalEZTVPlayerProStateException("play() can not be called if the datasource is not set. Use setDataSource(...) first.");
		}

		// The VideoListener is told playback started as soon as the preparation thread is
		// launched, before the stream is actually prepared.
		mStopped = false;
		prepareAsync();

		if (mVideoListener != null) {
			mVideoListener.onVideoStarted();
		}
	}

    /**
     * Pauses the playback
     * @throws IllegalEZTVPlayerProStateException
     */
	public void pause() throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.PLAYING) {
			throw new IllegalEZTVPlayerProStateException("pause() can not be called if the player is not playing.");
		}
		mPlayerHolder.pause();
		mPlayerState = PlayerState.PAUSE;

		if (mVideoListener != null) {
			mVideoListener.onVideoStopped();
		}
	}

	/**
	 * Resumes a paused playback
	 * @throws IllegalEZTVPlayerProStateException
	 */
	public void resume() throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.PAUSE) {
			throw new IllegalEZTVPlayerProStateException("resume() can not be called if the player is not paused.");
		}
		mPlayerHolder.resume();
		mPlayerState = PlayerState.PLAYING;

		if (mVideoListener != null) {
			mVideoListener.onVideoStarted();
		}
	}

    /**
     * Gets the current position in Milliseconds of the running playback
     * @return Returns the current position
     * @throws IllegalEZTVPlayerProStateException
     */
	public long getCurrentPosition() throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.PLAYING && mPlayerState != PlayerState.PAUSE) {
			throw new IllegalEZTVPlayerProStateException("getCurrentPosition() can not be called if the player is not playing.");
		}

		return mPlayerHolder.getCurrentPosition();
	}

    /**
     * Gets the duration of the running playback
     * @return Returns the duration
     * @throws IllegalEZTVPlayerProStateException
     */
	public long getDuration() throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.PLAYING && mPlayerState != PlayerState.PAUSE) {
			throw new IllegalEZTVPlayerProStateException("getDuration() can not be called if the player is not playing.");
		}
		return mMediaExtractor.getDuration();
	}

	/**
	 * Gets a stats object about the stream
	 * @return current stats
	 * @throws IllegalEZTVPlayerProStateException
	 */
	public StreamingStats getStreamingStats() throws IllegalEZTVPlayerProStateException {
		// Stats are available only while PLAYING, not while paused, unlike the position and
		// duration calls.
		if (mPlayerState != PlayerState.PLAYING) {
			throw new IllegalEZTVPlayerProStateException("getStreamingStats() can not be called if the player is not playing.");
		}
		return mMediaExtractor.getStreamingStats();
	}

	/**
	 * Determines if the stream is seekable
	 * @return true if seekable false if stream is not seekable
	 */
	public boolean isSeekable() {
		if ( mMediaExtractor != null) {
			return mMediaExtractor.isSeekable();
		}
		return false;
	}

	/**
	 * Seeks to the specified time position.
	 * @param positionMs The offset in milliseconds from the start to seek to
	 * @throws IllegalEZTVPlayerProStateException
	 */
	public void seek(long positionMs) throws IllegalEZTVPlayerProStateException {
		if (mPlayerState != PlayerState.PLAYING && mPlayerState != PlayerState.PAUSE) {
			throw new IllegalEZTVPlayerProStateException("seek() can not be called if the player is not playing.");
		}

		// getDuration() is called only for logging and throws in the same states as this method.
		Log.e(TAG, "seek to ms: " + positionMs + ", duration: " + getDuration());
		mMediaExtractor.seek(positionMs);
		Log.e(TAG, "seek end");
	}

	/**
	 * Returns the width of the video.
	 * @return the width of the video, or -1 if the width has not been
	 * determined yet. The EZTVPlayerProListener.onVideoSizeChanged() callback
	 * can be registered to receive a notification when video dimensions
	 * is known or updated.
	 */
	public int getVideoWidth() {
		// A MediaPlayer, if present, is asked directly. Otherwise the last size from the extractor
		// or the PlayerHolder is returned, or -1 before any size is known.
		if (mMediaPlayer != null) {
			return mMediaPlayer.getVideoWidth();
		}
		return mVideoWidth;
	}

	/**
	 * Returns the height of the video.
	 * @return the height of the video, or -1 if the height has not been
	 * determined yet. The EZTVPlayerProListener.onVideoSizeChanged() callback
	 * can be registered to receive a notification when video dimensions
	 * is known or updated.
	 */
	public int getVideoHeight() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getVideoHeight();
		}
		return mVideoHeight;
	}

	/**
	 * Returns null until play() has produced a PlayerHolder, and again after stop().
	 */
	public ArrayList<StreamInfo> getPlayedBackStreamInfo() {
		if (mPlayerHolder != null) {
			return mPlayerHolder.getPlayedBackStreamInfo();
		}
		return null;
	}

	/**
	 * Stops the current stream. If a datasource has been set, the object state reverts to
	 * PlayerState.INITIALIZED after calling stop();
	 */
	public synchronized void stop() {
		mStopped = true;

        // The state goes back to INITIALIZED only if a URL, a URI or a kept session description exists,
        // so play() can be called again without setting the source anew. With no source the state
        // is left unchanged.
        if (mSourceAddress != null || mSessionDescription != null || mUri != null) {
			mPlayerState = PlayerState.INITIALIZED;
		}

		if (mPlayerHolder != null) {
			mPlayerHolder.release();
			mPlayerHolder = null;
		}

		if(mMediaExtractor != null) {
			mMediaExtractor.stop();
            mMediaExtractor = null;
		}

		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "failed to stop mediaplayer");
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Stops the playback and resets the player to PlayerState.IDLE, clearing the datasource.
	 * It is considered good practice to call release() in your onDestroy() of an Activity
	 */
	public void release() {
		// The state is set to IDLE and all sources are cleared before stop() runs. stop() then
		// finds no source, leaves the state at IDLE, and a new data source can be set.
		mPlayerState = PlayerState.IDLE;

		mSourceAddress = null;
		mSessionDescription = null;
		mUri = null;

		stop();

		if (mTempSdpFile != null) {
			mTempSdpFile.delete();
			mTempSdpFile = null;
		}
	}

	/**
	 * Prefer a specific decoder
	 * @param mime mime type of the stream
	 * @param decoderName name of the decoder (e.g. OMX.SEC.hevc.dec)
	 */
	public void setPreferredDevice(String mime, String decoderName) {
		// Later calls for the same MIME type replace the earlier decoder name. The map is handed
		// to every PlayerHolder created afterwards.
		mPreferredDevice.put(mime, decoderName);
	}

	private void prepareAsync() {
		mPlayerState = PlayerState.PREPARING;

		// Preparation blocks on extractor start-up, so it runs on its own thread. State fields are
		// then written from both this thread and the caller's thread.
		Thread mPrepareAsyncThread = new Thread() {
			public void run() {
				Log.e(TAG, "Starting prepareAsync");
				try {
					// A URI takes precedence over a session description. setDataSourceUrl and the
					// RTP/AVP SDP path both set mUri.
					if (mUri != null) {
						GStreamerExtractor mGStreamerExtractor = new GStreamerExtractor(mContext);

						// Decryption is configured only when the type is not UNENCRYPTED and both
						// the password and the IV were given. Otherwise the stream is opened
						// without decryption parameters.
						if ( mEncryptionType != EncryptionType.UNENCRYPTED && mEncryptionPassword != null && mEncryptionInitializationVector != null) {
                            mGStreamerExtractor.setDecryptionParams(mEncryptionType.getEncryptionValue(), mEncryptionPassword, mEncryptionInitializationVector);
						}

						mGStreamerExtractor.setDataSource(mUri);
						// A timeout of 0 or less leaves the extractor's own default in place.
						if (mTimeoutMillis > 0) {
							mGStreamerExtractor.setTimeoutMillis(mTimeoutMillis);
						}
						startExtractor(mGStreamerExtractor);
					} else if (mSessionDescription != null) {
						// Construct UDP/RTP url; the last media description decides
						String mimediaSourceAddress = mSessionDescription.getConnection().getAddress();

						String mediaSourceUrl = null;

						for (MediaDescription md : mSessionDescription.getMediaDescriptions()) {
							int port = md.getMedia().getPort();
							String mediaType = md.getMedia().getProtocol().toLowerCase(Locale.getDefault());

							if (mediaType.equals("udp")) {
								mediaSourceUrl = "udp://" + mimediaSourceAddress + ":" + port;
							} else if (mediaType.equals("rtp/avp")) {
								mediaSourceUrl = "rtp://" + mimediaSourceAddress + ":" + port;
							} else {
								mediaSourceUrl = null;
							}
						}

						GStreamerExtractor mGStreamerExtractor = new GStreamerExtractor(mContext);
                        if ( mEncryptionType != EncryptionType.UNENCRYPTED && mEncryptionPassword != null && mEncryptionInitializationVector != null) {
                            mGStreamerExtractor.setDecryptionParams(mEncryptionType.getEncryptionValue(), mEncryptionPassword, mEncryptionInitializationVector);
                        }
						mGStreamerExtractor.setDataSource(URI.create(mediaSourceUrl));
						if (mTimeoutMillis > 0) {
							mGStreamerExtractor.setTimeoutMillis(mTimeoutMillis);
						}
						startExtractor(mGStreamerExtractor);
					} else {
						privateOnError(new UnsupportedSourceAddressException(UnsupportedSourceAddressException.UnsupportedReason.UNSUPPORTED_PROTOCOL));
					}
				} catch (Exception e) {
					e.printStackTrace();
					privateOnError(e);
					EZTVPlayerPro.this.stop();
				}
				Log.e(TAG, "Stopping prepareAsync");
			}
		};
		mPrepareAsyncThread.start();
	}


	/**
	 * A PlayerHolder is created only when an extractor exists. A NoTracksFoundException from it
	 * puts the player into ERROR through privateOnError.
	 */
	private void privatePlay() {
		try {
			if (mPlayerState != PlayerState.PLAYING) {
				if (mMediaExtractor != null) {
					mPlayerHolder = new PlayerHolder(mMediaExtractor, mSurface, mUseDeviceDecoderIfPossible, mLowLatencyMode, mPlayImmediately, mInstanceCounter, mPreferredDevice);
					mPlayerHolder.setOnViedeoSizeChangedListener(this);
					mPlayerHolder.setMessageListener(this);
					mPlayerHolder.setDecoderBufferMs(mDecoderBuffer);
				}

                if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				mPlayerState = PlayerState.PLAYING;
			}
		} catch (NoTracksFoundException e) {
			e.printStackTrace();
			privateOnError(e);
		}
	}

	/**
	 * The extractor is stored and the listener is attached before start(), so errors raised during
	 * start reach this object. The first track whose MIME type starts with "video" supplies the
	 * initial size. Width and height default to -1 when the format lacks them.
	 */
	private void startExtractor(GenericExtractor genericExtractor) throws ExtractorDataSourceTimeoutException, UninitializedException, PreperationInterruptedException, ExtractorErrorException {
		synchronized (this) {
			if (mStopped) {
				genericExtractor.release();
				return;
			}
			mMediaExtractor = genericExtractor;
		}
		genericExtractor.setGenericExtractorListenerListener(this);
		genericExtractor.start();

		int videoStreamIdx = -1;

		for (int i = 0; i < genericExtractor.getTrackCount(); i++) {
			if (genericExtractor.getMimeType(i).startsWith("video")) {
				videoStreamIdx = i;
				break;
			}
		}

		if (videoStreamIdx >= 0) {
			// The video resolution might change later on; the PlayerHolder reports such changes
			// via onPlayerHolderVideoSizeChanged().
			setVideoWidthHeight(genericExtractor.getMediaFormat(videoStreamIdx).getInteger("width", -1), genericExtractor.getMediaFormat(videoStreamIdx).getInteger("height", -1));
		}

		privateOnPrepared();
	}

	private void setVideoWidthHeight(final int width, final int height) {
		mVideoWidth = width;
		mVideoHeight = height;

		if (mNotifyHandler != null) {
			mNotifyHandler.post(new Runnable() {
				public void run()
				{
					// The size is read again when the Runnable runs, so a newer size may be
					// delivered. mEZTVPlayerProListener must be set before playback starts, or
					// this throws.
					mEZTVPlayerProListener.onVideoSizeChanged(getVideoWidth(), getVideoHeight());
				}
			});
		}
	}

	private synchronized void privateOnPrepared() {
		Log.d(TAG, "privateOnPrepared");
		// If stop() ran while preparation was in progress, the player is not started and onStarted
		// is not posted.
		if (!mStopped) {
			mPlayerState = PlayerState.PREPARED;
			privatePlay();
		}

		if (mNotifyHandler != null && !mStopped) {
			mNotifyHandler.post(new Runnable() {
				public void run()
				{
					mEZTVPlayerProListener.onStarted();
				}
			});
		}
	}

	/**
	 * The listener is notified asynchronously, but the ERROR state is set immediately. Errors
	 * after stop() change the state without being reported.
	 */
	private void privateOnError(final Exception exception) {
		if (mNotifyHandler != null && !mStopped) {
			mNotifyHandler.post(new Runnable() {
				public void run()
				{
					mEZTVPlayerProListener.onError(exception);
				}
			});
		}
		// Once in ERROR, play(), pause() and the setters all throw until release() returns the
		// player to IDLE.
		mPlayerState = PlayerState.ERROR;
	}

    private void privateOnMessage(final EZTVPlayerProMediaExtractionMessageException message) {
        if (mNotifyHandler != null && !mStopped) {
            mNotifyHandler.post(new Runnable() {
                public void run()
                {
                    mEZTVPlayerProListener.onMessage(message);
                }
            });
        }
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		privateOnPrepared();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		privateOnError(new NativeMediaPlayerError("Internal MediaPlayer Error. What: " + what + " extra: " + extra));
		// Returning false tells MediaPlayer the error was not handled, so its completion listener
		// is invoked as well.
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.e(TAG,"onVideoSizeChanged!");
		Log.d(TAG, "MediaPlayer onVideoSizeChanged width: " + width + " height: " + height);
		if (mNotifyHandler != null) {
			mNotifyHandler.post(new Runnable() {
				public void run()
				{
					mEZTVPlayerProListener.onVideoSizeChanged(getVideoWidth(), getVideoHeight());
				}
			});
		}
	}

	@Override
	public void onPlayerHolderVideoSizeChanged(int width, int height) {
		// The stored size is updated before posting so getVideoWidth()/getVideoHeight() return it
		// inside the callback.
		mVideoWidth = width;
		mVideoHeight = height;
		Log.e(TAG,"onVideoSizeChanged!");
		Log.d(TAG, "MediaPlayer onVideoSizeChanged width: " + width + " height: " + height);
		if (mNotifyHandler != null) {
			mNotifyHandler.post(new Runnable() {
				public void run()
				{
					mEZTVPlayerProListener.onVideoSizeChanged(getVideoWidth(), getVideoHeight());
				}
			});
		}
	}

	@Override
	public void onPlayerHolderMessage(int what, String message) {
		privateOnMessage(new EZTVPlayerProMediaExtractionMessageException(what + ":" + message, what));
	}

	@Override
	public void onGStreamerError(GenericExtractorErrorException exception) {
		privateOnError(new EZTVPlayerProMediaExtractionErrorException(exception.getMessageCode() + ":" + exception.getMessage(), exception.getMessageCode()));
	}

	@Override
	public void onGStreamerMessage(GenericExtractorMessageException message) {
        privateOnMessage(new EZTVPlayerProMediaExtractionMessageException(message.getMessage(), message.getMessageCode()));
	}

	/**
	 * Get the current EZTVPlayerPro library version
	 * @return A string with the version
	 */
	public static String getVersionString() {
		return "8.3.0.3-d526a70.80300003";
	}

	/**
	 * Provide a listener that will inform about receiving  video.
	 * @param mVideoListener A class implementing VideoListener.
	 */

	public static void setVideoListener(VideoListener mVideoListener) {
		EZTVPlayerPro.mVideoListener = mVideoListener;
	}

	/**
	 * Returns the decoder buffer in Milliseconds.
	 * @return decoders buffer
	 */
	public int getDecoderBufferMs() {
		return mDecoderBuffer;
	}

	/**
	 * Returns the maximum allowed decoder buffer in Milliseconds.
	 * @return maximum allowed decoders buffer
	 */
	public int getMaxDeocderBuffer() {
		return cMAX_DECODER_BUFFER;
	}

	/**
	 * Returns the minimum allowed decoder buffer in Milliseconds.
	 * @return minimum allowed decoders buffer
	 */
	public int getMinDeocderBuffer() {
		return cMIN_DECODER_BUFFER;
	}

	/**
	 * Provide a EZTVPlayerProListener to this EZTVPlayerPro object.
	 * You must set a EZTVPlayerProListener prior to calling any
	 * datasource or playback methods.
	 * @param eztvPlayerProListener
	 */
	public void setEZTVPlayerProListener(EZTVPlayerProListener eztvPlayerProListener) {
		this.mEZTVPlayerProListener = eztvPlayerProListener;
	}

	/**
	 * Specify this parameter for low latency playback.
	 * @param mPlayImmediately specify if the video should be played immediately
	 */
	public void setPlayImmediately(boolean mPlayImmediately) {
		this.mPlayImmediately = mPlayImmediately;
	}

    /**
     *
     * @param surface The renderer surface typically a SurfaceView or a TextureView
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
	 * Specify the timeout
	 * @param timeoutMillis specify the timeout in milliseconds, specifying 0 will disable the timeout completely.
	 */
	public void setTimeoutMillis(int timeoutMillis) {
		this.mTimeoutMillis = timeoutMillis;
	}

    /**
     * Whenever possible use the device hardware decoders
     * @param mUseDeviceDecoderIfPossible specify if the EZTVPlayerPro should use the hardware decoders
     */
	public void setUseDeviceDecoderIfPossible(boolean mUseDeviceDecoderIfPossible) {
		this.mUseDeviceDecoderIfPossible = mUseDeviceDecoderIfPossible;
	}

    /**
     * Determines if the EZTVPlayerPro uses the hardware decoders whenever possible
     * @return shallUseDeviceDecoderIfPossible
     */
	public boolean shallUseDeviceDecoderIfPossible() {
		return mUseDeviceDecoderIfPossible;
	}
}
