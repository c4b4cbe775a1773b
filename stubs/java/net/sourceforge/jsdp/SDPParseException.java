/*
 * Stand-in for jSDP's SDPParseException (net.sourceforge.jsdp, not served by any registry):
 * thrown when a text is no valid session description.
 */
package net.sourceforge.jsdp;

public class SDPParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDPParseException(String message) {
        super(message);
    }
}
