/*
 * Checked exception holding a message and an integer code; the code is fixed at construction and
 * exposed through getMessageCode.
 */
package de.zenlaro.libEZTVPlayerPro.exceptions;

public class EZTVPlayerProMediaExtractionMessageException extends Exception {

    private int mMessageCode;

    public EZTVPlayerProMediaExtractionMessageException(String message,
            int messageCode) {
        super(message);
        mMessageCode = messageCode;
    }

    public int getMessageCode() {
        return mMessageCode;
    }

}
