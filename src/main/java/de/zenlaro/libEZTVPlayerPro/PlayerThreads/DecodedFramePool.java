package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import java.util.ArrayDeque;

/**
 * Keeps frames that the renderer has shown, so the decoder reuses their planes instead of
 * allocating new ones for every picture. A frame of another size is dropped when met.
 */
public class DecodedFramePool {
    private static final DecodedFramePool sInstance = new DecodedFramePool();
    private final ArrayDeque<DecodedFrame> mFrames = new ArrayDeque<>();

    public static DecodedFramePool getInstance() {
        return sInstance;
    }

    synchronized DecodedFrame obtainFrame(int width, int height) {
        DecodedFrame frame;
        while ((frame = mFrames.poll()) != null) {
            if (frame.width == width && frame.height == height) {
                return frame;
            }
        }
        return new DecodedFrame(width, height);
    }

    public synchronized void releaseFrame(DecodedFrame frame) {
        mFrames.add(frame);
    }
}
