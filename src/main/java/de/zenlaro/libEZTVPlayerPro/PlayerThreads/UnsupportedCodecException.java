/*
 * Checked exception carrying only a message, so callers must declare or handle it.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

public class UnsupportedCodecException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedCodecException(String message) {
        super(message);
    }
}
