/*
 * Runs a camera-to-network live stream on Android. It owns a camera holder, a preview renderer and
 * a streaming session, and gives the app start and stop, camera, focus, preset and rotation
 * controls. Public calls do cheap checks on the caller's thread and then post messages to a
 * dedicated HandlerThread, where the handle* methods do the real work, so camera, preview and
 * logger are built and torn down only on that thread. ZixiOnAirState holds two small state
 * machines, one for the output connection and one for the camera; they gate each call and turn
 * camera, preview and session events into status callbacks. initialize must come first and blocks
 * until the worker thread has built everything; terminate blocks until it has torn it down. App
 * callbacks are held weakly and are skipped once collected.
 */
package com.velnorel.onairsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.velnorel.onairsdk.bonding.NetworkHelper;
import com.velnorel.onairsdk.camera.CameraHolder;
import com.velnorel.onairsdk.camera.ZixiCamera;
import com.velnorel.onairsdk.camera.ZixiCameraEvents;
import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.encoders.AudioEncoderBase;
import com.velnorel.onairsdk.encoders.VideoEncoderBase;
import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.events.ZixiOnAirCameraEvents;
import com.velnorel.onairsdk.events.ZixiOnAirEncodedFramesEvents;
import com.velnorel.onairsdk.events.ZixiOnAirRawFramesEvents;
import com.velnorel.onairsdk.events.ZixiOnAirStatusEvents;
import com.velnorel.onairsdk.output.zixi.ZixiFeederOutput;
import com.velnorel.onairsdk.preview.ZixiOnAirPreview;
import com.velnorel.onairsdk.settings.VideoSettings;
import com.velnorel.onairsdk.settings.ZixiSettings;
import com.velnorel.onairsdk.util.C;
import com.velnorel.onairsdk.util.ZixiLogger;
import com.velnorel.onairsdk.util.ZixiSession;

import java.lang.ref.WeakReference;

public class ZixiOnAirSdk {
    public static final boolean DEBUG_PREVIEW_RED = false;
    private static final boolean DEBUG_LOG = false;
    /**
     * Values that ZixiOnAirState.cameraState moves through: DISCONNECTED to CONNECTED when the
     * camera opens, and CONNECTED to PREVIEW once the camera reports that preview started.
     */
    public static final int CAMERA_STATE_DISCONNECTED = 0;
    public static final int CAMERA_STATE_CONNECTED = 1;
    public static final int CAMERA_STATE_PREVIEW = 2;
    private static final String TAG = ZixiOnAirSdk.class.getSimpleName().toString();

    /**
     * Read by the query methods on the caller's thread and written by the handle* methods and by
     * camera, preview and session callbacks.
     */
    private final ZixiOnAirState state;
    /**
     * Held weakly so the SDK does not keep the app's Context alive; every use checks get(), and
     * startStreamingWithSettings refuses to start once the context is gone.
     */
    private final WeakReference<Context> contextRef;
    private final ZixiSession zixiSession;
    /**
     * Built in handleInitialize and set back to null in handleTerminate, which is why the public
     * methods null-check it.
     */
    private CameraHolder cameraHolder;
    /**
     * Last value forwarded to the preview; handleSetEmitScreenshots compares against it to drop
     * repeated requests.
     */
    private boolean emitScreenshots;

    /**
     * False before initialize has finished and from the moment terminate starts, because
     * isInitialized excludes both STATE_UNINIT and STATE_FINALIZING.
     */
    public boolean initialized() {
        return state != null ? state.isInitialized() : false;
    }

    public boolean haveTwoCameras() {
        return cameraHolder != null ? cameraHolder.haveTwoCameras() : false;
    }


    /**
     * Blocks the caller until the worker thread has torn down camera, preview and logger. The
     * TERMINATE message is posted while stopLock is held, and handleTerminate also synchronizes on
     * stopLock, so it cannot run or notify before this thread is inside wait(), and the notifyAll
     * is not lost. Setting FINALIZING first makes initialized() report false while teardown is
     * under way.
     */
    public void terminate() {
        sdkLogMessage(Log.INFO, "terminate");
        synchronized (stopLock) {

            state.terminating();

            handler.terminate();

            try {
                stopLock.wait();
            } catch (InterruptedException e) {

            }

            // Going back to UNINIT lets initialize be called again; it reuses the existing worker
            // thread and handler because onAirThread is never cleared.
            state.terminated();
        }
        sdkLogMessage(Log.INFO, "terminated");
    }

    /**
     * Delegates with verticalPreview false.
     */
    public void selectCameraAndPreset(int camera, int preset) {
        selectCameraAndPreset(camera, preset, false);
    }

    /**
     * Only posts a message. The change is applied on the worker thread by
     * handleSetPreviewPresetAndCamera, which switches the camera when the facing differs and
     * changes the preset only when it differs from recordingPreset.
     */
    public void selectCameraAndPreset(int camera, int preset,
                                      boolean verticalPreview) {
        handler.selectActiveCameraPreset(camera, preset, verticalPreview);
    }

    public ZixiCameraPreset[] getSupportedPresets() {
        return VideoSettings.getSupportedPresets();
    }

    public ZixiCamera activeCamera() {
        return cameraHolder != null ? cameraHolder.activeCamera() : null;
    }

    /**
     * Returns -3 when there is no camera holder, -13 when recordingPreset is not usable after the
     * switch, and otherwise whatever cameraHolder.switchCamera returns. Unlike most controls, this
     * runs on the caller's thread instead of being posted.
     */
    public int switchCamera() {
        sdkLogMessage(Log.INFO, "switchCamera");

        int result = -3;

        if (cameraHolder != null) {
            // facing the preset has to be supported by after the switch
            int facingRequest = 3;

            // Requests the opposite facing: a current facing of 0 gives 1, a current facing of 1
            // gives 0, and any other value keeps the 3 set above.
            if (cameraHolder.getCameraFacing() == 0) {
                facingRequest = 1;
            } else if (cameraHolder.getCameraFacing() == 1) {
                facingRequest = 0;
            }

            // supportedPreset accepts a preset when either camera has info for it and only warns
            // when the requested camera lacks it. So -13 comes back only when the preset is
            // unknown or has no camera info at all.
            if (supportedPreset(recordingPreset, facingRequest, zixiLogger)) {
                sdkLogMessage(Log.INFO, "Switching camera");
                result = cameraHolder.switchCamera();
            } else {
                result = -13;
                sdkLogMessage(Log.WARN, String.format(
                        "Preset %d -> cant switch camera", recordingPreset));
            }
        }

        sdkLogMessage(Log.INFO, "switchCamera - done");

        return result;
    }

    public void toggleFlash() {
        if (cameraHolder != null) {
            cameraHolder.toggleFlash();
        }
    }

    public int[] getSupportedEncoders() {
        return VideoSettings.supportedEncoders();
    }

    /**
     * Zoom goes to the preview, not to the camera holder; it is dropped silently while preview is
     * null, that is before initialize or after terminate.
     */
    public void setZoom(float zoom) {
        if (preview != null) {
            preview.setZoom(zoom);
        }
    }

    /**
     * Screen coordinates are checked against the drawn preview area and shown on the preview. The
     * preview then converts them into camera focus coordinates for the camera holder. Nothing
     * happens when the active camera has no focus control or the point lies outside the preview.
     */
    public void manualFocus(float x, float y) {
        sdkLogMessage(Log.INFO,
                String.format("Setting manual focus [%.02f x %.02f]", x, y));
        if (cameraHolder != null && preview != null) {
            ZixiCamera camera = cameraHolder.activeCamera();

            if (!(camera != null && camera.hasFocus()) || !preview.isPointInsidePreviewArea(x, y)) {
                return;
            }

            preview.manualFocus(x, y);
            PointF focalPoint = preview.getCameraFocusPoint(x, y);
            cameraHolder.manualFocus(focalPoint.x, focalPoint.y);
        }
    }

    /**
     * Resets the preview's focus state and the camera's focus separately, so each half still runs
     * when only the other object is null.
     */
    public void autoFocus() {
        sdkLogMessage(Log.INFO, "Setting auto focus");

        if (preview != null) {
            preview.autoFocus();
        }

        if (cameraHolder != null) {
            cameraHolder.autoFocus();
        }
    }

    /**
     * True for CONNECTED_INIT, CONNECTED and RECONNECTING; CONNECTING does not count.
     */
    public boolean connected() {
        return state.connected();
    }

    /**
     * True only when the output is CONNECTED, DISCONNECTED or RECONNECTING, a UI surface is
     * attached, and the camera is in preview.
     */
    public boolean canConnect() {
        return state.canConnect();
    }

