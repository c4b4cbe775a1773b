package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by GenericExtractor.start when the extractor fails to open the source.
 */
public class ExtractorErrorException extends Exception {
    private static final long serialVersionUID = 1L;

}
