/*
 * Single-method callback interface: implementers handle a shouldResync call.
 */
package de.zenlaro.libEZTVPlayerPro;

public interface ShouldResyncInterface {
    void shouldResync();
}
