package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import java.nio.ByteBuffer;

/**
 * One decoded picture in planar YUV 4:2:0 (I420) with its presentation time. The planes are direct
 * buffers, so the native renderer of YUVRenderThread reads the fields below as they are.
 */
public class DecodedFrame {
    public final int width;
    public final int height;
    public final int yStride;
    public final int uvStride;
    public final ByteBuffer y;
    public final ByteBuffer u;
    public final ByteBuffer v;
    /**
     * Presentation time in ms, the unit the clock works in.
     */
    long pts;

    DecodedFrame(int width, int height) {
        this.width = width;
        this.height = height;
        yStride = width;
        uvStride = (width + 1) / 2;
        y = ByteBuffer.allocateDirect(yStride * height);
        u = ByteBuffer.allocateDirect(uvStride * ((height + 1) / 2));
        v = ByteBuffer.allocateDirect(uvStride * ((height + 1) / 2));
    }

    public long getPts() {
        return pts;
    }
}
