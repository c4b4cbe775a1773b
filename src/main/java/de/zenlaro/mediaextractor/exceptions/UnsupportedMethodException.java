package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by an extractor for a method it does not implement.
 */
public class UnsupportedMethodException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedMethodException(String message) {
        super(message);
    }
}
