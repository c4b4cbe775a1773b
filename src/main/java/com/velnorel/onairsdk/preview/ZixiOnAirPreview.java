/*
 * Renders a camera feed with OpenGL onto a UI surface and, while recording, also onto a video
 * encoder's input surface, all on one dedicated GL thread. Public methods only post messages to
 * GlHandler, whose handle* methods change the shared state on that thread. Construction, preset
 * change, encoder removal, UI surface teardown and termination each block on their own monitor
 * until the GL thread notifies it. Camera frames arrive through a SurfaceTexture built in
 * initializeGl, and handleFrame draws that texture into an encoder viewport and a preview
 * viewport. The matrices for these draws are rebuilt whenever orientation, rotation, preview mode,
 * preset or zoom change, and events go back to the caller through PreviewDispatcher.
 */
package com.velnorel.onairsdk.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.opengl.Matrix;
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

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.velnorel.onairsdk.camera.CameraHolder;
import com.velnorel.onairsdk.camera.ZixiCameraFrameEvents;
import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.encoders.VideoEncoderBase;
import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.gl.EglCore;
import com.velnorel.onairsdk.gl.GlFrame;
import com.velnorel.onairsdk.gl.GlRect;
import com.velnorel.onairsdk.gl.Tex2DProgram;
import com.velnorel.onairsdk.gl.WindowSurface;
import com.velnorel.onairsdk.settings.VideoSettings;
import com.velnorel.onairsdk.util.FpsMeter;
import com.velnorel.onairsdk.util.SimpleLock;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * A video camera preview renderer
 */
@SuppressWarnings("unused")
public class ZixiOnAirPreview {
    public static final String TAG = "ZixiOnAirPreview";

    /**
     * Rotation codes are indices 0 to 3, not degrees; generateCameraToUiMatrix and handleZoom turn
     * them into 0, 90, 180 or 270 degrees.
     */
    public static final int ROTATE_0_DEGREES = 0;
    public static final int ROTATE_90_DEGREES = 1;
    public static final int ROTATE_180_DEGREES = 2;
    public static final int ROTATE_270_DEGREES = 3;

    /**
     * FIT shrinks one side so the whole camera image sits inside the surface with margins; CROP
     * grows one side past the surface, with a negative offset, so the image fills it.
     */
    public static final int PREVIEW_MODE_FIT = 0;
    public static final int PREVIEW_MODE_CROP = 1;

    /**
     * Source-only marker so lint can check that ints passed to the rotation methods are one of the
     * four codes.
     */
    @Retention(SOURCE)
    @IntDef({ROTATE_0_DEGREES, ROTATE_90_DEGREES, ROTATE_180_DEGREES, ROTATE_270_DEGREES})
    @Target({METHOD, PARAMETER})
    public @interface Rotation {}

    /**
     * Source-only marker restricting preview mode arguments to FIT or CROP.
     */
    @Retention(SOURCE)
    @IntDef({PREVIEW_MODE_FIT, PREVIEW_MODE_CROP})
    @Target({METHOD, PARAMETER})
    public @interface PREVIEW_MODE {}

    /**
     * Held weakly, so once the log listener is collected, logMessage drops messages without error.
     */
    private final WeakReference<ZixiLogEvents> logEventsRef;

    /**
     * Preset id that sizes the camera back buffer; it is replaced by handleSetPreviewPreset and by
     * the target preset each time the UI surface changes.
     */
    private int uiOutputPreset;

    /**
     * Each monitor pairs one blocking public call with the GL-thread handler that notifies it:
     * startStopLock for construction and terminate, encoderTeardownLock for setVideoEncoder(null),
     * presetChangeLock for setPreviewPreset, surfaceTeardownLock for setUiSurface(null).
     */
    private Object startStopLock;
    private Object encoderTeardownLock;
    private Object presetChangeLock;
    private Object surfaceTeardownLock;
    private boolean halfPreviewFpsWhenEncoding;
    private int previewMode;
    private PreviewDispatcher dispatcher;

    /**
     * Current zoom. handleZoom rebuilds the two matrices below from it; the encoder matrix also
     * carries the encoder rotation, and the user matrix the 180-degree display flip.
     */
    private float zoomFactor;
    private float[] userZoomScaleMatrix;
    private float[] encoderZoomScaleMatrix;

    /**
     * Set by handleSetEncoder when an encoder is attached and cleared when it is removed; while it
     * is set, handleFrame draws every frame into encoderInputSurface before the preview.
     */
    private boolean encoding;
    private VideoEncoderBase videoEncoder;
    private WindowSurface encoderInputSurface;
    private int encoderInputWidth;
    private int encoderInputHeight;

    /**
     * Taken from verticalOrientation in handleSetPreviewPreset; it makes the encoder rect swap
     * width and height and selects the encoder-side transpose.
     */
    private boolean transposeCameraAxes;
    /**
     * Refilled for every frame from SurfaceTexture.getTransformMatrix and passed to every draw of
     * the camera texture.
     */
    private float[] cameraTexTransformationMatrix;
    private SurfaceTexture cameraSurface;
    private int cameraSurfaceWidth;
    private int cameraSurfaceHeight;

    /**
     * Extra rotations held as ROTATE_* codes: the camera one feeds the UI matrix and the draw
     * rect, the encoder one only the encoder zoom matrix.
     */
    private int cameraExtraRotation;
    private int encoderExtraRotation;

    private UiSurfaceHolder uiSurfaceHolder;
    private EglCore eglCore;
    private WindowSurface uiSurface;
    /**
     * Held by initializeGl and terminateGl while the UI surface, camera texture and focus rect are
     * created or released.
     */
    private SimpleLock uiAccessLock;
    private int uiHeight;
    private int uiWidth;
    private WeakReference<CameraHolder> cameraRef;
    private GlHandler glHandler;
    private HandlerThread glThread;
    private FpsMeter fpsMeter;
    private FpsMeter encoderInputFps;
    private GlRect focusRect;
    private float[] focusRectMvp;
    /**
     * Constructor flag that inverts the transpose choice in renderToPreview.
     */
    private boolean deviceIsTransposed;
    private OrientationHandler orientationHandler;
    /**
     * A Surface.ROTATION_* value from the display, or 0 when no display was found; it is pushed to
     * the camera in setCameraRef and on every orientation change.
     */
    private int displayRotation;

