package de.zenlaro.mediaextractor.exceptions;

/**
 * An extractor message (code below 400) with its code, handed to the listener.
 */
public class GenericExtractorMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    private int mMessageCode;

    public GenericExtractorMessageException(String message, int messageCode) {
        super(message);
        mMessageCode = messageCode;
    }

    public int getMessageCode() {
        return mMessageCode;
    }
}
