package de.zenlaro.libEZTVPlayerPro.FFmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

import java.nio.ByteBuffer;

/**
 * Decodes AC3 and E-AC3 sync frames through FFmpeg into 48 kHz stereo 16-bit PCM.
 */
public class AudioSoftwareDecoder {
    public static final String TAG = AudioSoftwareDecoder.class.getSimpleName();
    private static final int OUTPUT_SAMPLE_RATE = 48000;
    private static final int OUTPUT_CHANNELS = 2;

    // bit rates in kbit/s by frmsizecod / 2 (ATSC A/52, table 5.18)
    private static final int[] AC3_BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

    private AVCodecContext mContext;
    private final AVPacket mPacket = av_packet_alloc();
    private final AVFrame mFrame = av_frame_alloc();
    private final AVChannelLayout mOutputLayout = new AVChannelLayout();
    private SwrContext mResampler;
    private BytePointer mResampled = new BytePointer(0L);

    public AudioSoftwareDecoder() {
        // the E-AC3 decoder takes plain AC3 as well (bsid <= 10)
        mContext = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_EAC3));
        avcodec_open2(mContext, mContext.codec(), (org.bytedeco.ffmpeg.avutil.AVDictionary) null);
        av_channel_layout_default(mOutputLayout, OUTPUT_CHANNELS);
    }

    /**
     * Decodes the sync frames that follow each other from the start of in (up to its limit) and
     * writes their PCM from the start of out, as far as its limit allows.
     *
     * @return the count of PCM bytes written, 0 when in starts with no whole frame
     */
    public int decode(ByteBuffer in, ByteBuffer out) {
        if (mContext == null) {
            return 0;
        }
        byte[] data = new byte[in.limit()];
        in.get(0, data);
        int length = 0;
        int frameSize;
        while ((frameSize = frameSize(data, length)) > 0 && length + frameSize <= data.length) {
            length += frameSize;
        }
        if (length == 0) {
            return 0;
        }

        av_new_packet(mPacket, length);
        mPacket.data().put(data, 0, length);
        int ret = avcodec_send_packet(mContext, mPacket);
        av_packet_unref(mPacket);
        if (ret < 0) {
            return 0;
        }

        int written = 0;
        while (avcodec_receive_frame(mContext, mFrame) >= 0) {
            if (mResampler == null) {
                SwrContext resampler = swr_alloc();
                swr_alloc_set_opts2(resampler, mOutputLayout, AV_SAMPLE_FMT_S16, OUTPUT_SAMPLE_RATE,
                        mFrame.ch_layout(), mFrame.format(), mFrame.sample_rate(), 0, null);
                swr_init(resampler);
                mResampler = resampler;
            }
            int maxSamples = swr_get_out_samples(mResampler, mFrame.nb_samples());
            if (mResampled.capacity() < (long) maxSamples * OUTPUT_CHANNELS * 2) {
                mResampled.close();
                mResampled = new BytePointer((long) maxSamples * OUTPUT_CHANNELS * 2);
            }
            int samples = swr_convert(mResampler, new PointerPointer<>(1).put(0, mResampled), maxSamples,
                    mFrame.extended_data(), mFrame.nb_samples());
            int bytes = Math.min(Math.max(samples, 0) * OUTPUT_CHANNELS * 2, out.limit() - written);
            byte[] pcm = new byte[bytes];
            mResampled.get(pcm);
            out.put(written, pcm);
            written += bytes;
            av_frame_unref(mFrame);
        }
        return written;
    }

    /**
     * Byte length of the AC3 or E-AC3 sync frame at offset, 0 where none starts.
     */
    private static int frameSize(byte[] data, int offset) {
        if (offset + 6 > data.length || data[offset] != 0x0B || data[offset + 1] != 0x77) {
            return 0;
        }
        int bsid = (data[offset + 5] & 0xFF) >> 3;
        if (bsid > 10) { // E-AC3: frmsiz counts 16-bit words less one
            return ((((data[offset + 2] & 0x07) << 8) | (data[offset + 3] & 0xFF)) + 1) * 2;
        }
        int fscod = (data[offset + 4] & 0xFF) >> 6;
        int frmsizecod = data[offset + 4] & 0x3F;
        if (fscod == 3 || frmsizecod >= 2 * AC3_BITRATES.length) {
            return 0;
        }
        int bitrate = AC3_BITRATES[frmsizecod >> 1];
        switch (fscod) {
            case 0: // 48 kHz
                return bitrate * 4;
            case 1: // 44.1 kHz, odd codes carry one padding word
                return (bitrate * 1536000 / 44100 / 16 + (frmsizecod & 1)) * 2;
            default: // 32 kHz
                return bitrate * 6;
        }
    }

    /**
     * Drops what the decoder and resampler hold, for a restart at another point of the stream.
     */
    public void flush() {
        if (mContext != null) {
            avcodec_flush_buffers(mContext);
        }
        releaseResampler();
    }

    public void deinit() {
        if (mContext != null) {
            avcodec_free_context(mContext);
            av_packet_free(mPacket);
            av_frame_free(mFrame);
            mResampled.close();
            mContext = null;
        }
        releaseResampler();
    }

    private void releaseResampler() {
        if (mResampler != null) {
            swr_free(mResampler);
            mResampler = null;
        }
    }
}
