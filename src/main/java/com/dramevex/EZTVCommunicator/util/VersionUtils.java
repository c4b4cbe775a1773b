/*
 * Compares dot-separated version strings and returns -1, 0 or 1 as the first is lower than, equal
 * to or higher than the second.
 */
package com.dramevex.EZTVCommunicator.util;

public class VersionUtils {

    public static Integer versionCompare(String o1, String o2) {
        String[] fvVersionSegments;
        try {
            // A null o1 makes split throw, and the comparison then treats o1 as 0.0.0.
            fvVersionSegments = o1.split("\\.");
        } catch (Exception e) {
            fvVersionSegments = "0.0.0".split("\\.");
            e.printStackTrace();
        }
        String[] fwVersionSegments = o2.split("\\.");

        int fvCurrentSegment = 0;
        int fwCurrentSegment = 0;
        // Equal leading segments are skipped by text, and only the first differing pair is parsed
        // as numbers, so "1.2.10" against "1.2.9" gives 1.
        while (fvCurrentSegment < fvVersionSegments.length &&
                fwCurrentSegment < fwVersionSegments.length &&
                fvVersionSegments[fvCurrentSegment].equals(fwVersionSegments[fwCurrentSegment])) {
            fvCurrentSegment++;
            fwCurrentSegment++;
        }
        if (fvCurrentSegment < fvVersionSegments.length && fwCurrentSegment < fwVersionSegments.length) {
            int fvSegment = Integer.valueOf(fvVersionSegments[fvCurrentSegment]);
            int fwSegment = Integer.valueOf(fwVersionSegments[fwCurrentSegment]);
            return Integer.signum(Integer.valueOf(fvSegment).compareTo(Integer.valueOf(fwSegment)));
        }
        // When one string runs out of segments, the longer one is higher: "1.2" against "1.2.0"
        // gives -1.
        return Integer.signum(fvVersionSegments.length - fwVersionSegments.length);
    }
}