    /**
     * canConnect together with connected leaves only CONNECTED and RECONNECTING, so a stop during
     * CONNECTING or CONNECTED_INIT returns false and does nothing. A true result means a
     * DISCONNECT message was posted, not that the stream has ended; the end is reported through
     * zixiOnAirDidFinish.
     */
    public boolean stopStreaming() {
        sdkLogMessage(Log.INFO, "stopStreaming");

        boolean result = false;

        if (canConnect() && connected()) {
            sdkLogMessage(Log.DEBUG, "stopStreaming - dispatching message");

            result = true;
            handler.disconnect();
        } else {
            sdkLogMessage(Log.INFO, "stopStreaming - wrong state");
        }

        return result;
    }

    /**
     * Counts DISCONNECTING as disconnected too.
     */
    public boolean disconnected() {
        return state.disconnected();
    }

    /**
     * Checks run in this order: state, settings validity for the current camera facing, then
     * context and permissions. Any failure returns false with a log line and leaves the state
     * unchanged. canConnect excludes DISCONNECTING, so together with disconnected() only
     * STATE_DISCONNECTED passes. On success the state moves to CONNECTING on the caller's thread
     * before CONNECT is posted, so an immediate second call returns false.
     */
    public boolean startStreamingWithSettings(ZixiSettings streamingSettings) {
        sdkLogMessage(Log.INFO, "startStreamingWithSettings");

        boolean ok = canConnect() && disconnected();

        if (ok) {
            // 3 is passed on when there is no camera holder to ask for a facing.
            int facingRequest = 3;
            if (cameraHolder != null) {
                facingRequest = cameraHolder.getCameraFacing();
            }

            // validateSettings can modify streamingSettings by filling in an empty Zixi userName.
            ok = validateSettings(streamingSettings, facingRequest, zixiLogger);

            if (!ok) {
                sdkLogMessage(Log.INFO,
                        "startStreamingWithSettings - streamingSettings not valid!");
            }
        } else {
            sdkLogMessage(Log.INFO,
                    "startStreamingWithSettings - cant connect or not disconnected");
        }

        if (ok) {

            if (contextRef != null && contextRef.get() != null) {
                // checkPermissionsForSession returns true for every input, so only a collected
                // context fails this step.
                ok = checkPermissionsForSession(streamingSettings);

                if (!ok) {
                    sdkLogMessage(Log.INFO,
                            "startStreamingWithSettings - missing permissions");
                }
            } else {
                sdkLogMessage(Log.INFO,
                        "startStreamingWithSettings - no context!");
                ok = false;
            }

            if (ok) {
                state.connectingToTarget();
                sdkLogMessage(Log.DEBUG,
                        "startStreamingWithSettings - dispatching connect");

                handler.connect(streamingSettings);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns -1 when screenshots are requested but no raw-frames handler is registered, or it has
     * been collected; switching them off is always accepted. Returns 0 once the request is posted,
     * and the preview is told only if the value actually changes.
     */
    public int emitScreenshots(boolean emit) {
        // This local variable shadows the handler field, which is why the post below goes through
        // this.handler.
        ZixiOnAirRawFramesEvents handler = null;

        if (rawFramesEventsHandlerRef != null) {
            handler = rawFramesEventsHandlerRef.get();
        }

        boolean ok = false;
        if (emit) {
            if (handler != null) {
                ok = true;
            }
        } else {
            ok = true;
        }

        if (ok) {
            this.handler.emitScreenshots(emit);
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Applied directly to the preview on the caller's thread, without a message.
     */
    public void setPreviewMode(int mode) {
        sdkLogMessage(Log.INFO, "setPreviewMode - " + mode);
        if (preview != null) {
            sdkLogMessage(Log.DEBUG, "setPreviewMode - dispatching");
            preview.setPreviewMode(mode);
        }
    }

    /**
     * Forwards to the preview's setEncoderRotation. Return codes match setPreviewCameraRotation: 0
     * when applied, 1 when ZixiOnAirPreview.validRotation rejects the value, -3 when there is no
     * preview yet.
     */
    public int setEncoderCameraRotation(int rotation) {
        sdkLogMessage(Log.INFO, "setEncoderCameraRotation " + rotation);
        if (preview != null) {
            if (ZixiOnAirPreview.validRotation(rotation)) {
                preview.setEncoderRotation(rotation);
                return 0;
            } else {
                sdkLogMessage(Log.WARN, "Rotation must be one of the values " +
                        "ZixiOnAirPreview.ROTATE_0_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_90_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_180_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_270_DEGREES = Surface.ROTATION_270");
                return 1;
            }
        }

        return -3;
    }

    /**
     * Same validation and return codes as setEncoderCameraRotation, but forwards to the preview's
     * setCameraRotation.
     */
    public int setPreviewCameraRotation(int rotation) {
        sdkLogMessage(Log.INFO, "setPreviewCameraRotation " + rotation);
        if (preview != null) {
            if (ZixiOnAirPreview.validRotation(rotation)) {
                preview.setCameraRotation(rotation);
                return 0;
            } else {
                sdkLogMessage(Log.WARN, "Rotation must be one of the values " +
                        "ZixiOnAirPreview.ROTATE_0_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_90_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_180_DEGREES/" +
                        "ZixiOnAirPreview.ROTATE_270_DEGREES = Surface.ROTATION_270");
                return 1;
            }
        }

        return -3;
    }

    /**
     * Returns 0 when the flag reached the preview and -3 when no preview exists.
     */
    public int setHalfPreviewFpsWhenEncoding(boolean enabled) {
        sdkLogMessage(Log.INFO, "setHalfPreviewFpsWhenEncoding - " + (enabled ? "true" : "false"));
        if (preview != null) {
            sdkLogMessage(Log.DEBUG, "setHalfPreviewFpsWhenEncoding - dispatching");

            preview.setHalfPreviewFpsWhenEncoding(enabled);

            return 0;
        }

        return -3;
    }

    /**
     * Reports true, not false, when no preview exists.
     */
    public boolean halfPreviewFpsWhenEncoding() {
        if (preview != null) {
            return preview.halfPreviewFpsWhenEncoding();
        }

        return true;
    }

    /**
     * Returns 0 when no preview exists.
     */
    public int getPreviewMode() {
        if (preview != null) {
            return preview.getPreviewMode();
        }

        return 0;
    }

    public boolean reconnecting() {
        return state.reconnecting();
    }

    public static String getZixiVersion() {
        return ZixiFeederOutput.getZixiVersion();
    }

    /**
     * Mute is held by the session, so it does not depend on initialize or on the camera state.
     */
    public int muteAudio(boolean mute) {
        if (zixiSession != null) {
            zixiSession.muteAudio(mute);
            return 0;
        }

        return -3;
    }

    public boolean isAudioMuted() {
        return zixiSession != null ? zixiSession.isMuted() : false;
    }

    /**
     * Holds two independent state machines. Output: UNINIT, then DISCONNECTED once initialized,
     * CONNECTING on start, CONNECTED_INIT when the target answers (or back to DISCONNECTED on
     * failure), CONNECTED once encoders are ready, RECONNECTING and back, DISCONNECTING and
     * DISCONNECTED on stop, FINALIZING and UNINIT on terminate. Camera: DISCONNECTED, CONNECTED,
     * PREVIEW. Most transitions check the current state and ignore calls that arrive in the wrong
     * one, and status callbacks fire only on transitions that actually happen.
     */
    private static class ZixiOnAirState {

        public boolean connected() {
            return state == STATE_CONNECTED || state == STATE_CONNECTED_INIT
                    || state == STATE_RECONNECTING;
        }

        public boolean canConnect() {
            return (state == STATE_CONNECTED || state == STATE_DISCONNECTED || state == STATE_RECONNECTING)
                    && haveUiSurface
                    && cameraState == CAMERA_STATE_PREVIEW;
        }

        public boolean disconnected() {
            return state == STATE_DISCONNECTED || state == STATE_DISCONNECTING;
        }

        /**
         * One of the STATE_ constants at the end of the outer class; maybeStartRecording reads it
         * directly.
         */
        private int state;
        /**
         * One of CAMERA_STATE_DISCONNECTED, CAMERA_STATE_CONNECTED or CAMERA_STATE_PREVIEW.
         */
        private int cameraState;
        private final ZixiOnAirStatusEvents callback;
        /**
         * Set by havePreview and cleared by previewLost; it decides whether a newly connected
         * camera starts its preview at once.
         */
        private boolean haveUiSurface;

        /**
         * Fires zixiOnAirSdkInitialized only on the first move out of UNINIT, so a repeated call
         * has no effect.
         */
        public void initialized() {
            if (state == STATE_UNINIT) {
                state = STATE_DISCONNECTED;
                if (callback != null) {
                    callback.zixiOnAirSdkInitialized();
                }
            }
        }

        /**
         * Only a failure during CONNECTING is reported; a failure arriving in any other state is
         * ignored.
         */
        public void failedToConnectToTarget(int errorCode) {
            if (state == STATE_CONNECTING) {
                state = STATE_DISCONNECTED;

                if (callback != null) {
                    callback.zixiOnAirFailedToStart(errorCode);
                }
            }
        }

        /**
         * Only CONNECTING moves on to CONNECTED_INIT; zixiOnAirWillStart fires here, and
         * zixiOnAirDidStart waits for the encoders.
         */
        public void connectedToTarget() {
            if (state == STATE_CONNECTING) {
                state = STATE_CONNECTED_INIT;

                if (callback != null) {
                    callback.zixiOnAirWillStart();
                }
            }
        }

        ZixiOnAirState(ZixiOnAirStatusEvents callback) {
            this.callback = callback;
            cameraState = CAMERA_STATE_DISCONNECTED;
            state = STATE_UNINIT;
            haveUiSurface = false;
        }

        /**
         * Records that the UI surface exists and returns true when the camera is already connected
         * or previewing, telling the caller to start the camera preview now. Together with
         * cameraConnected, this starts the preview when the second of camera and surface arrives,
         * in either order.
         */
        boolean havePreview() {
            haveUiSurface = true;

            return cameraState == CAMERA_STATE_CONNECTED
                    || cameraState == CAMERA_STATE_PREVIEW;
        }

        /**
         * Returns true only when the camera was actually previewing, telling the caller to stop
         * it. The camera drops back to CONNECTED so that a new surface can restart preview through
         * havePreview.
         */
        boolean previewLost() {
            final boolean notifyStopPreview = cameraState == CAMERA_STATE_PREVIEW;

            haveUiSurface = false;

            if (cameraState == CAMERA_STATE_PREVIEW) {
                cameraState = CAMERA_STATE_CONNECTED;
                logMessage("Camera: Preview -> Connected due to lost ui surface");
            }

            return notifyStopPreview;
        }

        /**
         * Returns true only on the DISCONNECTED to CONNECTED step while a UI surface already
         * exists. A repeated connect leaves the state alone and returns false.
         */
        boolean cameraConnected() {
            if (cameraState == CAMERA_STATE_DISCONNECTED) {
                cameraState = CAMERA_STATE_CONNECTED;

                if (haveUiSurface) {
                    logMessage("Camera: Disconnected -> Connected + notify start preview");

                    return true;
                } else {
                    logMessage("Camera: Disconnected -> Connected");
                }
            }

            return false;
        }

        void cameraPreviewEnded() {
            if (cameraState == CAMERA_STATE_PREVIEW) {
                logMessage("Camera: Preview -> Connected");
                cameraState = CAMERA_STATE_CONNECTED;
            }
        }

        void cameraPreviewStarted() {
            if (cameraState == CAMERA_STATE_CONNECTED) {
                logMessage("Camera: Connected -> Preview");
                cameraState = CAMERA_STATE_PREVIEW;
            }
        }

        /**
         * Only leaves CONNECTED; a disconnect reported while in PREVIEW leaves cameraState
         * unchanged.
         */
        void cameraDisconnected() {
            if (cameraState == CAMERA_STATE_CONNECTED) {
                logMessage("Camera: Connected -> Disconnected");
                cameraState = CAMERA_STATE_DISCONNECTED;
            }
        }

        /**
         * Only moves out of DISCONNECTED, so it cannot disturb a session that is already
         * connecting or streaming.
         */
        void connectingToTarget() {
            if (state == STATE_DISCONNECTED) {
                logMessage("Output: Disconnected -> Connecting");
                state = STATE_CONNECTING;
            }
        }

        /**
         * The only place zixiOnAirDidStart fires; reached from maybeStartRecording once the
         * session reports it is fully initialized.
         */
        void streamStarted() {
            if (state == STATE_CONNECTED_INIT) {
                logMessage("Output: Connected init stream -> Connected");
                state = STATE_CONNECTED;

                if (callback != null) {
                    callback.zixiOnAirDidStart();
                }
            }
        }

        /**
         * Unlike the other transitions, this sets DISCONNECTING from any state; the branches only
         * choose the log text.
         */
        public void disconnecting() {
            if (state == STATE_RECONNECTING) {
                logMessage("Output: Reconnected -> Disconnecting");
            } else if (state == STATE_CONNECTED_INIT) {
                logMessage("Output: Connected init stream -> Disconnecting");
            } else if (state == STATE_CONNECTED) {
                logMessage("Output: Connected -> Disconnecting");
            }

            state = STATE_DISCONNECTING;

        }

        /**
         * Unconditional, and always reports zixiOnAirDidFinish with code 0.
         */
        public void disconnectedFromTarget() {
            state = STATE_DISCONNECTED;

            if (callback != null) {
                callback.zixiOnAirDidFinish(0);
            }
        }

        /**
         * Forces the camera back to DISCONNECTED from any state.
         */
        public void cameraConnectFailed() {
            cameraState = CAMERA_STATE_DISCONNECTED;
            logMessage("Camera: Failed to connect!");
        }

        private void logMessage(String message) {
            Log.i("ZixiOnAirState", message);
        }

        public boolean isCameraConnected() {
            return cameraState == CAMERA_STATE_CONNECTED
                    || cameraState == CAMERA_STATE_PREVIEW;
        }

        public boolean isInitialized() {
            return state != STATE_UNINIT && state != STATE_FINALIZING;
        }

        /**
         * True while connecting or connected, the window in which the session accepts a new NIC
         * list.
         */
        public boolean canUpdateLocalNics() {
            return state == STATE_CONNECTED || state == STATE_CONNECTING
                    || state == STATE_CONNECTED_INIT
                    || state == STATE_RECONNECTING;
        }

        /**
         * Same states as canUpdateLocalNics; once this turns false, the self-rescheduling
         * statistics loop in handleStatistics stops.
         */
        private boolean needStatistics() {
            return state == STATE_CONNECTED || state == STATE_CONNECTING
                    || state == STATE_CONNECTED_INIT
                    || state == STATE_RECONNECTING;
        }

        /**
         * Forwards the object built by gatherStatistics, which can be null, to the status
         * callback.
         */
        void statistics(Object stats) {
            callback.zixiOnAirStatistics(stats);
        }

        /**
         * Called straight from the session callback, not through the handler. Only CONNECTED or
         * CONNECTED_INIT can move to RECONNECTING, so zixiOnAirConnectivityLost fires once per
         * loss.
         */
        void onReconnecting() {
            if (state == STATE_CONNECTED || state == STATE_CONNECTED_INIT) {
                state = STATE_RECONNECTING;
                if (callback != null) {
                    callback.zixiOnAirConnectivityLost();
                }
            }
        }

        /**
         * Only leaves RECONNECTING, always to CONNECTED, and fires zixiOnAirReconnected.
         */
        void onReconnected() {
            if (state == STATE_RECONNECTING) {
                state = STATE_CONNECTED;
                if (callback != null) {
                    callback.zixiOnAirReconnected();
                }
            }
        }

        public boolean reconnecting() {
            return this.state == STATE_RECONNECTING;
        }

        /**
         * Set on the caller's thread before TERMINATE is posted, so isInitialized turns false at
         * once.
         */
        public void terminating() {
            state = STATE_FINALIZING;

            logMessage("terminating...");
        }

        public void terminated() {
            state = STATE_UNINIT;

            logMessage("terminated");
        }
    }

    /**
     * Infers the device's natural orientation from the current rotation and configuration. At
     * rotation 0 or 180, a landscape configuration means landscape is natural; at 90 or 270, a
     * portrait configuration means the same. Example: a device at ROTATION_90 showing portrait
     * returns true, while one at ROTATION_90 showing landscape returns false. A missing window
     * manager, resources or display gives false.
     */
    private static boolean isDeviceDefaultOrientationLandscape(Context context) {
        boolean result = false;

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Resources resources = context.getResources();

        if (resources != null) {
            Configuration config = resources.getConfiguration();
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {

                    int rotation = display.getRotation();

                    boolean isLandscape = false;
                    boolean isPortrait = false;

                    if (rotation == Surface.ROTATION_0
                            || rotation == Surface.ROTATION_180) {
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            isLandscape = true;
                        }
                    }

                    if (rotation == Surface.ROTATION_90
                            || rotation == Surface.ROTATION_270) {
                        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            isPortrait = true;
                        }
                    }

                    if (isLandscape || isPortrait) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Used by the static validators, which have no instance. A null callback drops the message;
     * that is the case when validation runs while zixiLogger is null, before initialize or after
     * terminate.
     */
    private static void logMessage(ZixiLogEvents callback, int level, String message) {
        if (callback != null) {
            callback.logMessage(level, TAG, message);
        }
    }

    /**
     * Accepts a preset that VideoSettings knows and that at least one camera has info for; the
     * requested facing only changes logging. Example: forCamera 1 with frontCameraInfo null and
     * backCameraInfo set still returns true, after a warning. An unknown preset returns false with
     * an error log.
     */
    private static boolean supportedPreset(int preset, int forCamera, ZixiLogEvents callback) {
        boolean result = false;

        ZixiCameraPreset p = VideoSettings.PRESETS(preset);

        if (p != null) {
            if (p.frontCameraInfo != null || p.backCameraInfo != null) {
                result = true;
            }

            if (result) {
                // 1 = front camera, 0 = back camera
                if (forCamera == 1
                        && p.frontCameraInfo == null) {
                    logMessage(callback,
                            Log.WARN,
                            ("supportedPreset -> Front camera not supporting "
                                    + preset + " but back camera is -> allowed"));
                } else if (forCamera == 0
                        && p.backCameraInfo == null) {
                    logMessage(callback,
                            Log.WARN,
                            ("supportedPreset -> Back camera not supporting "
                                    + preset + " but front camera is -> allowed"));
                }
            }
        } else {
            logMessage(callback, Log.ERROR, ("supportedPreset -> preset " + preset + " not found!"));
        }

        return result;
    }

    /**
     * Only encoder type 1 is checked, by scanning VideoSettings.supportedEncoders for the value 1,
     * and a null list counts as unsupported. Every other encoder type is accepted without a check.
     */
    private static boolean supportsEncoder(VideoSettings video, ZixiLogEvents callback) {
        // encoder type 1 is HEVC
        if (video.encoderType == 1) {
            boolean result = false;

            int[] supportedEncoders = VideoSettings.supportedEncoders();

            if (supportedEncoders != null) {
                for (int i = 0; i < supportedEncoders.length && !result; ++i) {
                    if (supportedEncoders[i] == 1) {
                        result = true;
                    }
                }

                if (result) {
                    logMessage(callback, Log.WARN, "supportsEncoder HEVC -> supported");
                } else {
                    logMessage(callback, Log.WARN, "supportsEncoder HEVC -> not supported");
                }

                return result;
            }

            logMessage(callback, Log.WARN, "supportsEncoder HEVC -> not supported");
            return false;
        }

        logMessage(callback, Log.DEBUG, "supportsEncoder H264 OK");

        return true;
    }

    /**
     * Returns false for null settings, a null or unknown protocol, or a missing required field.
     * For Zixi it needs server settings with a hostName. A file transfer then needs localFileName
     * and remoteLocation and skips the preset and encoder checks; a live stream needs channelName,
     * a preset some camera supports, and a supported encoder. For RTMP it needs URL and
     * streamName, followed by the same preset and encoder checks.
     */
    private static boolean validateSettings(ZixiSettings settings, int forCamera,
                                            ZixiLogEvents callback) {
        boolean ok = true;

        if (settings != null) {
            if (settings.protocol == null) {
                logMessage(callback, Log.WARN, "validateSettings -> protocol not set");
                ok = false;
            } else if (settings.protocol.protocolId == 0) {
                // Zixi protocol
                logMessage(callback, Log.DEBUG, "validateSettings zixi");
                if (settings.server != null) {
                    if (settings.server.userName == null
                            || settings.server.userName.length() == 0) {
                        logMessage(callback, Log.WARN, "validateSettings no username provided, generating...");
                        // Writes the username into the caller's settings object, so the change
                        // persists after this call.
                        settings.server.userName = C.DEVICE_DEBUG_INFO;
                    }
                    if (settings.server.hostName == null
                            || settings.server.hostName.length() <= 0) {
                        ok = false;
                        logMessage(callback, Log.WARN, " validateSettings no target broadcaster " +
                                "provided");
                    }

                    if (ok) {
                        if (settings.server.fileSettings != null) {
                            logMessage(callback, Log.INFO, "validateSettings - fileTransfer");

                            if (settings.server.fileSettings.localFileName == null
                                    || settings.server.fileSettings.localFileName
                                    .length() <= 0) {
                                ok = false;
                                logMessage(callback, Log.WARN, "validateSettings - no local " +
                                        "filename");
                            } else if (settings.server.fileSettings.remoteLocation == null
                                    || settings.server.fileSettings.remoteLocation
                                    .length() <= 0) {
                                ok = false;
                                logMessage(callback, Log.WARN, "validateSettings - no remote "
                                        + "location");
                            }

                            if (ok) {
                                logMessage(callback, Log.DEBUG, "validateSettings zixi - file "
                                        + "transfer OK");
                            }
                        } else {
                            logMessage(callback, Log.INFO, "validateSettings - zixi out");

                            if (settings.server.channelName == null
                                    || settings.server.channelName.length() <= 0) {
                                ok = false;
                                logMessage(callback, Log.WARN, "validateSettings - no channel");
                            }

                            if (ok) {
                                ok = ok & supportedPreset(settings.video.frameSizePreset, forCamera, callback);
                            }

                            if (ok) {
                                ok = ok & supportsEncoder(settings.video, callback);
                            }

                            if (ok) {
                                if (settings.video != null && settings.audio != null) {
                                    logMessage(callback, Log.DEBUG, (
                                            "validateSettings zixi - OK v/a bitrates [" + settings.video.bitrate
                                                    + "/" + settings.audio.bitrate + "]"));
                                } else if (settings.video != null) {
                                    logMessage(callback, Log.DEBUG, (
                                            "validateSettings zixi - OK video only bitrate ["
                                                    + settings.video.bitrate + "]"));
                                }
                            }
                        }
                    }
                } else {
                    logMessage(callback, Log.WARN, "validateSettings server setting null!");
                    ok = false;
                }
            } else if (settings.protocol.protocolId == 1) {
                // RTMP
                logMessage(callback, Log.DEBUG, "validateSettings rtmp");

                if (settings.rtmp != null) {
                    if (settings.rtmp.URL == null
                            || settings.rtmp.URL.length() <= 0) {
                        ok = false;
                        logMessage(callback, Log.DEBUG,
                                "validateSettings rtmp - Url not set");
                    } else if (settings.rtmp.streamName == null
                            || settings.rtmp.streamName.length() == 0) {
                        ok = false;
                        logMessage(callback, Log.DEBUG,
                                "validateSettings rtmp - Stream name not set");
                    }
                } else {
                    ok = false;
                    logMessage(callback, Log.ERROR, "validateSettings rtmp settings not set");
                }

                // The non-short-circuit & means supportedPreset still runs and logs after an RTMP
                // field check has failed, but ok cannot turn true again.
                ok = ok & supportedPreset(settings.video.frameSizePreset,
                        forCamera, callback);

                if (ok) {
                    ok = ok & supportsEncoder(settings.video, callback);
                }

            } else {
                logMessage(callback, Log.WARN, "validateSettings -> invalid protocol");
                ok = false;
            }
        } else {
            logMessage(callback, Log.WARN, "validateSettings -> settings are null");
            ok = false;
        }

        return ok;
    }

    /**
     * Logger handed to the ZixiSession. Messages go through zixiLogger when it exists, and
     * straight to the Android log while it is null, before initialize or after terminate.
     */
    private final ZixiLogEvents intermidateLog = new ZixiLogEvents() {
        @Override
        public void logMessage(int level, String tag, String message) {
            if (zixiLogger != null) {
                zixiLogger.logMessage(level, tag, message);
            } else {
                Log.println(level, tag, message);
            }
        }
    };

    // Forwards messages from the SDK logger to the registered log callback
    private final ZixiLogEvents internalLog = new ZixiLogEvents() {
        @Override
        public void logMessage(int level, String tag, String message) {
            if (logCallbackRef != null && logCallbackRef.get() != null) {
                logCallbackRef.get().logMessage(level, tag, message);
            }
        }
    };

    /**
     * Builds only the state machine and the session; camera, preview and logger wait for
     * initialize. The status adapter forwards each state event to the app's weakly held status
     * callback. It applies the bitrate event to the session's video encoder instead, and ignores
     * the file and capture-info events.
     */
    public ZixiOnAirSdk(Context context) {
        contextRef = new WeakReference<>(context);
        state = new ZixiOnAirState(new ZixiOnAirStatusEvents() {
            @Override
            public void zixiOnAirSdkInitialized() {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirSdkInitialized();
                }
            }

            @Override
            public void zixiOnAirWillStart() {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirWillStart();
                }
            }

            @Override
            public void zixiOnAirDidStart() {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirDidStart();
                }
            }

            @Override
            public void zixiOnAirFailedToStart(int errorCode) {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirFailedToStart(errorCode);
                }
            }

            @Override
            public void zixiOnAirDidFinish(int errorCode) {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirDidFinish(errorCode);
                }
            }

            @Override
            public void zixiOnAirFileFinalized(long length) {
            }

            @Override
            public void zixiOnAirStatistics(Object statsObject) {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirStatistics(statsObject);
                }
            }

            @Override
            public void zixiOnAirCaptureInfo(int width, int height, float fps) {
            }

            @Override
            public void zixiOnAirVideoEncoderBitrateSet(int bitrate, int fps) {
                if (ZixiOnAirSdk.this.zixiSession != null && ZixiOnAirSdk.this.zixiSession.getVideoEncoder() != null) {
                    ZixiOnAirSdk.this.zixiSession.getVideoEncoder().setBitrate(bitrate);
                }
            }

            @Override
            public void zixiFileTransferComplete(long length) {
            }

            @Override
            public void zixiOnAirReconnected() {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirReconnected();
                }
            }

            @Override
            public void zixiOnAirConnectivityLost() {
                if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                    statusCallbackRef.get().zixiOnAirConnectivityLost();
                }
            }
        });

        // Computed once, from the orientation at construction time, and passed to every preview
        // built later.
        deviceIsTransposed = isDeviceDefaultOrientationLandscape(context);

        // Session events that lead to camera, preview or encoder work are posted to the handler so
        // they run on the worker thread. The two reconnect events update the state directly on the
        // calling thread.
        zixiSession = new ZixiSession(new ZixiSession.ZixiSessionEvents() {
            @Override
            public void onConnectedToTarget() {
                handler.connectedToTarget();
            }

            @Override
            public void onFailedToConnectToTarget(int errorCode) {
                handler.failedToConnectToTarget(errorCode);
            }

            @Override
            public void onVideoEncoderInitialized() {
                handler.videoEncoderInitialized();
            }

            @Override
            public void onMicrophoneInitialized() {
                handler.onMicrophoneInitiaizlied();
            }

            @Override
            public void onAudioEncoderInitialized() {
                handler.onAudioEncoderInitialized();
            }

            @Override
            public void onReconnecting() {
                state.onReconnecting();
            }

            @Override
            public void onReconnected() {
                state.onReconnected();
            }

            @Override
            public void onVideoEncoderFeedback(int packetLossPct) {
            }

            @Override
            public void onRawAudioBuffer(byte[] rawBuffer, int rawBufferSize, long rawBufferPTS) {
            }
        }, intermidateLog);
    }

    /**
     * Runs on the worker thread and ignores repeated values, so the preview is told only about
     * changes.
     */
    private void handleSetEmitScreenshots(boolean emit) {
        if (emit != emitScreenshots) {
            emitScreenshots = emit;
            preview.setEmitScreenshots(emit);
        }
    }

    /**
     * Runs about once per second while connecting or connected. It builds a statistics object,
     * hands it to the status callback, then posts MSG_ID_STATISTICS again with the 1000 ms delay.
     * handleConnectedToTarget makes the first post, and the loop ends by itself when
     * needStatistics turns false.
     */
    private void handleStatistics() {
        if (state.needStatistics()) {
            Object zixiStatsObject = gatherStatistics();
            state.statistics(zixiStatsObject);
            handler.gatherStatistics();
        }
    }

    /**
     * Checks the state again on the worker thread, because it may have changed between the network
     * callback and this message.
     */
    private void handleUpdateLocalNics(String[] values) {
        sdkLogMessage(Log.INFO, "handleUpdateLocalNics");
        if (state.canUpdateLocalNics()) {
            zixiSession.updateLocalNics(values);
        }
    }

    /**
     * Goes straight to the app's log callback, bypassing zixiLogger, so it works before initialize
     * and after terminate. Nothing is logged when no callback is set or it was collected.
     */
    private void sdkLogMessage(int severity, String message) {
        if (logCallbackRef != null && logCallbackRef.get() != null) {
            logCallbackRef.get().logMessage(severity, TAG, message);
        }
    }

    /**
     * Switches a connected camera whose facing differs, through switchCamera. Delegates only when
     * presetId differs from recordingPreset; a request with the current preset is dropped here even
     * if verticalPreview differs.
     */
    private void handleSetPreviewPresetAndCamera(int presetId, int camera,
                                                 boolean verticalPreview) {
        if (state.isCameraConnected() && cameraHolder.getCameraFacing() != camera) {
            switchCamera();
        }

        if (recordingPreset != presetId) {
            handleSetPreviewPreset(presetId, verticalPreview);
        }
    }

    /**
     * Order matters: the running camera preview stops before the preview is reconfigured, the
     * camera is then bound to the preview's new surfaces with the new preset, and only then are
     * recordingPreset updated and capture info reported. When the camera is not connected, nothing
     * changes, not even recordingPreset. Example: moving from preset 37 to another id while
     * previewing stops preview, reconfigures, rebinds, and reports the new preset's width, height
     * and fps.
     */
    private void handleSetPreviewPreset(int presetId, boolean verticalPreview) {
        if (presetId == recordingPreset
                && verticalPreview == preview.verticalOrientation()) {
            return;
        }

        if (state.isCameraConnected()) {
            if (cameraHolder.previewing()) {
                cameraHolder.stopPreview();
            }

            sdkLogMessage(Log.INFO, "handleSetPreviewPreset::trying to set presetId " + presetId);

            preview.setPreviewPreset(presetId, cameraHolder.getCameraFacing(),
                    verticalPreview);

            cameraHolder.setDisplaySurfaceTexture(preview.getCameraSurface(),
                    preview.getImageRecorderSurface(), presetId);

            final ZixiCameraPreset prevCameraPreset = VideoSettings
                    .PRESETS(recordingPreset);
            final ZixiCameraPreset nowCameraPreset = VideoSettings
                    .PRESETS(presetId);

            recordingPreset = presetId;

            if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                statusCallbackRef.get().zixiOnAirCaptureInfo(
                        nowCameraPreset.width, nowCameraPreset.height,
                        nowCameraPreset.fps);
            }

            sdkLogMessage(Log.INFO, "handleSetPreviewPreset::preview preset " + prevCameraPreset.toString() + " -> " + nowCameraPreset.toString());
        }
    }

    /**
     * Weak references: the app must keep its own strong reference to each callback, or events stop
     * arriving once it is collected.
     */
    private WeakReference<ZixiOnAirStatusEvents> statusCallbackRef;
    private WeakReference<ZixiLogEvents> logCallbackRef;

    /**
     * Called by NetworkHelper when interfaces change. It filters by state here and again in
     * handleUpdateLocalNics, and posts the list to the worker thread.
     */
    private final NetworkHelper.INetworkHelperEvents networkHelperEvents = new NetworkHelper.INetworkHelperEvents() {
        @Override
        public void onNetworkChanged(String[] nics) {
            final int nicsCount = nics != null ? nics.length : 0;

            sdkLogMessage(Log.INFO, "localNicsChanged " + nicsCount);

            if (state.canUpdateLocalNics()) {
                sdkLogMessage(Log.DEBUG, "dispatching localNicsChanged");

                handler.updateLocalNics(nics);
            }
        }
    };

    /**
     * Created in handleConnect only for bonded Zixi sessions on API 21 or later; gatherStatistics
     * uses it when bonding is on.
     */
    private NetworkHelper networkHelper;

    /**
     * Reports the failure through the state machine first, which moves the output back to
     * DISCONNECTED, then terminates the session.
     */
    private void handleFailedToConnectToTarget(int errorCode) {
        state.failedToConnectToTarget(errorCode);

        zixiSession.terminate();
    }

    /**
     * Encoders are started only after the target answers; their readiness comes back through the
     * three *Initialized handlers. Statistics polling starts here.
     */
    private void handleConnectedToTarget() {
        state.connectedToTarget();

        zixiSession.initializeEncoders();

        handler.gatherStatistics();
    }

    private void handleMicrophoneInitialized() {
        maybeStartRecording();
    }

    private void handleAudioEncoderInitialized() {
        maybeStartRecording();
    }

    private void handleVideoEncoderInitialized() {
        maybeStartRecording();
    }

    /**
     * Called after each of the microphone, audio encoder and video encoder reports. It acts only
     * once the session says it is fully initialized and the output is still CONNECTED_INIT;
     * streamStarted then moves to CONNECTED, so later reports do nothing. This is the only place
     * the preview is given the video encoder.
     */
    private void maybeStartRecording() {
        if (zixiSession.initialized() && state.state == STATE_CONNECTED_INIT) {
            state.streamStarted();

            sdkLogMessage(Log.INFO, "Starting encoders");

            preview.setVideoEncoder(zixiSession.getVideoEncoder());
        }
    }

    /**
     * The preview drops its encoder before the session terminates. The state is already
     * DISCONNECTED and zixiOnAirDidFinish has fired before notifyAll wakes onLostUiSurface, which
     * posts DISCONNECT and waits for this point.
     */
    private void handleDisconnect() {
        sdkLogMessage(Log.INFO, "handleDisconnect");
        state.disconnecting();

        sdkLogMessage(Log.DEBUG, "handleDisconnect - shutting down encoders");
        preview.setVideoEncoder(null);

        sdkLogMessage(Log.DEBUG, "handleDisconnect - disconnecting");
        zixiSession.terminate();

        state.disconnectedFromTarget();

        synchronized (internalDestroyLock) {
            internalDestroyLock.notifyAll();
        }

        sdkLogMessage(Log.INFO, "handleDisconnect - done");
    }

    /**
     * Accepts every settings object.
     */
    private boolean checkPermissionsForSession(ZixiSettings settings) {
        return true;
    }

    /**
     * Pairs the wait in onLostUiSurface with the notifyAll in handleDisconnect.
     */
    private Object internalDestroyLock = new Object();

    /**
     * Runs on the worker thread after startStreamingWithSettings has validated the settings. For
     * Zixi with bonding on API 21 or later, it stores the device's IPs in settings.server.nics, or
     * null when none are found; below API 21, bonding is turned off in the settings. It then
     * reconfigures the preview if the preset or orientation differs, and finally initializes the
     * session, whose result comes back through onConnectedToTarget or onFailedToConnectToTarget.
     */
    private void handleConnect(ZixiSettings settings) {
        // protocol 0 is Zixi
        if (settings.protocol.protocolId == 0) {
            if (settings.server.bonding
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sdkLogMessage(Log.DEBUG, "handleConnect checking device NICs");

                networkHelper = NetworkHelper.create(contextRef.get(), networkHelperEvents);

                String[] nics = networkHelper.getIps();

                if (nics != null) {
                    StringBuilder sb = new StringBuilder();

                    sb.append("handleConnect found ").append(nics.length)
                            .append(" nics:");

                    for (int i = 0; i < nics.length; ++i) {
                        sb.append(" [").append(nics[i]).append("]");
                    }

                    sdkLogMessage(Log.DEBUG, sb.toString());

                    settings.server.nics = nics;
                } else {
                    sdkLogMessage(Log.DEBUG, "handleConnect found 0 nics");
                    settings.server.nics = null;
                }
            } else if (settings.server.bonding
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                sdkLogMessage(Log.WARN,
                        "handleConnect bonding on android version "
                                + Build.VERSION.SDK_INT + " ignoring...");

                settings.server.bonding = false;
            }
        }

        // Goes through handleSetPreviewPreset, so the capture change happens only if the camera is
        // connected.
        if (preview.recordingPreset() != settings.video.frameSizePreset || preview.verticalOrientation() != settings.advanced.verticalOrientation) {
            sdkLogMessage(Log.DEBUG, "handleConnect changing ui preset, and capture buffer");

            handleSetPreviewPreset(settings.video.frameSizePreset, settings.advanced.verticalOrientation);
        }

        sdkLogMessage(Log.DEBUG, "handleConnect initializing session");
        zixiSession.initialize(settings);
    }

    /**
     * Reached once both camera and UI surface exist. It binds the camera to the preview's surfaces
     * at recordingPreset and gives the preview the camera holder; the move to PREVIEW happens
     * later, in onPreviewStarted.
     */
    private void handleStartCameraPreview() {
        cameraHolder.setDisplaySurfaceTexture(preview.getCameraSurface(),
                preview.getImageRecorderSurface(), recordingPreset);

        preview.setCameraRef(cameraHolder);
    }

    private void handleStopCameraPreview() {
    }

    /**
     * Holds stopLock while it tears down the session, camera, then preview, then the logger, and then wakes the
     * thread blocked in terminate. The fields are nulled so that public methods checking them
     * become no-ops.
     */
    private void handleTerminate() {
        synchronized (stopLock) {
            sdkLogMessage(Log.INFO, "handleTerminate - start");

            preview.setVideoEncoder(null);
            zixiSession.terminate();

            cameraHolder.terminate();
            preview.terminate();

            cameraHolder = null;
            preview = null;

            sdkLogMessage(Log.INFO, "handleTerminate - shutting down log");

            zixiLogger.terminate();
            zixiLogger = null;

            stopLock.notifyAll();
        }

        Log.e(TAG, "handleTerminate - done");
    }

    /**
     * Each camera callback updates the camera state machine; onConnected and onPreviewStarted also
     * drive the next step.
     */
    private final ZixiCameraEvents cameraEvents = new ZixiCameraEvents() {

        @Override
        public void onManualFocusResult(boolean result) {
            preview.manualFocusResult(result);
        }

        @Override
        public void onConnected(ZixiCamera camera) {
            if (cameraEventsHandlerRef != null
                    && cameraEventsHandlerRef.get() != null) {
                cameraEventsHandlerRef.get().onConnectedToCamera(camera);
            }

            // Starts preview only if the UI surface is already there; otherwise
            // onPreviewInitialized starts it later.
            if (state.cameraConnected()) {
                handler.startCameraPreview();
            }
        }

        @Override
        public void onDisconnected(ZixiCamera camera) {
            if (cameraEventsHandlerRef != null
                    && cameraEventsHandlerRef.get() != null) {
                cameraEventsHandlerRef.get().onDisconnectedFromCamera(camera);
            }

            state.cameraDisconnected();
        }

        @Override
        public void onPreviewStarted(ZixiCamera camera, int frameSizePreset) {
            state.cameraPreviewStarted();

            // The preview becomes the camera's frame listener only after preview has started.
            cameraHolder.setFrameListener(preview);

            if (statusCallbackRef != null && statusCallbackRef.get() != null) {
                ZixiCameraPreset ccp = VideoSettings.PRESETS(frameSizePreset);
                statusCallbackRef.get().zixiOnAirCaptureInfo(ccp.width,
                        ccp.height, ccp.fps);
            }
        }

        @Override
        public void onPreviewEnded(ZixiCamera openCamera) {
            state.cameraPreviewEnded();
        }

        @Override
        public void onConnectFailed() {
            state.cameraConnectFailed();
        }

    };

    /**
     * Preview callbacks: surface lifetime, the display queries the preview needs, and raw frames
     * for the app.
     */
    private final ZixiOnAirPreview.PreviewEvents previewEvents = new ZixiOnAirPreview.PreviewEvents() {

        @Override
        public void onPreviewInitialized() {
            // Starts the camera preview only when the camera is already connected; otherwise
            // onConnected starts it.
            if (state.havePreview()) {
                handler.startCameraPreview();
            }
        }

        @Override
        public void onPreviewTerminated() {
            if (state.previewLost()) {
                cameraHolder.stopPreview();
            }
        }

        // Prefers the frame-size preset from the session's settings when present, and otherwise
        // falls back to recordingPreset.
        @Override
        public ZixiCameraPreset getTargetPreset() {
            if (zixiSession != null && zixiSession.settings != null
                    && zixiSession.settings.video != null) {
                return VideoSettings
                        .PRESETS(zixiSession.settings.video.frameSizePreset);
            }

            return VideoSettings.PRESETS(recordingPreset);
        }

        // Returns a Surface.ROTATION_ value, or -1 when the context, window manager or display is
        // unavailable.
        @Override
        public int getScreenOrientation() {
            if (contextRef != null && contextRef.get() != null) {
                WindowManager wm = (WindowManager) contextRef.get()
                        .getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) {
                    return wm.getDefaultDisplay().getRotation();
                }
            }

            return -1;
        }

        // getRealMetrics reports the full display size; returns null when the context or display
        // is unavailable.
        @Override
        public DisplayMetrics getDisplayMetrics() {
            if (contextRef != null && contextRef.get() != null) {
                WindowManager wm = (WindowManager) contextRef.get()
                        .getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) {
                    DisplayMetrics dm = new DisplayMetrics();

                    wm.getDefaultDisplay().getRealMetrics(dm);

                    return dm;
                }
            }

            return null;
        }

        // If a stream is up, this posts DISCONNECT and blocks until handleDisconnect notifies
        // internalDestroyLock, so the session is torn down before the camera preview stops. The
        // post is made while holding the lock, and handleDisconnect needs the same lock to notify,
        // so the wake-up cannot be missed. The camera preview is stopped in either case.
        @Override
        public void onLostUiSurface() {
            sdkLogMessage(Log.WARN, "onLostUiSurface");

            if (state.connected() || state.reconnecting()) {
                synchronized (internalDestroyLock) {
                    handler.disconnect();

                    try {
                        internalDestroyLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }

            if (cameraHolder != null) {
                sdkLogMessage(Log.WARN,
                        "onLostUiSurface - camera preview stop");
                cameraHolder.stopPreview();
                sdkLogMessage(Log.WARN,
                        "onLostUiSurface - camera preview stopped");
            }

            sdkLogMessage(Log.WARN, "onLostUiSurface - done");
        }

        // Frames reach the app only while a raw-frames handler is registered; emitScreenshots
        // requires the same handler before it enables them.
        @Override
        public void onRawFrame(byte[] bytes, int remaining) {
            if (rawFramesEventsHandlerRef != null
                    && rawFramesEventsHandlerRef.get() != null) {
                rawFramesEventsHandlerRef.get().onRawVideo(bytes);
            }
        }

    };

    private WeakReference<ZixiOnAirEncodedFramesEvents> encodedFramesCallbackRef;

    /**
     * Replaces any previous log callback; clearing the old reference means anything still holding
     * it sees null.
     */
    public void setLogCallback(ZixiLogEvents cb) {
        if (logCallbackRef != null) {
            logCallbackRef.clear();
        }

        logCallbackRef = new WeakReference<>(cb);
    }

    public void setStatusEventsHandler(ZixiOnAirStatusEvents cb) {
        statusCallbackRef = new WeakReference<>(cb);
    }

    public void setEncodedFramesEventsHandler(ZixiOnAirEncodedFramesEvents cb) {
        encodedFramesCallbackRef = new WeakReference<>(cb);
    }

    private WeakReference<ZixiOnAirRawFramesEvents> rawFramesEventsHandlerRef;

    public void setRawFramesEventsHandler(ZixiOnAirRawFramesEvents cb) {
        rawFramesEventsHandlerRef = new WeakReference<>(cb);
    }

    private WeakReference<ZixiOnAirCameraEvents> cameraEventsHandlerRef;

    public void setCameraEventsHandler(ZixiOnAirCameraEvents cb) {
        cameraEventsHandlerRef = new WeakReference<>(cb);
    }

    /**
     * Validated on the caller's thread against the current facing, with 3 when there is no camera
     * holder. Returns true once the message is posted; the change takes effect only if the camera
     * is connected when the worker handles it.
     */
    public boolean setDisplayPreset(int presetId, boolean verticalOrientation) {
        int cameraTypePreferred = 3;

        if (cameraHolder != null) {
            cameraTypePreferred = cameraHolder.getCameraFacing();
        }

        sdkLogMessage(android.util.Log.DEBUG, "setDisplayPreset");

        boolean ok = supportedPreset(presetId, cameraTypePreferred, zixiLogger);
        if (ok) {
            handler.setDisplayPreset(presetId, verticalOrientation);
        }

        sdkLogMessage(android.util.Log.DEBUG, "setDisplayPreset - done");

        return ok;
    }

    /**
     * Guards the initialize and terminate handshakes between the calling thread and the worker
     * thread.
     */
    private final Object stopLock = new Object();

    /**
     * The preset the camera is configured for, and the default that initialize() passes. Written
     * on the worker thread in handleInitialize and handleSetPreviewPreset; read by switchCamera on
     * the caller's thread.
     */
    private int recordingPreset = 37;
    /**
     * Exists only between handleInitialize and handleTerminate; static validators receive null
     * outside that window and then log nothing.
     */
    private ZixiLogger zixiLogger;
    private final boolean deviceIsTransposed;

    /**
     * Immutable carrier for the MSG_ID_INITIALIZE arguments in Message.obj.
     */
    private final static class InitializeMessage {
        public final int facing;
        public final int presetId;
        public final int previewMode;

        private InitializeMessage(int facing, int previewMode, int presetId) {
            this.facing = facing;
            this.presetId = presetId;
            this.previewMode = previewMode;
        }

        public static InitializeMessage create(int facing, int previewMode,
                                               int presetId) {
            return new InitializeMessage(facing, previewMode, presetId);
        }
    }

    /**
     * Immutable carrier shared by MSG_ID_SET_PREVIEW_PRESET and MSG_ID_SET_CAMERA_AND_PRESET.
     */
    private final static class SetCameraPresetMessage {
        public final int facing;
        public final int presetId;
        public final boolean verticalOrientation;

        private SetCameraPresetMessage(int facing, int presetId, boolean orientation) {
            this.facing = facing;
            this.presetId = presetId;
            this.verticalOrientation = orientation;
        }

        public static SetCameraPresetMessage create(int facing, int presetId, boolean orientation) {
            return new SetCameraPresetMessage(facing, presetId, orientation);
        }
    }

    /**
     * Runs on onAirThread's looper, so messages are handled one at a time in the order posted,
     * with delayed statistics messages slotted in by due time. The helper methods only post, and
     * handleMessage dispatches each id to its handle* method.
     */
    private class ZixiOnAirHandler extends Handler {
        private final static int MSG_ID_INITIALIZE = 0;
        private final static int MSG_ID_TERMINATE = 1;

        private final static int MSG_ID_START_CAMERA_PREVIEW = 2;
        private final static int MSG_ID_STOP_CAMERA_PREVIEW = 3;

        private final static int MSG_ID_CONNECT = 4;
        private final static int MSG_ID_DISCONNECT = 5;

        private final static int MSG_ID_VIDEO_ENCODER_INITIALIZED = 6;
        private final static int MSG_ID_CONNECTED_TO_TARGET = 7;
        private final static int MSG_ID_FAILED_TO_CONNECT_TO_TARGET = 8;
        private final static int MSG_ID_AUDIO_ENCODER_INITIALIZED = 9;
        private final static int MSG_ID_MICROPHONE_INITIALIZED = 10;

        private final static int MSG_ID_SET_PREVIEW_PRESET = 11;
        private final static int MSG_ID_SET_CAMERA_AND_PRESET = 12;
        private final static int MSG_ID_UPDATE_LOCAL_NICS = 13;
        private final static int MSG_ID_STATISTICS = 14;
        private final static int MSG_ID_EMIT_SCREENSHOTS = 15;

        ZixiOnAirHandler(Looper looper) {
            super(looper);
        }

        void initialize(int facing, int previewMode, int presetId) {
            sendMessage(obtainMessage(MSG_ID_INITIALIZE,
                    InitializeMessage.create(facing, previewMode, presetId)));
        }

        void terminate() {
            sendEmptyMessage(MSG_ID_TERMINATE);
        }

        void startCameraPreview() {
            sendEmptyMessage(MSG_ID_START_CAMERA_PREVIEW);
        }

        void stopCameraPreview(boolean full) {
            if (!full) {
                sendEmptyMessage(MSG_ID_STOP_CAMERA_PREVIEW);
            } else {
                sendEmptyMessage(MSG_ID_STOP_CAMERA_PREVIEW);
            }
        }

        void connect(ZixiSettings streamingSettings) {
            sendMessage(obtainMessage(MSG_ID_CONNECT, streamingSettings));
        }

        void disconnect() {
            sendEmptyMessage(MSG_ID_DISCONNECT);
        }

        void videoEncoderInitialized() {
            sendEmptyMessage(MSG_ID_VIDEO_ENCODER_INITIALIZED);
        }

        void onAudioEncoderInitialized() {
            sendEmptyMessage(MSG_ID_AUDIO_ENCODER_INITIALIZED);
        }

        void connectedToTarget() {
            sendEmptyMessage(MSG_ID_CONNECTED_TO_TARGET);
        }

        void failedToConnectToTarget(int errorCode) {
            sendMessage(obtainMessage(MSG_ID_FAILED_TO_CONNECT_TO_TARGET,
                    Integer.valueOf(errorCode)));
        }

        /**
         * The 1000 ms delay sets the statistics period.
         */
        public void gatherStatistics() {
            sendEmptyMessageDelayed(MSG_ID_STATISTICS, 1000);
        }

        void onMicrophoneInitiaizlied() {
            sendEmptyMessage(MSG_ID_MICROPHONE_INITIALIZED);
        }

        /**
         * MSG_ID_SET_PREVIEW_PRESET reads only presetId and verticalOrientation from this message.
         */
        void setDisplayPreset(int presetId, boolean verticalOrientation) {
            sendMessage(obtainMessage(
                    MSG_ID_SET_PREVIEW_PRESET,
                    SetCameraPresetMessage.create(3, presetId, verticalOrientation)));
        }

        void selectActiveCameraPreset(int camera, int presetId,
                                      boolean verticalPreview) {
            sendMessage(obtainMessage(
                    MSG_ID_SET_CAMERA_AND_PRESET,
                    SetCameraPresetMessage.create(camera, presetId,
                            verticalPreview)));
        }

        public void updateLocalNics(String[] nics) {
            sendMessage(obtainMessage(MSG_ID_UPDATE_LOCAL_NICS, nics));
        }

        public void emitScreenshots(boolean emit) {
            sendMessage(obtainMessage(MSG_ID_EMIT_SCREENSHOTS, Boolean.valueOf(emit)));
        }

        /**
         * Casts msg.obj to the type each post method stored; an id with no case is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_INITIALIZE:
                    InitializeMessage initializeMessage = (InitializeMessage) msg.obj;
                    handleInitialize(initializeMessage.facing,
                            initializeMessage.previewMode,
                            initializeMessage.presetId);
                    break;

                case MSG_ID_TERMINATE:
                    handleTerminate();
                    break;

                case MSG_ID_START_CAMERA_PREVIEW:
                    handleStartCameraPreview();
                    break;

                case MSG_ID_STOP_CAMERA_PREVIEW:
                    handleStopCameraPreview();
                    break;

                case MSG_ID_CONNECT:
                    handleConnect((ZixiSettings) msg.obj);
                    break;

                case MSG_ID_DISCONNECT:
                    handleDisconnect();
                    break;

                case MSG_ID_VIDEO_ENCODER_INITIALIZED:
                    handleVideoEncoderInitialized();
                    break;

                case MSG_ID_CONNECTED_TO_TARGET:
                    handleConnectedToTarget();
                    break;

                case MSG_ID_SET_PREVIEW_PRESET: {
                    SetCameraPresetMessage p = (SetCameraPresetMessage) msg.obj;

                    handleSetPreviewPreset(p.presetId, p.verticalOrientation);

                    break;
                }

                case MSG_ID_FAILED_TO_CONNECT_TO_TARGET:
                    // Unboxes the Integer posted by failedToConnectToTarget.
                    handleFailedToConnectToTarget((Integer) msg.obj);
                    break;

                case MSG_ID_AUDIO_ENCODER_INITIALIZED:
                    handleAudioEncoderInitialized();
                    break;

                case MSG_ID_MICROPHONE_INITIALIZED:
                    handleMicrophoneInitialized();
                    break;

                case MSG_ID_SET_CAMERA_AND_PRESET: {
                    SetCameraPresetMessage p = (SetCameraPresetMessage) msg.obj;

                    handleSetPreviewPresetAndCamera(p.presetId, p.facing, p.verticalOrientation);

                    break;
                }

                case MSG_ID_UPDATE_LOCAL_NICS: {
                    handleUpdateLocalNics((String[]) msg.obj);
                    break;
                }

                case MSG_ID_STATISTICS: {
                    handleStatistics();
                    break;
                }

                case MSG_ID_EMIT_SCREENSHOTS:
                    handleSetEmitScreenshots((Boolean) msg.obj);
                    break;
            }
        }
    }

    /**
     * Created once along with onAirThread and kept across terminate, so a later initialize reuses
     * both.
     */
    private ZixiOnAirHandler handler;
    private HandlerThread onAirThread;


    /**
     * Runs on the worker thread under stopLock and wakes the thread blocked in initialize when
     * done. The logger starts first because later steps log to it. The camera, video encoder and
     * audio encoder capabilities are probed before VideoSettings builds its matrix from them, and
     * the camera holder comes last. The preview's Handler is created here, so it binds to this
     * thread's looper.
     */
    private void handleInitialize(int facing, int previewMode, int presetId) {
        synchronized (stopLock) {
            // Reset to false because a fresh preview is built below.
            emitScreenshots = false;

            zixiLogger = new ZixiLogger(internalLog);
            zixiLogger.start();

            recordingPreset = presetId;

            preview = new ZixiOnAirPreview(previewEvents, recordingPreset,
                    new Handler(), previewMode, zixiLogger, contextRef.get(),
                    deviceIsTransposed);

            CameraHolder.getDeviceCaps(contextRef.get(), zixiLogger);
            VideoEncoderBase.getDeviceCaps(zixiLogger);
            AudioEncoderBase.getDeviceCaps(zixiLogger);
            VideoSettings.generateDataClassificationMatrix(
                    CameraHolder.deviceCaps(), VideoEncoderBase.deviceCaps(),
                    AudioEncoderBase.deviceCaps(), zixiLogger);

            cameraHolder = new CameraHolder(contextRef.get(),
                    cameraEvents, zixiLogger, facing, presetId);
            cameraHolder.initialize();

            state.initialized();

            stopLock.notifyAll();
        }
    }

    /**
     * Uses facing 0 (the back camera, by the convention noted in supportedPreset), preview mode 0
     * and preset 37.
     */
    public boolean initialize() {
        return initialize(0, 0, 37);
    }

    /**
     * Creates the worker thread on first use, then posts INITIALIZE while holding stopLock and
     * waits. handleInitialize needs the same lock, so its notifyAll cannot fire before this wait
     * begins. Returns true whenever a handler exists; zixiOnAirSdkInitialized reports the state
     * change.
     */
    public boolean initialize(int facing, int previewMode, int presetId) {
        if (onAirThread == null) {
            onAirThread = new HandlerThread("ZixiOnAirThread");

            onAirThread.start();

            handler = new ZixiOnAirHandler(onAirThread.getLooper());
        }

        if (handler != null) {
            synchronized (stopLock) {
                handler.initialize(facing, previewMode, presetId);

                try {
                    stopLock.wait();
                } catch (InterruptedException e) {

                }
            }

            return true;
        }

        return false;
    }

    private ZixiOnAirPreview preview;
    /**
     * Allocated lazily in gatherStatistics and reused for every poll and every bonded link.
     */
    private long[] rawZixiStatsBuffer;
    private byte[] rawZixiIpBuffer;

    /**
     * Ignored before initialize and after terminate, because preview is null then.
     */
    public void setUiTexture(SurfaceTexture surfaceTexture) {
        if (preview != null) {
            preview.setUiSurface(surfaceTexture);
        }
    }

    public void setUiHolder(SurfaceHolder holder) {
        if (preview != null) {
            preview.setUiSurface(holder);
        }
    }

    /**
     * Fills the reusable buffers from the session and decodes them. Returns null when the session
     * reports a non-zero result or the protocol is not Zixi, so RTMP sessions deliver null
     * statistics. The stats buffer is sized for the larger of the RTMP and Zixi layouts, so one
     * array serves both.
     */
    private Object gatherStatistics() {
        if (rawZixiStatsBuffer == null) {
            rawZixiStatsBuffer = new long[Math.max(
                    ZixiFeederOutput.rtmpStatsArraySize(),
                    ZixiFeederOutput.zixiStatsArraySize())];
        }

        if (rawZixiIpBuffer == null) {
            rawZixiIpBuffer = new byte[ZixiFeederOutput.ipAddrRawSize()];
        }

        ZixiConnectionStatistics zixiStats = null;

        if (zixiSession.getRawStatistics(rawZixiStatsBuffer, rawZixiIpBuffer) == 0) {
            // protocol 0 is Zixi
            if (zixiSession.settings.protocol.protocolId == 0) {
                boolean bonding = zixiSession.settings.server.bonding;

                zixiStats = ZixiConnectionStatistics.fromRaw(
                        rawZixiStatsBuffer, rawZixiIpBuffer, bonding,
                        zixiSession.getConnectionQuality());

                // With bonding, descriptors come from NetworkHelper, then each link's stats are
                // read into the same buffers already decoded into zixiStats above. Each link's IP
                // then selects its network type.
                if (bonding) {
                    zixiStats.network_descriptors = networkHelper
                            .getNetworkDescriptions(zixiStats.network_descriptors);

                    for (int i = 0; i < zixiSession.nicsCount(); ++i) {
                        if (zixiSession.getBondStats(i, rawZixiStatsBuffer,
                                rawZixiIpBuffer) == 0) {
                            String ip = zixiStats.setDescriptor(i,
                                    rawZixiStatsBuffer, rawZixiIpBuffer);

                            if (ip != null) {
                                zixiStats.network_descriptors[i].type = networkHelper
                                        .getTypeByIp(ip);
                            }
                        }
                    }
                }
            }
        }

        return zixiStats;
    }

    public @interface OnAirState {
    }

    public @interface CameraState {
    }

    /**
     * Output states held in ZixiOnAirState.state; the values follow the normal lifecycle order
     * from setup to teardown.
     */
    public static final int STATE_UNINIT = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED_INIT = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_RECONNECTING = 4;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_FINALIZING = 6;
}
