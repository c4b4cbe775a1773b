/*
 * Sets up one playback session from a GenericExtractor. It sorts track MIME types into AVC, HEVC,
 * AAC and AC3 lists, then starts one decoder thread for the first track of each kind, and all of
 * these threads share one TimeReferenceClock. An audio thread becomes the clock master when one
 * exists, otherwise the video thread does. Video-size and message callbacks from the threads are
 * passed on to listeners set through setters. pause and resume fan out to each live thread, and
 * release interrupts the threads and drops them, after which pause and resume do nothing.
 */
package de.zenlaro.libEZTVPlayerPro;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import de.zenlaro.libEZTVPlayerPro.PlayerThreads.AACDecoderThread2;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.AC3DecoderThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.AC3SoftwareDecoderThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.AVCDecoderThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.DecodedFrame;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.HEVCDecoderThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.HEVCHardwareDecoderThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.TrackPlayerThread;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.YUVRenderThread;
import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class PlayerHolder implements TrackPlayerThread.OnTrackPlayerThreadVideoSizeChanged, TrackPlayerThread.OnTrackPlayerThreadMessage {
    public static final String TAG = "PlayerHolder";
    private int mInstanceCounter;

    /**
     * Logs every codec on the device, encoders included, with its supported types. The hardware
     * flag is read only on API 29+; below that it is always logged as false.
     */
    public void listAllCodec() {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo info : mci) {
            String name = info.getName();
            String[] supportedTypes = info.getSupportedTypes();
            Boolean isHardwareAccelerated = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isHardwareAccelerated = info.isHardwareAccelerated();
            } 
            Log.d("CodecList", "Codec Name: " + name + " supported types: " + Arrays.asList(supportedTypes) + " HW:" + isHardwareAccelerated);
        }
    }
    
    /**
     * At most one thread of each kind. A field stays null when its track kind is absent (or its
     * setup threw), and release sets it back to null.
     */
    private AACDecoderThread2 mAACDecoderThread;
    private AVCDecoderThread mAVCThread;
    private HEVCDecoderThread mHevcThread;
    private YUVRenderThread mYUVRenderThread;
    private HEVCHardwareDecoderThread mHevcHardwareThread;
    private AC3DecoderThread mAC3DecoderThread;
    /**
     * Shared by every decoder thread. The constructor picks its master thread, and later setups
     * overwrite earlier ones.
     */
    private final TimeReferenceClock mClock;
    /**
     * Filled in setup order (AVC, HEVC, AAC, AC3), with one entry per thread that got past its
     * setup block.
     */
    private final ArrayList<StreamInfo> mStreamInfos;

    /**
     * Only HEVC looks at useDeviceDecoderIfPossible. lowLatencyMode, playImmediately and
     * instanceCounter are passed unchanged to every thread. Threads start before the constructor
     * returns, so listeners set afterwards miss any earlier callbacks.
     */
    @SuppressLint("NewApi")
    public PlayerHolder(GenericExtractor ge, Surface surface, boolean useDeviceDecoderIfPossible, boolean lowLatencyMode, boolean playImmediately, int instanceCounter, Map<String, String> preferedMimeDecoderMap) throws NoTracksFoundException {
        listAllCodec();
        mStreamInfos = new ArrayList<>();
        this.mInstanceCounter = instanceCounter;
        mClock = new TimeReferenceClock();
        int trackCount = ge.getTrackCount();
        Log.d(TAG, "trackCount: " + trackCount);
        // Only a negative count throws. Zero tracks skips the loop, so no thread starts and the
        // StreamInfo list stays empty.
        if(trackCount < 0) {
            throw new NoTracksFoundException();
        }
        List<Integer> audioAacTracks = new ArrayList<>();
        List<Integer> audioAc3Tracks = new ArrayList<>();
        List<Integer> videoAvcTracks = new ArrayList<>();
        List<Integer> videoHevcTracks = new ArrayList<>();
        /**
         * The Track Type determines the decoder thread to be started once a track has been selected
         */
        for (int i = 0; i < trackCount; i++) {
            String trackMimeType = ge.getMimeType(i);
            // The selected codec is only logged and has no effect on which decoder thread is
            // created.
            MediaCodecInfo mci = selectCodec(trackMimeType);
            if(mci != null) {
                Log.i(TAG, "mci: " + mci.getName());
            } else {
                Log.i(TAG, "no codec found for mime: " + trackMimeType);
            }
            // MIME strings are matched exactly and case-sensitively, unlike the codec scans. Three
            // AC3/E-AC3 variants share one list, and unknown types are ignored.
            switch (trackMimeType) {
            case "video/avc":
                videoAvcTracks.add(i);
                break;
            case "audio/mp4a-latm":
                audioAacTracks.add(i);
                break;
            case "video/hevc":
                videoHevcTracks.add(i);
                break;
            case "audio/x-eac3":
            case "audio/x-ac3":
            case "audio/ac3":
                audioAc3Tracks.add(i);
                break;
            default:
                break;
            }
        }

        // Only the first AVC track is played; any further AVC tracks are ignored.
        if(videoAvcTracks.size() > 0 && mAVCThread == null) {
            try {
                int videoAvcTrackNumber = videoAvcTracks.get(0);
                mAVCThread = new AVCDecoderThread(ge, videoAvcTrackNumber, mClock, surface, lowLatencyMode, playImmediately, instanceCounter);
                mAVCThread.setOnTrackPlayerThreadVideoSizeChanged(this);
                mAVCThread.setOnTrackPlayerThreadMessage(this);
                // Video is the clock master only when there is no audio track of either kind.
                // Otherwise the audio blocks below replace the master.
                if(audioAacTracks.size() == 0 && audioAc3Tracks.size() == 0) {
                    mClock.setMasterTrackPlayerThread(mAVCThread);
                }
                ge.subscribeTrack(videoAvcTracks.get(0));
                if(preferedMimeDecoderMap != null && !preferedMimeDecoderMap.isEmpty()) {
                    // Preferred names are applied only on API 24+, where Map.getOrDefault exists.
                    // On older devices setDecoderByName is never called. The containsKey check
                    // means the "auto" default is not what gets passed.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if(preferedMimeDecoderMap.containsKey("video/avc")) {
                            mAVCThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("video/avc", "auto"));
                        }
                    }
                }
                mAVCThread.start();
                String mimeType = ge.getMimeType(videoAvcTracks.get(0));
                // Arguments are the MIME type, not audio, and device decoder in use.
                StreamInfo si = new StreamInfo(mimeType, false, true);
                mStreamInfos.add(si);
            } catch (UnexpectedArgumentException e) {
                e.printStackTrace();
            }
        }
        if(videoHevcTracks.size() > 0) {
            try {

                // Bounded hand-off of at most 5 decoded frames between the software HEVC decoder
                // and the YUV render thread.
                ArrayBlockingQueue<DecodedFrame> hevcQueue = new ArrayBlockingQueue<>(5);
				// Without the device decoder, HEVC is decoded in software and drawn through a
				// separate render thread; otherwise a hardware decoder renders straight to the
				// surface.
				if(!useDeviceDecoderIfPossible) {
                	mYUVRenderThread = new YUVRenderThread(mClock, hevcQueue, surface);
                	mHevcThread = new HEVCDecoderThread(ge, videoHevcTracks.get(0), hevcQueue, mClock, lowLatencyMode, playImmediately, instanceCounter);
                	mHevcThread.setOnTrackPlayerThreadVideoSizeChanged(this);
                	mHevcThread.setOnTrackPlayerThreadMessage(this);
                	ge.subscribeTrack(videoHevcTracks.get(0));
                	if(preferedMimeDecoderMap != null && !preferedMimeDecoderMap.isEmpty()) {
                    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        	if(preferedMimeDecoderMap.containsKey("video/hevc")) {
                            	mHevcThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("video/hevc", "auto"));
                        	}
                    	}
                	}
                	// The decoder and the render thread share hevcQueue, and both must be running
                	// for frames to reach the surface.
                	mHevcThread.start();
                	mYUVRenderThread.start();
                	String mimeType = ge.getMimeType(videoHevcTracks.get(0));
                	// Recorded as not using the device decoder, because this is the software path.
                	StreamInfo si = new StreamInfo(mimeType, false, false);
                	mStreamInfos.add(si);
                	if(audioAacTracks.size() == 0 && audioAc3Tracks.size() == 0) {
                    	mClock.setMasterTrackPlayerThread(mHevcThread);
                    	// The render thread gets the HEVC thread as its time reference only in the
                    	// video-only case.
                    	mYUVRenderThread.setTimeReferenceMasterObject(mHevcThread);
                	}
				} else {
					int videoHevcTrackNumber = videoHevcTracks.get(0);
					mHevcHardwareThread = new HEVCHardwareDecoderThread(ge, videoHevcTrackNumber, mClock, surface, lowLatencyMode, playImmediately, instanceCounter);
					mHevcHardwareThread.setOnTrackPlayerThreadVideoSizeChanged(this);
					mHevcHardwareThread.setOnTrackPlayerThreadMessage(this);
					ge.subscribeTrack(videoHevcTracks.get(0));
					if(preferedMimeDecoderMap != null && !preferedMimeDecoderMap.isEmpty()) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							if(preferedMimeDecoderMap.containsKey("video/hevc")) {
								mHevcHardwareThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("video/hevc", "auto"));
							}
						}
					}
					mHevcHardwareThread.start();
					String mimeType = ge.getMimeType(videoHevcTracks.get(0));
					// The hardware path reports the device decoder in use, so it matches the AVC
					// entry.
					StreamInfo si = new StreamInfo(mimeType, false, true);
					mStreamInfos.add(si);
					if(audioAacTracks.size() == 0 && audioAc3Tracks.size() == 0) {
						mClock.setMasterTrackPlayerThread(mHevcHardwareThread);
					}
				}
            } catch (UnexpectedArgumentException e) {
                e.printStackTrace();
            }
        }
        if(audioAacTracks.size() > 0 && mAACDecoderThread == null) {
            try {
                int audioAacTrackNumber = audioAacTracks.get(0);
                mAACDecoderThread = new AACDecoderThread2(ge, audioAacTrackNumber, mClock, lowLatencyMode, playImmediately,instanceCounter);
                // The AAC thread is registered for resync notifications and is made clock master
                // unconditionally, which overrides any video master set above.
                mClock.addResyncObserver(mAACDecoderThread);
                mClock.setMasterTrackPlayerThread(mAACDecoderThread);
                mAACDecoderThread.setOnTrackPlayerThreadMessage(this);
                if(preferedMimeDecoderMap != null && !preferedMimeDecoderMap.isEmpty()) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if(preferedMimeDecoderMap.containsKey("audio/mp4a-latm")) {
                            mAACDecoderThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("audio/mp4a-latm", "auto"));
                        }
                    }
                }
                mAACDecoderThread.start();
                ge.subscribeTrack(audioAacTracks.get(0));
                String mimeType = ge.getMimeType(audioAacTracks.get(0));
                StreamInfo si = new StreamInfo(mimeType, true, true);
                mStreamInfos.add(si);
            } catch (UnexpectedArgumentException e) {
                e.printStackTrace();
            }
        }
        // Runs after the AAC block, so when both audio kinds exist the AC3 thread ends up as clock
        // master. Both audio threads are still started.
        if(audioAc3Tracks.size() > 0 && mAC3DecoderThread == null) {
            try {
                // Uses the device-decoder thread if any decoder declares one of the three types,
                // and falls back to the software subclass otherwise. Example: a device with only
                // an "audio/ac3" decoder gets AC3DecoderThread.
                if(hasDecoder("audio/eac3-joc") || hasDecoder("audio/ac3") || hasDecoder("audio/eac3")) {
                    int ac3TrackNumber = audioAc3Tracks.get(0);
                    mAC3DecoderThread = new AC3DecoderThread(ge, ac3TrackNumber, mClock, lowLatencyMode, playImmediately, instanceCounter);
                } else {
                    int ac3TrackNumber = audioAc3Tracks.get(0);
                    mAC3DecoderThread = new AC3SoftwareDecoderThread(ge, ac3TrackNumber, mClock, lowLatencyMode, playImmediately,instanceCounter);
                }
                mClock.addResyncObserver(mAC3DecoderThread);
                mClock.setMasterTrackPlayerThread(mAC3DecoderThread);
                mAC3DecoderThread.setOnTrackPlayerThreadMessage(this);
                // Rescans the codec list with the same test, so preferred names are applied only
                // to the device-decoder thread.
                if(hasDecoder("audio/eac3-joc") || hasDecoder("audio/ac3") || hasDecoder("audio/eac3")) {
                    if (preferedMimeDecoderMap != null && !preferedMimeDecoderMap.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Lookup order is audio/ac3, then audio/eac3-joc, then audio/eac3. The
                            // first key present in the map wins.
                            if (preferedMimeDecoderMap.containsKey("audio/ac3")) {
                                mAC3DecoderThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("audio/ac3", "auto"));
                            } else if(preferedMimeDecoderMap.containsKey("audio/eac3-joc"))  {
                                mAC3DecoderThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("audio/eac3-joc", "auto"));
                            } else if(preferedMimeDecoderMap.containsKey("audio/eac3")) {
                                mAC3DecoderThread.setDecoderByName(preferedMimeDecoderMap.getOrDefault("audio/eac3", "auto"));
                            }
                        }
                    }
                }
                mAC3DecoderThread.start();
                ge.subscribeTrack(audioAc3Tracks.get(0));
                String mimeType = ge.getMimeType(audioAc3Tracks.get(0));
                // Reported as using the device decoder only when the software thread was not chosen.
                StreamInfo si = new StreamInfo(mimeType, true, !(mAC3DecoderThread instanceof AC3SoftwareDecoderThread));
                mStreamInfos.add(si);
            } catch (UnexpectedArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if any non-encoder codec lists mime, compared case-insensitively. The hardware
     * preference inside changes which codec is held, not the result.
     */
    public Boolean hasDecoder(String mime) {
        MediaCodecInfo sel = null;
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo info : mci) {
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mime)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.d(TAG, "codec " + info.getName() + " would support " + mime+ " HW:"+(info.isHardwareAccelerated() ? "yes" : "no"));
                        } else {
                            Log.d(TAG, "codec " + info.getName() + " would support " + mime);
                        }
                        if (sel == null)
                            sel = info;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if(info.isHardwareAccelerated()) {
                                sel = info;
                            }
                        }
                    }
                }
            }
        }
        return sel != null;
    }

    /**
     * Only sets each thread's interrupt flag and drops the reference; it does not wait for the
     * threads to end. After this, pause and resume find no threads, while getCurrentPosition still
     * reads the clock.
     */
    public void release() {
        if (mHevcThread != null) {
            mHevcThread.setInterrupted(true);
            mHevcThread = null;
        }
        if (mYUVRenderThread != null) {
            mYUVRenderThread.setInterrupted(true);
            mYUVRenderThread = null;
        }
        if (mAVCThread != null) {
            mAVCThread.setInterrupted(true);
            mAVCThread = null;
        }
        if (mHevcHardwareThread != null) {
            mHevcHardwareThread.setInterrupted(true);
            mHevcHardwareThread = null;
        }
        if (mAACDecoderThread != null) {
            mAACDecoderThread.setInterrupted(true);
            mAACDecoderThread = null;

        }
        if (mAC3DecoderThread != null) {
            mAC3DecoderThread.setInterrupted(true);
            mAC3DecoderThread = null;
        }
    }

    /**
     * Passes the value to the shared clock. The declared IllegalArgumentException can only come
     * from that call.
     */
    public void setDecoderBufferMs(int decoderBufferMs) throws IllegalArgumentException {
        if (mClock != null) {
            mClock.setDecoderBufferMs(decoderBufferMs);
        }
    }

    /**
     * Reads the shared clock, which follows whichever thread was made master.
     */
    public long getCurrentPosition() {
        return mClock.getCurrentPosition();
    }

    /**
     * Returns null when no decoder lists the type. Its only caller uses the result for logging.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecInfo sel = null;
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo info : mci) {
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.d(TAG, "codec " + info.getName() + " would support " + mimeType + " HW:"+(info.isHardwareAccelerated() ? "yes" : "no"));
                        } else {
                            Log.d(TAG, "codec " + info.getName() + " would support " + mimeType);
                        }
                        // The first match is kept, but on API 29+ each later hardware-accelerated
                        // match replaces it, so the last hardware match wins. Example: software A,
                        // hardware B, hardware C gives C; below API 29 it gives A.
                        if (sel == null)
                            sel = info;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if(info.isHardwareAccelerated()) {
                                sel = info;
                            }
                        }
                    }
                }
            }
        }
        if(sel != null) {
            Log.d(TAG, "select " + sel.getName());
        }
        return sel;
    }

    /**
     * Only the video threads register this callback. Events are dropped when no listener is set.
     */
    @Override
    public void onTrackPlayerThreadVideoSizeChanged(int width, int height) {
        if(mOnViedeoSizeChangedListener != null) {
            mOnViedeoSizeChangedListener.onPlayerHolderVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onTrackPlayerThreadMessage(int code, String msg) {
        Log.e(TAG, "got message "+msg);
        if(mOnMessageListener != null) {
            Log.e(TAG, "with code "+code);
            mOnMessageListener.onPlayerHolderMessage(code, msg);
        }
    }

    /**
     * Pauses audio first, then video. The YUV render thread is not paused here.
     */
    public void pause() {
        if (mAACDecoderThread != null) {
            mAACDecoderThread.pausePlaying();
        }
        if (mAC3DecoderThread != null) {
            mAC3DecoderThread.pausePlaying();
        }
        if (mHevcThread != null) {
            mHevcThread.pausePlaying();
        }
        if (mHevcHardwareThread != null) {
            mHevcHardwareThread.pausePlaying();
        }
        if (mAVCThread != null) {
            mAVCThread.pausePlaying();
        }
        Log.d(TAG, "did pause");
    }

    /**
     * Resumes in the same audio-then-video order that pause uses.
     */
    public void resume() {
        Log.e(TAG, "resume");
        Log.e(TAG, "mClock.forceResync");
        if (mAACDecoderThread != null) {
            Log.e(TAG, "mAACDecoderThread.resumePlayin");
            mAACDecoderThread.resumePlaying();
        }
        if (mAC3DecoderThread != null) {
            Log.e(TAG, "mAC3DecoderThread.resumePlayin");
            mAC3DecoderThread.resumePlaying();
        }
        if (mHevcThread != null) {
            Log.e(TAG, "mHevcThread.resumePlaying");
            mHevcThread.resumePlaying();
        }
        if (mHevcHardwareThread != null) {
            Log.e(TAG, "mHevcHardwareThread.resumePlaying");
            mHevcHardwareThread.resumePlaying();
        }
        if (mAVCThread != null) {
            Log.e(TAG, "mAVCThread.resumePlaying");
            mAVCThread.resumePlaying();
        }
        Log.d(TAG, "Did end resume in PlayerHolder");
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect it.
     */
    public ArrayList<StreamInfo> getPlayedBackStreamInfo() {
        return mStreamInfos;
    }
    
    public interface OnPlayerHolderMessageListener {
        public void onPlayerHolderMessage(int code, String msg);
    }
    
    private OnPlayerHolderMessageListener mOnMessageListener;
    
    /**
     * Set after construction; a message that arrives earlier is only logged.
     */
    public void setMessageListener(OnPlayerHolderMessageListener listener) {
        this.mOnMessageListener = listener;
    }

    public interface OnPlayerHolderVideoSizeChangedListener {
        public void onPlayerHolderVideoSizeChanged(int width, int height);
    }

    private OnPlayerHolderVideoSizeChangedListener mOnViedeoSizeChangedListener;

    /**
     * Set after construction; a size change that arrives earlier is dropped.
     */
    public void setOnViedeoSizeChangedListener(OnPlayerHolderVideoSizeChangedListener listener) {
        this.mOnViedeoSizeChangedListener = listener;
    }

}
