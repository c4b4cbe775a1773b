/*
 * Holds a capture preset (size and frame rate) and, when resolved against the device, the back and
 * front camera modes that realize it. The copy constructor builds a resolved preset from a base
 * one plus camera modes, deriving the name and the supported flag. The two plain constructors
 * leave the camera modes null and supported false. sourceWidth and sourceHeight pick the matching
 * camera's actual size and fall back to 1280x720.
 */
package com.velnorel.onairsdk.camera;

public class ZixiCameraPreset {

    public int id;
    public int width;
    public int height;
    public int fps;
    /**
     * Fixed at construction: true only when the copy constructor receives at least one non-null
     * camera mode; the other constructors set it false.
     */
    public final boolean supported;
    public String name;
    public CameraInternal backCameraInfo;
    public CameraInternal frontCameraInfo;

    /**
     * Index 0 reads the back camera mode and index 1 the front; any other index, or a null mode,
     * yields 1280. For example, sourceWidth(1) with only backCameraInfo set returns 1280.
     */
    public int sourceWidth(int cameraIndex) {
        if(cameraIndex == 0 && backCameraInfo != null) {
            return backCameraInfo.width;
        } else if(cameraIndex == 1 && frontCameraInfo != null) {
            return frontCameraInfo.width;
        } else {
            return 1280;
        }
    }

    public int sourceHeight(int cameraIndex) {
        if(cameraIndex == 0 && backCameraInfo != null) {
            return backCameraInfo.height;
        } else if(cameraIndex == 1 && frontCameraInfo != null) {
            return frontCameraInfo.height;
        } else {
            return 720;
        }
    }

    /**
     * Computed from the current camera fields, so unlike the final supported field it reflects
     * later assignments to backCameraInfo or frontCameraInfo.
     */
    public boolean supported() {
        return backCameraInfo != null || frontCameraInfo != null;
    }

    public ZixiCameraPreset(ZixiCameraPreset original, CameraInternal backCameraInfo,
                            CameraInternal frontCameraInfo) {

        this.id = original.id;
        this.width = original.width;
        this.height = original.height;
        this.fps = original.fps;
        // Same format as toString, e.g. 1920, 1080 and 30 give "[1920x1080]@30"; the other
        // constructors leave name null.
        this.name = String.format("[%dx%d]@%d", this.width, this.height, this.fps);
        this.backCameraInfo = backCameraInfo;
        this.frontCameraInfo = frontCameraInfo;
        this.supported = backCameraInfo != null || frontCameraInfo != null;
    }

    public ZixiCameraPreset(int id, int width, int height, int fps) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.supported = false;
    }
    /**
     * id and fps stay 0, and name and both camera modes stay null.
     */
    public ZixiCameraPreset(int width, int height) {
        this.width = width;
        this.height = height;
        this.supported = false;
    }

    public String toString() {
        String result = "[" + width + "x" + height + "]@" + fps;
        return result;
    }

    /**
     * A camera's actual capture mode: its frame size, its frame-rate range, and whether high fps
     * mode is used.
     */
    public static class CameraInternal {
        public final int width;
        public final int height;
        public final int fps_high;
        public final int fps_low;
        public final boolean high_fps_mode;

        /**
         * The arguments take the low rate before the high rate, the reverse of the field order.
         */
        public CameraInternal(int width, int height, int fps_low, int fps_high,
                              boolean fpsMode) {
            this.width = width;
            this.height = height;
            this.fps_high = fps_high;
            this.fps_low = fps_low;
            this.high_fps_mode = fpsMode;
        }
    }
}
