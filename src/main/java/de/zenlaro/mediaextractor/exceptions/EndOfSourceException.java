package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by the extractor's sample calls once the source has no more samples.
 */
public class EndOfSourceException extends Exception {
    private static final long serialVersionUID = 1L;

}
