/*
 * Checked exception pairing a message with an integer code, which callers read back through
 * getMessageCode.
 */
package de.zenlaro.libEZTVPlayerPro.exceptions;

public class EZTVPlayerProMediaExtractionErrorException extends Exception {

    private int mMessageCode;

    public EZTVPlayerProMediaExtractionErrorException(String message,
            int messageCode) {
        super(message);
        mMessageCode = messageCode;
    }

    public int getMessageCode() {
        return mMessageCode;
    }

}
