/*
 * Value holder describing one played track: its MIME type, whether it is audio, and whether a
 * device decoder plays it.
 */
package de.zenlaro.libEZTVPlayerPro;

public class StreamInfo {
    protected String mMimeType;
    /**
     * Set but never read in this class; true for audio tracks.
     */
    protected boolean mIsAudio;
    /**
     * PlayerHolder sets this to false for software HEVC and software AC3, and to true for its
     * other tracks.
     */
    protected boolean mUsingDeviceDecoder;

    public StreamInfo(String mimeType, boolean isAudio, boolean usingDeviceDecoder) {
        this.mMimeType = mimeType;
        this.mIsAudio = isAudio;
        this.mUsingDeviceDecoder = usingDeviceDecoder;
    }

    public String getMimeType() { return mMimeType; }

    public boolean isUsingDeviceDecoder() { return mUsingDeviceDecoder; }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public void setUsingDeviceDecoder(boolean mUsingDeviceDecoder) {
        this.mUsingDeviceDecoder = mUsingDeviceDecoder;
    }
}
