/*
 * Checked exception that PlayerHolder throws when the extractor reports a negative track count.
 */
package de.zenlaro.libEZTVPlayerPro;

public class NoTracksFoundException extends Exception{
    private static final long serialVersionUID = 1L;

}
