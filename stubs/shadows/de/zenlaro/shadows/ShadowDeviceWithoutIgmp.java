package de.zenlaro.shadows;

import de.zenlaro.libEZTVPlayerPro.EZTVPlayerPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device whose kernel offers no IGMP, so /proc/net/igmp is missing (the host that
 * runs the tests has it): EZTVPlayerPro's check of that file finds nothing there. Registered per
 * test with @Config(shadows = ...), not in robolectric.properties.
 */
@Implements(value = EZTVPlayerPro.class, isInAndroidSdk = false)
public class ShadowDeviceWithoutIgmp {
    @Implementation
    protected static EZTVPlayerPro.MulticastAvailability isMulticastAvailable() {
        return EZTVPlayerPro.MulticastAvailability.MulticastAvailability_probablyUnavailable;
    }
}
