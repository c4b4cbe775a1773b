/*
 * Wraps a native streaming library, loaded once as "jwrapper", behind the ZixiOutput interface. It
 * opens either a protocol-id-0 session (optionally bonded across several network interfaces and
 * optionally with an RTMP forward) or a direct RTMP push, sends encoded video and audio frames to
 * it, and reports connection events. Open, close, interface updates and reconnects are queued as
 * messages to ZixiFeederHandler on a private HandlerThread, so native connect, disconnect and
 * reconnect run one at a time in call order. Frame sends and status queries call native code
 * directly on the caller's thread through the shared zixiPtr handle. Events reach the listener
 * through Dispatcher, which posts them to the thread that called create.
 */
package com.velnorel.onairsdk.output.zixi;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnorel.onairsdk.ZixiError;
import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.output.ZixiOutput;
import com.velnorel.onairsdk.settings.VideoSettings;
import com.velnorel.onairsdk.settings.ZixiSettings;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public class ZixiFeederOutput implements ZixiOutput {

    /**
     * Calls the native query directly rather than reading the cached RTMP_STATS_ARRAY_SIZE, so it
     * is only usable once the library has loaded, that is when create has returned a non-null
     * instance; the same holds for the two sizes below.
     */
    public static int rtmpStatsArraySize() {
        return ZixiFeederOutput.zixiGetRtmpStatsArraySize();
    }
    public static int zixiStatsArraySize() {
        return ZixiFeederOutput.zixiGetRawStatsArraySize();
    }
    public static int ipAddrRawSize() {
        return ZixiFeederOutput.zixiGetRawIpArraySize();
    }

    /**
     * Returns the dotted version built in the static block, or a fixed failure text when the
     * library could not be loaded.
     */
    public static String getZixiVersion() {
        if (HAVE_NATIVE) {
            return ZIXI_CORE_VERSION;
        } else {
            return "Failed to load zixi core!!!";
        }
    }


    /**
     * Buffer sizes are read from the native side once at class load and are all set to 0 if
     * loading fails.
     */
    private static int RAW_STATS_ARRAY_SIZE;

    private static int FILE_TRANSFER_STATS_ARRAY_SIZE;
    private static int RTMP_STATS_ARRAY_SIZE;
    private static int IP_ADDR_RAW_SIZE;
    /**
     * Both finals are assigned exactly once, at the end of the static block, after the outcome of
     * loading is known.
     */
    private static final String ZIXI_CORE_VERSION;
    private static final boolean HAVE_NATIVE;

    static {
        Log.d(ZixiFeederOutput.TAG, "static initialize - started");

        // Start from the failure values so that any exception thrown below leaves the class in the
        // "no native" state, with version "ERROR".
        String core_ver = ZixiFeederOutput.ERROR_VERSION;
        boolean have_native = false;
        try {
            System.loadLibrary("jwrapper");
            Log.d(ZixiFeederOutput.TAG, "loaded core lib");

            // Native static init runs before any other native query, so the version and size
            // lookups that follow see an initialised library.
            ZixiFeederOutput.zixiStaticInit();
            core_ver = ZixiFeederOutput.initVersion();
            ZixiFeederOutput.initStatisticArraySizes();
            have_native = true;
            Log.d(ZixiFeederOutput.TAG, "static initialize - done OK");
        } catch (Throwable t) {
            have_native = false;
            RAW_STATS_ARRAY_SIZE = FILE_TRANSFER_STATS_ARRAY_SIZE = RTMP_STATS_ARRAY_SIZE = IP_ADDR_RAW_SIZE = 0;
        }
        ZIXI_CORE_VERSION = core_ver;
        HAVE_NATIVE = have_native;
        Log.i(ZixiFeederOutput.TAG, "Zixi core version " + ZIXI_CORE_VERSION);
    }

    private static void initStatisticArraySizes() {
        RAW_STATS_ARRAY_SIZE = ZixiFeederOutput.zixiGetRawStatsArraySize();
        FILE_TRANSFER_STATS_ARRAY_SIZE = ZixiFeederOutput.zixiGetFileTransferStatsArraySize();
        RTMP_STATS_ARRAY_SIZE = ZixiFeederOutput.zixiGetRtmpStatsArraySize();
        IP_ADDR_RAW_SIZE = ZixiFeederOutput.zixiGetRawIpArraySize();
    }

    @SuppressLint("DefaultLocale")
    private static String initVersion() {
        int[] version = new int[ZixiFeederOutput.zixiGetVersionArraySize()];
        int ret = ZixiFeederOutput.zixiVersion(version);
        // Any non-zero return from the native call is treated as failure and yields ERROR_VERSION.
        if (ret == 0) {
            return String.format("%d.%d.%d.%d", version[0], version[1], version[2], version[3]);
        } else {
            return ERROR_VERSION;
        }
    }


    /**
     * Native calls take each string together with its length; a null string is passed with length
     * 0 instead of throwing.
     */
    static private int strlen(String str) {
        return str != null ? str.length() : 0;
    }


    /**
     * The only way to build an instance; it returns null when the native library is unavailable,
     * so callers must check the result before use.
     */
    public static ZixiFeederOutput create(ZixiFeederEvents events, ZixiLogEvents logEvents) {
        return ZixiFeederOutput.HAVE_NATIVE ? new ZixiFeederOutput(events, logEvents) : null;
    }

    /**
     * Log output goes only to the supplied ZixiLogEvents; when none was given, messages are
     * dropped.
     */
    private void logMessage(final int level, final String message) {
        if (logEvents != null)
            logEvents.logMessage(level, TAG, message);
    }


    private ZixiFeederOutput(ZixiFeederEvents events, ZixiLogEvents logEvents) {
        // The listener is held weakly, so this output does not keep it alive; once it is
        // collected, events are silently dropped.
        this.eventsHandler = new WeakReference<>(events);
        this.logEvents = logEvents;
        // Handler() binds to the Looper of the thread running create, so every listener callback
        // is delivered on that thread, and create must be called from a thread that has a Looper.
        this.dispatcher = new Dispatcher(new Handler());
        this.connectionType = UNINIT;
        disconnectedLock = new Object();
        this.reconnecting = false;
        this.notifiedDisconnection = false;
        this.active = false;
        this.localNics = null;
    }


    @Override
    public boolean open(Object config) {
        boolean ret = false;
        if (config instanceof ZixiSettings) {
            this.ttlVideoFrames = 0;
            this.ttlAudioFrames = 0;
            ZixiSettings settings = (ZixiSettings) config;
            // The thread and handler must exist before the message can be posted; they are created
            // on the first open and again on an open that follows a close.
            maybeInitHandler();
            handler.open(settings);
            ret = true;
        }
        return ret;
    }

    private void maybeInitHandler() {
        if (this.backThread == null) {
            this.logMessage(Log.DEBUG, "maybeInitHandler -> creating back thread");
            this.backThread = new HandlerThread("ZixiFeeder");
            this.backThread.start();
        }
        if (this.handler == null || this.handler.getLooper() != this.backThread.getLooper()) {
            this.logMessage(Log.DEBUG, "maybeInitHandler -> creating handler");
            // getLooper waits until the HandlerThread has prepared its Looper, so the handler is
            // bound to the back thread and its messages run there in FIFO order.
            this.handler = new ZixiFeederHandler(this.backThread.getLooper());
        }
    }

    @Override
    public void close() {
        logMessage(Log.INFO, "close");
        if (handler != null) {
            handler.close();
        }
        if (backThread != null) {
            // quitSafely lets the queued close run before the thread ends; the join keeps a later
            // open, on a new thread, from connecting before this disconnect has finished.
            backThread.quitSafely();
            try {
                backThread.join();
            } catch (InterruptedException ignored) {
            }
            backThread = null;
        }
    }


    @Override
    public void videoFrame(byte[] buf, int size, long pts, long dts) {
        int ret;
        synchronized (nativeLock) {
            ret = zixiSendVideoFrame(zixiPtr, buf, size, pts, dts);
        }
        // -4: the connection pipe was closed
        if (ret == -4) {
            // Only return code -4 starts recovery; every other result is ignored here.
            maybeStartReconnection();
        }
    }

    @Override
    public void audioFrame(byte[] buf, int size, long pts) {
        int ret;
        synchronized (nativeLock) {
            ret = zixiSendAudioFrame(zixiPtr, buf, size, pts);
        }
        if (ret == -4) {
            this.maybeStartReconnection();
        }
    }

    /**
     * Double-checked flag: the unlocked test keeps the per-frame cost low, and the re-test under
     * disconnectedLock ensures that when video and audio fail together only one reconnect is
     * queued and one onReconnecting is sent.
     */
    private void maybeStartReconnection() {
        if (!this.notifiedDisconnection) {
            boolean notify = false;
            synchronized (disconnectedLock) {
                if (!this.notifiedDisconnection) {
                    logMessage(Log.WARN, "maybeStartReconnection -> reconnecting!");
                    this.notifiedDisconnection = true;
                    this.reconnecting = true;
                    notify = true;
                    // Queued while still holding the lock, so the flags and the queued retry are
                    // set together before another sender can see notifiedDisconnection.
                    handler.reconnect();
                }
            }
            // The listener notification is posted after the lock is released, so listener work
            // never runs under disconnectedLock.
            if (notify) {
                logMessage(Log.DEBUG, "maybeStartReconnection -> reconnecting dispatch");
                dispatcher.onReconnecting();
                logMessage(Log.DEBUG, "maybeStartReconnection -> reconnecting dispatch done");
            }
        }
    }

      @Override
    public void videoHeadersChanged(byte[] vps, byte[] sps, byte[] pps) {
        logMessage(Log.INFO, "videoHeadersChanged");
        // A non-null pps selects the two-header case, with sps and pps passed as they are;
        // otherwise sps alone carries all parameter sets and a null second buffer of size 0 is
        // passed.
        if (pps != null) {
            logMessage(Log.DEBUG, "videoHeadersChanged - H264 |sps| = " + sps.length + " |pps| = " + pps.length);
            synchronized (nativeLock) {
                zixiSetSpsPps(zixiPtr, sps, sps.length, pps, pps.length);
            }
        } else {
            logMessage(Log.DEBUG, "videoHeadersChanged - HEVC |v/s/pps| = " + sps.length);
            synchronized (nativeLock) {
                zixiSetSpsPps(zixiPtr, sps, sps.length,null, 0);
            }
        }
    }

    @Override
    public int updateLocalNics(String[] bondingNics) {
        handler.updateLocalNics(bondingNics);
        return 0;
    }

    @Override
    public int checkStatus(long[] status_snapshot, byte[] rtmp_stats) {
        synchronized (nativeLock) {
            return ZixiFeederOutput.zixiCheckStatus(zixiPtr, status_snapshot, status_snapshot.length, rtmp_stats, rtmp_stats.length);
        }

    }

    @Override
    public int nicsCount() {
        return localNics != null ? localNics.length : 0;
    }

    @Override
    public int  checkBondStatus(int linkIndex, long[] raw_link_stats, byte[] ip_list) {
        // Returns 0 without touching native code when there is no interface list or no open
        // session (zixiPtr 0).
        synchronized (nativeLock) {
            return localNics != null && zixiPtr != 0 ? ZixiFeederOutput.zixiCheckBondStatus(zixiPtr, linkIndex, raw_link_stats, raw_link_stats.length, ip_list) : 0;
        }

    }

    private void handleUpdateLocalNics(String[] localNics) {
        // Updates arriving while no session is open are dropped, so both the stored list and the
        // native list change only while connected.
        if (zixiPtr != 0) {
            this.localNics = localNics;
            ZixiFeederOutput.zixiUpdateLocalNics(zixiPtr, localNics, localNics.length);
        }
    }


    /**
     * Runs on the back thread; it picks one of four open paths from the protocol id and the file
     * settings.
     */
    private void handleOpen(final ZixiSettings settings) {
        logMessage(Log.INFO, "handleOpen");
        // protocol 0 is Zixi, anything else is RTMP
        if (settings.protocol.protocolId == 0) {
            // For protocol 0, no fileSettings means a live session; storeAndForward true selects
            // store-and-forward, and any other fileSettings selects file transfer.
            if (settings.server.fileSettings == null) {
                logMessage(Log.INFO, "handleOpen - zixi");
                handleOpenZixiOut(settings);
            } else if (settings.server.fileSettings.storeAndForward) {
                logMessage(Log.INFO, "handleOpen - store and forward");
                handleOpenStoreAndForward(settings);
            } else {
                logMessage(Log.INFO, "handleOpen - file transfer");
                handleOpenFileTransfer(settings);
            }
        } else {
            logMessage(Log.INFO, "handleOpen - rtmp");
            handleOpenRtmpOut(settings);
        }
        logMessage(Log.INFO, "handleOpen - done");
    }


    /**
     * Runs on the back thread. For the file-based types the native handle is left as it is; every
     * other type, including UNINIT, is disconnected and reset.
     */
    private void handleClose() {
        logMessage(Log.INFO, "handleClose");
        if (this.connectionType != ZIXI_FILE_STORE_AND_FORWARD && this.connectionType != ZIXI_FILE_TRANSFER) {
            logMessage(Log.DEBUG, "handleClose - native");

            synchronized (nativeLock) {
                ZixiFeederOutput.zixiDisconnect(this.zixiPtr);
                // Resetting the handle to 0 makes later nic updates and bond status queries skip
                // native calls.
                this.zixiPtr = 0;
            }
            this.connectionType = UNINIT;

            logMessage(Log.DEBUG, "handleClose - native - done");
        }

        logMessage(Log.DEBUG, "handleClose - done");
    }

    /**
     * Runs on the back thread, either from the first queued reconnect or from its own delayed
     * retry.
     */
    private void handleReconnect() {
        logMessage(Log.INFO, "handleReconnect");
        int ret;
        // Only the live session types are reconnected natively; for any other type ret is set to
        // -1 and the retry branch below is taken.
        if (this.connectionType == ZIXI_OUT || this.connectionType == ZIXI_OUT_RTMP_FWD ||
            this.connectionType == ZIXI_OUT_BONDEDED || this.connectionType == ZIXI_OUT_BONDEDED_RTMP_FWD ||
            this.connectionType == ZIXI_OUT_RTMP_NATIVE) {
            ret = ZixiFeederOutput.zixiReconnect(zixiPtr);
        } else {
            ret = -1;
        }
        // On success both flags are cleared under the same lock that set them, so the next -4 from
        // a frame send can start a new cycle.
        if (ret == 0) {
            synchronized (this.disconnectedLock) {
                this.reconnecting = false;
                this.notifiedDisconnection = false;
            }
            logMessage(Log.INFO, "handleReconnect - dispatching reconnected");
            dispatcher.onReconnected();
            logMessage(Log.DEBUG, "handleReconnect - dispatching reconnected - done");
        } else {
            logMessage(Log.DEBUG, "handleReconnect - failed " + ZixiError.toString(ret) + " retry in " + reconnectTimeout + " ms");
            // Re-queues itself after reconnectTimeout ms (1000 by default), so retries continue
            // one after another until one succeeds or a close removes the pending message.
            handler.sendEmptyMessageDelayed(ZixiFeederHandler.MSG_ID_RECONNECT, reconnectTimeout);
        }
    }

    //region private native methods

    private static native void zixiStaticInit();

    /**
     * Fills the supplied array with version parts and returns 0 on success.
     */
    private static native int zixiVersion(int[] version);

    private static native int zixiGetVersionArraySize();

    private static native int zixiGetRawStatsArraySize();

    private static native int zixiGetFileTransferStatsArraySize();

    private static native int zixiGetRtmpStatsArraySize();

    private static native int zixiGetRawIpArraySize();


    private static native int zixiSetPtsZeroRealTime(long zixiPtr, int enc_pts_msec, int dec_pts, int enc_real_time_msec, int dec_real_time_msec);

    private static native int zixiRtmpShouldDropRawFrame(long zixiPtr);

    private static native int zixiSendVideoFrame(long zixi_ptr, byte[] buf, int size, long pts, long dts);

    private static native int zixiSendAudioFrame(long zixi_ptr, byte[] buf, int size, long pts);

    private static native int zixiSetSpsPps(long zixi_ptr, byte[] sps, int sps_size, byte[] pps, int pps_size);

    private static native void zixiDisconnect(long zixiPtr);

    private static native int zixiCheckStatus(long zixiPtr, long[] status_snapshot, int status_snapshot_size, byte[] rtmp_stats, int rtmp_stats_size);

    private static native int zixiCheckBondStatus(long zixiPtr, int i, long[] status_snapshot, int status_snapshot_size, byte[] ip_list);

    private static native int zixiUpdateLocalNics(long zixiPtr, String[] nics, int nics_count);

    private static native long nativeGetFileSize(FileDescriptor fd);

    private static native int zixiFinalizeFile(long zixiPtr);

    /**
     * The long[] first argument is an out parameter through which the native side returns the new
     * session handle; every string is followed by its length as computed by strlen.
     */
    private static native int zixiConnect(
            long[] zixiPtr,
            String user_name, int user_name_length,
            String password, int password_length,
            int latency_ms, int zixi_port,
            String channel_name, int channel_name_length,
            String host_name, int host_name_length,
            String[] local_host_names, int local_host_names_size,
            String forward_app_name, int forward_app_name_length,
            String forward_url, int forward_url_length,
            int bitrate_kbps, int width, int height, int fps,
            boolean has_timecode, int audio_sample_rate, int bitrate,
            int h264_level, int h264_profile,
            ZixiFeederEvents events,
            boolean zixi_out,
            boolean video_hevc);

    private static native int zixiConnectRtmp(long[] zixiPtr,
                                              String stream_name, int stream_name_length,
                                              String url, int url_length,
                                              String password, int password_length,
                                              String user_name, int user_name_length,
                                              int bitrate_kbps, int width, int height, int fps,
                                              boolean has_timecode, int audio_sample_rate, int bitrate,
                                              int gop, int h264_level, int h264_profile,
                                              boolean is_rtmp, ZixiFeederEvents events,
                                              boolean hevc);

    private static native int zixiReconnect(long zixiPtr);

    private static native int zixiStoreAndForward(long[] zixiPtr, String channel_name, int channel_name_length,
                                                  String user_id, int user_id_length,
                                                  String client_id, int client_id_length,
                                                  int latency, int bandwidth, String remote_host, int remote_host_length,
                                                  String file_name, int file_name_length,
                                                  int file_index, int segment_count, int segment_duration_sec,
                                                  int gop_length, boolean video_present, boolean audio_present);

    private static native int zixiFileTransfer(long[] outPtr, String channel_name, int channel_name_length,
                                               String user_id, int user_id_length,
                                               String client_id, int client_id_length,
                                               int latency, int bandwidth, String remote_host, int remote_host_length,
                                               String file_name, int file_name_length, FileDescriptor fleDescriptor,
                                               boolean video_present, boolean audio_present, boolean delete_file);

    public static native int zixiGetH264ProfileLevel(byte[] video_buf, int video_buf_size, int[] sps_info);

    public static native int zixiGetHEVCProfileLevel(byte[] hevc_buf, int hevc_buf_size, int[] hevc_info);

    //endregion

    //region private - open

    private void handleOpenRtmpOut(ZixiSettings settings) {
        logMessage(Log.INFO, "handleOpenRtmpOut");

        // Width, height and fps sent to the native side come from the frame size preset, not from
        // any other field of the settings.
        ZixiCameraPreset preset = VideoSettings.PRESETS(settings.video.frameSizePreset);

        long[] zixi_ptr = new long[1];
        // Passes is_rtmp as true and uses settings.video.gop; an encoderType of 1 sets the final
        // hevc argument.
        int ret = zixiConnectRtmp(zixi_ptr,
                settings.rtmp.streamName, strlen(settings.rtmp.streamName),
                settings.rtmp.URL, strlen(settings.rtmp.URL),
                settings.rtmp.password, strlen(settings.rtmp.password),
                settings.rtmp.username, strlen(settings.rtmp.username),
                settings.video.bitrate, preset.width, preset.height, preset.fps,
                settings.video.timecodeInsertion,
                settings.audio.sampleRate, settings.audio.bitrate,
                settings.video.gop,
                settings.advanced.h264level,
                settings.advanced.h264profile,
                true,
                coreEvents,
                (settings.video.encoderType == 1));
        // Return 0 means connected; the handle is then taken from the one-element out array.
        if (ret == 0) {
            synchronized (nativeLock) {
                // A session still open from an earlier open is disconnected before its handle
                // is replaced.
                if (this.zixiPtr != 0) {
                    ZixiFeederOutput.zixiDisconnect(this.zixiPtr);
                }
                this.zixiPtr = zixi_ptr[0];
            }
            active = true;
            // Unlike the path for protocol 0, the connection type is set only after a successful
            // connect, so a failed RTMP open keeps the previous type.
            this.connectionType = ZIXI_OUT_RTMP_NATIVE;
            logMessage(Log.INFO, "handleOpenRtmpOut - OK");

            // Listener callbacks are posted through the Dispatcher, so the back thread never runs
            // listener code itself.
            if (this.dispatcher != null) {
                logMessage(Log.DEBUG, "handleOpenRtmpOut - dispatching");
                this.dispatcher.onConnected();
                logMessage(Log.DEBUG, "handleOpenRtmpOut - dispatching - done");
            }
        } else {
            // The failure is logged both as ZixiError text and as the raw code, and
            // onFailedToConnect receives the settings along with that code.
            logMessage(Log.WARN, "handleOpenRtmpOut - failed to connect " + ZixiError.toString(ret) + " [" + ret + "]");

            active = false;
            if (this.dispatcher != null) {
                logMessage(Log.WARN, "handleOpenRtmpOut - dispatching");
                this.dispatcher.onFailedToConnect(settings, ret);
                logMessage(Log.WARN, "handleOpenRtmpOut - dispatching - done");
            }
        }
        logMessage(Log.INFO, "handleOpenRtmpOut - done");
    }


    /**
     * Runs on the back thread; it decides the connection type from the bonding and RTMP-forward
     * settings, then makes one blocking native connect call.
     */
    private void handleOpenZixiOut(ZixiSettings settings) {
        logMessage(Log.INFO, "handleOpenZixiOut");

        boolean has_rtmp = settings.server.rtmpFwd != null;
        boolean bonding = settings.server.bonding;
        boolean is_feeder = true;
        String forward_url = null, forward_app_name = null;
        int forward_app_name_length = 0;
        int forward_url_length = 0;

        // Cleared first so that a non-bonded session never reports interfaces left over from an
        // earlier bonded one.
        this.localNics = null;
        // Example: bonding false with rtmpFwd set gives ZIXI_OUT_RTMP_FWD (1); bonding true with
        // rtmpFwd set gives ZIXI_OUT_BONDEDED_RTMP_FWD (3). The type is set before connecting, so
        // it stays set even if the connect fails.
        if (!bonding)
            connectionType = (has_rtmp) ? ZIXI_OUT_RTMP_FWD : ZIXI_OUT;
        else {
            connectionType = has_rtmp ? ZIXI_OUT_BONDEDED_RTMP_FWD : ZIXI_OUT_BONDEDED;
            // In bonded mode the interface list comes from settings.server.nics and is passed to
            // the native connect below together with its length.
            localNics = settings.server.nics;
        }
        logMessage(Log.INFO, "handleOpenZixiOut - " + connectionTypeToStr(connectionType) + " v/a bitrates [" + settings.video.bitrate + "/" + settings.audio.bitrate + "]");

        if (has_rtmp) {
            forward_app_name = settings.server.rtmpFwd.streamName;
            forward_app_name_length = ZixiFeederOutput.strlen(forward_app_name);
            forward_url = settings.server.rtmpFwd.URL;
            forward_url_length = ZixiFeederOutput.strlen(forward_url);
        }

        long[] zixi_ptr = new long[1];

        // The user name and password settings are passed to the native connect under the user id
        // and client id argument names.
        String user_id_str = settings.server.userName;
        int user_id_len = ZixiFeederOutput.strlen(user_id_str);
        String client_id_str = settings.server.password;
        int client_id_len = ZixiFeederOutput.strlen(client_id_str);
        String channel_name_str = settings.server.channelName;
        int channel_name_len = ZixiFeederOutput.strlen(channel_name_str);
        String server_ip_addr_str = settings.server.hostName;
        int server_ip_addr_len = ZixiFeederOutput.strlen(server_ip_addr_str);


        ZixiCameraPreset preset = VideoSettings.PRESETS(settings.video.frameSizePreset);

        // Timecode insertion here comes from settings.advanced, while the RTMP path reads it from
        // settings.video; is_feeder is always true on this path.
        int ret = ZixiFeederOutput.zixiConnect(zixi_ptr, user_id_str, user_id_len,
                client_id_str, client_id_len,
                settings.server.latency, settings.server.port,
                channel_name_str, channel_name_len,
                server_ip_addr_str, server_ip_addr_len,
                bonding ? localNics : null, bonding ? localNics.length : 0,
                forward_app_name, forward_app_name_length,
                forward_url, forward_url_length,
                settings.video.bitrate, preset.width, preset.height, preset.fps,
                settings.advanced.timeCodeInsertion,
                settings.audio.sampleRate, settings.audio.bitrate,
                settings.advanced.h264level,
                settings.advanced.h264profile, this.coreEvents, is_feeder,
                (settings.video.encoderType == 1));


        // On success the handle from the out array becomes the shared zixiPtr, which frame sends
        // start using from then on.
        if (ret == 0) {
            logMessage(Log.INFO, "handleOpenZixiOut - connected");

            synchronized (nativeLock) {
                // A session still open from an earlier open is disconnected before its handle
                // is replaced.
                if (this.zixiPtr != 0) {
                    ZixiFeederOutput.zixiDisconnect(this.zixiPtr);
                }
                this.zixiPtr = zixi_ptr[0];
            }
            active = true;
            if (this.dispatcher != null) {
                logMessage(Log.DEBUG, "handleOpenZixiOut - dispatching");
                this.dispatcher.onConnected();
                logMessage(Log.DEBUG, "handleOpenZixiOut - dispatching - done");
            }
        } else {
            // On failure zixiPtr keeps its previous value and the listener receives the settings
            // and the native return code.
            active = false;
            logMessage(Log.WARN, "handleOpenZixiOut - failed to conenct " + ZixiError.formatToError(ret));
            if (this.dispatcher != null) {
                logMessage(Log.DEBUG, "handleOpenZixiOut - dispatching - done");
                this.dispatcher.onFailedToConnect(settings, ret);

                logMessage(Log.DEBUG, "handleOpenZixiOut - dispatching - done");
            }
        }

        logMessage(Log.INFO, "handleOpenZixiOut - done");

    }

    /**
     * Used only for log text; ZIXI_OUT_RTMP_NATIVE, UNINIT and any other value not listed fall to
     * "Unknown".
     */
    private static String connectionTypeToStr(int type) {
        switch (type) {
            case ZIXI_OUT:
                return "Zixi";
            case ZIXI_OUT_RTMP_FWD:
                return "Zixi + RTMP fwd";
            case ZIXI_OUT_BONDEDED:
                return "Zixi bonded";
            case ZIXI_OUT_BONDEDED_RTMP_FWD:
                return "Zixi bonded + RTMP fwd";
            case ZIXI_FILE_TRANSFER:
                return "filed transfer";
            case ZIXI_FILE_STORE_AND_FORWARD:
                return "store and forward";
            default:
                return "Unknown";
        }
    }


    private void handleOpenFileTransfer(final ZixiSettings settings) {
    }

    private void handleOpenStoreAndForward(final ZixiSettings settings) {
    }
    //endregion private - open

    //region handler
    private final class ZixiFeederHandler extends Handler implements ZixiOutput {

        /**
         * Message ids for the back thread; close removes any pending UPDATE_NICS and RECONNECT
         * messages by these ids.
         */
        private static final int MSG_ID_OPEN = 0;
        private static final int MSG_ID_CLOSE = 1;
        private static final int MSG_ID_UPDATE_NICS = 2;
        private static final int MSG_ID_RECONNECT = 3;

        /**
         * Bound to the HandlerThread's Looper, so handleMessage and every handleX method it calls
         * run on that one thread.
         */
        ZixiFeederHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean open(Object config) {
            // The settings object travels as msg.obj and is cast back to ZixiSettings in
            // handleMessage.
            this.sendMessage(this.obtainMessage(MSG_ID_OPEN, config));
            return true;
        }

        @Override
        public void close() {
            this.sendEmptyMessage(MSG_ID_CLOSE);
        }

        @Override
        public int updateLocalNics(String[] bondingNics) {
            this.sendMessage(this.obtainMessage(MSG_ID_UPDATE_NICS, bondingNics));
            return 0;
        }

        public void reconnect() {
            // Same id as the delayed retry in handleReconnect, so the removal done by close
            // cancels both kinds.
            this.sendEmptyMessage(MSG_ID_RECONNECT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_OPEN:
                    handleOpen((ZixiSettings) msg.obj);
                    break;
                case MSG_ID_CLOSE:
                    handleClose();
                    // Pending nic updates and reconnect retries are dropped after the disconnect
                    // so none of them runs against the closed session.
                    this.removeMessages(MSG_ID_UPDATE_NICS);
                    this.removeMessages(MSG_ID_RECONNECT);
                    break;
                case MSG_ID_UPDATE_NICS:
                    handleUpdateLocalNics((String[]) msg.obj);
                    break;
                case MSG_ID_RECONNECT:
                    handleReconnect();
                    break;
                default:
                    break;
            }
        }

        //not handling these
        @Override
        public void videoFrame(byte[] buf, int size, long pts, long dts) {

        }

        @Override
        public void audioFrame(byte[] buf, int size, long pts) {

        }

        @Override
        public void videoHeadersChanged(byte[] vps, byte[] sps, byte[] pps) {

        }

        @Override
        public int checkStatus(long[] video_status_snapshot, byte[] ip_list) {
            return 0;
        }

        @Override
        public int nicsCount() {
            return 0;
        }

        @Override
        public int checkBondStatus(int i, long[] audio_status_snapshot, byte[] ip_list_audio) {
            return 0;
        }
    }
    //endregion handler

    //region dispatcher
    private final class Dispatcher implements ZixiFeederEvents {
        /**
         * Handler captured in the constructor; every event below is posted to its thread rather
         * than run on the calling thread.
         */
        private Handler handler;

        Dispatcher(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onConnected() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is looked up again when the Runnable runs, so a listener
                    // collected between posting and running just misses the event.
                    if (eventsHandler != null && eventsHandler.get() != null) {
                        eventsHandler.get().onConnected();
                    }
                }
            });
        }

        @Override
        public void onDisconnected() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onDisconnected();
                }
            });
        }

        @Override
        public void onChangeEncoderBitrate(final int bpsRate) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null) {
                        eventsHandler.get().onChangeEncoderBitrate(bpsRate);
                    }
                }
            });
        }

        @Override
        public void onReconnecting() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onReconnecting();
                }
            });
        }

        @Override
        public void onReconnected() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onReconnected();
                }
            });
        }

        @Override
        public void onFileFinalized() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onFileFinalized();
                }
            });
        }


        @Override
        public void onFileTransferComplete(final long nativeBytesSent) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onFileTransferComplete(nativeBytesSent);
                }
            });
        }


        @Override
        public void onFailedToConnect(final ZixiSettings settings, final int zixi_ret) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventsHandler != null && eventsHandler.get() != null)
                        eventsHandler.get().onFailedToConnect(settings, zixi_ret);
                }
            });
        }
    }
    //endregion dispatcher

    //region private consts and members

    public @interface ZIXI_HANDLE_TYPE {
    }

    /**
     * Tag used for both Logcat output and messages sent to logEvents.
     */
    private static final String TAG = "ZixiFeederOutput-Java";
    private static final boolean LOG_PTS = false;

    /**
     * Values stored in connectionType; UNINIT marks a state with no open session, both before the
     * first open and after a close.
     */
    public static final int UNINIT = -1;
    public static final int ZIXI_OUT = 0;
    public static final int ZIXI_OUT_RTMP_FWD = 1;
    public static final int ZIXI_OUT_BONDEDED = 2;
    public static final int ZIXI_OUT_BONDEDED_RTMP_FWD = 3;
    public static final int ZIXI_FILE_TRANSFER = 4;
    public static final int ZIXI_FILE_STORE_AND_FORWARD = 5;
    public static final int ZIXI_OUT_RTMP_NATIVE = 6;
    /**
     * Delay between reconnect attempts in handleReconnect, and the initial value of
     * reconnectTimeout.
     */
    public static final int RECONNECT_TIMEOUT_DEFAULT_MS = 1000;
    /**
     * Weak reference to the application listener; only Dispatcher reads it.
     */
    private final WeakReference<ZixiFeederEvents> eventsHandler;
    private ZixiLogEvents logEvents;


    private Dispatcher dispatcher;
    private HandlerThread backThread;
    private ZixiFeederHandler handler;

    /**
     * A value of 0 means no open native session, and several methods check for 0 before calling
     * native code.
     */
    private long zixiPtr; // native. e.g. equiv to HANDLE for Zixi
    /**
     * Held around frame sends and around disconnecting or replacing zixiPtr.
     */
    private final Object nativeLock = new Object();
    private int connectionType;
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed for each reconnect retry.
     */
    private int reconnectTimeout = RECONNECT_TIMEOUT_DEFAULT_MS;

    /**
     * Guards the notifiedDisconnection and reconnecting pair, which maybeStartReconnection sets
     * and handleReconnect clears.
     */
    private Object disconnectedLock;
    private boolean reconnecting;

    private long ttlVideoFrames;
    private long ttlAudioFrames;

    /**
     * True from the first failed send until a reconnect succeeds; while set, further -4 results
     * from frame sends are ignored.
     */
    private boolean notifiedDisconnection;
    /**
     * Set true on a successful connect and false on a failed one.
     */
    private boolean active;
    /**
     * Current bonding interface list, set by a bonded open or by an applied update, and also the
     * source of nicsCount.
     */
    private String[] localNics;
    private static final String ERROR_VERSION = "ERROR";

    /**
     * Passed to the native connect calls as their event sink; only the connect and bitrate events
     * do any work here, and the rest are no-ops.
     */
    private ZixiFeederEvents coreEvents = new ZixiFeederEvents() {
        @Override
        public void onConnected() {
            ZixiFeederOutput.this.logMessage(Log.INFO, "onConnected");
            // A native connect event also clears the reconnect flags, which lets frame sends start
            // a new reconnect cycle after a later -4.
            reconnecting = false;
            notifiedDisconnection = false;
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onChangeEncoderBitrate(int bpsRate) {
            logMessage(Log.INFO, "onChangeEncoderBitrate - " + bpsRate);
            // Bitrate change requests are forwarded to the listener through the Dispatcher, so the
            // listener gets them on its own thread.
            if (dispatcher != null) {
                logMessage(Log.DEBUG, "onChangeEncoderBitrate - dispatching");
                dispatcher.onChangeEncoderBitrate(bpsRate);
                logMessage(Log.DEBUG, "onChangeEncoderBitrate - dispatching - done");
            }
            logMessage(Log.DEBUG, "onChangeEncoderBitrate - done");
        }

        @Override
        public void onReconnecting() {

        }

        @Override
        public void onReconnected() {

        }

        @Override
        public void onFileFinalized() {

        }

        @Override
        public void onFileTransferComplete(long nativeBytesSent) {

        }

        @Override
        public void onFailedToConnect(ZixiSettings settings, int zixi_ret) {

        }
    };

    //endregion private consts and members
}
