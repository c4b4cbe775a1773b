package de.zenlaro.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import de.zenlaro.libEZTVPlayerPro.PlayerThreads.DecodedFrame;
import de.zenlaro.libEZTVPlayerPro.PlayerThreads.YUVRenderThread;
import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of YUVRenderThread (libyuvrenderer): converts each I420 frame
 * to RGB and draws it scaled onto the surface's canvas when the surface is valid; either way the
 * frame's PTS is kept as the last rendered one.
 */
@Implements(value = YUVRenderThread.class, isInAndroidSdk = false)
public class ShadowYUVRenderThread {
    private static final AtomicInteger sNextContextId = new AtomicInteger(1);
    private static volatile long sLastRenderedPtsMs = -1;

    private int mContextId;
    private Surface mSurface;

    /** PTS in ms of the frame rendered last by any renderer, -1 before the first. */
    public static long lastRenderedPtsMs() {
        return sLastRenderedPtsMs;
    }

    /**
     * Empty body: Robolectric runs this method in place of YUVRenderThread's static initializer,
     * so none of the real initializer's code runs while this shadow is active.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int YURRenderer_createContext() {
        mContextId = sNextContextId.getAndIncrement();
        return mContextId;
    }

    private void check(int contextId) throws UnexpectedArgumentException {
        if (contextId == 0 || contextId != mContextId) {
            throw new UnexpectedArgumentException("no renderer context " + contextId);
        }
    }

    @Implementation
    protected void YUVRenderer_setSurface(int contextId, Surface surface)
            throws UnexpectedArgumentException {
        check(contextId);
        mSurface = surface;
    }

    @Implementation
    protected void YUVRenderer_renderOnSurface(int contextId, DecodedFrame df)
            throws UnexpectedArgumentException, IllegalStateException {
        check(contextId);
        if (mSurface != null && mSurface.isValid()) {
            Canvas canvas = mSurface.lockCanvas(null);
            try {
                canvas.drawBitmap(toBitmap(df), null,
                        new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
        sLastRenderedPtsMs = df.getPts();
    }

    /** BT.601 limited range I420 to ARGB. */
    private static Bitmap toBitmap(DecodedFrame df) {
        int[] argb = new int[df.width * df.height];
        for (int row = 0; row < df.height; row++) {
            for (int col = 0; col < df.width; col++) {
                int y = (df.y.get(row * df.yStride + col) & 0xFF) - 16;
                int uv = (row / 2) * df.uvStride + col / 2;
                int u = (df.u.get(uv) & 0xFF) - 128;
                int v = (df.v.get(uv) & 0xFF) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[row * df.width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, df.width, df.height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Implementation
    protected void YUVRenderer_releaseWindow(int contextId) throws UnexpectedArgumentException {
        check(contextId);
        mSurface = null;
        mContextId = 0;
    }
}
