package de.zenlaro.mediaextractor.exceptions;

/**
 * An extractor error (code 400 and above) with its code, handed to the listener.
 */
public class GenericExtractorErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private int mMessageCode;

    public GenericExtractorErrorException(String message, int messageCode) {
        super(message);
        mMessageCode = messageCode;
    }

    public int getMessageCode() {
        return mMessageCode;
    }
}
