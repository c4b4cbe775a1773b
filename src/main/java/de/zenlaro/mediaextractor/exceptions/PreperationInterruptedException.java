package de.zenlaro.mediaextractor.exceptions;

/**
 * Thrown by GenericExtractor.start when preparation is interrupted.
 */
public class PreperationInterruptedException extends Exception {
    private static final long serialVersionUID = 1L;

}
