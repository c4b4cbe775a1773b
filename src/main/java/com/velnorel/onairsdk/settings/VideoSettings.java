/*
 * Builds and serves the table of video presets, each a frame size with a frame rate, and records
 * what the device's encoders support, alongside per-instance encoder settings. At class load the
 * static block fills PRESETS with every combination of FPS_TEMPLATES and RESOLUTION_TEMPLATES.
 * generateDataClassificationMatrix later maps each preset onto real camera capabilities and stores
 * the result in RUNTIME_PRESETS, which PRESETS(int) and getSupportedPresets then return in
 * preference. The same call decides whether HEVC appears in supportedEncoders, while
 * setEncoderInfo records profile and level limits apart from the preset table.
 */
package com.velnorel.onairsdk.settings;

import android.os.Build;

import com.velnorel.onairsdk.camera.ZixiCameraCaps;
import com.velnorel.onairsdk.camera.ZixiCameraPreset;
import com.velnorel.onairsdk.encoders.ZixiAudioEncoderCaps;
import com.velnorel.onairsdk.encoders.ZixiVideoEncoderCaps;
import com.velnorel.onairsdk.events.ZixiLogEvents;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This class is used to manage video/camera settings
 */
public class VideoSettings {

    /**
     * A preset id is the fps index times 16 plus the resolution index, matching the fill order of
     * the static block. 1280x720 is resolution 5 and 15 fps is fps index 0, giving 5 here;
     * 1280x720 at 30 fps is 2*16+5 = 37.
     */
    public static final int ZixiFrameSizePreset320x240x15 = 0;
    public static final int ZixiFrameSizePreset480x360x15 = 1;
    public static final int ZixiFrameSizePreset640x360x15 = 2;
    public static final int ZixiFrameSizePreset640x480x15 = 3;
    public static final int ZixiFrameSizePreset848x480x15 = 4;
    public static final int ZixiFrameSizePreset1280x720x15 = 5;
    public static final int ZixiFrameSizePreset1920x1080x15 = 6;
    public static final int ZixiFrameSizePreset960x720x15 = 7;
    public static final int ZixiFrameSizePreset1440x1080x15 = 8;
    public static final int ZixiFrameSizePreset432x240x15 = 9;
    public static final int ZixiFrameSizePreset240x240x15 = 10;
    public static final int ZixiFrameSizePreset360x360x15 = 11;
    public static final int ZixiFrameSizePreset480x480x15 = 12;
    public static final int ZixiFrameSizePreset640x640x15 = 13;
    public static final int ZixiFrameSizePreset720x720x15 = 14;
    public static final int ZixiFrameSizePreset1080x1080x15 = 15;
    public static final int ZixiFrameSizePreset320x240x25 = 16;
    public static final int ZixiFrameSizePreset480x360x25 = 17;
    public static final int ZixiFrameSizePreset640x360x25 = 18;
    public static final int ZixiFrameSizePreset640x480x25 = 19;
    public static final int ZixiFrameSizePreset848x480x25 = 20;
    public static final int ZixiFrameSizePreset1280x720x25 = 21;
    public static final int ZixiFrameSizePreset1920x1080x25 = 22;
    public static final int ZixiFrameSizePreset960x720x25 = 23;
    public static final int ZixiFrameSizePreset1440x1080x25 = 24;
    public static final int ZixiFrameSizePreset432x240x25 = 25;
    public static final int ZixiFrameSizePreset240x240x25 = 26;
    public static final int ZixiFrameSizePreset360x360x25 = 27;
    public static final int ZixiFrameSizePreset480x480x25 = 28;
    public static final int ZixiFrameSizePreset640x640x25 = 29;
    public static final int ZixiFrameSizePreset720x720x25 = 30;
    public static final int ZixiFrameSizePreset1080x1080x25 = 31;
    public static final int ZixiFrameSizePreset320x240x30 = 32;
    public static final int ZixiFrameSizePreset480x360x30 = 33;
    public static final int ZixiFrameSizePreset640x360x30 = 34;
    public static final int ZixiFrameSizePreset640x480x30 = 35;
    public static final int ZixiFrameSizePreset848x480x30 = 36;
    public static final int ZixiFrameSizePreset1280x720x30 = 37;
    public static final int ZixiFrameSizePreset1920x1080x30 = 38;
    public static final int ZixiFrameSizePreset960x720x30 = 39;
    public static final int ZixiFrameSizePreset1440x1080x30 = 40;
    public static final int ZixiFrameSizePreset432x240x30 = 41;
    public static final int ZixiFrameSizePreset240x240x30 = 42;
    public static final int ZixiFrameSizePreset360x360x30 = 43;
    public static final int ZixiFrameSizePreset480x480x30 = 44;
    public static final int ZixiFrameSizePreset640x640x30 = 45;
    public static final int ZixiFrameSizePreset720x720x30 = 46;
    public static final int ZixiFrameSizePreset1080x1080x30 = 47;
    public static final int ZixiFrameSizePreset320x240x50 = 48;
    public static final int ZixiFrameSizePreset480x360x50 = 49;
    public static final int ZixiFrameSizePreset640x360x50 = 50;
    public static final int ZixiFrameSizePreset640x480x50 = 51;
    public static final int ZixiFrameSizePreset848x480x50 = 52;
    public static final int ZixiFrameSizePreset1280x720x50 = 53;
    public static final int ZixiFrameSizePreset1920x1080x50 = 54;
    public static final int ZixiFrameSizePreset960x720x50 = 55;
    public static final int ZixiFrameSizePreset1440x1080x50 = 56;
    public static final int ZixiFrameSizePreset432x240x50 = 57;
    public static final int ZixiFrameSizePreset240x240x50 = 58;
    public static final int ZixiFrameSizePreset360x360x50 = 59;
    public static final int ZixiFrameSizePreset480x480x50 = 60;
    public static final int ZixiFrameSizePreset640x640x50 = 61;
    public static final int ZixiFrameSizePreset720x720x50 = 62;
    public static final int ZixiFrameSizePreset1080x1080x50 = 63;
    public static final int ZixiFrameSizePreset320x240x60 = 64;
    public static final int ZixiFrameSizePreset480x360x60 = 65;
    public static final int ZixiFrameSizePreset640x360x60 = 66;
    public static final int ZixiFrameSizePreset640x480x60 = 67;
    public static final int ZixiFrameSizePreset848x480x60 = 68;
    public static final int ZixiFrameSizePreset1280x720x60 = 69;
    public static final int ZixiFrameSizePreset1920x1080x60 = 70;
    public static final int ZixiFrameSizePreset960x720x60 = 71;
    public static final int ZixiFrameSizePreset1440x1080x60 = 72;
    public static final int ZixiFrameSizePreset432x240x60 = 73;
    public static final int ZixiFrameSizePreset240x240x60 = 74;
    public static final int ZixiFrameSizePreset360x360x60 = 75;
    public static final int ZixiFrameSizePreset480x480x60 = 76;
    public static final int ZixiFrameSizePreset640x640x60 = 77;
    public static final int ZixiFrameSizePreset720x720x60 = 78;
    public static final int ZixiFrameSizePreset1080x1080x60 = 79;

