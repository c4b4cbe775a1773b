/*
 * Checked exception that carries no message, only an UnsupportedReason value naming which of four
 * cases applied; callers branch on getUnsupportedReason.
 */
package de.zenlaro.libEZTVPlayerPro.exceptions;

public class UnsupportedSourceAddressException extends Exception {
    private static final long serialVersionUID = 1L;
    private UnsupportedReason mUnsupportedReason;

    public enum UnsupportedReason {
        MALFORMED_URL, UNSUPPORTED_PROTOCOL, UNKNOWN_HOST, MALFORMED_SDP
    }

    /**
     * The reason is stored as given, so a null reason is accepted and returned unchanged.
     */
    public UnsupportedSourceAddressException(UnsupportedReason unsupportedReason) {
        mUnsupportedReason = unsupportedReason;
    }

    public UnsupportedReason getUnsupportedReason(){
        return mUnsupportedReason;
    }

}
