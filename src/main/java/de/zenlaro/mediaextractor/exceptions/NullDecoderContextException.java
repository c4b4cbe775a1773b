package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by the native extractor calls when the context id names no live context.
 */
public class NullDecoderContextException extends Exception {
    private static final long serialVersionUID = 1L;

    public NullDecoderContextException(String message) {
        super(message);
    }
}