    public static final int[][] PRESETS_TO_RESOLUTION = new int[][] {
            new int[] {320, 240},
            new int[] {480, 360},
            new int[] {640, 360},
            new int[] {640, 480},
            new int[] {848, 480},
            new int[] {1280, 720},
            new int[] {1920, 1080},
            new int[] {960, 720},
            new int[] {1440, 1080},
            new int[] {432, 240},
            new int[] {240, 240},
            new int[] {360, 360},
            new int[] {480, 480},
            new int[] {640, 640},
            new int[] {720, 720},
            new int[] {1080, 1080}
    };

    /**
     * These frame rates form the outer loop of the preset table, and fpsById indexes this array
     * directly.
     */
    private static final int[] FPS_TEMPLATES = new int[] {
            15, 25, 30, 50, 60
    };

    /**
     * These sizes form the inner loop, so reordering them changes every preset id above and what
     * qualityById returns.
     */
    private static final ZixiCameraPreset[] RESOLUTION_TEMPLATES = new ZixiCameraPreset[] {
            new ZixiCameraPreset(320, 240),
            new ZixiCameraPreset(480, 360),
            new ZixiCameraPreset(640, 360),
            new ZixiCameraPreset(640, 480),
            new ZixiCameraPreset(848, 480),
            new ZixiCameraPreset(1280, 720),
            new ZixiCameraPreset(1920, 1080),
            new ZixiCameraPreset(960, 720),
            new ZixiCameraPreset(1440, 1080),
            new ZixiCameraPreset(432, 240),
            new ZixiCameraPreset(240, 240),
            new ZixiCameraPreset(360, 360),
            new ZixiCameraPreset(480, 480),
            new ZixiCameraPreset(640, 640),
            new ZixiCameraPreset(720, 720),
            new ZixiCameraPreset(1080, 1080)
    };

