package de.zenlaro.libEZTVPlayerPro.util;

/**
 * String helpers for logging.
 */
public class StringUtil {

    /**
     * Upper-case hex of every byte, two digits each, e.g. {0x0b, (byte) 0xff} gives "0BFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
