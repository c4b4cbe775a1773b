package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by GenericExtractor.start when no data source was set.
 */
public class UninitializedException extends Exception {
    private static final long serialVersionUID = 1L;

}
