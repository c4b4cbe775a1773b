package de.zenlaro.mediaextractor.exceptions;

/**
 * Reports an error of the platform MediaPlayer to the player's listener.
 */
public class NativeMediaPlayerError extends Exception {
    private static final long serialVersionUID = 1L;

    public NativeMediaPlayerError(String message) {
        super(message);
    }
}
