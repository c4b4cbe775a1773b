/*
 * Checked exception with only a message; TrackPlayerThread throws it for a null clock or
 * extractor.
 */
package de.zenlaro.libEZTVPlayerPro.exceptions;

public class UnexpectedArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnexpectedArgumentException(String message) {
        super(message);
    }
}
