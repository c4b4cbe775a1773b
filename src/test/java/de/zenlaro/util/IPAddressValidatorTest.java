/*
 * Runs IPAddressValidator's IPv4, multicast and DNS-name checks against valid strings and a list
 * of malformed ones. The malformed list includes empty and null input.
 */
package de.zenlaro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPAddressValidatorTest {
    @Test
    public void ipv4() {
        assertTrue(IPAddressValidator.validateIpv4("192.168.0.255"));
        assertTrue(IPAddressValidator.validateIpv4("0.0.0.0"));
        // Rejects an octet above 255, three or five octets, a leading zero, a trailing space,
        // letters, the empty string and null.
        for (String s : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "1.2.3.4 ", "a.b.c.d", "", null}) {
            assertFalse(s, IPAddressValidator.validateIpv4(s));
        }
    }

    @Test
    public void multicastIsClassD() {
        assertTrue(IPAddressValidator.validateIpv4Multicast("224.2.127.254"));
        assertTrue(IPAddressValidator.validateIpv4Multicast("239.255.255.255"));
        // The first octet must lie in 224..239; the last two cases fail the plain IPv4 format
        // before any range check.
        for (String s : new String[]{"223.255.255.255", "240.0.0.1", "224.2.127", "224.2.127.256"}) {
            assertFalse(s, IPAddressValidator.validateIpv4Multicast(s));
        }
    }

    @Test
    public void dnsNames() {
        for (String s : new String[]{"localhost", "tv-server.example.com", "a1.b2"}) {
            assertTrue(s, IPAddressValidator.validateDNSAddress(s));
        }
        // Labels may not begin or end with a hyphen, be empty, or contain an underscore or a
        // space. An all-numeric name with an octet above 255 is rejected as well.
        for (String s : new String[]{"-server.com", "server-.com", "a..b", "under_score.com", "has space", "999.1.1.1", "", null}) {
            assertFalse(s, IPAddressValidator.validateDNSAddress(s));
        }
    }
}