    /**
     * Has 5 * 16 = 80 slots, one per constant above.
     */
    private static final ZixiCameraPreset[] PRESETS = new ZixiCameraPreset [FPS_TEMPLATES.length * RESOLUTION_TEMPLATES.length];

    public static int PRESETS_COUNT = PRESETS.length;

    // Maximum aspect ratio difference still treated as a match
    private static final float EPSILON_ASPECT_RATIO = 0.1f;

    /**
     * Stays null until generateDataClassificationMatrix runs; while it is null, lookups fall back
     * to the template presets with no camera mapping.
     */
    private static ZixiCameraPreset[] RUNTIME_PRESETS = null;

    /**
     * There is no range check, so an id outside 0 to 79 throws ArrayIndexOutOfBoundsException.
     */
    public static final ZixiCameraPreset PRESETS(int preset) {
        return RUNTIME_PRESETS != null ? RUNTIME_PRESETS[preset] : PRESETS[preset];
    }

    static {
        int curIndex = 0;
        for (int fps : FPS_TEMPLATES) {
            for (ZixiCameraPreset template : RESOLUTION_TEMPLATES) {
                // curIndex is passed as the first argument, which keeps it equal to the array slot
                // the preset lands in.
                PRESETS[curIndex] = new ZixiCameraPreset(curIndex, template.width, template.height, fps);
                curIndex++;
            }
        }

        PRESETS_COUNT = PRESETS.length;
        RUNTIME_PRESETS = null;
    }

    /**
     * With source retention the annotation only marks intended values for tools and is absent at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VIDEO_ENCODER_TYPE {}

    public static final int VIDEO_ENCODER_H264 = 0;
    public static final int VIDEO_ENCODER_HEVC = 1;

    public static int MAX_LEVEL_BASE;
    public static int MAX_PROFILE_BASE;
    private static boolean HAVE_MAIN;
    public static int MAX_LEVEL_MAIN;
    public static int MAX_PROFILE_MAIN;
    private static boolean HAVE_ENCODER_DATA;

    private static int[] SUPPORTED_ENCODERS;

    /**
     * Only clears the flag; the stored level and profile values stay as they were.
     */
    public static void setNoEncoderInfo() {
        HAVE_ENCODER_DATA = false;
    }

    public static int[] supportedEncoders() { return SUPPORTED_ENCODERS; }

