/*
 * Owns one camera device and runs every open, close, preview, focus, flash and switch operation on
 * a dedicated HandlerThread, so device calls happen one at a time. Public methods post a message
 * to CameraHandler. For initialize, terminate, switchCamera, surface setup and stopPreview, the
 * caller then blocks on a lock object until the camera-thread handle method updates holderState or
 * cameraState and calls notifyAll. The static CAMERA_CAPS table, filled by getDeviceCaps, must be
 * populated before initialize, because opening, flash and switching index it by camera facing.
 * Camera2 is used from Lollipop up, with a Camera1 fallback when Camera2 reports legacy mode, and
 * outcomes are reported through a CameraDispatcher.
 */
package com.velnorel.onairsdk.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.preview.UiSurfaceHolder;
import com.velnorel.onairsdk.preview.ZixiOnAirPreview;
import com.velnorel.onairsdk.settings.VideoSettings;

import java.lang.ref.WeakReference;

/**
 * Manages the lifetime of a camera device and its capabilities
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";

    /**
     * Kept false, so Camera2 is tried whenever the platform is Lollipop or later; setting it true
     * makes openCameraDevice go straight to the Camera1 path.
     */
    private static final boolean FORCE_CAMERA_ONE = false;

    // holder state
    private static final int HOLDER_STATE_STOPPED = 0;
    /**
     * initialize moves STOPPED to STARTING, handleInitialize on the camera thread moves it to
     * STARTED, and handleTerminate moves STARTED back to STOPPED.
     */
    private static final int HOLDER_STATE_STARTING = 1;
    private static final int HOLDER_STATE_STARTED = 2;
    private static final int HOLDER_STATE_TERMINATING = 3;

    // camera state
    private static final int CAMERA_STATE_DISCONNECTED = 0;
    /**
     * CONNECTING, DISCONNECTING and STOPPING_PREVIEW last only for one device call inside a
     * cameraStateLock block; STARTING_PREVIEW is set by setDisplaySurface before posting and
     * replaced by handleSetSurface with PREVIEW_STARTED or CONNECTED.
     */
    private static final int CAMERA_STATE_CONNECTING = 1;
    private static final int CAMERA_STATE_CONNECTED = 2;
    private static final int CAMERA_STATE_DISCONNECTING = 3;
    private static final int CAMERA_STATE_STARTING_PREVIEW = 4;
    private static final int CAMERA_STATE_PREVIEW_STARTED = 5;
    private static final int CAMERA_STATE_STOPPING_PREVIEW = 6;

    /**
     * Remembers the last SurfaceHolder or SurfaceTexture given for preview, so handleSwitchCamera
     * can restart preview on the new device and setDisplaySurfaceTexture can tell whether the
     * texture changed.
     */
    private final UiSurfaceHolder outputHolder;
    /**
     * Held weakly; context.get() is passed to AndroidCamera2 on each open and may be null once the
     * Context has been collected.
     */
    private final WeakReference<Context> context;
    private final WeakReference<ZixiLogEvents> logEventsRef;

    private final CameraDispatcher dispatcher;

    /**
     * Second output surface passed along with the texture; compared in setDisplaySurfaceTexture to
     * decide whether preview must be reconfigured.
     */
    private Surface imageOutputSurface;

    /**
     * Created by initialize and joined and cleared by terminate; the public focus, flash, rotation
     * and switch calls post through handler, so they need a started holder.
     */
    private HandlerThread cameraThread;
    private CameraHandler handler;

    /**
     * Guards holderState; initialize and terminate wait on it, and the camera thread notifies it
     * once the state settles.
     */
    private final Object holderStateLock;
    private int holderState;

    /**
     * Guards cameraState; the surface and stop-preview calls wait on it, and the handle methods
     * call notifyAll after each preview change.
     */
    private final Object cameraStateLock;
    private int cameraState;

    /**
     * Camera facing to open; also used directly as an index into CAMERA_CAPS, and flipped between
     * 0 and 1 by handleSwitchCamera.
     */
    private int requestedCamera;

    /**
     * Current device, replaced on every open; activeCameraCaps follows it and is set to null when
     * a Camera1 open fails.
     */
    private ZixiCamera camera;
    private ZixiCameraCaps activeCameraCaps;
    private boolean oldCameraApi;

    /**
     * True while a manual focus request awaits its answer in focusResultCallbacks; further manual
     * focus requests are dropped until then.
     */
    private boolean manualFocusStateChanging;
    private boolean manualFocusActive;

    /**
     * Index into VideoSettings.PRESETS of the preview format last applied, possibly after the 30
     * fps fallback in handleSetSurface.
     */
    private int activePresetId;

    /**
     * Whether the current texture preview also emits images to imageOutputSurface.
     */
    private boolean emitScreenshots;

    private boolean flashActive;

    /**
     * True when the applied preset runs at 60 fps or more; a change of this mode makes
     * handleSetSurface reopen the device.
     */
    private boolean fastCaptureMode;

    /**
     * Set by switchCamera and cleared by handleSwitchCamera, both under switchCameraLock, so only
     * one switch is outstanding at a time.
     */
    private boolean swappingCamera;

    private final Object switchCameraLock;

    /**
     * Receives raw Camera1 frames forwarded by frameCallback; it is read on every frame, so it can
     * be replaced at any time.
     */
    private ZixiCameraFrameEvents frameCallbackFwdRef;

    public void setFrameListener(ZixiOnAirPreview owner) {
    }

    /**
     * Posts every request to CameraThread's looper and dispatches it in handleMessage, so camera
     * work runs one message at a time in the order posted.
     */
    private final class CameraHandler extends Handler {
        private static final int MSG_ID_INITIALIZE = 0;
        private static final int MSG_ID_TERMINATE = 1;
        private static final int MSG_ID_CONNECTED = 2;
        private static final int MSG_ID_SET_SURFACE = 3;
        private static final int MSG_ID_SET_SURFACE_TEXTURE = 4;
        private static final int MSG_ID_STOP_PREVIEW = 5;
        private static final int MSG_ID_CONNECT_FAILED = 6;
        private static final int MSG_ID_SWAP_CAMERA = 7;
        private static final int MSG_ID_TOGGLE_FLASH = 8;
        private static final int MSG_ID_FOCUS = 9;
        private static final int MSG_ID_AUTO_FOCUS = 10;
        private static final int MSG_ID_STOP_AND_DISCONNECT = 11;
        private static final int MSG_ID_DISPLAY_ROTATION = 12;

        CameraHandler(Looper loop) {
            super(loop);
        }

        void initialize() {
            sendEmptyMessage(MSG_ID_INITIALIZE);
        }

        void terminate() {
            sendEmptyMessage(MSG_ID_TERMINATE);
        }

        void onConnectedToCamera() {
            sendEmptyMessage(MSG_ID_CONNECTED);
        }

        /**
         * presetId travels in arg1 and the holder in obj.
         */
        public void setSurface(SurfaceHolder holder, int presetId) {
            sendMessage(obtainMessage(MSG_ID_SET_SURFACE, presetId, 0, holder));
        }

        /**
         * Texture, image surface, preset and flag do not fit Message's two ints and one object, so
         * they are bundled in a SetPreviewMessage.
         */
        public void setSurface(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId, boolean emitScreenshots) {
            sendMessage(obtainMessage(MSG_ID_SET_SURFACE_TEXTURE, SetPreviewMessage.create(surfaceTexture, imageSurface, presetId, emitScreenshots)));
        }

        public void stopPreview() {
            sendEmptyMessage(MSG_ID_STOP_PREVIEW);
        }

        public void onFailedToConnectToCamera() {
            sendEmptyMessage(MSG_ID_CONNECT_FAILED);
        }

        public void switchCamera() {
            sendEmptyMessage(MSG_ID_SWAP_CAMERA);
        }

        public void toggleFlash() {
            sendEmptyMessage(MSG_ID_TOGGLE_FLASH);
        }

        /**
         * The coordinates are floats and cannot ride in the int arguments, hence FocusMessage.
         */
        public void manualFocus(float x, float y) {
            sendMessage(obtainMessage(MSG_ID_FOCUS, FocusMessage.create(x, y)));
        }

        public void autoFocus() {
            sendEmptyMessage(MSG_ID_AUTO_FOCUS);
        }

        public void stopPreviewDisconnect() {
            synchronized (this){
                sendEmptyMessage(MSG_ID_STOP_AND_DISCONNECT);
            }
        }

        /**
         * The rotation is boxed into obj and unboxed again in handleMessage.
         */
        public void setDisplayRotation(int rotationDegrees) {
            sendMessage(obtainMessage(MSG_ID_DISPLAY_ROTATION, rotationDegrees));
        }

        /**
         * Runs on the camera thread; each case calls the matching handle method, which in turn
         * wakes any caller blocked on a lock.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_ID_INITIALIZE:
                    handleInitialize();
                    break;
                case MSG_ID_TERMINATE:
                    handleTerminate();
                    break;
                case MSG_ID_SET_SURFACE:
                    handleSetSurface((SurfaceHolder)msg.obj, msg.arg1);
                    break;
                   case MSG_ID_SET_SURFACE_TEXTURE:
                    SetPreviewMessage cfgMsg = (SetPreviewMessage)msg.obj;
                    handleSetSurface(cfgMsg.surfaceTexture, cfgMsg.imageSurface, cfgMsg.presetId, cfgMsg.emit);
                    break;
                case MSG_ID_STOP_PREVIEW:
                    handleStopPreview();
                    break;
                case MSG_ID_SWAP_CAMERA:
                    handleSwitchCamera();
                    break;
                case MSG_ID_TOGGLE_FLASH:
                    handleToggleFlash();
                    break;
                case MSG_ID_FOCUS:
                    FocusMessage focusMsg = (FocusMessage)msg.obj;
                    handleManualFocus(focusMsg.x, focusMsg.y);
                    break;
                case MSG_ID_AUTO_FOCUS:
                    handleAutoFocus();
                    break;
                case MSG_ID_DISPLAY_ROTATION:
                    handleSetDisplayRotation((Integer) msg.obj);
                    break;
            }
        }
    }

    /**
     * Immutable carrier for the texture preview request posted by setSurface with a
     * SurfaceTexture.
     */
    private static class SetPreviewMessage {
	    public final SurfaceTexture surfaceTexture;
        public final Surface imageSurface;
        public final int presetId;
        public final boolean emit;

	    public static SetPreviewMessage create(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId, boolean emitScreenshots) {
	        return new SetPreviewMessage(surfaceTexture, imageSurface, presetId, emitScreenshots);
        }

    	private SetPreviewMessage(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId, boolean emitScreenshots) {
	        this.surfaceTexture = surfaceTexture;
            this.imageSurface = imageSurface;
	        this.presetId = presetId;
	        this.emit = emitScreenshots;
	    }
    }

    /**
     * Immutable carrier for the two focus coordinates.
     */
    private static class FocusMessage {
        public final float x;
        public final float y;

        public static FocusMessage create(float x, float y) {
            return new FocusMessage(x, y);
        }

        private FocusMessage(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }


    /**
     * Only stores references and initial states; no thread is started and no device is opened
     * until initialize. The Context and log sink are held weakly, while externalCallbacks are
     * wrapped by a CameraDispatcher that reports connect, preview and focus events.
     */
    public CameraHolder(Context ctx, ZixiCameraEvents externalCallbacks, ZixiLogEvents logEvents, int defaultCameraFacing, int logLevel){
        this.logEventsRef = new WeakReference<>(logEvents);
        this.context = new WeakReference<>(ctx);
        this.dispatcher = new CameraDispatcher(externalCallbacks);

        imageOutputSurface = null;

        holderStateLock = new Object();
        cameraStateLock = new Object();
        switchCameraLock = new Object();

        outputHolder = new UiSurfaceHolder();

        requestedCamera = defaultCameraFacing;

        swappingCamera = false;

        emitScreenshots = false;

        flashActive = false;

        holderState = HOLDER_STATE_STOPPED;
        cameraState = CAMERA_STATE_DISCONNECTED;

        fastCaptureMode = false;
    }

    /**
     * Returns the open camera's facing, or 3 when no camera has been opened yet.
     */
    public int getCameraFacing() { return camera != null ? camera.facing() : 3; }

    public boolean previewing() { return cameraState == CAMERA_STATE_PREVIEW_STARTED || cameraState == CAMERA_STATE_STARTING_PREVIEW;}

    /**
     * True only when device caps were queried and list more than one camera.
     */
    public boolean haveTwoCameras()
    {
        return ((CAMERA_CAPS != null) && (CAMERA_CAPS.length > 1));
    }

    public ZixiCamera activeCamera(){
        return camera;
    }

    public void autoFocus() {
        handler.autoFocus();
    }

    /**
     * Rotation is forwarded only to a Camera1 device; for Camera2, or before any device is open,
     * the call does nothing.
     */
    public void setDisplayRotation(int rotationDegrees) {
        if (camera != null && camera instanceof AndroidCamera1) {
            handler.setDisplayRotation(rotationDegrees);
        }
    }

    public boolean oldApi() {
        return camera instanceof AndroidCamera1;
    }

    /**
     * Only stores the listener; frames reach it through frameCallback, which is created for
     * Camera1 devices.
     */
    public void setRawFrameListener(ZixiCameraFrameEvents frameCallbackFwdRef) {
        this.frameCallbackFwdRef = frameCallbackFwdRef;
    }

    /**
     * Linear scan over CAMERA_CAPS that stops at the first entry whose facing matches; it needs
     * getDeviceCaps to have filled the table.
     */
    private boolean checkRequestedCamera(int requestedCamera){
        int i = 0;
        boolean found = false;

        while ((i < CAMERA_CAPS.length) && !found)
        {
            found = (CAMERA_CAPS[i].facing == requestedCamera);
            i++;
        }

        return found;
    }

    /**
     * Falls back to 0 degrees when no device is open or the last Camera1 open failed.
     */
    public int getCameraSensorOrientation(){
        if (activeCameraCaps != null){
            logMessage(Log.DEBUG, "getCameraSensorOrientation - sensor orientation -> " + activeCameraCaps.sensorOrientation );
            return activeCameraCaps.sensorOrientation;
        }
        logMessage(Log.WARN, "getCameraSensorOrientation - unknown camera caps -> defaulting rotation 0");
        return 0;
    }

    public void manualFocus(float x, float y){
        handler.manualFocus(x, y);
    }

    /**
     * Acts only from STOPPED: it starts the camera thread and blocks until handleInitialize marks
     * the holder STARTED. wait releases holderStateLock, so the camera thread can take it to
     * notify. The holder becomes STARTED even if the device failed to open, so callers learn the
     * outcome through the dispatcher. A call in any other state returns at once, and an interrupt
     * ends the wait early.
     */
    public void initialize() {
        logMessage(Log.WARN, "initialize");
        synchronized (holderStateLock) {
            if (holderState == HOLDER_STATE_STOPPED) {
                holderState = HOLDER_STATE_STARTING;
                startHolderThread();
                try {
                    holderStateLock.wait();
                } catch (InterruptedException e) { }
            }
        }
        logMessage(Log.WARN, "initialize - done");
    }

    /**
     * Blocks until handleSwitchCamera finishes; wait releases switchCameraLock so the camera
     * thread, which synchronizes on it too, can run the switch. A call made while a switch is
     * pending returns immediately without queuing another. The result is always 0.
     */
    public int switchCamera(){
        logMessage(Log.INFO, "switchCamera");

        synchronized (switchCameraLock){
            if (!swappingCamera) {
                logMessage(Log.DEBUG, "switchCamera - starting");
                swappingCamera = true;
                handler.switchCamera();
                try{
                    logMessage(Log.DEBUG, "switchCamera - wait");
                    switchCameraLock.wait();
                    logMessage(Log.DEBUG, "switchCamera - wait done");
                }catch (InterruptedException e){
                }
                logMessage(Log.DEBUG, "switchCamera - done");
            } else {
                logMessage(Log.WARN, "switchCamera - switch already pending");
            }
        }

        return 0;
    }

    public void toggleFlash(){
        handler.toggleFlash();
    }

    /**
     * Acts only when STARTED: it posts the terminate message and waits for handleTerminate to
     * report STOPPED. It then quits the looper once pending messages are handled and joins the
     * thread before dropping it and the handler.
     */
    public void terminate() {
        logMessage(Log.WARN, "terminate");

        synchronized (holderStateLock) {
            if (holderState == HOLDER_STATE_STARTED) {
                stopHolderThread();
                try {
                    holderStateLock.wait();
                } catch (InterruptedException e) { }

                if(cameraThread != null){
                    cameraThread.quitSafely();

                    try {
                        cameraThread.join();
                    } catch (InterruptedException e) {
                    }

                    cameraThread = null;
                    handler = null;
                }

            }
        }

        logMessage(Log.WARN, "terminate - done");
    }

    /**
     * Acts only when the holder is started and the camera is connected but not previewing. It
     * marks STARTING_PREVIEW before posting so that concurrent callers skip, then waits for
     * handleSetSurface to notify.
     */
    public void setDisplaySurface(SurfaceHolder surfaceHolder, int presetId) {
        if (holderState == HOLDER_STATE_STARTED) {
            synchronized (cameraStateLock) {
                if (cameraState == CAMERA_STATE_CONNECTED) {
                    cameraState = CAMERA_STATE_STARTING_PREVIEW;
                    handler.setSurface(surfaceHolder, presetId);
                    try {
                        cameraStateLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Image emission is turned on exactly when an image surface is given.
     */
    public void setDisplaySurfaceTexture(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId) {
        setDisplaySurfaceTexture(surfaceTexture, imageSurface, presetId, imageSurface != null);
    }

    /**
     * Blocks the caller until handleSetSurface reports the result through cameraStateLock; does
     * nothing unless the holder is STARTED.
     */
    public void setDisplaySurfaceTexture(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId, boolean emitScreenshots) {
        logMessage(Log.INFO, "setDisplaySurfaceTexture");
        if (holderState == HOLDER_STATE_STARTED) {
            synchronized (cameraStateLock) {
                logMessage(Log.DEBUG, "setDisplaySurfaceTexture");
                // A connected camera always gets the request, while a previewing one gets it only
                // when the preset, texture, image surface or emit flag differs. For example,
                // repeating the same call with the same preset and texture while previewing posts
                // nothing and returns at once.
                if ((cameraState == CAMERA_STATE_CONNECTED) ||
                    ((cameraState == CAMERA_STATE_PREVIEW_STARTED)
                    && ((presetId != activePresetId)   // don't reconfigure the surface if everything is still configured and active
                        || (outputHolder.getTexture() != surfaceTexture)
                        || (imageSurface != imageOutputSurface)
                        || (emitScreenshots != this.emitScreenshots)))) {
                    handler.setSurface(surfaceTexture, imageSurface, presetId, emitScreenshots);
                    try {
                        logMessage(Log.DEBUG, "setDisplaySurfaceTexture - waiting");
                        cameraStateLock.wait();
                        logMessage(Log.DEBUG, "setDisplaySurfaceTexture - waiting done");
                    } catch (InterruptedException ignored) {
                    }
                }
                logMessage(Log.DEBUG, "setDisplaySurfaceTexture - done");
            }
        }
    }

    /**
     * Only a running preview is stopped; the caller waits until handleStopPreview notifies,
     * whether or not the device actually stopped.
     */
    public void stopPreview() {
        logMessage(Log.INFO, "stopPreview");
        if (holderState == HOLDER_STATE_STARTED) {
            synchronized (cameraStateLock) {
                if (cameraState == CAMERA_STATE_PREVIEW_STARTED) {
                    handler.stopPreview();
                    try {
                        cameraStateLock.wait();
                    } catch (InterruptedException ignored) {
                    }

                }
            }
        }
        logMessage(Log.INFO, "stopPreview - done");
    }

    /**
     * getLooper blocks until the new thread has its looper, so the handler can be created right
     * away; the first message queued is the device open.
     */
    private void startHolderThread() {
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        handler = new CameraHandler(cameraThread.getLooper());

        handler.initialize();
    }

    /**
     * handler is null when startHolderThread has not run.
     */
    private void stopHolderThread() {
        if (handler != null) {
            handler.terminate();
        }
    }

    /**
     * Camera thread: opens the requested device if disconnected, then releases initialize's wait
     * whatever the outcome.
     */
    private void handleInitialize() {
        synchronized (cameraStateLock) {
            if (cameraState == CAMERA_STATE_DISCONNECTED) {
                cameraState = CAMERA_STATE_CONNECTING;
                if (openCameraDevice(requestedCamera)) {
                    cameraState = CAMERA_STATE_CONNECTED;
                } else {
                    cameraState = CAMERA_STATE_DISCONNECTED;
                }
            }
        }

        synchronized (holderStateLock) {
            holderState = HOLDER_STATE_STARTED;
            holderStateLock.notifyAll();
        }
    }

    /**
     * Camera thread: stops any running preview and closes the device, staying CONNECTED if closing
     * fails. In every case it releases terminate's wait by marking the holder STOPPED.
     */
    private void handleTerminate() {
        synchronized (cameraStateLock) {

            if (cameraState == CAMERA_STATE_PREVIEW_STARTED) {
                cameraState = CAMERA_STATE_STOPPING_PREVIEW;

                camera.stopPreview();

                cameraState = CAMERA_STATE_CONNECTED;
            }

            if (cameraState == CAMERA_STATE_CONNECTED) {
                cameraState = CAMERA_STATE_DISCONNECTING;

                if (closeCameraDevice()) {
                    cameraState = CAMERA_STATE_DISCONNECTED;
                } else {
                    cameraState =  CAMERA_STATE_CONNECTED;
                }
            }
        }

        synchronized (holderStateLock) {
            holderState = HOLDER_STATE_STOPPED;
            holderStateLock.notifyAll();
        }
    }

    /**
     * Camera-thread handler for texture previews. It may reopen the device before applying the
     * preset. It records the texture, image surface, preset and flag so they can be compared and
     * restored later, and leaves the camera PREVIEW_STARTED or CONNECTED before waking callers. A
     * null texture leaves all state untouched.
     */
    private void handleSetSurface(SurfaceTexture surfaceTexture, Surface imageSurface, int presetId, boolean emitScreenshots) {
        logMessage(Log.WARN, "handleSetSurface - start");
        synchronized (cameraStateLock) {
            logMessage(Log.WARN, "handleSetSurface - locked");
            if (surfaceTexture != null) {
                logMessage(Log.WARN, "handleSetSurface - stopping preview");

                logMessage(Log.WARN, "handleSetSurface - preview stopped");

                // When images are requested with a preset of 60 fps or more, the device is
                // reopened and the loop below swaps in a same-size preset of 30 fps or less.
                if (emitScreenshots && (VideoSettings.PRESETS(presetId).fps >= 60)){
                    logMessage(Log.WARN, "handleSetSurface - emit screenshots + high speed");

                    int requestedCamera = activeCameraCaps.facing;

                    closeCameraDevice();
                    openCameraDevice(requestedCamera);

                    int w = VideoSettings.PRESETS(presetId).width;
                    int h = VideoSettings.PRESETS(presetId).height;

                    // fall back to a preset of the same size running at 30 fps or less
                    for (int i = (VideoSettings.PRESETS_COUNT - 1); i >= 0; i--){
                        // Scanning from the highest index picks the last matching preset in the
                        // table. For example, a 60 fps request at some width and height becomes
                        // the highest-indexed preset of that size at 30 fps or less; if none
                        // exists, the 60 fps preset stays.
                        if ((w == VideoSettings.PRESETS(i).width) &&
                            (h == VideoSettings.PRESETS(i).height) &&
                            (30 >= VideoSettings.PRESETS(i).fps)){
                            presetId = i;
                            break;
                        }
                    }
                }else if ((!fastCaptureMode && (VideoSettings.PRESETS(presetId).fps >= 60))
                        || (fastCaptureMode && (VideoSettings.PRESETS(presetId).fps < 60))) {
                    // Crossing the 60 fps boundary in either direction relative to fastCaptureMode
                    // also closes and reopens the device before the new surface is set. For
                    // example, moving from a 30 fps to a 60 fps preset reopens, but moving from 30
                    // to 25 fps does not.
                    int requestedCamera = activeCameraCaps.facing;
                    closeCameraDevice();
                    openCameraDevice(requestedCamera);
                }

                // Recomputed from the final preset, so after the 30 fps fallback fast mode ends up
                // off.
                if (VideoSettings.PRESETS(presetId).fps >= 60){
                    fastCaptureMode = true;
                }else{
                    fastCaptureMode = false;
                }


                // Stored before the device call, so handleSwitchCamera and
                // setDisplaySurfaceTexture see the latest request even when preview fails to
                // start.
                activePresetId = presetId;
                imageOutputSurface = imageSurface;
                outputHolder.setSurfaceTexture(surfaceTexture);

                ZixiCameraPreset format = VideoSettings.PRESETS(activePresetId);

                this.emitScreenshots = emitScreenshots;

                logMessage(Log.INFO, "handleSetSurfaceTexture::setting camera surface and preset " + presetId);
                // Success reports onPreviewStarted with the possibly adjusted preset, and failure
                // drops back to CONNECTED. The notifyAll below wakes the caller blocked in
                // setDisplaySurfaceTexture.
                if (camera.setPreviewSurface(surfaceTexture, imageOutputSurface, format, emitScreenshots)) {
                    cameraState = CAMERA_STATE_PREVIEW_STARTED;
                    if (dispatcher != null) {
                        dispatcher.onPreviewStarted(camera, presetId);
                    }
                } else{
                    cameraState = CAMERA_STATE_CONNECTED;
                }
            }
            cameraStateLock.notifyAll();
        }
        logMessage(Log.WARN, "handleSetSurface - done");
    }

    /**
     * SurfaceHolder variant: no frame-rate checks and no reopening; it only records the holder and
     * preset, starts preview and wakes the caller blocked in setDisplaySurface.
     */
    private void handleSetSurface(SurfaceHolder surfaceHolder, int presetId) {
        logMessage(Log.WARN, "handleSetSurface - start");
        synchronized (cameraStateLock) {
            logMessage(Log.WARN, "handleSetSurface - locked");
            if (surfaceHolder != null) {
                activePresetId = presetId;
                outputHolder.setSurfaceHolder(surfaceHolder);

                ZixiCameraPreset format = VideoSettings.PRESETS(activePresetId);

                logMessage(Log.INFO, "handleSetSurfaceHolder::setting camera surface and preset " + presetId);

                if (camera.setPreviewSurface(surfaceHolder, format)) {
                    cameraState = CAMERA_STATE_PREVIEW_STARTED;
                    if (dispatcher != null) {
                        dispatcher.onPreviewStarted(camera, presetId);
                    }
                } else{
                    cameraState = CAMERA_STATE_CONNECTED;
                }
                cameraStateLock.notifyAll();
            } else {
                cameraState = CAMERA_STATE_CONNECTED;
                cameraStateLock.notifyAll();
            }
        }
        logMessage(Log.WARN, "handleSetSurface - done");
    }


    /**
     * On a failed stop the state goes back to PREVIEW_STARTED and no onPreviewEnded is sent;
     * either way the waiting stopPreview caller is woken.
     */
    private void handleStopPreview() {
        synchronized (cameraStateLock) {
            if (cameraState == CAMERA_STATE_PREVIEW_STARTED) {
                cameraState = CAMERA_STATE_STOPPING_PREVIEW;
                if (camera.stopPreview()) {
                    cameraState = CAMERA_STATE_CONNECTED;
                    if (dispatcher != null) {
                        dispatcher.onPreviewEnded(camera);
                    }
                } else {
                    logMessage(Log.WARN, "handleStopPreview - failed to stop preview");
                    cameraState = CAMERA_STATE_PREVIEW_STARTED;
                }
                cameraStateLock.notifyAll();
            }
        }
    }

    /**
     * Only one manual focus runs at a time. The flag stays set until focusResultCallbacks reports,
     * unless manualFocus returns false, in which case it is cleared at once and manual focus is
     * marked inactive.
     */
    private void handleManualFocus(float x, float y) {
        if (activeCamera() != null && !manualFocusStateChanging) {
            manualFocusStateChanging = true;
            if (!activeCamera().manualFocus(x, y)) {
                manualFocusActive = false;
                manualFocusStateChanging = false;
            }
        }
    }

    /**
     * Clears any pending or active manual focus before switching the device back to auto focus;
     * gated on activeCameraCaps, which is set only after a successful open.
     */
    private void handleAutoFocus(){
        if (activeCameraCaps != null) {
            manualFocusStateChanging = false;
            manualFocusActive = false;
            activeCamera().autoFocus();
        }
    }

    private void handleSetDisplayRotation(int rotationDegrees) {
        if (camera instanceof AndroidCamera1) {
            ((AndroidCamera1)camera).setDisplayRotation(rotationDegrees);
        }
    }

    /**
     * Flash is tried only for facing 0 or 1, and only when that camera's caps report a flash.
     * flashActive is flipped locally and pushed to the device, so it holds the last requested
     * state.
     */
    private void handleToggleFlash(){
        boolean canTryToToggleFlash = ((requestedCamera == 0)
                || (requestedCamera == 1));

        if (canTryToToggleFlash && CAMERA_CAPS[requestedCamera].hasFlash){
            flashActive = !flashActive;
            camera.setFlash(flashActive);
        }
    }

    /**
     * Runs under switchCameraLock, which the blocked switchCamera caller released by waiting. It
     * stops a running preview, closes a connected device, flips requestedCamera and opens the
     * other camera. The flag is cleared and the caller woken even if the open fails.
     */
    private void handleSwitchCamera(){
        synchronized (switchCameraLock) {
            boolean previewRunningBeforeSwitch = false;

            if (cameraState == CAMERA_STATE_PREVIEW_STARTED) {
                logMessage(Log.DEBUG, "handleSwapCamera - preview stop");
                handleStopPreview();
                previewRunningBeforeSwitch = true;
            }

            if (cameraState == CAMERA_STATE_CONNECTED) {
                logMessage(Log.DEBUG, "handleSwapCamera - stop camera");
                if (!closeCameraDevice()) {
                    logMessage(Log.ERROR, "handleSwapCamera - failed to stop camera!!!");
                }
            }

            // toggle between camera facing 0 (back) and 1
            if (requestedCamera == 0) {
                requestedCamera = 1;
            } else {
                requestedCamera = 0;
            }

            logMessage(Log.INFO, "handleSwapCamera -> try open " + requestedCamera);

            if (openCameraDevice(requestedCamera)) {
                if (previewRunningBeforeSwitch) {
                    // If preview was running, it is restarted on the stored SurfaceHolder first,
                    // else on the stored texture with its image surface and emit flag.
                    // handleSetSurface is called directly rather than posted, because this already
                    // runs on the camera thread.
                    if (outputHolder.getHolder() != null) {
                        handleSetSurface(outputHolder.getHolder(), activePresetId);
                    } else if (outputHolder.getTexture() != null) {
                        handleSetSurface(outputHolder.getTexture(), imageOutputSurface, activePresetId, emitScreenshots);
                    } else {
                        logMessage(Log.WARN, "handleSwapCamera - no surface for preview");
                    }
                }
            } else {
                logMessage(Log.WARN, "handleSwapCamera -> open " + requestedCamera + " -> failed");
            }

            swappingCamera = false;
            logMessage(Log.DEBUG, "handleSwapCamera - release switch camera flag");
            switchCameraLock.notifyAll();
        }
        logMessage(Log.INFO, "handleSwapCamera - done");
    }

    /**
     * Opens a device for the requestedCamera field, replacing it with facing 0 when the caps list
     * no such camera. It tries Camera2 first where available and falls back to Camera1 when
     * Camera2 reports legacy mode. Each attempt reports onConnected or onConnectFailed to the
     * dispatcher and returns whether a device is open.
     */
    private boolean openCameraDevice(int cameraFacing) {
        boolean cameraOpen = false;

        if (!checkRequestedCamera(requestedCamera)) {
            logMessage(Log.DEBUG, "handleInitialize::requested camera facing " + ZixiCameraCaps.facingIdToStr(requestedCamera) + " not found reverting to default camera [back]");
            requestedCamera = 0;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !FORCE_CAMERA_ONE) {
            logMessage(Log.DEBUG, "handleInitialize::trying camera 2");
            camera = new AndroidCamera2(context.get(), focusResultCallbacks, logEventsRef.get());
            if (!camera.open(requestedCamera, CAMERA_CAPS[requestedCamera])) {
                // Only a legacy-mode failure hands over to Camera1; any other Camera2 failure ends
                // the attempt with no device open.
                if (((AndroidCamera2) camera).legacyMode()) {
                    logMessage(Log.INFO, "handleInitialize::camera2 legacy mode -> defaulting to camera1 api");
                    oldCameraApi = true;
                    camera = null;
                } else {
                    logMessage(Log.DEBUG, "handleInitialize::failed to open camera 2");
                }
            } else {
                activeCameraCaps = CAMERA_CAPS[requestedCamera];
                logMessage(Log.DEBUG, "handleInitialize::camera 2 OK");
                cameraOpen = true;
            }
        } else {
            oldCameraApi = true;
        }

        if (oldCameraApi) {
            logMessage(Log.INFO, "handleInitialize::starting camera1");

            // Built anew for each Camera1 open; it forwards frames to whichever listener
            // setRawFrameListener last set, and drops them when there is none.
            frameCallback = new ZixiCameraFrameEvents() {
                @Override
                public void onRawFrame(byte[] frame, int width, int height) {
                    if (frameCallbackFwdRef != null) {
                        frameCallbackFwdRef.onRawFrame(frame, width, height);
                    }
                }
            };

            camera = new AndroidCamera1(focusResultCallbacks, frameCallback, logEventsRef != null ? logEventsRef.get() : null);
            if (camera.open(requestedCamera, CAMERA_CAPS[requestedCamera])) {
                logMessage(Log.INFO, "handleInitialize::open camera 1 ok");
                activeCameraCaps = CAMERA_CAPS[requestedCamera];
                cameraOpen = true;
            } else {
                logMessage(Log.INFO, "handleInitialize::failed to open camera");
                activeCameraCaps = null;
            }
        }
        if (dispatcher != null) {
            if (cameraOpen) {
                dispatcher.onConnected(camera);
            } else {
                dispatcher.onConnectFailed();
            }
        }
        logMessage(Log.INFO, "handleInitialize::notify front");
        return cameraOpen;
    }

    /**
     * Expects a device to be present; onDisconnected is sent only when close succeeds, and the
     * caller decides the resulting cameraState.
     */
    private boolean closeCameraDevice(){
        if (camera.close()) {
            if (dispatcher != null) {
                dispatcher.onDisconnected(camera);
            }
            return true;
        } else{
            return false;
        }
    }

    /**
     * Shared by all instances and indexed by camera facing; null until getDeviceCaps has run.
     */
    private static ZixiCameraCaps[] CAMERA_CAPS;

    /**
     * Queries Camera2 caps from Lollipop on and Camera1 caps before, then logs the table; it must
     * run before initialize.
     */
    public static void getDeviceCaps(Context ctx, ZixiLogEvents logEvents) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logMessage(logEvents, Log.DEBUG, "Android camera 2 get device caps");
            CAMERA_CAPS = AndroidCamera2.getDeviceCaps(ctx, logEvents);
        } else {
            logMessage(logEvents, Log.DEBUG, "Android camera 1 get device caps");
            CAMERA_CAPS = AndroidCamera1.getDeviceCaps(logEvents);
        }

        if (CAMERA_CAPS != null){
            printCameraCaps(logEvents);
        } else {
            logMessage(logEvents, Log.ERROR, "Failed to query device specific camera caps!!!");
        }
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    public static ZixiCameraCaps[] deviceCaps() {
        return CAMERA_CAPS;
    }

    /**
     * Logs each camera's resolutions at verbose level, numbering cameras from 1 and presets from
     * 0; each entry is read as width, then height.
     */
    private static void printCameraCaps(ZixiLogEvents logEvents) {
        if (logEvents != null) {
            int camIdx = 1;

            for (ZixiCameraCaps cap : CAMERA_CAPS) {
                if (cap != null) {
                    int idx = 0;
                    for (int[] res : cap.resolutions) {
                        if (res != null) {
                            logMessage(logEvents, Log.VERBOSE, "Camera #" + camIdx + " preset " + idx + " -> " + res[0] + "x" + res[1]);
                        } else {
                            logMessage(logEvents, Log.VERBOSE, "Camera #" + camIdx + " preset " + idx + " -> null!!!");
                        }
                        idx++;
                    }
                } else {
                    logMessage(logEvents, Log.ERROR, "Camera #" + camIdx + " -> caps are null!!!");
                }
                camIdx++;
            }
        }
    }

    /**
     * Called by the camera implementation when a manual focus completes. It clears the pending
     * flag so handleManualFocus accepts the next request, records whether focus succeeded and
     * forwards that result.
     */
    private ZixiCameraFocusResult focusResultCallbacks = new ZixiCameraFocusResult(){
        @Override
        public void onFocusResult(boolean result) {
            manualFocusStateChanging = false;
            manualFocusActive = result;

            dispatcher.onManualFocusResult(manualFocusActive);
        }
    };

    private ZixiCameraFrameEvents frameCallback;

    private float manualFocusX = -1;
    private float manualFocusY = -1;

    /**
     * Drops the message when no callback is given.
     */
    private static void logMessage(ZixiLogEvents callback, int severity, String msg) {
        if (callback != null) {
            callback.logMessage(severity, TAG, msg);
        }
    }

    /**
     * Resolves the weak reference on every call, so messages are silently dropped once the log
     * sink has been collected.
     */
    private void logMessage(int severity, String msg) {
        logMessage(logEventsRef.get(), severity, msg);
    }
}
