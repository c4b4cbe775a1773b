package de.zenlaro.mediaextractor.TSExtractor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One H.264 NAL unit of Annex-B data (start code 00 00 01 or 00 00 00 01), kept with its start
 * code.
 */
public class NALHeader {
    private static final int NAL_TYPE_SPS = 7;
    private static final int NAL_TYPE_PPS = 8;

    private final byte[] mData;
    private final int mType;

    private NALHeader(byte[] data) {
        mData = data;
        mType = data[NALHeader.startCodeLength(data)] & 0x1F;
    }

    /**
     * Splits Annex-B bytes into their NAL units. Bytes before the first start code are skipped,
     * zero bytes at the end of a unit (trailing zeros, a 4-byte start code's first byte) are cut.
     */
    public static ArrayList<NALHeader> initAndParseMultiHeadersFromBytes(byte[] bytes) {
        ArrayList<NALHeader> headers = new ArrayList<NALHeader>();
        for (byte[] unit : splitUnits(bytes)) {
            headers.add(new NALHeader(unit));
        }
        return headers;
    }

    static ArrayList<byte[]> splitUnits(byte[] bytes) {
        ArrayList<byte[]> units = new ArrayList<byte[]>();
        int start = -1;
        for (int i = 0; i + 2 < bytes.length; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1) {
                if (start >= 0) {
                    addUnit(units, bytes, start, i);
                }
                start = i;
                i += 2;
            }
        }
        if (start >= 0) {
            addUnit(units, bytes, start, bytes.length);
        }
        return units;
    }

    private static void addUnit(ArrayList<byte[]> units, byte[] bytes, int start, int end) {
        while (end > start + 3 && bytes[end - 1] == 0) {
            end--;
        }
        // a unit holding nothing but its start code has no header byte
        if (end > start + 3) {
            // the zero in front of a 3-byte start code makes it the 4-byte form
            int from = start > 0 && bytes[start - 1] == 0 ? start - 1 : start;
            units.add(Arrays.copyOfRange(bytes, from, end));
        }
    }

    static int startCodeLength(byte[] unit) {
        return unit[2] == 1 ? 3 : 4;
    }

    public boolean isSPS() {
        return mType == NAL_TYPE_SPS;
    }

    public boolean isPPS() {
        return mType == NAL_TYPE_PPS;
    }

    /**
     * @return the unit with its start code
     */
    public byte[] getData() {
        return mData;
    }
}
