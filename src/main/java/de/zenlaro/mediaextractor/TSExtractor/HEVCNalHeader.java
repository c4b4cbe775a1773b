package de.zenlaro.mediaextractor.TSExtractor;

import java.util.ArrayList;

/**
 * One H.265 NAL unit of Annex-B data, kept with its start code; the type is bits 1..6 of the
 * first header byte (VPS 32, SPS 33, PPS 34).
 */
public class HEVCNalHeader {
    private static final int NAL_TYPE_VPS = 32;
    private static final int NAL_TYPE_SPS = 33;
    private static final int NAL_TYPE_PPS = 34;

    private final byte[] mData;
    private final int mType;

    private HEVCNalHeader(byte[] data) {
        mData = data;
        mType = (data[NALHeader.startCodeLength(data)] >> 1) & 0x3F;
    }

    public static ArrayList<HEVCNalHeader> initAndParseMultiHeadersFromBytes(byte[] bytes) {
        ArrayList<HEVCNalHeader> headers = new ArrayList<HEVCNalHeader>();
        for (byte[] unit : NALHeader.splitUnits(bytes)) {
            headers.add(new HEVCNalHeader(unit));
        }
        return headers;
    }

    public boolean isVPS() {
        return mType == NAL_TYPE_VPS;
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
