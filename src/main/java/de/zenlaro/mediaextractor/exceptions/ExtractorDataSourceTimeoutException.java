package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by GenericExtractor.start when the source sends nothing within the timeout.
 */
public class ExtractorDataSourceTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

}