    /**
     * Stores the maximum levels/profiles supported by the hardware encoder.
     * @param vdLevelForMain level for the main profile, -1 if unsupported
     * @param vdProfileForMain main profile, -1 if unsupported
     * @param vdLevelForBase level for the baseline profile
     * @param vdProfileForBase baseline profile
     */
    public static void setEncoderInfo(int vdLevelForMain, int vdProfileForMain, int vdLevelForBase, int vdProfileForBase) {
        MAX_LEVEL_BASE = vdLevelForBase;
        MAX_PROFILE_BASE = vdProfileForBase;
        // Main counts as available only when both the level and the profile are given, meaning
        // neither is -1.
        HAVE_MAIN = vdLevelForMain != -1 && vdProfileForMain != -1;
        MAX_LEVEL_MAIN = vdLevelForMain;
        MAX_PROFILE_MAIN = vdProfileForMain;
        HAVE_ENCODER_DATA = true;
    }

    /**
     * Used when no normal auto-exposure range ends at the preset's rate. It scans the high-speed
     * entries whose element 1 is a whole multiple of the preset fps. It keeps the first such entry
     * and switches to a later one only when that one is at least as large in both elements 0 and
     * 1. Elements 2 and 3 become width and height, elements 0 and 1 fill the slots the normal path
     * fills from the fps range, and the last flag is true. Returns null below Android N, when
     * there are no high-speed entries, or when no entry divides.
     */
    private static ZixiCameraPreset.CameraInternal getInternalPresetHighFpsInfo(ZixiCameraPreset preset, ZixiCameraCaps cameraCaps, ZixiLogEvents logger) {
        if (cameraCaps.highSpeedResolutions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int bestIndex = -1;
            int index = 0;

            for (int[] resPreset : cameraCaps.highSpeedResolutions) {
                // For a 60 fps preset, entries whose element 1 is 120 or 240 qualify, while 100
                // does not.
                if (resPreset[1] % preset.fps == 0) {
                    if (bestIndex == -1) {
                        bestIndex = index;
                    } else {
                        final boolean bestSuperCurrent = resPreset[0] >= cameraCaps.highSpeedResolutions[bestIndex][0] && resPreset[1] >= cameraCaps.highSpeedResolutions[bestIndex][1];

                        if (bestSuperCurrent) {
                            bestIndex = index;
                        }
                    }
                }

                index++;
            }

            if (bestIndex != -1) {
                logger.logMessage(2, "generatePresets (high fps)", preset.toString() + " mapped -> [" + cameraCaps.highSpeedResolutions[bestIndex][2] + " x " + cameraCaps.highSpeedResolutions[bestIndex][3] + ']' + '@' + cameraCaps.highSpeedResolutions[bestIndex][0]);
                return new ZixiCameraPreset.CameraInternal(cameraCaps.highSpeedResolutions[bestIndex][2], cameraCaps.highSpeedResolutions[bestIndex][3], cameraCaps.highSpeedResolutions[bestIndex][0], cameraCaps.highSpeedResolutions[bestIndex][1], true);
            }
        }

        return null;
    }

