package org.freedesktop.gstreamer;

import android.content.Context;

import org.bytedeco.ffmpeg.global.avformat;

/**
 * Stand-in for the GStreamer Android SDK's GStreamer class: init readies the media framework for
 * the extractor, here FFmpeg's network layer, which the extractor stand-in demuxes with.
 */
public final class GStreamer {

    public static void init(Context context) throws Exception {
        int result = avformat.avformat_network_init();
        if (result < 0) {
            throw new Exception("avformat_network_init failed: " + result);
        }
    }
}