    /**
     * Forwards holder callbacks to the GL side: a size change is posted as
     * MSG_ID_PREVIEW_SURFACE_CHANGED, while destruction goes through setUiSurface(null), which
     * blocks the calling thread until the surface's GL resources are released.
     */
    private UiSurfaceHolder.UiSurfaceHolderEvents uiSurfaceHolderEvents =new UiSurfaceHolder.UiSurfaceHolderEvents() {
        @Override
        public void onSurfaceChanged(int width, int height) {
            glHandler.surfacePreviewChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed() {
            logMessage(Log.WARN, "Ui surface destroyed");
            setUiSurface(null);
        }
    };

    private float[] encoderCameraToInputTransformation;
    /**
     * Preview viewport as {x, y, width, height}, written by generateDrawRect and read by
     * glViewport, the focus point mapping and the hit test.
     */
    private int[] uiDrawRectBounds = new int[4];
    /**
     * Same {x, y, width, height} layout for the encoder surface, always computed in crop mode.
     */
    private int[] encoderDrawRectBonds = new int[4];
    /**
     * True when the screen is at 180 or 270 degrees, toggled again by an extra camera rotation of
     * 180 or 270; handleZoom then turns the preview matrix by a half turn.
     */
    private boolean transposeDisplayOnlyYAxes;
    /**
     * Whether the camera image is drawn with its axes swapped relative to the UI;
     * generateCameraToUiMatrix chooses it from the screen and camera orientation.
     */
    private boolean uiTransposeCameraSource = false;

    /**
     * Red channel of the preview clear color; green and blue are always zero.
     */
    private float uiClearColorRed = 0.0f;

    private GlFrame cameraRenderer;

    /**
     * Wall-clock deadline in milliseconds after which the focus rectangle is no longer drawn; -1
     * means it is hidden.
     */
    private long uiFocusRectExpireTs = -1;
    private HandlerThread imageConvertThread = null;

    /**
     * initializeGl registers this listener. On Lollipop and later it passes a Handler that
     * initializeGl creates on the GL thread, so the frame can be drawn in place; on older versions
     * the callback thread is not chosen, so the listener only posts MSG_ID_FRAME.
     */
    private SurfaceTexture.OnFrameAvailableListener cameraFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // on newer platforms the listener already runs on the GL thread, so render directly
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
                handleFrame();
            else glHandler.frame();
        }
    };

    /**
     * Non-null only while JPEG screenshots are emitted through the Camera2 path.
     */
    private ImageReader imageReader;

    private boolean da_120_to_60 = true;
    /**
     * Count of consecutive frames whose preview swap failed; any successful frame resets it.
     */
    private int failed_count = 0;

    /**
     * Caller-side contract. Lifecycle calls are posted to the caller's handler; the getters are
     * queried synchronously from the GL thread.
     */
    public interface PreviewEvents {
        void onPreviewInitialized();
        void onPreviewTerminated();
        ZixiCameraPreset getTargetPreset();
        int getScreenOrientation();
        DisplayMetrics getDisplayMetrics();
        void onLostUiSurface();
        void onRawFrame(byte[] frame, int len);
    }

    public int recordingPreset() {
        return uiOutputPreset;
    }

    /**
     * Returns the verticalOrientation flag from the last preset change, not the device's current
     * orientation.
     */
    public boolean verticalOrientation() {
        return transposeCameraAxes;
    }

    /**
     * Posts the request; the GL thread then switches the camera between plain preview and preview
     * with raw frame or JPEG output.
     */
    public void setEmitScreenshots(boolean flag) {
        glHandler.emitScreenshots(flag);
    }

    /**
     * Returns null unless Camera2 screenshots are on.
     */
    public Surface getImageRecorderSurface() {
        if(imageReader !=null)return imageReader.getSurface();
        else return null;
    }

    /**
     * Starts the GL thread, sets up the matrices and orientation tracking, and blocks until
     * handleInitialize has created the UI surface holder on that thread, so uiSurfaceHolder is
     * non-null once this returns.
     */
    public ZixiOnAirPreview(PreviewEvents previewEventsDispatcher, int initialRecordingPreset, Handler postHandler, int previewMode, ZixiLogEvents logHandler, Context hintForNewApiOnly, boolean isTransposed) {
        logEventsRef = new WeakReference<>(logHandler);

        imageReader = null;

        // Started before anything can post to glHandler, because every handle* method runs on this
        // thread's looper.
        glThread = new HandlerThread("ZixiOnAirPreviewThread");
        glThread.start();
        glHandler = new GlHandler(this, glThread.getLooper());

        this.startStopLock = new Object();
        this.encoderTeardownLock = new Object();
        this.presetChangeLock = new Object();
        this.surfaceTeardownLock = new Object();
        this.halfPreviewFpsWhenEncoding = false;

        this.zoomFactor = 1.0f;
        this.uiAccessLock = new SimpleLock();

        this.fpsMeter = new FpsMeter();
        this.encoderInputFps = new FpsMeter();

        this.lastFrameEncoded = false;

        this.transposeCameraAxes = false;
        this.uiOutputPreset = initialRecordingPreset;

        // Both zoom matrices start as identity, so frames drawn before the first handleZoom are
        // unscaled.
        this.userZoomScaleMatrix = new float[16];
        this.encoderZoomScaleMatrix = new float[16];
        this.deviceIsTransposed = isTransposed;

        Matrix.setIdentityM(this.userZoomScaleMatrix, 0);
        Matrix.setIdentityM(this.encoderZoomScaleMatrix, 0);

        this.encoderCameraToInputTransformation = new float[16];

        this.cameraTexTransformationMatrix = new float[16];

        this.cameraExtraRotation = ROTATE_0_DEGREES;
        this.encoderExtraRotation = ROTATE_0_DEGREES;

        // A null context or a missing display skips orientation tracking and leaves
        // displayRotation at 0.
        Display display = displayFromContext(hintForNewApiOnly);
        if(display != null) {
            // The callback stores the new rotation, forwards it to the camera, and rebuilds the UI
            // matrix from the preset passed to the constructor, using the rotation as the screen
            // orientation.
            this.orientationHandler = new OrientationHandler(hintForNewApiOnly, display, new OrientationHandler.OrientationChangeHandler() {
                @Override
                public void onNewOrientation(int rotation) {
                    displayRotation = rotation;
                    if( cameraRef != null &&
                            cameraRef.get() != null)
                        cameraRef.get().setDisplayRotation(displayRotation);

                    generateCameraToUiMatrix(
                            VideoSettings.PRESETS(initialRecordingPreset).width,
                            VideoSettings.PRESETS(initialRecordingPreset).height,
                            rotation);
                }
            });
            this.displayRotation = display.getRotation();
        } else {
            this.displayRotation = ROTATE_0_DEGREES;
            logMessage(Log.WARN, "Failed to register orientation change handler, 180 degrees rotations might fail!");
        }
        if(this.orientationHandler != null) this.orientationHandler.start();

        this.encoding = false;
        this.previewMode = previewMode;
        // Without a post handler, new Handler() binds to the constructing thread's Looper, so
        // lifecycle callbacks come back on that thread; a thread with no Looper makes it throw.
        if(postHandler == null) this.dispatcher = new PreviewDispatcher(new Handler(), previewEventsDispatcher);
        else this.dispatcher = new PreviewDispatcher(postHandler, previewEventsDispatcher);

        // The message is sent while this lock is held, and handleInitialize must take the same
        // lock to notify, so the notification cannot come before wait releases the lock. An
        // interrupt ends the wait early and construction carries on.
        synchronized (startStopLock) {
            this.glHandler.initialize();

            try {
                this.startStopLock.wait();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Drops the message when no log listener was given or it has been collected.
     */
    private void logMessage(int key, String msg) {
        if(logEventsRef != null && logEventsRef.get() != null) logEventsRef.get().logMessage(key, TAG, msg);
    }

    /**
     * Reports the last UI surface size in pixels, with the origin at 0,0.
     */
    public void getDimensions(RectF rect) {
        rect.set(0,0,uiWidth,uiHeight);
    }

    public int getPreviewRotation() {
        return cameraExtraRotation;
    }

    /**
     * Posts the change; the encoder matrix is rebuilt at once only while encoding.
     */
    public void setEncoderRotation(@Rotation int rot) {
        logMessage(Log.VERBOSE, "setEncoderRotation -> " + rot);
        if(this.glHandler != null) glHandler.setEncoderRotation(rot);
    }

    /**
     * Posts the change; the GL thread rebuilds the UI viewport using the current surface size.
     */
    public void setCameraRotation(@Rotation int rot) {
        logMessage(Log.VERBOSE, "setCameraRotation -> " + rot);
        if(this.glHandler != null) glHandler.setCameraRotation(rot);
    }

    /**
     * Hides the focus rectangle on the GL thread.
     */
    public void autoFocus() {
        if(this.glHandler != null) {
            this.glHandler.autoFocus();
        }
    }

    /**
     * On the GL thread, success colors the focus rectangle green and failure red, and it stays on
     * screen for five seconds.
     */
    public void manualFocusResult(boolean success) {
        if(this.glHandler != null) {
            this.glHandler.manualFocusResult(success);
        }
    }

    /**
     * x and y are UI surface pixels. The GL thread clamps them into the preview viewport and shows
     * a yellow rectangle there.
     */
    public void manualFocus(float x, float y) {
        if(this.glHandler != null) {
            this.glHandler.manualFocus(x, y);
        }
    }

    /**
     * The factor scales both the preview matrix and the encoder matrix; 1 means no zoom.
     */
    public void setZoom(float factor) {
        if(this.glHandler != null) {
            this.glHandler.setZoom(factor);
        }
    }

    /**
     * Looks up the default display, id 0. On M and later the typed getSystemService is tried
     * first, and anything it throws falls back to the string-keyed lookup. Returns null when the
     * context is null or no manager is found.
     */
    private Display displayFromContext(Context possibleNewContext) {
        Display ret = null;

        if(possibleNewContext != null) {
            DisplayManager displayManager = null;
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    displayManager = possibleNewContext.getSystemService(DisplayManager.class);
                }catch (Throwable e) {
                    logMessage(Log.WARN, "displayFromContext::getSystemService<class> failed ["+Build.VERSION.SDK_INT+"] defaulting");
                }
            }

            if(displayManager == null) displayManager = (DisplayManager) possibleNewContext.getSystemService(Context.DISPLAY_SERVICE);

            if(displayManager != null) {
                ret = displayManager.getDisplay(0);
            }
        }

        logMessage(Log.DEBUG, "displayFromContext "+(ret != null));
        return ret;
    }

    public @Rotation int cameraRotation() {
        return this.cameraExtraRotation;
    }

    public @PREVIEW_MODE int getPreviewMode() {
        return this.previewMode;
    }

    public boolean halfPreviewFpsWhenEncoding() {
        return this.halfPreviewFpsWhenEncoding;
    }

    /**
     * The camera is kept weakly. The matrix update is posted, so the sensor orientation and facing
     * are read on the GL thread.
     */
    public void setCameraRef(CameraHolder camera) {
        this.cameraRef = new WeakReference<>(camera);
        if(camera != null) camera.setDisplayRotation(this.displayRotation);

        if(this.glHandler != null) this.glHandler.updateCameraMatrices();
    }

    /**
     *
     * @param preset
     * @param cameraFacing
     * @param verticalOrientation
     * @return 0 - all good, -1 if failed waiting for event, -3 if there is no GL handler
     */
    public int setPreviewPreset(int preset, int cameraFacing, boolean verticalOrientation) {
        logMessage(Log.INFO, "setPreviewPreset ["+preset+", "+cameraFacing+" ,"+(verticalOrientation?"HxW]":"WxH]"));
        int ret = 0;
        // Same lock, post, wait pattern as the constructor. handleSetPreviewPreset notifies only
        // after GL is rebuilt and the matrices are updated, so a return of 0 means the new preset
        // is in effect.
        if(this.glHandler != null) {
            synchronized (this.presetChangeLock) {
                this.glHandler.setPreviewPreset(preset, cameraFacing, verticalOrientation);
                try {
                    logMessage(Log.DEBUG, "setPreviewPreset - wait");
                    this.presetChangeLock.wait();
                    logMessage(Log.DEBUG, "setPreviewPreset - wait ok");
                    ret = 0;
                }catch (InterruptedException e) {
                    ret = -1;
                    logMessage(Log.WARN, "setPreviewPreset - wait failed");
                }
            }
        } else ret = -3;
        logMessage(Log.DEBUG, "setPreviewPreset - done "+ret);
        return ret;
    }

    /**
     * Blocks until handleTerminate has run, then stops the looper and joins the GL thread, so no
     * handler runs after this returns.
     */
    public void terminate() {
        logMessage(Log.INFO, "terminate");
        if(this.glHandler != null) {
            synchronized (this.startStopLock) {
                this.glHandler.terminate();
                try {
                    this.startStopLock.wait();
                } catch (InterruptedException e) {}
            }

            if(this.glThread != null) {
                // quitSafely needs API 18; before that, quit discards all pending messages at
                // once.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.glThread.quit();
                } else {
                    this.glThread.quitSafely();
                }

                logMessage(Log.DEBUG, "joining gl thread");
                try {
                    this.glThread.join();
                } catch (InterruptedException e) {}
                logMessage(Log.DEBUG, "gl thread - done");
            }
        }
        logMessage(Log.INFO, "terminate - done");
    }

    public void setHalfPreviewFpsWhenEncoding(boolean val) {
        logMessage(Log.INFO, "setHalfPreviewFpsWhenEncoding "+(val?"yes":"no"));
        if(this.glHandler != null) this.glHandler.setHalfPreviewFpsWhenEncoding(val);
    }

    public void setPreviewMode(@PREVIEW_MODE int mode) {
        logMessage(Log.INFO, "setPreviewMode "+previewModeToStr(mode));
        if(this.glHandler != null) this.glHandler.setPreviewMode(mode);
    }

    /**
     * With null, teardown happens only if a surface is attached: the listener is told
     * synchronously first, then the call waits for handleTeardownUiSurface. Other objects post a
     * surface change without waiting, and types other than SurfaceHolder and SurfaceTexture are
     * ignored.
     */
    public void setUiSurface(Object object) {
        if(object == null) {
            if(this.uiSurfaceHolder.initialized()) {
                if(this.dispatcher != null) {
                    logMessage(Log.DEBUG, "setUiSurface - null - dispatching onLostUiSurface");
                    this.dispatcher.onLostUiSurface();
                    logMessage(Log.DEBUG, "setUiSurface - null - onLostUiSurface - done");
                }

                logMessage(Log.DEBUG, "setUiSurface - null - wait");
                synchronized (this.surfaceTeardownLock) {
                    this.glHandler.teardownPreviewSurface();
                    try {
                        this.surfaceTeardownLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                logMessage(Log.DEBUG, "setUiSurface - wait done");
            }
        } else {
            if (object instanceof SurfaceHolder) {
                logMessage(Log.DEBUG, "setUiSurface - SurfaceHolder");
                this.glHandler.setUiHolder((SurfaceHolder) object);
            } else if (object instanceof SurfaceTexture) {
                logMessage(Log.DEBUG, "setUiSurface - SurfaceTexture");
                this.glHandler.setUiTexture((SurfaceTexture) object);
            }
        }
    }

    /**
     * Attaching is asynchronous. Detaching with null blocks until handleSetEncoder has cleared the
     * encoding flag and released the encoder input surface, so the GL thread no longer draws into
     * it after the return.
     */
    public void setVideoEncoder(VideoEncoderBase inOutEnc) {
        logMessage(Log.INFO, "setVideoEncoder");

        if(inOutEnc != null) {
            logMessage(Log.DEBUG, "setVideoEncoder - new ref");
            this.glHandler.setEncoder(inOutEnc);
        } else {
            logMessage(Log.DEBUG, "setVideoEncoder - terminating");

            synchronized (this.encoderTeardownLock) {
                this.glHandler.setEncoder(null);

                try {
                    this.encoderTeardownLock.wait();
                } catch (InterruptedException e) {}
            }
            logMessage(Log.DEBUG, "setVideoEncoder - terminating - done");
        }

        logMessage(Log.INFO, "setVideoEncoder - done");
    }

    public SurfaceTexture getCameraSurface() {
        return this.cameraSurface;
    }

    /**
     * In crop mode every point counts. In fit mode the margins are symmetric, so the right and
     * bottom limits mirror the left and top offsets; for example, bounds {0, 236, 1080, 607} on a
     * 1080x1080 surface accept y strictly between 236 and 844.
     */
    public boolean isPointInsidePreviewArea(float x, float y) {
        if(this.previewMode == PREVIEW_MODE_CROP) return true;

        int uiWInv = uiWidth - this.uiDrawRectBounds[0];
        int uiHInv = uiHeight - this.uiDrawRectBounds[1];
        return (x > uiDrawRectBounds[0] && x < uiWInv && y > uiDrawRectBounds[1] && y < uiHInv);
    }

    /**
     * Maps a UI point to camera coordinates in [0,1], divided by the zoom; for example, a point
     * that maps to (0,0) at zoom 2 gives (0.25, 0.25).
     */
    public PointF getCameraFocusPoint(float x, float y) {
        PointF pointF = getAbsPointValue(x,y);
        // vals are [-1,+1] => translate to [0,2]
        pointF.x += 1f;
        pointF.y += 1f;
        // vals are [0,2] => translate to [0,1]
        pointF.x /= 2;
        pointF.y /= 2;
        // account for zoom
        pointF.x /= zoomFactor;
        pointF.y /= zoomFactor;
        return pointF;
    }

    /**
     * Camera2 path. Enabling builds a JPEG ImageReader at the back buffer size holding at most two
     * images, starts the conversion thread once, and gives the camera both the preview texture and
     * the reader surface. Disabling detaches the reader from the camera before closing it, then
     * quits and joins the thread.
     */
    private void handleEmitScreenshotsV21(boolean flag) {
        if(flag) {
            imageReader = ImageReader.newInstance(cameraSurfaceWidth,cameraSurfaceHeight, ImageFormat.JPEG, 2);

            if (this.imageConvertThread == null) {
                logMessage(Log.WARN, "starting raw image to jpeg thread");
                this.imageConvertThread = new HandlerThread("ImageConvert");
                this.imageConvertThread.start();
            }

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // Runs on the conversion thread. It copies plane 0 into a fresh array and
                    // hands it to the listener directly, not through the post handler, then closes
                    // the image so the reader can reuse the slot.
                    Image mimg = imageReader.acquireNextImage();
                    ByteBuffer buffer = mimg.getPlanes()[0].getBuffer();
                    {
                        byte[] file = new byte[buffer.remaining()];
                        buffer.get(file, 0, file.length);

                        if(dispatcher != null) dispatcher.onRawFrame(file, file.length);
                        mimg.close();
                    }
                }
            }, new Handler(imageConvertThread.getLooper()));

            this.cameraRef.get().setDisplaySurfaceTexture(cameraSurface, imageReader.getSurface(), this.recordingPreset());
        } else {
            this.cameraRef.get().setDisplaySurfaceTexture(cameraSurface, null, this.recordingPreset());

            imageReader.close();
            imageReader = null;

            if(this.imageConvertThread != null) {
                this.imageConvertThread.quitSafely();

                logMessage(Log.WARN, "joining raw image to jpeg thread");
                try {
                    this.imageConvertThread.join();
                } catch (InterruptedException e) {}
            }
            this.imageConvertThread = null;
            logMessage(Log.WARN, "image conversion thread joined");
        }
    }

    /**
     * Legacy path. Raw frames come from the camera's frame listener and are reported with the
     * whole array length as the length; the stride and len values are not passed on. The last
     * argument to setDisplaySurfaceTexture matches the flag.
     */
    private void handleEmitScreenshotsOld(boolean flag) {
        if(flag) {
            this.cameraRef.get().setRawFrameListener(new ZixiCameraFrameEvents() {
                @Override
                public void onRawFrame(byte[] frame, int stride, int len) {
                    if(dispatcher != null) dispatcher.onRawFrame(frame, frame.length);
                }
            });

            this.cameraRef.get().setDisplaySurfaceTexture(cameraSurface, null, this.recordingPreset(), true);
        } else {
            this.cameraRef.get().setRawFrameListener(null);
            this.cameraRef.get().setDisplaySurfaceTexture(cameraSurface, null, this.recordingPreset(), false);
        }
    }

    /**
     * Picks the path from the camera's API flag, so a camera reference must be set.
     */
    private void handleEmitScreenshots(boolean flag) {
        if(cameraRef.get().oldApi()) this.handleEmitScreenshotsOld(flag);
        else this.handleEmitScreenshotsV21(flag);
    }

    /**
     * Outside encoding only the field changes; handleSetEncoder rebuilds the zoom matrices when
     * encoding starts, which picks up the new rotation. While encoding, a stored 1.5 becomes 0.5
     * and setZoom posts 1.5, so handleZoom sees a change, rebuilds and stores 1.5 again.
     */
    private void handleSetEncoderRotation(int rotation) {
        if(encoderExtraRotation != rotation) {
            logMessage(Log.INFO, "handleSetEncoderRotation "+encoderExtraRotation+" -> "+rotation);
            this.encoderExtraRotation = rotation;
            // shift the stored factor so the zoom handler rebuilds the matrices
            if(this.encoding) this.setZoom((this.zoomFactor -= 1f) + 1f);
        } else {
            logMessage(Log.VERBOSE, "handleSetEncoderRotation same "+encoderExtraRotation);
        }
    }

    /**
     * Reruns the surface-changed path with the current size, so the UI viewport and matrices take
     * the new rotation.
     */
    private void handleSetRotateCamera(int rotation) {
        if(this.cameraExtraRotation != rotation) {
            logMessage(Log.INFO, "handleSetRotateCamera " + this.cameraExtraRotation + " -> " + rotation);
            this.cameraExtraRotation = rotation;

            handlePreviewSurfaceChanged(this.uiWidth, this.uiHeight);
        } else {
            logMessage(Log.VERBOSE, "handleSetRotateCamera same "+cameraExtraRotation);
        }
    }

    /**
     * Recomputes the UI mapping. It stores the size, adopts the caller's target preset, and takes
     * the camera source size for the current facing, or 1280x720 when the preset or camera is
     * missing. It then rebuilds the UI matrix and, while encoding, the encoder rect.
     */
    private void handlePreviewSurfaceChanged(int width, int height) {
        logMessage(Log.INFO, "handlePreviewSurfaceChanged -> ["+width+" x "+height+"]");

        this.uiWidth = width;
        this.uiHeight = height;

        ZixiCameraPreset presetObj = this.dispatcher.getTargetPreset();
        int cameraFacing;
        int surfaceOrientation = this.dispatcher.getScreenOrientation();

        int CAMERA_W;
        int CAMERA_H;

        if(presetObj != null && this.cameraRef != null && this.cameraRef.get() != null) {
            this.uiOutputPreset = presetObj.id;
            cameraFacing = this.cameraRef.get().getCameraFacing();

            CAMERA_W = presetObj.sourceWidth(cameraFacing);
            CAMERA_H = presetObj.sourceHeight(cameraFacing);
        }
        else
        {
            CAMERA_W = 1280; // assumed default
            CAMERA_H = 720; // assumed default
        }

        generateCameraToUiMatrix(CAMERA_W,CAMERA_H, surfaceOrientation);

        if(this.encoding) {
            generateEncoderRect();

            logMessage(Log.INFO, "previewSurfaceChanged -> encoding -> encoder rect ["+this.encoderDrawRectBonds[2]+"x"+this.encoderDrawRectBonds[3]+"]");
        }
    }

    /**
     * Runs under surfaceTeardownLock, so when setUiSurface(null) wakes, GL for the surface is
     * already released. The handler then drops any queued frame messages.
     */
    private void handleTeardownUiSurface() {
        logMessage(Log.INFO, "handleTeardownUiSurface");
        synchronized (this.surfaceTeardownLock) {
            if(this.uiSurfaceHolder.initialized()) {
                this.terminateGl();
            }

            this.uiSurfaceHolder.cleanup();
            this.surfaceTeardownLock.notifyAll();
        }
        logMessage(Log.INFO, "handleTeardownUiSurface - done");
    }

    /**
     * Auto focus hides any focus rectangle at once.
     */
    private void handleAutoFocus() {
        logMessage(Log.INFO, "handleAutoFocus");
        this.uiFocusRectExpireTs = -1;
    }

    private void handleFocusResult(boolean result) {
        logMessage(Log.INFO, "handleAutoFocusResult");

        // The result keeps the rectangle for 5000 ms from now, green on success and red on
        // failure.
        uiFocusRectExpireTs = System.currentTimeMillis() + 5000;
        if (result) this.focusRect.setColor(0.0f, 1.0f, 0.0f);
        else this.focusRect.setColor(1.0f, 0.0f, 0.0f);
        logMessage(Log.INFO, "handleAutoFocusResult - done");

    }

    /**
     * Converts a UI pixel to normalized device coordinates of the preview viewport, x rightward
     * and y upward in [-1,1], then clamps the result so a 100-pixel focus box stays inside the
     * viewport.
     */
    private PointF getAbsPointValue(float x, float y) {
        int windowX = this.uiWidth;
        int windowY = this.uiHeight;
        float processedPointX = x;
        float processedPointY = y;

        int viewPortX = this.uiDrawRectBounds[0];
        int viewPortY = this.uiDrawRectBounds[1];

        int viewPortWidth = windowX;
        int viewPortHeight = windowY;

        if (this.previewMode == PREVIEW_MODE_FIT) // PREVIEW_MODE_FIT
        {
            viewPortWidth = this.uiDrawRectBounds[2];
            viewPortHeight = this.uiDrawRectBounds[3];
        } else if (this.previewMode == PREVIEW_MODE_CROP) // PREVIEW_MODE_CROP
        {
            viewPortWidth = this.uiDrawRectBounds[2];
            viewPortHeight = this.uiDrawRectBounds[3];
            viewPortX = this.uiDrawRectBounds[0];
            viewPortY = 3 * this.uiDrawRectBounds[1];
        }

        // The factor 2 maps the viewport span onto the two-unit NDC range before the shift by 1.
        float aspectRatio = 2f;

        // Both limits are 100 pixels as a fraction of the viewport side; a width of 1080, for
        // example, gives about 0.093.
        float budget = 100;
        float kMaxFocusBox = budget / viewPortWidth;
        float yMaxFocusBox = budget / viewPortHeight;

        // Example with fit bounds {0, 236, 1080, 607}: x=540 gives nX = 2*540/1080 - 1 = 0, and
        // y=236 gives nY = 1, which is clamped to 1 - 100/607, about 0.835.
        float nX = (aspectRatio * ( processedPointX - viewPortX) / viewPortWidth - 1.0f);
        float nY = (1.0f - aspectRatio * ( processedPointY - viewPortY) / viewPortHeight);
        float locX = 0;
        float locY = 0;

        if (nX < (-1.0f + kMaxFocusBox + locX))
            nX = -1.0f + kMaxFocusBox + locX;
        else if (nX > (1.0f - kMaxFocusBox + locX))
            nX = 1.0f - kMaxFocusBox + locX;

        if (nY < (-1.0f + yMaxFocusBox))
            nY = -1.0f + yMaxFocusBox;
        else if (nY > (1.0f - yMaxFocusBox + locY))
            nY = 1.0f - yMaxFocusBox + locY;

        return new PointF(nX,nY);
    }

    /**
     * Shows the focus rectangle for five minutes (300000 ms), unless a focus result or auto focus
     * shortens that. The MVP translates to the clamped NDC point and scales by 100 pixels over the
     * viewport size, the same margin the clamp uses.
     */
    private void handleManualFocus(float x, float y) {
        logMessage(Log.INFO, String.format("handleManualFocus [%.02f,%.2f]", x, y));

        uiFocusRectExpireTs = System.currentTimeMillis() + (5 * 60) * 1000;

        Matrix.setIdentityM(this.focusRectMvp, 0);

        float displaySpaceXFormNX = 100f / uiDrawRectBounds[2];
        float displaySpaceYFormNY = 100f / uiDrawRectBounds[3];

        PointF pointF = getAbsPointValue(x,y);

        this.logMessage(Log.ERROR, String.format("(%.02f,%.02f) -> (%.02f, %.02f)", x, y, pointF.x, pointF.y));
        Matrix.translateM(this.focusRectMvp, 0, pointF.x, pointF.y, 1f);
        Matrix.scaleM(this.focusRectMvp, 0, displaySpaceXFormNX, displaySpaceYFormNY, 1f);

        this.focusRect.setColor(1.0f, 1.0f, 0.0f);
    }

    /**
     * Does nothing when the factor is unchanged, which is why callers shift the stored value to
     * force a rebuild. android.opengl.Matrix calls post-multiply, so vertices get the aspect
     * stretch first, then the rotation, then the zoom.
     */
    private void handleZoom(float factor) {
        if(factor != this.zoomFactor) {
            this.zoomFactor = factor;
            {
                Matrix.setIdentityM(encoderZoomScaleMatrix, 0);
                Matrix.scaleM(encoderZoomScaleMatrix, 0, factor, factor, 1);

                boolean rotatePreview = false;

                switch(this.encoderExtraRotation) {
                    case ZixiOnAirPreview.ROTATE_90_DEGREES: {
                        Matrix.rotateM(encoderZoomScaleMatrix, 0, 90, 0, 0, 1);
                        rotatePreview = true;
                        break;
                    }

                    case ZixiOnAirPreview.ROTATE_180_DEGREES: {
                        Matrix.rotateM(encoderZoomScaleMatrix, 0, 180, 0, 0, 1);
                        break;
                    }

                    case ZixiOnAirPreview.ROTATE_270_DEGREES: {
                        Matrix.rotateM(encoderZoomScaleMatrix, 0, 270, 0, 0, 1);
                        rotatePreview = true;
                        break;
                    }
                }

                if (rotatePreview) {
                    // After a quarter turn the frame's axes are swapped, so one axis is stretched
                    // by the camera aspect ratio, for example 1280/720, about 1.78: the y axis for
                    // vertical output and the x axis otherwise.
                    float ratio = (float) cameraSurfaceWidth / cameraSurfaceHeight;
                    if (transposeCameraAxes) Matrix.scaleM(encoderZoomScaleMatrix, 0, 1, ratio, 1);
                    else Matrix.scaleM(encoderZoomScaleMatrix, 0, ratio, 1, 1);
                }
            }

            {
                // The preview matrix only zooms, plus a half turn when transposeDisplayOnlyYAxes
                // is set; other UI orientation handling is done by the viewport and the transpose
                // flag.
                Matrix.setIdentityM(userZoomScaleMatrix, 0);
                Matrix.scaleM(userZoomScaleMatrix, 0, factor, factor, 1);

                if(this.transposeDisplayOnlyYAxes) Matrix.rotateM(userZoomScaleMatrix, 0, 180, 0, 0, 1);
            }

            logMessage(Log.DEBUG, "handleZoom: " + String.format("%.02f",factor));
        }
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Runs while holding presetChangeLock, so its notifyAll reaches the waiting setPreviewPreset.
     * When the camera texture exists, GL is torn down and rebuilt so the back buffer is
     * reallocated; initializeGl then recomputes the sizes from uiOutputPreset and the camera's
     * current facing.
     */
    private void handleSetPreviewPreset(int preset, int cameraFacing, boolean verticalOrientation) {
        synchronized (this.presetChangeLock) {
            logMessage(Log.INFO, "handleSetPreviewPreset [" + preset + " ," + cameraFacing +" ," + (verticalOrientation ? "HxW]" : "WxH]"));

            ZixiCameraPreset presetObj = VideoSettings.PRESETS(preset);
            this.uiOutputPreset = preset;

            this.transposeCameraAxes = verticalOrientation;

            if (cameraSurface != null) {
                this.cameraSurfaceWidth = presetObj.sourceWidth(cameraFacing);
                this.cameraSurfaceHeight = presetObj.sourceHeight(cameraFacing);
                logMessage(Log.DEBUG, "handleSetPreviewPreset - backBuffer size [" + this.cameraSurfaceWidth + "," + this.cameraSurfaceHeight + "]");
                this.terminateGl();
                this.initializeGl();
            }

            this.handlePreviewSurfaceChanged(this.uiWidth, this.uiHeight);

            this.presetChangeLock.notifyAll();
            logMessage(Log.INFO, "handleSetPreviewPreset - done");
        }
    }

    private void handleSetHalfPreviewFpsWhenRecording(boolean value) {
        this.halfPreviewFpsWhenEncoding = value;
    }

    /**
     * Only a real change recomputes the UI viewport and, while encoding, the encoder rect. Unlike
     * handlePreviewSurfaceChanged, it does not adopt the target preset.
     */
    private void handleSetPreviewMode(@PREVIEW_MODE  int mode) {
        if(this.previewMode != mode) {
            logMessage(Log.INFO, "Setting preview mode to "+previewModeToStr(mode));
            this.previewMode = mode;

            int CAMERA_W = 1280; // assumed default
            int CAMERA_H = 720; // assumed default
            int cameraFacing;

            ZixiCameraPreset presetObj = this.dispatcher.getTargetPreset();
            int surfaceOrientation = this.dispatcher.getScreenOrientation();

            if(presetObj != null && this.cameraRef != null && this.cameraRef.get() != null) {
                cameraFacing = this.cameraRef.get().getCameraFacing();

                CAMERA_W = presetObj.sourceWidth(cameraFacing);
                CAMERA_H = presetObj.sourceHeight(cameraFacing);
            }


            generateCameraToUiMatrix(CAMERA_W,CAMERA_H,surfaceOrientation);

            if(this.encoding) {
                generateEncoderRect();
                logMessage(Log.INFO, "handleSetPreviewMode encoding -> encoder rect -> [ "+this.encoderDrawRectBonds[2]+" x "+this.encoderDrawRectBonds[3]+"]");
            }
        }
    }

    /**
     * Rebuilds the UI matrix after a new camera reference, using the caller's target preset with
     * the camera's facing, or 1280x720 when either is missing.
     */
    private void handleUpdateCameraMatrices() {
        logMessage(Log.INFO, "handleUpdateCameraMatrices");

        if(this.videoEncoder != null) logMessage(Log.ERROR, "handleUpdateCameraMatrices - have encoder ref????");

        int cameraFacing;
        int CAMERA_W = 1280; // assumed default
        int CAMERA_H = 720; // assumed default

        ZixiCameraPreset presetObj = this.dispatcher.getTargetPreset();
        int surfaceOrientation = this.dispatcher.getScreenOrientation();

        if(presetObj != null && this.cameraRef != null && this.cameraRef.get() != null) {
            cameraFacing = cameraRef.get().getCameraFacing();
            CAMERA_W = presetObj.sourceWidth(cameraFacing);
            CAMERA_H = presetObj.sourceHeight(cameraFacing);
        }

        generateCameraToUiMatrix(CAMERA_W,CAMERA_H,surfaceOrientation);
    }

    /**
     * Builds the encoder viewport: it reads the encoder surface size, swaps it for vertical
     * output, and always crops the camera source to fill it. For example, a 1280x720 encoder with
     * vertical output is laid out as 720x1280.
     */
    private void generateEncoderRect() {
        this.encoderInputHeight = this.encoderInputSurface.height();
        this.encoderInputWidth = this.encoderInputSurface.width();

        logMessage(Log.INFO, "generateEncoderRect Encoder render rect ["+this.encoderInputWidth+"x"+this.encoderInputHeight+"] transpose? "+String.valueOf(transposeCameraAxes)+" Source [" + cameraSurfaceWidth + "x" + cameraSurfaceHeight + "]");

        // swap width and height
        if(transposeCameraAxes) {
            // XOR swap without a temporary; the operands are separate fields, so equal sizes come
            // through unchanged too.
            this.encoderInputWidth ^= this.encoderInputHeight;
            this.encoderInputHeight ^= this.encoderInputWidth;
            this.encoderInputWidth ^= this.encoderInputHeight;
        }

        generateDrawRect(this.encoderInputWidth, this.encoderInputHeight, this.cameraSurfaceWidth, this.cameraSurfaceHeight, PREVIEW_MODE_CROP, transposeCameraAxes, encoderDrawRectBonds);

        logMessage(Log.INFO, "generateEncoderRect Encoder render rect ["+encoderDrawRectBonds[3]+" x "+encoderDrawRectBonds[2]+"] [ "+encoderDrawRectBonds[1]+" x "+encoderDrawRectBonds[0]+" ]");
    }

    /**
     * Attaching wraps the encoder's input surface in an EGL window surface on the shared context,
     * computes its rect, and forces a zoom matrix rebuild before setting the encoding flag.
     * Detaching clears the flag first, releases the surface, marks the size as -1, and notifies
     * setVideoEncoder.
     */
    private void handleSetEncoder(VideoEncoderBase nuEncoder) {
        if(nuEncoder != null) {
            this.videoEncoder = nuEncoder;
            this.encoderInputSurface = new WindowSurface(this.eglCore, nuEncoder.getEncoderSurface(), true);

            generateEncoderRect();

            this.encoderInputFps.reset();
            // shift the stored factor so the zoom matrices get rebuilt
            this.handleZoom((this.zoomFactor -= 1f) + 1f);
            this.encoding = true;
            logMessage(Log.INFO, "Got encoder ref, beginning encoding");
        } else {
            synchronized (this.encoderTeardownLock) {
                logMessage(Log.INFO, "Dropping encoder ref, stopping recording");
                this.encoding = false;
                if(this.encoderInputSurface != null) encoderInputSurface.release();
                this.encoderInputSurface = null;
                this.encoderInputWidth = this.encoderInputHeight = -1;
                this.encoderTeardownLock.notifyAll();
            }
        }
    }

    /**
     * Any GL state built for a previous surface is torn down before the new texture is attached
     * and GL is built on it.
     */
    private void handleSetSurface(SurfaceTexture in) {
        logMessage(Log.INFO, "handleSetSurface - texture");

        if(this.uiSurfaceHolder.initialized()) this.terminateGl();
        this.uiSurfaceHolder.setSurfaceTexture(in,false);

        this.initializeGl();
        logMessage(Log.INFO, "handleSetSurface - done");
    }

    /**
     * Same sequence for a SurfaceHolder.
     */
    private void handleSetSurface(SurfaceHolder holder) {
        logMessage(Log.INFO, "handleSetSurface - holder");

        if(this.uiSurfaceHolder.initialized()) terminateGl();
        this.uiSurfaceHolder.setSurfaceHolder(holder);

        this.initializeGl();
        logMessage(Log.INFO, "handleSetSurface - done");
    }

    /**
     * Full GL shutdown: after terminateGl it also releases the EGL context, so the next
     * initializeGl creates a new one. handleFrame also posts this after ten failed swaps.
     */
    private void handleCleanupGl() {
        logMessage(Log.INFO, "handleCleanupGl");

        this.terminateGl();
        if(this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }
        logMessage(Log.INFO, "handleCleanupGl - done");
    }

    /**
     * Releases GL, stops orientation tracking and cleans up the holder, then wakes terminate();
     * the handler also clears queued frame messages.
     */
    private void handleTerminate() {
        logMessage(Log.INFO, "handleTerminate");

        this.handleCleanupGl();
        if(this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if(this.imageConvertThread != null) {
            this.imageConvertThread.quitSafely();
            this.imageConvertThread = null;
        }
        if(this.orientationHandler != null) this.orientationHandler.stop();
        if(this.uiSurfaceHolder != null) this.uiSurfaceHolder.cleanup();

        synchronized (this.startStopLock) {
            this.startStopLock.notifyAll();
        }

        logMessage(Log.INFO, "handleTerminate - done");
    }

    /**
     * The first message the GL thread handles. The EGL context is created later by initializeGl,
     * once a surface arrives, and the notify releases the blocked constructor.
     */
    private void handleInitialize() {
        logMessage(Log.INFO, "handleInitialize");
        this.eglCore = null;
        this.uiSurfaceHolder = new UiSurfaceHolder();
        this.uiSurfaceHolder.setEventsHandler(this.uiSurfaceHolderEvents);
        this.fpsMeter.reset();

        synchronized (this.startStopLock) {
            this.startStopLock.notifyAll();
        }
        logMessage(Log.INFO, "handleInitialize - done");
    }

    /**
     * Builds the rendering state on the current UI surface while holding uiAccessLock: the EGL
     * context if absent, the window surface, the camera texture and its SurfaceTexture, the focus
     * rect, the UI matrix and the default GL state. The listener is told afterward, outside the
     * lock.
     */
    private void initializeGl() {
        logMessage(Log.INFO, "initializeGl");
        SurfaceHolder holder = this.uiSurfaceHolder.getHolder();
        SurfaceTexture texture = this.uiSurfaceHolder.getTexture();

        if(this.eglCore == null) {
            logMessage(Log.DEBUG, "initializeGl - creating EGL");
            this.eglCore = new EglCore(null, 3);
        }

        WindowSurface renderSurface = null;
        if (holder != null) {
            logMessage(Log.DEBUG ,"initializeGl surface from holder");
            renderSurface = new WindowSurface(eglCore, holder.getSurface(), false);
        } else if (texture != null) {
            logMessage(Log.DEBUG, "initializeGl surface from texture");
            renderSurface = new WindowSurface(eglCore, texture);
        } else {
            logMessage(Log.WARN, "initializeGl no output surface passed");
        }

        if(renderSurface == null) {
            logMessage(Log.WARN, "initializeGl no camera output generated");
        } else {
            logMessage(Log.INFO, "initializeGl camera output generated");
        }

        this.uiAccessLock.lock();
        this.uiSurface = renderSurface;
        // The context must be current on the UI surface before the textures and GL state below are
        // created.
        this.uiSurface.makeCurrent();

        // attributes of the carrier surface
        this.uiWidth = uiSurface.width();
        this.uiHeight = uiSurface.height();

        int surfaceOrientation = this.dispatcher.getScreenOrientation();

        logMessage(Log.DEBUG, "initializeGl generating camera capture buffer...");
        // create a texture that'll be our buffer of camera frames
        this.cameraRenderer = new GlFrame(new Tex2DProgram(Tex2DProgram.ProgramType.TEXTURE_EXT));
        this.cameraTextureId = this.cameraRenderer.createTextureObject();
        this.cameraSurface = new SurfaceTexture(this.cameraTextureId);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // new Handler() here binds to the GL thread, because initializeGl runs there.
            this.cameraSurface.setOnFrameAvailableListener(this.cameraFrameListener, new Handler());
        } else {
            this.cameraSurface.setOnFrameAvailableListener(this.cameraFrameListener);
        }

        logMessage(Log.DEBUG,"initializeGl generating focus rect");
        this.focusRect = new GlRect();
        this.focusRectMvp = new float[16];
        Matrix.setIdentityM(this.focusRectMvp, 0);
        // The focus rectangle starts hidden.
        this.uiFocusRectExpireTs = -1;

        ZixiCameraPreset activePreset = VideoSettings.PRESETS(this.uiOutputPreset);
        int cameraFacing = 0;
        // Facing 0 is used when no camera is attached.
        if(this.cameraRef != null && this.cameraRef.get() != null) cameraFacing = this.cameraRef.get().getCameraFacing();

        int cameraSurfaceWidth = activePreset.sourceWidth(cameraFacing);
        int cameraSurfaceHeight = activePreset.sourceHeight(cameraFacing);

        logMessage(Log.DEBUG,"initializeGl - camera to back buffer transformation");
        this.generateCameraToUiMatrix(cameraSurfaceWidth, cameraSurfaceHeight, surfaceOrientation);

        this.cameraSurfaceWidth = cameraSurfaceWidth;
        this.cameraSurfaceHeight = cameraSurfaceHeight;

        logMessage(Log.DEBUG, "initializeGl - setting backBuffer size ["+cameraSurfaceWidth+" x "+cameraSurfaceHeight+"]");
        // The default buffer size makes camera frames arrive in the SurfaceTexture at the preset's
        // source size.
        this.cameraSurface.setDefaultBufferSize(cameraSurfaceWidth, cameraSurfaceHeight);

        // baseline OpenGL state
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        this.fpsMeter.reset();

        this.uiAccessLock.unlock();

        if(this.dispatcher != null) {
            logMessage(Log.DEBUG, "initializeGl - dispatching");
            this.dispatcher.onPreviewInitialized();
            logMessage(Log.DEBUG, "initializeGl - dispatching - done");
        }

        logMessage(Log.INFO, "initializeGl - done");
    }

    /**
     * Maps the camera to the UI. The total camera orientation is the sensor orientation plus the
     * extra rotation, modulo 360; for example, sensor 90 plus ROTATE_270 gives 360 % 360 = 0. With
     * no camera, 0 is assumed.
     */
    private void generateCameraToUiMatrix(int CAMERA_W, int CAMERA_H, int screenOrientation ) {
        int cameraOrientation = 0;
        if(this.cameraRef == null || this.cameraRef.get() == null) {
            logMessage(Log.DEBUG, "no camera access from preview layer -> assuming 0 orientation");
        }
        else
        {
            int cameraSensorOrientation = this.cameraRef.get().getCameraSensorOrientation();

            int fixup = 0;
            switch (this.cameraExtraRotation) {
                case ROTATE_180_DEGREES: {
                    fixup = 180;
                    break;
                }

                case ROTATE_270_DEGREES: {
                    fixup = 270;
                    break;
                }

                case ROTATE_90_DEGREES: {
                    fixup = 90;
                    break;
                }

                case ROTATE_0_DEGREES: {
                    fixup = 0;
                    break;
                }
            }

            int totalRotation = (cameraSensorOrientation + fixup) % 360;
            logMessage(Log.DEBUG, "cameraOrientation " + cameraSensorOrientation + " + " + this.cameraExtraRotation + "[" + fixup + "] -> " + totalRotation);
            cameraOrientation = totalRotation;
        }

        int UI_W = this.uiWidth;
        int UI_H = this.uiHeight;

        if(!deviceIsTransposed) logMessage(Log.INFO, "generateCameraToUiMatrix ui ["+UI_W+" x "+UI_H+"] orientation " + screenOrientation + " camera ["+CAMERA_W+" x "+CAMERA_H+"] or "+cameraOrientation);
        else logMessage(Log.INFO, "generateCameraToUiMatrix ui ["+UI_W+" x "+UI_H+"] orientation " + screenOrientation + " camera ["+CAMERA_W+" x "+CAMERA_H+"] or "+cameraOrientation + " default landscape");

        // In portrait (0 or 180) a camera at 90 or 270 must be transposed; in landscape, a camera
        // at 0 or 180. An unknown orientation, such as -1 from a collected listener, takes the
        // landscape branch.
        switch(screenOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180: {
                this.uiTransposeCameraSource = cameraOrientation == 90 || cameraOrientation == 270;
                break;
            }

            default: {
                this.uiTransposeCameraSource = cameraOrientation == 0 || cameraOrientation == 180;
                break;
            }
        }

        this.transposeDisplayOnlyYAxes = screenOrientation == Surface.ROTATION_180 || screenOrientation == Surface.ROTATION_270 ;

        // An extra camera rotation of 180 or 270 toggles the half-turn flag; 90 and 0 leave it
        // unchanged.
        switch (this.cameraExtraRotation) {
            case ROTATE_180_DEGREES:
            case ROTATE_270_DEGREES: {
                this.transposeDisplayOnlyYAxes = !this.transposeDisplayOnlyYAxes;
                break;
            }
        }

        // When transposed, the draw rect is computed in the camera's frame with the UI sides
        // swapped, and generateDrawRect swaps them back in its output.
        if(uiTransposeCameraSource) {
            logMessage(Log.VERBOSE, "generateCameraToUiMatrix transpose!");
            UI_W ^= UI_H;
            UI_H ^= UI_W;
            UI_W ^= UI_H;
        }

        /** 2. camera => ui transformation
         *      2.1. camera source is not always equal to preview size
         */
        generateDrawRect(UI_W, UI_H, CAMERA_W, CAMERA_H, previewMode, uiTransposeCameraSource, uiDrawRectBounds);

        // shift the stored factor so the zoom matrices get rebuilt
        handleZoom((this.zoomFactor -= 1f) + 1f);

        logMessage(Log.INFO, "generateCameraToUiMatrix [ Ui invert "+transposeDisplayOnlyYAxes+"] -> ["+uiDrawRectBounds[2]+" x "+uiDrawRectBounds[3]+"] ["+uiDrawRectBounds[0]+" x "+uiDrawRectBounds[1]+"]");
    }

    /**
     * Fills out with {x, y, w, h}. Crop grows one side to cover the target and gives a negative
     * offset; fit shrinks one side and centres it. Equal aspect ratios leave the full target, and
     * when transposeCameraAxes is set, x with y and w with h are exchanged on output.
     */
    private static void generateDrawRect(int dstW, int dstH, int srcW, int srcH, @PREVIEW_MODE int previewMode, boolean transposeCameraAxes, int[] out) {
        float cameraAspectRatio = (float) srcW / srcH;
        float deviceAspectRatio = (float) dstW / dstH;

        int outW = dstW;
        int outH = dstH;
        int leftX = 0;
        int topY = 0;

        if(previewMode == PREVIEW_MODE_CROP) {

            // Crop example: target 1080x1920 and source 1280x720 (ratio 1.78 > 0.5625) give takeW
            // = int(1920*1.78) = 3413 and marginWidth = (3413-1080)/2 = 1166, so w = 3413 and x =
            // -583.
            if(cameraAspectRatio > deviceAspectRatio) {
                // wider => h fits
                int takeW = (int) (dstH * cameraAspectRatio);
                int marginWidth = (takeW - outW) / 2;

                outW = takeW;
                leftX = -(marginWidth / 2);
            } else if(cameraAspectRatio < deviceAspectRatio) {
                // thinner => w fits
                int takeH = (int) (dstW / cameraAspectRatio);

                int marginHeight = (takeH - outH) / 2;

                outH = takeH;
                topY = -(marginHeight / 2);
            }
        } else {
            // Fit
            float widthScale = (float) dstW / srcW;
            float heightScale = (float) dstH / srcH;
            if (widthScale > heightScale) {
                // height limits => shrink the width
                int takeW = (int) (srcW * heightScale);

                int marginWidth = (outW - takeW) / 2;

                leftX = marginWidth;
                outW = takeW;
            } else if (widthScale < heightScale) {
                // width limits => shrink the height
                int takeH = (int) (srcH * widthScale);

                int marginHeight = (outH - takeH) / 2;
                outH = takeH;
                topY = marginHeight;
            }
        }

        if(transposeCameraAxes) {
            out[0] = topY;
            out[1] = leftX;
            out[2] = outH;
            out[3] = outW;
        } else {
            out[0] = leftX;
            out[1] = topY;
            out[2] = outW;
            out[3] = outH;
        }
    }

    /**
     * Stops the camera preview before releasing the texture it feeds. Then, under uiAccessLock, it
     * releases the SurfaceTexture, the camera renderer, the focus rect and the UI window surface,
     * and unbinds the context; eglCore itself is kept for reuse until handleCleanupGl.
     */
    private void terminateGl() {
        logMessage(Log.INFO, "terminateGl");
        CameraHolder cameraRef = null;
        if(this.cameraRef != null) cameraRef = this.cameraRef.get();

        if(cameraRef != null && cameraRef.previewing()) {
            logMessage(Log.DEBUG, "terminateGl - waiting for camera to stop");
            cameraRef.stopPreview();
            logMessage(Log.DEBUG, "terminateGl - camera done");
        }

        logMessage(Log.DEBUG, "terminateGl - locking access");
        this.uiAccessLock.lock();

        if(this.cameraSurface != null) {
            logMessage(Log.DEBUG, "terminateGl - camera surface");
            // The listener is removed first, so no frame callback is delivered for a released
            // surface.
            this.cameraSurface.setOnFrameAvailableListener(null);
            this.cameraSurface.release();
            this.cameraSurface = null;

            logMessage(Log.DEBUG, "terminateGl - camera surface - done");
        } else {
            logMessage(Log.DEBUG, "terminateGl - camera surface - null");
        }

        this.cameraTextureId = -1;

        if(this.cameraRenderer != null) {
            logMessage(Log.DEBUG, "terminateGl - camera renderer");
            this.cameraRenderer.release(true);
            this.cameraRenderer = null;
            logMessage(Log.DEBUG, "terminateGl - camera renderer - done");
        } else {
            logMessage(Log.DEBUG, "terminateGl - camera renderer - null");
        }

        if(this.focusRect != null) {
            logMessage(Log.DEBUG, "terminateGl - focus rect");
            this.focusRect.release(true);
            this.focusRect = null;
            logMessage(Log.DEBUG, "terminateGl - focus rect - done");
        } else {
            logMessage(Log.DEBUG, "terminateGl - focus rect null");
        }

        if(this.uiSurface != null) {
            logMessage(Log.DEBUG, "terminateGl - ui surface ref");
            this.uiSurface.release();
            this.uiSurface = null;
            logMessage(Log.DEBUG, "terminateGl - ui surface ref - done");
        } else {
            logMessage(Log.DEBUG, "terminateGl - ui surface ref - done");
        }

        if(this.eglCore != null) {
            logMessage(Log.DEBUG, "terminateGl - egl clear");
            this.eglCore.makeNothingCurrent();
            logMessage(Log.DEBUG, "terminateGl - egl clear done");
        } else {
            logMessage(Log.DEBUG, "terminateGl - egl null!!!");
        }

        this.uiAccessLock.unlock();

        logMessage(Log.INFO, "terminateGl - done");
    }

    /**
     * lastFrameEncoded tells renderToPreview that the encoder surface is current and the UI
     * surface must be made current again; lastFramePreviewed flips on every encoded frame for
     * half-rate preview.
     */
    private boolean lastFrameEncoded;
    private boolean lastFramePreviewed;
    private int cameraTextureId;

    /**
     * Runs once per camera frame on the GL thread: it latches the newest image into the texture,
     * then draws to the encoder, if any, and to the preview. Ten consecutive failed preview swaps
     * post a full GL cleanup.
     */
    private void handleFrame() {
        if(this.cameraSurface == null) return;

        // updateTexImage must come before getTransformMatrix, because the matrix belongs to the
        // latched frame.
        this.cameraSurface.updateTexImage();
        this.cameraSurface.getTransformMatrix(this.cameraTexTransformationMatrix);

        boolean rendered = true;
        if(!this.encoding) {
            rendered = renderToPreview();
            this.lastFrameEncoded = false;
        } else {
            this.renderToEncoder();
            int fps = this.encoderInputFps.frame();
            // With halving on, this equals lastFramePreviewed, which flips every frame, so the
            // preview is drawn on alternate encoded frames; with halving off, every frame is
            // previewed.
            boolean skipUiProcess = this.halfPreviewFpsWhenEncoding && (!this.halfPreviewFpsWhenEncoding || this.lastFramePreviewed);
            this.lastFramePreviewed = !this.lastFramePreviewed;
            if(fps != -1) logMessage(Log.DEBUG, "Encoder input fps " + fps);
            if(!skipUiProcess) rendered = renderToPreview();
            this.lastFrameEncoded = true;
        }

        // Skipped preview frames leave rendered true, so only real swap failures are counted.
        if(!rendered) {
            failed_count++;
            if (failed_count >= 10) {
                logMessage(Log.ERROR, "Failed to render to preview, terminating GL");
                glHandler.cleanupGl();
            }
        } else {
            failed_count = 0;
        }
    }

    /**
     * Brackets the GL work with startAccess and endAccess, stamps the frame with the camera
     * timestamp, swaps it into the encoder, then signals the encoder. A failed swap is logged but
     * does not count toward the failure limit.
     */
    private void renderToEncoder() {
        this.videoEncoder.startAccess();
        this.encoderInputSurface.makeCurrent();
        GLES20.glViewport(this.encoderDrawRectBonds[0],this.encoderDrawRectBonds[1], this.encoderDrawRectBonds[2], this.encoderDrawRectBonds[3]);

        // The encoder transpose is the inverse of the vertical flag.
        if(this.transposeCameraAxes) {
            cameraRenderer.setTranspose(false);
        }
        else {
            cameraRenderer.setTranspose(true);
        }
        GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The presentation time is set before swapBuffers so the encoder receives the camera's
        // timestamp with the frame.
        encoderInputSurface.setPresentationTime(this.cameraSurface.getTimestamp());

        this.cameraRenderer.drawFrame(this.cameraTextureId, this.cameraTexTransformationMatrix, this.encoderZoomScaleMatrix);

        if (!encoderInputSurface.swapBuffers()) logMessage(Log.ERROR, "Failed to push frame to encoder");

        this.videoEncoder.endAccess();
        this.videoEncoder.frame();
    }

    /**
     * Returns whether the swap to the UI surface succeeded; handleFrame counts the failures.
     */
    private boolean renderToPreview() {
        if(this.lastFrameEncoded || this.encoding) this.uiSurface.makeCurrent();

        /** 3. setup viewport
         *      3.1  if the camera aspect ratio doesn't match UI, setup the margins
         *      3.2 fix the camera around transpose if needed
         */
        GLES20.glViewport(this.uiDrawRectBounds[0],this.uiDrawRectBounds[1], this.uiDrawRectBounds[2], this.uiDrawRectBounds[3]);

        // clear UI again
        GLES20.glClearColor(this.uiClearColorRed, 0.0f, 0.0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The transpose follows uiTransposeCameraSource, inverted unless the device is flagged as
        // transposed.
        if(deviceIsTransposed) cameraRenderer.setTranspose(this.uiTransposeCameraSource);
        else cameraRenderer.setTranspose(!this.uiTransposeCameraSource);

        // update TEX2D using the internal surface
        this.cameraRenderer.drawFrame(this.cameraTextureId, this.cameraTexTransformationMatrix, this.userZoomScaleMatrix);

        // Drawn until its deadline; once that is past, the deadline resets to -1 so later frames
        // skip the clock check.
        if(this.uiFocusRectExpireTs != -1) {
            if(System.currentTimeMillis() <= this.uiFocusRectExpireTs) {
                focusRect.drawFrame(this.focusRectMvp);
            } else {
                this.uiFocusRectExpireTs = -1;
            }
        }

        boolean swapped = uiSurface.swapBuffers();

        this.fpsMeter.frame();
        return swapped;
    }

    /**
     * Any value other than FIT is printed as Crop.
     */
    public static String previewModeToStr(@PREVIEW_MODE int mode) {
        return mode == PREVIEW_MODE_FIT ? "Fit": "Crop";
    }

    /**
     * Checks a ROTATE_* code from 0 to 3, not a degree value, so 90 is rejected.
     */
    public static boolean validRotation(int deg) {
        return deg == ROTATE_0_DEGREES || deg == ROTATE_90_DEGREES || deg == ROTATE_180_DEGREES || deg == ROTATE_270_DEGREES;
    }


    /**
     * Lifecycle notifications are posted to the caller's handler, while the getters,
     * onLostUiSurface and onRawFrame call the listener directly on the current thread. Once the
     * listener is collected, the getters return null or -1 and the others do nothing.
     */
    static class PreviewDispatcher implements PreviewEvents {
        private final Handler handler;
        private final WeakReference<PreviewEvents> eventsHandler;

        PreviewDispatcher(Handler handler, PreviewEvents events) {
            this.handler = handler;
            this.eventsHandler = new WeakReference<>(events);
        }

        @Override
        public void onPreviewInitialized() {
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(eventsHandler != null && eventsHandler.get() != null)
                            eventsHandler.get().onPreviewInitialized();
                    }
                });
            }
        }

        @Override
        public void onPreviewTerminated() {
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(eventsHandler != null && eventsHandler.get() != null)
                            eventsHandler.get().onPreviewTerminated();
                    }
                });
            }
        }

        @Override
        public ZixiCameraPreset getTargetPreset() {
            if(this.eventsHandler != null && this.eventsHandler.get() != null)
                return this.eventsHandler.get().getTargetPreset();
            return null;
        }

        @Override
        public int getScreenOrientation() {
            if(this.eventsHandler != null && this.eventsHandler.get() != null)
                return this.eventsHandler.get().getScreenOrientation();
            return -1;
        }

        @Override
        public DisplayMetrics getDisplayMetrics() {
            if(this.eventsHandler != null && this.eventsHandler.get() != null)
                return this.eventsHandler.get().getDisplayMetrics();
            else return null;
        }

        @Override
        public void onLostUiSurface() {
            if(this.eventsHandler != null && this.eventsHandler.get() != null)
                this.eventsHandler.get().onLostUiSurface();
        }

        @Override
        public void onRawFrame(byte[] frame, int len) {
            if(this.eventsHandler != null && this.eventsHandler.get() != null) {
                this.eventsHandler.get().onRawFrame(frame, len);
            }
        }
    }

    /**
     * Puts all work in order on the GL looper: each method wraps its arguments in a Message, and
     * handleMessage calls the matching handle* method on the preview.
     */
    private static class GlHandler extends Handler {
        private final static int MSG_ID_INITIALIZE = 0;
        private final static int MSG_ID_TERMINATE = 1;
        private final static int MSG_ID_SET_SURFACE_HOLDER= 2;
        private final static int MSG_ID_SET_SURFACE_TEXTURE= 3;
        private final static int MSG_ID_FRAME= 4;
        private final static int MSG_ID_GL_CLEANUP= 11;
        private final static int MSG_ID_SET_ENCODER= 6;
        private final static int MSG_ID_UPDATE_CAMERA_MATRICES = 7;
        private final static int MSG_ID_SET_PREVIEW_MODE = 8;
        private static final int MSG_ID_SET_HALF_PREVIEW_FPS_WHEN_RECORDING = 9;
        private static final int MSG_ID_SET_PREVIEW_PRESET = 10;
        private static final int MSG_ID_FRAME_LOOP = 5;
        private static final int MSG_ID_ZOOM = 12;
        private static final int MSG_ID_MANUAL_FOCUS = 13;
        private static final int MSG_ID_FOCUS_RESULT = 14;
        private static final int MSG_ID_AUTO_FOCUS = 15;
        private static final int MSG_ID_TEARDOWN_UI_SURFACE = 16;
        private static final int MSG_ID_PREVIEW_SURFACE_CHANGED = 17;
        private static final int MSG_ID_ROTATE_CAMERA= 18;
        private static final int MSG_ID_ROTATE_ENCODER_INPUT= 19;
        private static final int MSG_ID_EMIT_SCREENSHOTS = 20;

        /**
         * Held weakly so a pending message does not keep the preview alive; messages that arrive
         * after collection are dropped.
         */
        private final WeakReference<ZixiOnAirPreview> previewRef;

        GlHandler(ZixiOnAirPreview that, Looper looper) {
            super(looper);

            this.previewRef = new WeakReference<>(that);
        }

        void setEncoderRotation(@Rotation int rotation) {
            this.sendMessage(this.obtainMessage(MSG_ID_ROTATE_ENCODER_INPUT, rotation));
        }

        void setCameraRotation(@Rotation int rotation) {
            this.sendMessage(this.obtainMessage(MSG_ID_ROTATE_CAMERA, rotation));
        }

        void initialize() {
            this.sendEmptyMessage(MSG_ID_INITIALIZE);
        }

        void terminate() {
            this.sendEmptyMessage(MSG_ID_TERMINATE);
        }

        void setUiHolder(SurfaceHolder holder) {
            this.sendMessage(this.obtainMessage(MSG_ID_SET_SURFACE_HOLDER, holder));
        }

        void setUiTexture(SurfaceTexture texture) {
            this.sendMessage(this.obtainMessage(MSG_ID_SET_SURFACE_TEXTURE, texture));
        }

        void frame() {
            this.sendEmptyMessage(MSG_ID_FRAME);
        }

        void setEncoder(VideoEncoderBase encoder) {
            this.sendMessage(this.obtainMessage(MSG_ID_SET_ENCODER, encoder));
        }

        void updateCameraMatrices() {
            this.sendEmptyMessage(MSG_ID_UPDATE_CAMERA_MATRICES);
        }

        /**
         * Re-posts MSG_ID_FRAME_LOOP after 8 ms; each run renders a frame and reschedules itself
         * until terminate or surface teardown removes it.
         */
        void loopy() {
            this.sendEmptyMessageDelayed(MSG_ID_FRAME_LOOP, 8);
        }

        void setPreviewMode(@PREVIEW_MODE int mode) {
            this.sendMessage(this.obtainMessage(MSG_ID_SET_PREVIEW_MODE, mode));
        }

        void setHalfPreviewFpsWhenEncoding(boolean value) {
            this.sendMessage(this.obtainMessage(MSG_ID_SET_HALF_PREVIEW_FPS_WHEN_RECORDING, value));
        }

        void setPreviewPreset(int preset, int cameraFacing, boolean isVerticalOrientation) {
            // Three values do not fit in arg1 and arg2, so they travel together as one object.
            this.sendMessage(this.obtainMessage(MSG_ID_SET_PREVIEW_PRESET, SetPreviewPresetMessage.create(preset, cameraFacing, isVerticalOrientation)));
        }

        void cleanupGl() {
            this.sendEmptyMessage(ZixiOnAirPreview.GlHandler.MSG_ID_GL_CLEANUP);
        }

        void setZoom(float factor) {
            // Primitive arguments are autoboxed into msg.obj and unboxed by the casts in
            // handleMessage.
            this.sendMessage(this.obtainMessage(MSG_ID_ZOOM, factor));
        }

        void manualFocus(float x, float y) {
            this.sendMessage(this.obtainMessage(MSG_ID_MANUAL_FOCUS, FocusMessage.create(x, y)));
        }

        void manualFocusResult(boolean result) {
            this.sendMessage(this.obtainMessage(MSG_ID_FOCUS_RESULT, result));
        }

        void autoFocus() {
            this.sendEmptyMessage(MSG_ID_AUTO_FOCUS);
        }

        void teardownPreviewSurface() {
            this.sendEmptyMessage(MSG_ID_TEARDOWN_UI_SURFACE);
        }

        void surfacePreviewChanged(int width, int height) {
            this.sendMessage(this.obtainMessage(MSG_ID_PREVIEW_SURFACE_CHANGED, width, height));
        }

        public void emitScreenshots(boolean flag) {
            this.sendMessage(this.obtainMessage(MSG_ID_EMIT_SCREENSHOTS, flag));
        }


        @Override
        public void handleMessage(@NonNull Message msg) {
            ZixiOnAirPreview ref = null;
            if(this.previewRef != null) ref = this.previewRef.get();

            if(ref == null) return;

            switch (msg.what) {
                case ZixiOnAirPreview.GlHandler.MSG_ID_INITIALIZE: {
                    ref.handleInitialize();
                    break;
                }

                // Pending frame messages are removed after termination so none runs against
                // released GL.
                case ZixiOnAirPreview.GlHandler.MSG_ID_TERMINATE: {
                    ref.handleTerminate();
                    removeMessages(MSG_ID_FRAME);
                    removeMessages(MSG_ID_FRAME_LOOP);
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_SET_SURFACE_HOLDER: {
                    ref.handleSetSurface((SurfaceHolder) msg.obj);
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_SET_SURFACE_TEXTURE: {
                    ref.handleSetSurface((SurfaceTexture) msg.obj);
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_FRAME: {
                    ref.handleFrame();
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_FRAME_LOOP: {
                    ref.handleFrame();
                    loopy();
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_SET_ENCODER: {
                    ref.handleSetEncoder((VideoEncoderBase) msg.obj);
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_UPDATE_CAMERA_MATRICES: {
                    ref.handleUpdateCameraMatrices();
                    break;
                }

                case ZixiOnAirPreview.GlHandler.MSG_ID_SET_PREVIEW_MODE: {
                    ref.handleSetPreviewMode((int) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_SET_HALF_PREVIEW_FPS_WHEN_RECORDING: {
                    ref.handleSetHalfPreviewFpsWhenRecording((Boolean) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_SET_PREVIEW_PRESET: {
                    SetPreviewPresetMessage nfo = (SetPreviewPresetMessage) msg.obj;
                    ref.handleSetPreviewPreset(nfo.presetId, nfo.cameraFacing, nfo.verticalOrientation);
                    break;
                }

                case GlHandler.MSG_ID_GL_CLEANUP: {
                    ref.handleCleanupGl();
                    break;
                }

                case GlHandler.MSG_ID_ZOOM: {
                    ref.handleZoom((float) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_MANUAL_FOCUS: {
                    FocusMessage fm = (FocusMessage) msg.obj;
                    ref.handleManualFocus(fm.x, fm.y);
                    break;
                }

                case GlHandler.MSG_ID_AUTO_FOCUS: {
                    ref.handleAutoFocus();
                    break;
                }

                case GlHandler.MSG_ID_FOCUS_RESULT: {
                    ref.handleFocusResult((boolean) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_TEARDOWN_UI_SURFACE: {
                    ref.handleTeardownUiSurface();
                    removeMessages(MSG_ID_FRAME);
                    removeMessages(MSG_ID_FRAME_LOOP);
                    break;
                }

                case GlHandler.MSG_ID_PREVIEW_SURFACE_CHANGED: {
                    ref.handlePreviewSurfaceChanged(msg.arg1, msg.arg2);
                    break;
                }

                case GlHandler.MSG_ID_ROTATE_ENCODER_INPUT: {
                    ref.handleSetEncoderRotation((int) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_ROTATE_CAMERA: {
                    ref.handleSetRotateCamera((int) msg.obj);
                    break;
                }

                case GlHandler.MSG_ID_EMIT_SCREENSHOTS: {
                    ref.handleEmitScreenshots((Boolean) msg.obj);
                    break;
                }
            }
        }

        /**
         * Immutable carrier for the arguments of setPreviewPreset.
         */
        private static class SetPreviewPresetMessage {
            public final int cameraFacing;
            public final int presetId;
            public final boolean verticalOrientation;

            public static SetPreviewPresetMessage create(int preset, int cameraFacing, boolean isVerticalOrientation) {
                return new SetPreviewPresetMessage(preset, cameraFacing, isVerticalOrientation);
            }

            private SetPreviewPresetMessage(int preset, int cameraFacing, boolean isVerticalOrientation) {
                this.cameraFacing = cameraFacing;
                this.presetId = preset;
                this.verticalOrientation = isVerticalOrientation;
            }
        }

        /**
         * Immutable carrier for a manual focus point in UI pixels.
         */
        private static class FocusMessage {
            final float x,y;

            public static FocusMessage create(float x, float y) {
                return new FocusMessage(x,y);
            }

            private FocusMessage(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }
    }
}
