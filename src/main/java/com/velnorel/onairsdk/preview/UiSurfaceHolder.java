/*
 * Holds at most one rendering target, either a SurfaceHolder or a SurfaceTexture, and tracks which
 * one in mode. Setting either target first cleans up the previous one, and cleanup sets mode to
 * UNINIT so initialized reports false. Only in SurfaceHolder mode are size changes and destruction
 * forwarded to the events handler, through a callback that is added when the holder is set and
 * removed on cleanup.
 */
package com.velnorel.onairsdk.preview;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public class UiSurfaceHolder {
    private static final int UNINIT = 0;
    private static final int SURFACE_HOLDER = 1;
    private static final int SURFACE_TEXTURE = 2;
    private SurfaceHolder holder;
    private SurfaceTexture texture;

    private UiSurfaceHolderEvents eventsHandler = null;

    private SurfaceHolder.Callback surfaceHolderCallbacks = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (eventsHandler != null) {
                eventsHandler.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (eventsHandler != null) {
                eventsHandler.onSurfaceDestroyed();
            }
        }
    };

    public boolean initialized() {
        return mode != UNINIT;
    }

    public interface UiSurfaceHolderEvents {
        void onSurfaceChanged(int width, int height);
        void onSurfaceDestroyed();
    }

    public void setEventsHandler(UiSurfaceHolderEvents evh) {
        eventsHandler = evh;
    }

    private int mode = UNINIT;
    /**
     * When true, cleanup releases the SurfaceTexture. The one-argument setter leaves it false, so
     * the caller keeps ownership of the texture.
     */
    private boolean release = false;

    public void cleanup() {
        if (mode == SURFACE_HOLDER) {
            holder.removeCallback(surfaceHolderCallbacks);
            holder = null;
        } else if (mode == SURFACE_TEXTURE) {
            if (release) {
                texture.release();
            }
            texture = null;
        }
        mode = UNINIT;
    }

    public void setSurfaceHolder(SurfaceHolder _holder) {
        if (mode != UNINIT)
            cleanup();
        mode = SURFACE_HOLDER;
        holder = _holder;
        holder.addCallback(surfaceHolderCallbacks);
    }

    public void setSurfaceTexture(SurfaceTexture t) {
        setSurfaceTexture(t, false);
    }

    public void setSurfaceTexture(SurfaceTexture t, boolean releaseOnCleanup) {
        if (mode != UNINIT)
            cleanup();
        mode = SURFACE_TEXTURE;
        texture = t;
        release = releaseOnCleanup;
    }

    public SurfaceHolder getHolder() {
        // Returns null when the other kind of target, or none, is set.
        return mode == SURFACE_HOLDER ? holder : null;
    }

    public SurfaceTexture getTexture() {
        return mode == SURFACE_TEXTURE ? texture : null;
    }
}
