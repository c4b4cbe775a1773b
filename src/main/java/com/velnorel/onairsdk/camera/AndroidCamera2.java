/*
 * Drives one Android Camera2 device for the SDK. It opens a camera by its position in the system
 * camera id list, starts a preview session on one or two output surfaces using a preset's size and
 * frame-rate range, and offers torch and tap-to-focus. Camera callbacks run on a dedicated
 * HandlerThread, while the public methods block the caller until the matching callback arrives.
 * openCloseLock pairs open and close with the device callbacks, and startStopPreviewLock pairs
 * preview start, stop and session close with the session and capture callbacks. The expected call
 * order is open, then setPreviewSurface, then focus or flash calls, then stopPreview or close.
 */
package com.velnorel.onairsdk.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.settings.VideoSettings;
import com.velnorel.onairsdk.util.SimpleLock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AndroidCamera2 extends ZixiCamera
{
    private static final String TAG = "AndroidCamera2";
    /**
     * Log and focus listeners are held weakly, so this camera does not keep them alive; logMessage
     * drops messages once the log listener has been collected.
     */
    private final WeakReference<ZixiLogEvents> logRef;
    private final WeakReference<ZixiCameraFocusResult> focusResultHandler;
    private Context context;

    /**
     * Capabilities passed to open. Facing, flash, focus support and sensorArraySize are read from
     * here, and facing() and supportsTorchOrOn() fall back to defaults while it is null.
     */
    private ZixiCameraCaps caps;

    private CameraDevice camera;
    private CameraCaptureSession activeSession;
    /**
     * One-shot request that cancels the AF trigger and sets AF off. manualFocus and autoFocus send
     * it to release a running or held focus before starting a new one or returning to the plain
     * preview.
     */
    private CaptureRequest cancelFocusRequest;

    /**
     * Single builder shared by preview, focus and flash requests. Each build captures its settings
     * at that moment, and any setting left on it flows into every later request.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * The request kept repeating on the session. It is rebuilt in onConfigured, setFlash and
     * manualFocus, and it is set again as the repeating request after each focus capture
     * completes.
     */
    private CaptureRequest previewRequest;
    private CaptureRequest focusRequest;
    /**
     * All device, session and capture callbacks are delivered on this thread's looper, so they run
     * apart from the caller that waits in open, startPreview, stopPreview and close.
     */
    private HandlerThread cameraCaptureBackthread;
    private Handler captureHandler;

    /**
     * Pairs open and close with CameraStateCallback.onOpened and onClosed through lock, await and
     * signal.
     */
    private final SimpleLock openCloseLock = new SimpleLock();

    private static final String FOCUS_TAG = "FocusTag";

    /**
     * Focus state machine. manualFocus moves to FS_FOCUSING, and onCaptureCompleted moves to
     * FS_FOCUSED or back to FS_AUTO from the reported AF state. autoFocus and close reset to
     * FS_AUTO.
     */
    private static final int FS_AUTO = 0;
    private static final int FS_FOCUSING = 1;
    private static final int FS_FOCUSED = 2;

    private int focusState;

    /**
     * Monitor on which startPreview, stopPreview and close wait, and which the session and capture
     * callbacks notify. Object.wait releases it, which lets the callbacks enter their synchronized
     * blocks while the caller is blocked.
     */
    private final Object startStopPreviewLock = new Object();
    /**
     * Set only for the duration of stopPreview, so the capture callbacks wake the waiting stop
     * once no capture is in flight.
     */
    private boolean stoppingPreview = false;
    /**
     * Remembered so manualFocus keeps the torch in its current state when it rewrites FLASH_MODE
     * on the shared builder.
     */
    private boolean isFlashActive = false;

    private CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // Number of captures that have started but not yet completed, touched only on the capture
        // handler thread. Together with stoppingPreview it tells when the pipeline has drained.
        private int inProcess = 0;

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            inProcess++;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            inProcess--;
            // The tagged focus request was sent as a single capture. Once it completes, the
            // repeating preview request is set again to keep frames flowing.
            if ( (focusState == FS_FOCUSING) && isFocusRequest(request) )
            {
                try {
                    session.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
                } catch (CameraAccessException e) {
                }
            }

            if ( focusState == FS_FOCUSING )
            {
                Integer getAF = result.get(CaptureResult.CONTROL_AF_STATE);
                if ( getAF != null )
                {
                    int afState = getAF.intValue();
                    logMessage(2, "Capture && focusing -> "+afState);
                    // FOCUSED_LOCKED and PASSIVE_FOCUSED report success and leave FS_FOCUSED;
                    // NOT_FOCUSED_LOCKED reports failure and returns to FS_AUTO. Any other AF
                    // state, such as still scanning, keeps FS_FOCUSING, so a later result is
                    // checked again.
                    if ((afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                            (afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED) ||
                            (afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
                            ) {
                        ZixiCameraFocusResult focusResult = focusResultHandler.get();
                        if (afState != CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            if (focusResult != null) focusResult.onFocusResult(true);
                            focusState = FS_FOCUSED;
                        } else {
                            if (focusResult != null) focusResult.onFocusResult(false);
                            focusState = FS_AUTO;
                        }

                        try {
                            session.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
                        } catch (CameraAccessException e) {
                        }
                    }
                }
            }

            // Wakes stopPreview once abortCaptures has let every started capture complete. The
            // counter must reach zero so the session is not closed while frames are still in
            // flight.
            if ( stoppingPreview == true && inProcess == 0 )
            {
                synchronized (startStopPreviewLock) {
                    logMessage(2, "onCaptureCompleted -> startStopPreviewLock NOTIFY");
                    startStopPreviewLock.notifyAll();
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
            // A failed capture ends like a completed one: it leaves the count and can end the drain.
            inProcess--;
            if ( stoppingPreview == true && inProcess == 0 )
            {
                synchronized (startStopPreviewLock) {
                    logMessage(2, "onCaptureFailed -> startStopPreviewLock NOTIFY");
                    startStopPreviewLock.notifyAll();
                }
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int seqId, long frameNumber)
        {
            logMessage(6,"onCaptureSequenceCompleted");
            if ( stoppingPreview == true && inProcess == 0 )
            {
                synchronized (startStopPreviewLock) {
                    logMessage(2, "onCaptureFailed -> NOTIFY");
                    startStopPreviewLock.notifyAll();
                }
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber)
        {
            logMessage(2,"onCaptureBufferLost");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int seqId)
        {
            logMessage(2,"onCaptureSequenceAborted");
            // Notifies whether or not a stop is pending, so a waiter blocked after abortCaptures
            // is released even when no further completion arrives.
            synchronized (startStopPreviewLock) {
                startStopPreviewLock.notifyAll();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {}
    };

    /**
     * Device state callback. onOpened and onClosed release the thread waiting in open or close
     * respectively.
     */
    private CameraDevice.StateCallback CameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera)
        {
            logMessage(2, "openCloseLock onClosed - sync");
            openCloseLock.lock();
            logMessage(2, "openCloseLock onClosed - notify");
            openCloseLock.signal();
            openCloseLock.unlock();
            logMessage(2, "openCloseLock onClosed - released");
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            logMessage(2,"onDisconnected");
            openCloseLock.lock();
            openCloseLock.signal();
            openCloseLock.unlock();
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            logMessage(2,"onError");
            openCloseLock.lock();
            openCloseLock.signal();
            openCloseLock.unlock();
        }

        @Override
        public void onOpened(CameraDevice camera)
        {
            logMessage(2, "openCloseLock onOpened - sync");
            openCloseLock.lock();
            // The device is stored under the lock before signalling, so open sees camera set as
            // soon as its await returns.
            AndroidCamera2.this.camera = camera;
            openCloseLock.signal();
            logMessage(2, "openCloseLock onOpened - notify");
            openCloseLock.unlock();
            logMessage(2, "openCloseLock onOpened - release");
        }
    };

    private CameraCaptureSession.StateCallback CaptureStateCallback = new CameraCaptureSession.StateCallback()
    {
        @Override
        public void onClosed(CameraCaptureSession session)
        {
            logMessage(2,"Camera state - on Closed");
            // Releases close(), which waits after closing the session; a pending stopPreview wait
            // may also be woken here.
            synchronized (startStopPreviewLock) {
                startStopPreviewLock.notifyAll();
            }
            logMessage(2,"Camera state - on Closed - nofity");
        }

        // For high frame-rate presets, the session expands the single preview request into the
        // burst list that a constrained high-speed session requires, and that burst is repeated.
        private void configureHighSpeedSession(CameraConstrainedHighSpeedCaptureSession session) {
            logMessage(4, "CameraCaptureSessionState::onConfigured - high fps " + activeSession.toString());

            try {

                previewRequest = previewRequestBuilder.build();
                List<CaptureRequest> lst = session.createHighSpeedRequestList(previewRequest);
                logMessage(3, "CameraCaptureSessionState::onConfigured - setting up repeating capture");
                session.setRepeatingBurst(lst, CaptureCallback, captureHandler);
            } catch(Throwable t) {
                logMessage(5, "CameraCaptureSessionState::onConfigured - Failed to set capture " + t.getMessage());
            }
        }

        private void configureSession(CameraCaptureSession session) {

            logMessage(4, "CameraCaptureSessionState::onConfigured");

            try {

                previewRequest = previewRequestBuilder.build();
                logMessage(4, "CameraCaptureSessionState::onConfigured - setting repeating burst");
                session.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
            } catch (Throwable t) {
                logMessage(5, "CameraCaptureSessionState::onConfigured - Failed to set capture - "+ t.getMessage());
            }

        }

        // Runs on the capture thread, but it can only enter the monitor after startPreview calls
        // wait, so the notify at the end cannot be missed. It publishes activeSession, builds
        // previewRequest from the builder as it stands then, and starts the repeating capture
        // before waking startPreview.
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            logMessage(4, "CameraCaptureSessionState::onConfigured");

            synchronized (startStopPreviewLock) {
                activeSession = session;

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && session instanceof CameraConstrainedHighSpeedCaptureSession ) {
                    configureHighSpeedSession(((CameraConstrainedHighSpeedCaptureSession)session));
                }
                else {
                    configureSession(session);
                }

                logMessage(2, "CameraCaptureSessionState::onConfigured startStopPreviewLock - notify");
                startStopPreviewLock.notifyAll();
            }
            logMessage(4, "CameraCaptureSessionState::onConfigured - done");
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            logMessage(5, "CameraCaptureSessionState::onConfigureFailed");
        }
    };

    /**
     * Only stores references; the device is not touched until open.
     */
    public AndroidCamera2(Context context, ZixiCameraFocusResult focusResultHandler, ZixiLogEvents logHandler) {
        this.logRef = new WeakReference<>(logHandler);
        this.focusResultHandler = new WeakReference<ZixiCameraFocusResult>(focusResultHandler);
        this.context = context;
    }

    public boolean legacyMode() {
        return false;
    }

    /**
     * True only for requests built by manualFocus, which tags the focus request with FOCUS_TAG. A
     * null request or an untagged request is never treated as a focus request.
     */
    private boolean isFocusRequest(CaptureRequest r) {
        if ( r == null || r.getTag() == null ) {
            return false;
        }

        return r.getTag().equals(FOCUS_TAG);
    }

    private void logMessage(int logLevel, String logStr)
    {
        if ( this.logRef != null && this.logRef.get() != null ) {
            this.logRef.get().logMessage(logLevel, TAG, logStr);
        }
    }

    /**
     * Treats facingId as an index into CameraManager.getCameraIdList, the same order getDeviceCaps
     * uses to build its array, so facingId 1 opens the second listed id. It starts the callback
     * thread and then blocks until onOpened stores the device, or onError or onDisconnected reports
     * that it could not be opened. Any exception, including an index
     * past the end of the list, is logged by type, and the method returns false.
     */
    @SuppressWarnings({"MissingPermission"})
    @Override
    public boolean open(int facingId, ZixiCameraCaps requestedCaps)
    {
        logMessage(4, "Open camera");
        boolean b = false;
        CameraManager service = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.caps = requestedCaps;

        if ( service != null )
        {
            try {
                logMessage(3, "Opening camera " + ZixiCameraCaps.facingIdToStr(facingId));
                String cameraId = service.getCameraIdList()[facingId];

                logMessage(3, "Opening camera got internal id");
                focusState = FS_AUTO;

                cameraCaptureBackthread = new HandlerThread("CameraBackThread");
                cameraCaptureBackthread.start();
                captureHandler = new Handler(cameraCaptureBackthread.getLooper());

                logMessage(2, "openCloseLock open - sync");
                // The lock is held before openCamera is called, so onOpened, which needs the same
                // lock on the capture thread, pairs its signal with this await.
                openCloseLock.lock();
                try {
                    service.openCamera(cameraId, CameraStateCallback, captureHandler);
                } catch (Throwable t) {
                    openCloseLock.unlock();
                    cameraCaptureBackthread.quitSafely();
                    throw t;
                }
                logMessage(2, "openCloseLock open - wait");
                openCloseLock.await();
                openCloseLock.unlock();

                b = (camera != null);
                logMessage(3, "Opening camera " + ZixiCameraCaps.facingIdToStr(facingId));
            } catch (Throwable e) {
                if ( e instanceof CameraAccessException )
                    logMessage(5, "Failed to open camera " + ZixiCameraCaps.facingIdToStr(facingId) + " Access [ " + e.getMessage() + " ]");
                else if ( e instanceof SecurityException ) {
                    logMessage(5, "Failed to open camera " + ZixiCameraCaps.facingIdToStr(facingId) + " Security [ " + e.getMessage() + " ]");
                }
                else if ( e instanceof IllegalArgumentException) {
                    logMessage(5, "Failed to open camera " + ZixiCameraCaps.facingIdToStr(facingId) + " IllegalArgument [ " + e.getMessage() + " ]");
                }
                else {
                    logMessage(5, "Failed to open camera " + ZixiCameraCaps.facingIdToStr(facingId) + " [ " + e.getMessage() + " ]");
                }
            }
        }
        logMessage(4, "Open camera - done "+ String.valueOf(b));

        return b;
    }

    /**
     * Tears down in dependency order: session first, then device, then the callback thread, each
     * step waiting for its close callback before the next. Always returns true. With no device
     * open, only the state reset and thread shutdown run.
     */
    @Override
    public boolean close()
    {
        logMessage(4, "close");

        if ( camera == null ) {

        }
        else {

            if ( activeSession != null ) {
                logMessage(2, "close -> cancel captures");
                synchronized(startStopPreviewLock) {
                    try {
                        // Pending captures are aborted and the session is closed while the monitor
                        // is held; wait then releases the monitor until
                        // CaptureStateCallback.onClosed or a capture callback notifies.
                        activeSession.abortCaptures();
                    } catch (CameraAccessException e) {}
                    activeSession.close();
                    try {
                        logMessage(6, "close -> wait");
                        startStopPreviewLock.wait();
                    } catch (InterruptedException e) {

                    }
                    logMessage(6, "close -> cancel capture done");
                }

                activeSession = null;
            }

            logMessage(2, "openCloseLock close - sync");
            openCloseLock.lock();
            logMessage(2, "openCloseLock close - synced");
            // camera.close is issued under openCloseLock, so the signal from
            // CameraStateCallback.onClosed pairs with the await below.
            camera.close();
            logMessage(2, "openCloseLock close - wait");
            openCloseLock.await();
            logMessage(2, "openCloseLock close - wait done");
            openCloseLock.unlock();
            camera = null;

        }

        cancelFocusRequest = null;
        previewRequest = null;
        focusRequest = null;
        focusState = FS_AUTO;
        captureHandler = null;

        if ( cameraCaptureBackthread != null ) {
            logMessage(3, "Closing camera - terminating back thread");
            // quitSafely lets callbacks already queued run before the looper stops, and join waits
            // for the thread to end so no callback runs after close returns.
            cameraCaptureBackthread.quitSafely();
            try {
                cameraCaptureBackthread.join();
            } catch (InterruptedException e) {

            }
        }

        logMessage(4,"close - done");
        return true;
    }

    /**
     * Wraps one output surface for session creation; the texture variant of setPreviewSurface may
     * append a second.
     */
    private List<Surface> generateSurfaceList(Surface surface) {
        List<Surface> s = new ArrayList<>();
        s.add(surface);
        return s;
    }

    /**
     * Preset id as passed to startPreview, before any front-camera substitution; hasFocus looks it
     * up again in VideoSettings.
     */
    private int requestedPreset = 0;

    /**
     * Picks the size and frame-rate range for the active camera, creates a record-template request
     * targeting the first one or two surfaces, and blocks until onConfigured has installed the
     * repeating capture. prest.id is used as an index into VideoSettings.PRESETS. Returns false
     * when no front-camera preset is found, when interrupted, or when any setup call throws.
     */
    private boolean startPreview(List<Surface> surfaces, ZixiCameraPreset prest) {

        requestedPreset = prest.id;

        ZixiCameraPreset.CameraInternal cm = prest.backCameraInfo;

        // Facing 1 is the front camera
        if ( this.caps.facing == 1 ) {
            // A preset of 60 fps or more without front-camera data is swapped for the
            // highest-index preset of the same width and height that has it. If none matches,
            // prest is left as it is.
            if ( prest.frontCameraInfo == null && prest.fps >= 60 ) {
                // Look for a preset with the same resolution that the front camera supports.
                for ( int i = VideoSettings.PRESETS_COUNT - 1; i >= 0; i-- ) {
                    ZixiCameraPreset preset = VideoSettings.PRESETS(i);
                    if ( prest.width == preset.width &&
                            prest.height == preset.height &&
                            preset.frontCameraInfo != null ) {
                        prest = preset;
                        break;
                    }
                }
            }
            else if (prest.frontCameraInfo == null ) {
                // Otherwise lower ids are searched first. The loop stops on the first preset with
                // front-camera data, and p still holds that preset after i-- because the condition
                // is checked afterwards. With prest.id 5 and only preset 2 supported below it,
                // presets 4 and 3 are skipped and 2 is chosen.
                boolean found = false;
                ZixiCameraPreset p = null;
                for ( int i = prest.id - 1; i >= 0 && found == false; i-- ) {
                    p = VideoSettings.PRESETS(i);
                    if ( p.frontCameraInfo != null ) {
                        found = true;
                    }
                    else {
                        found = false;
                    }
                }

                if ( found == false ) {
                    // Try to find a higher res
                    for ( int i = VideoSettings.PRESETS_COUNT - 1; i > prest.id; i-- ) {
                        p = VideoSettings.PRESETS(i);
                        if ( p.frontCameraInfo != null ) {
                            found = true;
                        }
                        else {
                            found = false;
                        }

                        if ( found == true ) {
                            break;
                        }

                    }
                }

                if ( found == false ) {
                    logMessage(6, "startPreview::frontCam  -> no supported preset found!");
                    return false;
                }

                prest = p;
            }

            cm = prest.frontCameraInfo;
            if ( cm == null ) {
                logMessage(6, "startPreview::frontCam  -> no supported preset found!");
                return false;
            }
            logMessage(3, "startPreview::frontCam ["+ cm.width + "x" +cm.height+"]");
        }
        else {
            logMessage(3, "startPreview::backCam  ["+ cm.width + "x" +cm.height+"]");
        }

        boolean b = false;

        try {
            // TEMPLATE_RECORD is the base. The first surface is always a target, and the second
            // only when the caller supplied one.
            previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(surfaces.get(0));

            if(surfaces.size()>1){
                previewRequestBuilder.addTarget(surfaces.get(1));
            }

            // Rates above 30 fps use a constrained high-speed session on API 23 and later; on
            // older versions they take the normal session path with the same target range.
            boolean highFPS = (prest.fps > 30) ? true : false;

            logMessage(2, "startPreview - sync");
            // Sessions are created while holding the monitor, so onConfigured cannot notify before
            // the wait below has started.
            synchronized (startStopPreviewLock) {
                logMessage(3, "startPreview::starting capture");

                if (highFPS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(cm.fps_low, cm.fps_high));
                    camera.createConstrainedHighSpeedCaptureSession(surfaces, CaptureStateCallback, captureHandler);
                }
                else {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(cm.fps_low, cm.fps_high));
                    camera.createCaptureSession(surfaces, CaptureStateCallback, captureHandler);

                    // These builder changes land before onConfigured builds previewRequest,
                    // because that callback is blocked on the monitor until this thread waits. The
                    // preview request built there therefore also carries AF mode OFF.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    cancelFocusRequest = previewRequestBuilder.build();
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_MODE_OFF);
                }

                logMessage(3, "startPreview::starting startStopPreviewLock - wait");
                // Released by onConfigured's notifyAll; b is set once the wait returns.
                startStopPreviewLock.wait();

                logMessage(3, "startPreview::starting startStopPreviewLock - wait - done");
                b = true;
            }

        } catch (InterruptedException e) {
            logMessage(5, "setPreviewSurfaceTexture::Failed -> interrupted");
        } catch (Throwable t) {
            logMessage(5, "setPreviewSurfaceTexture::Failed to setup preview");
        }

        return b;
    }

    /**
     * Works only after open has set camera; otherwise it returns false without touching the
     * surface.
     */
    @Override
    public boolean setPreviewSurface(SurfaceHolder surfaceToUse, ZixiCameraPreset preset)
    {
        logMessage(4, "setPreviewSurface "+preset.toString());
        boolean b = false;

        if ( camera != null ) {
            b = startPreview(generateSurfaceList(surfaceToUse.getSurface()), preset);
        }

        logMessage(4, "setPreviewSurface - " + preset.id + " done " + String.valueOf(b));

        return b;
    }

    @Override
    public boolean setPreviewSurface(SurfaceTexture surfaceTextureToUse, Surface surfaceToUse, ZixiCameraPreset prest, boolean hasAudio)
    {
        logMessage(4,"setPreviewSurfaceTexture "+prest.toString());

        boolean success = false;

        if ( camera != null ) {
            // A new Surface made from the texture is the first target, and the optional extra
            // surface is appended as the second.
            List<Surface> surface = generateSurfaceList(new Surface(surfaceTextureToUse));
            if (surfaceToUse != null) {
                surface.add(surfaceToUse);
            }
            success = startPreview(surface, prest);
        }
        logMessage(4, "setPreviewSurfaceTexture - " + prest.id + " done " + String.valueOf(success));
        return success;
    }

    /**
     * Aborts the running captures and waits until the capture callbacks report the pipeline
     * drained or the sequence aborted. It then closes the session and clears activeSession. The
     * device stays open so startPreview can be called again. With no session it only returns true.
     */
    @Override
    public boolean stopPreview()
    {
        logMessage(4,"stopPreview - startStopPreviewLock sync");
        synchronized(startStopPreviewLock) {
            stoppingPreview = true;

            if ( activeSession != null ) {

                try {
                    activeSession.abortCaptures();
                } catch(CameraAccessException e) {}

                try {
                    logMessage(2, "stopPreview - startStopPreviewLock - wait");
                    startStopPreviewLock.wait();
                    logMessage(2, "stopPreview - startStopPreviewLock - wait done");
                } catch (InterruptedException e) {

                }

                // Measures how long session close takes, for the log only.
                long timeToCloseMs = System.currentTimeMillis();
                logMessage(2, "stopPreview closing " + activeSession.toString());
                activeSession.close();
                timeToCloseMs = System.currentTimeMillis() - timeToCloseMs;
                logMessage(2, "stopPreview active session close took [" + timeToCloseMs + " ms]");
                activeSession = null;
            }

            stoppingPreview = false;
        }
        return true;
    }

    @Override
    public int facing() {
        return (caps != null) ? caps.facing : 3;
    }

    @Override
    public boolean supportsTorchOrOn() {
        return (caps != null) ? caps.hasFlash : false;
    }

    /**
     * Requires a started preview, because it uses previewRequestBuilder and activeSession
     * directly. It rebuilds previewRequest with the torch on or off and makes it the repeating
     * request. cancelFocusRequest is rebuilt from the same builder, so a later focus cancel keeps
     * the new flash mode.
     */
    @Override
    public void setFlash(boolean b) {
        logMessage(4,"setFlash -> " + b);
        isFlashActive = b;
        boolean success = false;
        if ( b == true ) {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        else {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        previewRequest = previewRequestBuilder.build();

        // These AF settings stay on the shared builder after this call and flow into later builds.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        cancelFocusRequest = previewRequestBuilder.build();

        try {
            activeSession.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
            success = true;
        } catch (CameraAccessException e) {
            logMessage(5, "setFlash -> error " + e.getMessage());
        }

        logMessage(4, "setFlash -> " + b+" "+String.valueOf(success));
    }

    @Override
    public boolean haveFlash()
    {
        return supportsTorchOrOn();
    }

    /**
     * Focus is offered only when the caps report focus support and the requested preset for the
     * current facing is not in high-fps mode. A facing other than 0 or 1, a missing preset entry
     * or missing caps all give false.
     */
    @Override
    public boolean hasFocus()
    {
        boolean hasFocus = false;

        if (this.caps != null) {

            ZixiCameraPreset preset = VideoSettings.PRESETS(requestedPreset);
            if (preset != null) {

                if ((this.caps.facing == 1) && preset.frontCameraInfo != null) {
                    hasFocus = this.caps.supportsFocus() && !preset.frontCameraInfo.high_fps_mode ? true : false;
                } else if ( (this.caps.facing == 0) && preset.backCameraInfo != null ) {
                    hasFocus = this.caps.supportsFocus() && !preset.backCameraInfo.high_fps_mode ? true : false;
                }
            }
        }

        return hasFocus;
    }

    /**
     * x and y are fractions of the sensor active array, from 0 to 1. Any focus in progress or held
     * is cancelled first. Then a 300 by 300 AF region around the point is sent as a one-shot
     * tagged capture, which onCaptureCompleted watches. On failure the preview request is set
     * repeating again and false is returned.
     */
    @Override
    public boolean manualFocus(float x, float y)
    {
        if ( hasFocus() == false ) {
            return false;
        }

        if ( activeSession == null ) {
            return false;
        }

        boolean success = false;

        Rect activeRect = caps.sensorArraySize;
        int xC = 0;
        int yC = 0;
        int xL = 0;
        int yL = 0;
        int width = 300;
        int height = 300;

        boolean canDoFocus = true;
        if ( focusState == FS_FOCUSING || focusState == FS_FOCUSED ) {
            canDoFocus = false;
            try {
                activeSession.capture(cancelFocusRequest, CaptureCallback, captureHandler);
                canDoFocus = true;
            } catch(CameraAccessException e) {
            }
        }

        if ( canDoFocus ) {
            // Example: on a 4000x3000 array, x=0.5 and y=0.5 give centre 2000,1500 and corner
            // 1850,1350. x=0 gives xC 0, and the corner is clamped from -150 to 0.
            xC = (int) (activeRect.width() * x);
            xL = Math.max(0, xC - width / 2);

            yC = (int) (activeRect.height() * y);
            yL = Math.max(0, yC - height / 2);

            MeteringRectangle rect = new MeteringRectangle(xL, yL, width, height, MeteringRectangle.METERING_WEIGHT_MAX - 1);

            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{rect});
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            if ( isFlashActive ) {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            // Only the focus request carries the tag. It is cleared before previewRequest is built
            // so isFocusRequest can tell the two apart, while both share the new AF region, AF
            // mode and flash setting.
            previewRequestBuilder.setTag(FOCUS_TAG);
            try {
                focusRequest = previewRequestBuilder.build();
                // focusState is set before the capture is sent, so a completion arriving on the
                // capture thread already sees FS_FOCUSING.
                focusState = FS_FOCUSING;

                previewRequestBuilder.setTag(null);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                previewRequest = previewRequestBuilder.build();

                activeSession.capture(focusRequest, CaptureCallback, captureHandler);
                success = true;
            } catch (CameraAccessException e) {
            }

        }

        // Also reached when cancelling the previous focus failed, so the preview keeps repeating
        // either way.
        if ( success == false ) {
            try {
                activeSession.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
            } catch(CameraAccessException e) {

            }
        }

        return success;
    }

    /**
     * Returns to the plain preview after a manual focus. It sends the cancel request once, resets
     * to FS_AUTO and sets previewRequest repeating again. When no manual focus is active, it only
     * logs. It needs an active session whenever a focus is in progress or held.
     */
    @Override
    public void autoFocus()
    {
        logMessage(4, "autoFocus");

        if ( focusState != FS_FOCUSING && focusState != FS_FOCUSED ) {
            logMessage(5, "autoFocus - not focusing or focused");
        }
        else {
            logMessage(2, "autoFocus - clearing focus");
            try {
                activeSession.capture(cancelFocusRequest, CaptureCallback, captureHandler);
            } catch(CameraAccessException e) {
                logMessage(5, "autoFocus - clearing focus - failed");
            }

            focusState = FS_AUTO;

            try {
                logMessage(2, "autoFocus - setting preview request");
                activeSession.setRepeatingRequest(previewRequest, CaptureCallback, captureHandler);
            } catch(CameraAccessException e) {
                logMessage(5, "autoFocus - setting preview request - failed");
            }

        }

        logMessage(4, "autoFocus - done");
    }

    /**
     * Static variant for getDeviceCaps, which has no instance and so takes the listener directly.
     */
    private static void logMessage(ZixiLogEvents logRef, int logLevel, String logStr) {
        if ( logRef != null ) {
            logRef.logMessage(logLevel,TAG,logStr);
        }
    }


    /**
     * Builds one caps entry per id from getCameraIdList, in list order, so an array index is the
     * facingId that open expects. Returns null when the camera service is missing, no cameras are
     * listed, or characteristics cannot be read.
     */
    public static ZixiCameraCaps[] getDeviceCaps(Context context, ZixiLogEvents logRef)
    {
        ZixiCameraCaps caps[] = null;

        CameraManager manageService = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if ( manageService != null ) {

            try {
                String cameraIds[] = manageService.getCameraIdList();

                int ccnt = 0;
                if ( cameraIds !=  null ) {
                    ccnt = cameraIds.length;
                }

                if ( ccnt > 0 ) {
                  caps = new ZixiCameraCaps[ccnt];
                  int tt = 0;
                  for (String cid : cameraIds) {
                    CameraCharacteristics cc = manageService.getCameraCharacteristics(cid);
                    caps[tt++] = ZixiCameraCaps.fromCameraCharacteristics(cc);
                  }
                }
                else {
                    logMessage(logRef,6,"Camera manger returned that device has " + ccnt + " cameras");

                }

            } catch(CameraAccessException e) {
                logMessage(logRef, 6, "Access denied " + e.getMessage());
            }
        }
        else {
            logMessage(logRef, 5, "Failed to get camera service");
        }

        return caps;
    }
}
