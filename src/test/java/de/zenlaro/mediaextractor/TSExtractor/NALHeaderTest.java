/*
 * Checks that the H.264 and HEVC NAL parsers split one sample into units. Each unit keeps its own
 * 3- or 4-byte start code, and the parsers classify the parameter sets. Input is built by padded
 * so the parsers see an array with zeros behind the real bytes. The tests check that this padding
 * never becomes part of the last unit.
 */
package de.zenlaro.mediaextractor.TSExtractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class NALHeaderTest {

    /** A sample as the decoder threads scan it: the whole backing array, zero-padded behind. */
    private static byte[] padded(int... bytes) {
        // 16 trailing zero bytes; new arrays start zeroed, so only the given bytes are written.
        byte[] array = new byte[bytes.length + 16];
        for (int i = 0; i < bytes.length; i++) {
            array[i] = (byte) bytes[i];
        }
        return array;
    }

    @Test
    public void splitsH264UnitsWithTheirStartCodes() {
        // SPS behind a 4-byte start code, PPS behind a 3-byte one, then an IDR slice
        byte[] sample = padded(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x0A, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80,
                0, 0, 0, 1, 0x65, 0x88, 0x84);
        ArrayList<NALHeader> units = NALHeader.initAndParseMultiHeadersFromBytes(sample);

        assertEquals(3, units.size());
        assertTrue(units.get(0).isSPS());
        // Each unit's data begins with its own start code, exactly as long as it appeared in the
        // sample.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x0A}, units.get(0).getData());
        assertTrue(units.get(1).isPPS());
        assertArrayEquals(new byte[]{0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, units.get(1).getData());
        assertFalse(units.get(2).isSPS() || units.get(2).isPPS());
        // The last unit ends at its final byte; the zero padding after it is not included.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84}, units.get(2).getData());
    }

    @Test
    public void findsHevcParameterSetsByTheirTypeBits() {
        byte[] sample = padded(0, 0, 0, 1, 0x40, 0x01, 0x0C, 0, 0, 0, 1, 0x42, 0x01, 0x01,
                0, 0, 0, 1, 0x44, 0x01, 0xC0, 0, 0, 0, 1, 0x26, 0x01, 0xAF);
        ArrayList<HEVCNalHeader> units = HEVCNalHeader.initAndParseMultiHeadersFromBytes(sample);

        assertEquals(4, units.size());
        assertTrue(units.get(0).isVPS());
        assertTrue(units.get(1).isSPS());
        assertTrue(units.get(2).isPPS());
        // The PPS keeps its 4-byte start code and stops right before the next start code.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x44, 0x01, (byte) 0xC0}, units.get(2).getData());
        assertFalse(units.get(3).isVPS() || units.get(3).isSPS() || units.get(3).isPPS());
    }
}
