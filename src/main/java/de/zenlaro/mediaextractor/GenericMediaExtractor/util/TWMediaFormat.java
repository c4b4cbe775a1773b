package de.zenlaro.mediaextractor.GenericMediaExtractor.util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Track format built by the native extractor, read with the keys of android.media.MediaFormat
 * (mime, width, height, sample-rate, channel-count, csd-0, csd-1, ...).
 */
public class TWMediaFormat {
    private final Map<String, Object> mMap = new HashMap<String, Object>();

    public TWMediaFormat() {
    }

    public boolean containsKey(String name) {
        return mMap.containsKey(name);
    }

    public String getString(String name) {
        return (String) mMap.get(name);
    }

    public int getInteger(String name, int defaultValue) {
        Object value = mMap.get(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /**
     * Returns null when the key is absent.
     */
    public ByteBuffer getByteBuffer(String name) {
        return (ByteBuffer) mMap.get(name);
    }

    public void setString(String name, String value) {
        mMap.put(name, value);
    }

    public void setInteger(String name, int value) {
        mMap.put(name, value);
    }

    public void setByteBuffer(String name, ByteBuffer bytes) {
        mMap.put(name, bytes);
    }
}