    /**
     * Returns the index of a size whose width-to-height ratio lies within EPSILON_ASPECT_RATIO of
     * the preset's, or -1. The first match is kept unless a later match is narrower and still at
     * least the preset's width and height. For 1280x720 (ratio 1.78) with candidates 1920x1080
     * then 1280x720, both match, and 1280x720 replaces the first because it is narrower yet covers
     * the preset. A first match smaller than the preset is never replaced, since no later match
     * can be both narrower and covering.
     */
    private static int matchResolutionByAspectRatio(ZixiCameraPreset preset, int[][] resolutions) {
        final float desiredRatio = (float)preset.width / (float)preset.height;
        int bestIndex = -1;
        for (int i = 0; i < resolutions.length; i++) {
            final float currentRatio = (float)resolutions[i][0] / (float)resolutions[i][1];

            if (Math.abs(currentRatio - desiredRatio) < EPSILON_ASPECT_RATIO) {
                if (bestIndex == -1) {
                    bestIndex = i;
                } else {
                    final boolean bestSuperCurrent = resolutions[bestIndex][0] > resolutions[i][0] && resolutions[i][0] >= preset.width && resolutions[i][1] >= preset.height;

                    if (bestSuperCurrent) {
                        bestIndex = i;
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Returns the first index whose width and height both equal the preset's, or -1; the loop
     * stops at the first hit.
     */
    private static int exactResolutionMatch(ZixiCameraPreset preset, int[][] resolutions) {
        int index = -1;
        for (int i = 0; i < resolutions.length && index == -1; i++) {
            if (preset.width == resolutions[i][0] && preset.height == resolutions[i][1]) {
                index = i;
            }
        }

        return index;
    }

    private static int matchResolutionByBigEnough(ZixiCameraPreset preset, int[][] resolutions) {
        int count = resolutions.length;
        // No size based fallback is applied
        return -1;
    }

    /**
     * Chooses an fps range and a camera size for one preset on one camera. With more than one
     * auto-exposure range, only ranges whose upper end equals the preset fps qualify. A later
     * qualifying range replaces the current pick when both its ends are at least as high. If none
     * qualifies, the high-speed path decides, and with one range or none, index 0 is used. The
     * size is then tried by exact match, then by aspect ratio, and null is returned when no size
     * matches.
     */
    private static ZixiCameraPreset.CameraInternal getInternalPresetInfo(ZixiCameraPreset preset, ZixiCameraCaps cameraCaps, ZixiLogEvents logger) {
        int fpsRangeIndex = 0;
        if (cameraCaps != null && cameraCaps.aeFpsRanges != null && cameraCaps.aeFpsRanges.length > 1) {
            fpsRangeIndex = -1;

            for (int i = 0; i < cameraCaps.aeFpsRanges.length; i++) {
                if (cameraCaps.aeFpsRanges[i][1] == preset.fps) {
                    if (fpsRangeIndex == -1) {
                        fpsRangeIndex = i;
                    } else {
                        // For a 30 fps preset with ranges [15, 30] then [30, 30], both end at 30,
                        // and [30, 30] wins because its lower end is higher.
                        final boolean bestSuperCurrent = cameraCaps.aeFpsRanges[i][0] >= cameraCaps.aeFpsRanges[fpsRangeIndex][0] && cameraCaps.aeFpsRanges[i][1] >= cameraCaps.aeFpsRanges[fpsRangeIndex][1];

                        if (bestSuperCurrent) {
                            fpsRangeIndex = i;
                        }
                    }
                }
            }

            if (fpsRangeIndex == -1) {
                return getInternalPresetHighFpsInfo(preset, cameraCaps, logger);
            }
        }

        int match = -1;

        if (cameraCaps.resolutions != null) {
            // Try exact match

            match = exactResolutionMatch(preset, cameraCaps.resolutions);

            // Try aspect ratio

            if (match == -1) {
                match = matchResolutionByAspectRatio(preset, cameraCaps.resolutions);
            }

            if (match == -1) {
                match = matchResolutionByBigEnough(preset, cameraCaps.resolutions);
            }
        }

        if (match != -1) {
            logger.logMessage(2, "generatePreset", preset.toString() + " mapped -> [" + cameraCaps.resolutions[match][0] + " x " + cameraCaps.resolutions[match][1] + ']' + '@' + cameraCaps.aeFpsRanges[fpsRangeIndex][1]);
            // The last argument is false here and true on the high-speed path, which is what tells
            // the two kinds of mapping apart.
            return new ZixiCameraPreset.CameraInternal(cameraCaps.resolutions[match][0], cameraCaps.resolutions[match][1], cameraCaps.aeFpsRanges[fpsRangeIndex][0], cameraCaps.aeFpsRanges[fpsRangeIndex][1], false);
        }

        return null;
    }

    /**
     * Maps the preset against the first camera, and against the second too when capabilities for
     * at least two are given. Further entries are ignored, a single camera gets null for the
     * second mapping, and no camera gets null for both.
     */
    private static ZixiCameraPreset generatePreset(ZixiCameraPreset preset, ZixiCameraCaps[] cameraCaps, ZixiLogEvents logger) {
        if (cameraCaps != null && cameraCaps.length > 1) {
            return new ZixiCameraPreset(preset, getInternalPresetInfo(preset, cameraCaps[0], logger), getInternalPresetInfo(preset, cameraCaps[1], logger));
        } else {
            // Single camera, or none
            return new ZixiCameraPreset(preset, cameraCaps != null && cameraCaps.length == 1 ? getInternalPresetInfo(preset, cameraCaps[0], logger) : null, null);
        }
    }

    /**
     * Replaces RUNTIME_PRESETS with a fresh array that holds one mapped preset per template in the
     * same order, so preset ids keep their meaning. Then any video encoder whose mime type is
     * video/hevc, ignoring case, adds HEVC to the list after H.264, which is always listed first.
     */
    public static void generateDataClassificationMatrix(ZixiCameraCaps[] cameraCaps, ZixiVideoEncoderCaps[] videoEncoderCaps, ZixiAudioEncoderCaps[] audioEncoderCaps, ZixiLogEvents logger) {
        ZixiCameraPreset[] newPresets = new ZixiCameraPreset[PRESETS.length];

        int offset = 0;
        for (ZixiCameraPreset preset : PRESETS) {
            newPresets[offset] = generatePreset(preset, cameraCaps, logger);
            offset++;
        }

        RUNTIME_PRESETS = newPresets;

        boolean hasHevc = false;
        if (videoEncoderCaps != null) {
            for (ZixiVideoEncoderCaps videoEncoderCap : videoEncoderCaps) {
                if (videoEncoderCap.mime.compareToIgnoreCase("video/hevc") == 0) {
                    hasHevc = true;
                }
            }
        }

        if (hasHevc) {
            SUPPORTED_ENCODERS = new int[2];
            SUPPORTED_ENCODERS[0] = VIDEO_ENCODER_H264;
            SUPPORTED_ENCODERS[1] = VIDEO_ENCODER_HEVC;
        } else {
            SUPPORTED_ENCODERS = new int[1];
            SUPPORTED_ENCODERS[0] = VIDEO_ENCODER_H264;
        }
    }

    @VIDEO_ENCODER_TYPE
    public int encoderType = VIDEO_ENCODER_NONE;

    /**
     * Returns the frame rate at index fpsId of FPS_TEMPLATES, or -1 when the index is out of
     * range. For example, 2 gives 30 and 5 gives -1.
     */
    public static int fpsById(int fpsId) {
        if (FPS_TEMPLATES == null || FPS_TEMPLATES.length <= fpsId || fpsId < 0)
            return -1;

        return FPS_TEMPLATES[fpsId];
    }

    /**
     * Unlike fpsById there is no range check. Ids 0 to 15 select the sizes in table order, so 5
     * gives 1280x720.
     */
    public static ZixiCameraPreset qualityById(int qualityId) {
        // Returns ZixiCameraPreset with Width/Height only in place. ORDER OF POINTS IS IMPORTANT!!!
        return RESOLUTION_TEMPLATES[qualityId];
    }

    /**
     * Returns null until generateDataClassificationMatrix has run, and after that the stored array
     * itself, not a copy.
     */
    public static ZixiCameraPreset[] getSupportedPresets() {
        return RUNTIME_PRESETS;
    }

    public static final int VIDEO_ENCODER_NONE = -1;

    /**
     * The default is preset 5, which is 1280x720 at 15 fps.
     */
    public int frameSizePreset = ZixiFrameSizePreset1280x720x15;
    public int gop = 2;
    public int bitrate = 3000000;
    public boolean timecodeInsertion = true;
    public boolean adaptive = true;
}
