/*
 * Checked exception with the four standard constructors, so it can be thrown bare, with a message,
 * with a cause, or with both.
 */
package de.zenlaro.libEZTVPlayerPro.exceptions;

public class NullContextException extends Exception {
    private static final long serialVersionUID = 1L;

    public NullContextException() {
        super();
    }

    public NullContextException(String message) {
        super(message);
    }

    public NullContextException(Throwable cause) {
        super(cause);
    }

    public NullContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
