/*
 * Demuxes a stream with FFmpeg on a worker thread and hands its packets to the extractor's decoder
 * threads through one sample queue per track. open() starts run() and blocks on a latch until the
 * tracks are known, the open fails, or the timeout plus two seconds passes. run() builds a
 * bitstream filter per supported stream, then readLoop() filters packets and queues them with PTS
 * rebased to the stream start. The synchronized consumer calls read, advance and flush the queues
 * and wake the reader, which waits while paused, at end of input or above 16 MiB queued, unless a
 * seek is pending. seek(long) only records the target, and the reader thread performs the seek and
 * clears the filters and queues.
 */
package de.zenlaro.shadows;

import de.zenlaro.mediaextractor.GStreamerExtractor.GStreamerExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.StreamingStats;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;
import de.zenlaro.mediaextractor.TSExtractor.NALHeader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avcodec.AVBSFContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.Pointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Stand-in for the pipeline of the native GStreamer glue (libgstreamerGlue): demuxes the source
 * with FFmpeg on its own thread into one sample queue per supported track (Annex-B video, raw AAC
 * with an AudioSpecificConfig, AC-3/E-AC-3 frames), PTS in µs from the stream start. Reports to the
 * extractor's message(code, text): 110 on the first sample, 303 when seekability is known, 111
 * once the end is reached and read, and codes >= 400 for errors.
 */
final class FFmpegSource implements Runnable {
    private static final String TAG = "FFmpegSource";
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final long MAX_QUEUED_BYTES = 16 << 20;
    private static final int AVERROR_EAGAIN = -11;

    private static final class Sample {
        final byte[] data;
        final long ptsUs;

        Sample(byte[] data, long ptsUs) {
            this.data = data;
            this.ptsUs = ptsUs;
        }
    }

    private static final class Track {
        final int stream;
        final TWMediaFormat format;
        final List<byte[]> csd = new ArrayList<>();
        final ArrayDeque<Sample> queue = new ArrayDeque<>();
        AVBSFContext bsf;
        long tailPtsUs;
        boolean ignored;

        Track(int stream, TWMediaFormat format) {
            this.stream = stream;
            this.format = format;
        }
    }

    private final class Interrupt extends AVIOInterruptCB.Callback_Pointer {
        @Override
        public int call(Pointer opaque) {
            return mustStop() ? 1 : 0;
        }
    }

    private final GStreamerExtractor mExtractor;
    private final List<Track> mTracks = new ArrayList<>();
    private final CountDownLatch mReady = new CountDownLatch(1);
    private String mUrl;
    private boolean mUdp;
    private Thread mThread;
    private volatile boolean mClosed;
    private volatile boolean mOpening;
    private volatile long mDeadlineNs;
    private volatile boolean mTimedOut;
    private boolean mPaused;
    private boolean mEof;
    private boolean mEndSent;
    private long mSeekUs = -1;
    private long mDurationMs;
    private boolean mSeekable;
    private long mQueuedBytes;
    private long mBytes;
    private long mFirstDataNs;
    private volatile long mLastDataNs;
    private long mUdpTimeouts;
    private long mPositionUs;

    FFmpegSource(GStreamerExtractor extractor) {
        mExtractor = extractor;
    }

    /**
     * Opens the source and returns once its tracks are known, or after an error or the timeout
     * was reported.
     */
    void open(String url, int timeoutMs) throws InterruptedException {
        if (url == null || url.isEmpty()) {
            send(407, "empty stream address");
            return;
        }
        mUrl = url;
        mUdp = url.startsWith("udp:");
        int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        mDeadlineNs = System.nanoTime() + timeout * 1000000L;
        mOpening = true;
        mThread = new Thread(this, TAG);
        mThread.start();
        if (!mReady.await(timeout + 2000L, TimeUnit.MILLISECONDS)) {
            mTimedOut = true;
            send(errorCode(0), "failed to open " + url + ": " + errorText(0));
            mClosed = true;
        }
    }

    private boolean mustStop() {
        if (mClosed) {
            return true;
        }
        long now = System.nanoTime();
        if (mOpening) {
            mTimedOut = now > mDeadlineNs;
            return mTimedOut;
        }
        if (mUdp && now - mLastDataNs > 1000000000L) {
            synchronized (this) {
                mUdpTimeouts++;
            }
            mLastDataNs = now;
        }
        return false;
    }

    @Override
    public void run() {
        Interrupt interrupt = new Interrupt();
        AVFormatContext ctx = avformat_alloc_context();
        ctx.interrupt_callback().callback(interrupt);
        AVPacket in = av_packet_alloc();
        AVPacket out = av_packet_alloc();
        try {
            int ret = avformat_open_input(ctx, mUrl, null, null);
            if (ret >= 0) {
                ret = avformat_find_stream_info(ctx, (org.bytedeco.ffmpeg.avutil.AVDictionary) null);
                if (ret < 0) {
                    ret = AVERROR_INVALIDDATA;
                }
            } else {
                ctx = null;
            }
            mOpening = false;
            if (ret < 0) {
                if (!mClosed) {
                    send(errorCode(ret), "failed to open " + mUrl + ": " + errorText(ret));
                }
                return;
            }
            addTracks(ctx);
            if (mTracks.isEmpty()) {
                send(405, "no supported track in " + mUrl);
                return;
            }
            synchronized (this) {
                mDurationMs = ctx.duration() > 0 ? ctx.duration() / 1000 : 0;
                mSeekable = mDurationMs > 0 && ctx.pb() != null
                        && (ctx.pb().seekable() & AVIO_SEEKABLE_NORMAL) != 0;
            }
            mLastDataNs = System.nanoTime();
            mReady.countDown();
            send(303, mSeekable ? "seekable" : "not seekable");
            readLoop(ctx, in, out);
        } finally {
            mOpening = false;
            mReady.countDown();
            for (Track track : mTracks) {
                av_bsf_free(track.bsf);
            }
            av_packet_free(in);
            av_packet_free(out);
            if (ctx != null) {
                avformat_close_input(ctx);
            }
            interrupt.close();
        }
    }

    private void readLoop(AVFormatContext ctx, AVPacket in, AVPacket out) {
        long startUs = ctx.start_time() != AV_NOPTS_VALUE ? ctx.start_time() : 0;
        AVRational microseconds = av_make_q(1, 1000000);
        while (!mClosed) {
            long seekUs;
            synchronized (this) {
                while (!mClosed && mSeekUs < 0 && (mPaused || mEof || mQueuedBytes > MAX_QUEUED_BYTES)) {
                    waitQuietly();
                }
                seekUs = mSeekUs;
                mSeekUs = -1;
            }
            if (mClosed) {
                break;
            }
            if (seekUs >= 0) {
                seek(ctx, startUs + seekUs);
                continue;
            }
            int ret = av_read_frame(ctx, in);
            if (ret == AVERROR_EAGAIN) {
                continue;
            }
            if (ret < 0) {
                synchronized (this) {
                    mEof = true;
                    checkEnd();
                }
                continue;
            }
            Track track = trackOf(in.stream_index());
            if (track != null && !track.ignored && av_bsf_send_packet(track.bsf, in) >= 0) {
                AVRational timeBase = ctx.streams(track.stream).time_base();
                while (av_bsf_receive_packet(track.bsf, out) >= 0) {
                    long pts = out.pts() != AV_NOPTS_VALUE ? out.pts() : out.dts();
                    long ptsUs = pts != AV_NOPTS_VALUE
                            ? av_rescale_q(pts, timeBase, microseconds) - startUs : track.tailPtsUs;
                    byte[] data = new byte[out.size()];
                    out.data().get(data);
                    av_packet_unref(out);
                    enqueue(track, new Sample(data, ptsUs));
                }
            }
            av_packet_unref(in);
        }
    }

    private void seek(AVFormatContext ctx, long targetUs) {
        int ret = avformat_seek_file(ctx, -1, Long.MIN_VALUE, targetUs, Long.MAX_VALUE, 0);
        if (ret < 0) {
            send(501, "seek failed: " + errorText(ret));
            return;
        }
        synchronized (this) {
            for (Track track : mTracks) {
                av_bsf_flush(track.bsf);
                track.queue.clear();
            }
            mQueuedBytes = 0;
            mEof = false;
            mEndSent = false;
        }
    }

    private void enqueue(Track track, Sample sample) {
        boolean first;
        synchronized (this) {
            first = mFirstDataNs == 0;
            if (first) {
                mFirstDataNs = System.nanoTime();
            }
            mLastDataNs = System.nanoTime();
            mBytes += sample.data.length;
            mQueuedBytes += sample.data.length;
            track.tailPtsUs = sample.ptsUs;
            track.queue.add(sample);
        }
        if (first) {
            send(110, "stream started");
        }
    }

    private void addTracks(AVFormatContext ctx) {
        for (int i = 0; i < ctx.nb_streams(); i++) {
            AVStream stream = ctx.streams(i);
            AVCodecParameters par = stream.codecpar();
            String mime;
            String filter;
            switch (par.codec_id()) {
                case AV_CODEC_ID_H264:
                    mime = "video/avc";
                    filter = "h264_mp4toannexb";
                    break;
                case AV_CODEC_ID_HEVC:
                    mime = "video/hevc";
                    filter = "hevc_mp4toannexb";
                    break;
                case AV_CODEC_ID_AAC:
                    mime = "audio/mp4a-latm";
                    filter = "aac_adtstoasc";
                    break;
                case AV_CODEC_ID_AC3:
                    mime = "audio/ac3";
                    filter = "null";
                    break;
                case AV_CODEC_ID_EAC3:
                    mime = "audio/x-eac3";
                    filter = "null";
                    break;
                default:
                    continue;
            }
            AVBSFContext bsf = new AVBSFContext(null);
            if (av_bsf_list_parse_str(filter, bsf) < 0) {
                continue;
            }
            avcodec_parameters_copy(bsf.par_in(), par);
            bsf.time_base_in(stream.time_base());
            if (av_bsf_init(bsf) < 0) {
                av_bsf_free(bsf);
                continue;
            }
            TWMediaFormat format = new TWMediaFormat();
            format.setString("mime", mime);
            Track track = new Track(i, format);
            track.bsf = bsf;
            byte[] extradata = bytes(bsf.par_out());
            if (mime.startsWith("video")) {
                format.setInteger("width", par.width());
                format.setInteger("height", par.height());
                if (mime.equals("video/hevc")) {
                    if (extradata.length > 0) {
                        track.csd.add(extradata);
                    }
                } else {
                    for (NALHeader nal : NALHeader.initAndParseMultiHeadersFromBytes(extradata)) {
                        if (nal.isSPS() || nal.isPPS()) {
                            track.csd.add(nal.getData());
                        }
                    }
                }
            } else {
                format.setInteger("sample-rate", par.sample_rate());
                format.setInteger("channel-count", par.ch_layout().nb_channels());
                if (mime.equals("audio/mp4a-latm")) {
                    track.csd.add(extradata.length > 0 ? extradata : audioSpecificConfig(par));
                }
            }
            mTracks.add(track);
        }
    }

    private static byte[] bytes(AVCodecParameters par) {
        byte[] data = new byte[Math.max(par.extradata_size(), 0)];
        if (data.length > 0) {
            par.extradata().get(data);
        }
        return data;
    }

    /**
     * The 2-byte MPEG-4 AudioSpecificConfig that ADTS carries in each frame header: object type
     * (profile + 1), sampling frequency index, channel configuration.
     */
    private static byte[] audioSpecificConfig(AVCodecParameters par) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 15;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == par.sample_rate()) {
                index = i;
            }
        }
        int objectType = Math.max(par.profile(), 0) + 1;
        int config = (objectType << 11) | (index << 7) | (par.ch_layout().nb_channels() << 3);
        return new byte[]{(byte) (config >> 8), (byte) config};
    }

    private Track trackOf(int stream) {
        for (Track track : mTracks) {
            if (track.stream == stream) {
                return track;
            }
        }
        return null;
    }

    private int errorCode(int ret) {
        if (mTimedOut) {
            return mUdp ? 504 : 404;
        }
        if (ret == AVERROR_PROTOCOL_NOT_FOUND) {
            return 406;
        }
        if (ret == AVERROR_INVALIDDATA) {
            return 502;
        }
        return 404;
    }

    private String errorText(int ret) {
        if (mTimedOut) {
            return "no data within the timeout";
        }
        byte[] text = new byte[128];
        av_strerror(ret, text, text.length);
        int length = 0;
        while (length < text.length && text[length] != 0) {
            length++;
        }
        return new String(text, 0, length);
    }

    private void send(int code, String message) {
        if (!mClosed) {
            mExtractor.message(code, message);
        }
    }

    private void waitQuietly() {
        try {
            wait(100);
        } catch (InterruptedException e) {
            mClosed = true;
        }
    }

    /** Sends 111 once the source has ended and every queue has been read. */
    private void checkEnd() {
        if (!mEof || mEndSent) {
            return;
        }
        for (Track track : mTracks) {
            if (!track.queue.isEmpty()) {
                return;
            }
        }
        mEndSent = true;
        new Thread(() -> send(111, "end of stream"), TAG).start();
    }

    void close() {
        mClosed = true;
        synchronized (this) {
            notifyAll();
        }
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Calls of the extractor's decoder threads, all on the queues.

    synchronized int trackCount() {
        return mTracks.size();
    }

    synchronized TWMediaFormat format(int track) {
        if (track < 0 || track >= mTracks.size()) {
            return null;
        }
        Track t = mTracks.get(track);
        TWMediaFormat copy = new TWMediaFormat();
        copy.setString("mime", t.format.getString("mime"));
        for (String key : new String[]{"width", "height", "sample-rate", "channel-count"}) {
            if (t.format.containsKey(key)) {
                copy.setInteger(key, t.format.getInteger(key, 0));
            }
        }
        for (int i = 0; i < t.csd.size(); i++) {
            copy.setByteBuffer("csd-" + i, ByteBuffer.wrap(t.csd.get(i).clone()));
        }
        return copy;
    }

    private Sample head(int track) {
        return track >= 0 && track < mTracks.size() ? mTracks.get(track).queue.peek() : null;
    }

    /**
     * Copies the head sample to the buffer at offset (cut to the room there), leaves position at
     * offset and limit at its end; 0 while none is queued.
     */
    synchronized int read(int track, ByteBuffer buffer, int offset) {
        Sample sample = head(track);
        if (sample == null) {
            return 0;
        }
        int size = Math.min(sample.data.length, buffer.capacity() - offset);
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample.data, 0, size);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    synchronized long sampleTimeUs(int track) {
        Sample sample = head(track);
        return sample != null ? sample.ptsUs : 0;
    }

    synchronized long tailPtsUs(int track) {
        return track >= 0 && track < mTracks.size() ? mTracks.get(track).tailPtsUs : 0;
    }

    synchronized void advance(int track) {
        Sample sample = head(track);
        if (sample != null) {
            mTracks.get(track).queue.poll();
            mQueuedBytes -= sample.data.length;
            mPositionUs = sample.ptsUs;
            notifyAll();
        }
        checkEnd();
    }

    synchronized void flush(int track) {
        if (track >= 0 && track < mTracks.size()) {
            for (Sample sample : mTracks.get(track).queue) {
                mQueuedBytes -= sample.data.length;
            }
            mTracks.get(track).queue.clear();
            notifyAll();
        }
    }

    synchronized int queueCount(int track) {
        return track >= 0 && track < mTracks.size() ? mTracks.get(track).queue.size() : 0;
    }

    synchronized void ignore(int track) {
        if (track >= 0 && track < mTracks.size()) {
            mTracks.get(track).ignored = true;
        }
    }

    synchronized void seek(long timeMs) {
        mSeekUs = Math.max(timeMs, 0) * 1000;
        notifyAll();
    }

    synchronized void setPaused(boolean paused) {
        mPaused = paused;
        notifyAll();
    }

    synchronized long durationMs() {
        return mDurationMs;
    }

    synchronized boolean seekable() {
        return mSeekable;
    }

    synchronized long positionMs() {
        return mPositionUs / 1000;
    }

    void abortInit() {
        if (mOpening) {
            mClosed = true;
        }
    }

    /** Bandwidth in Mbit/s over what was read since the first sample. */
    synchronized StreamingStats stats() {
        StreamingStats stats = new StreamingStats();
        double seconds = (System.nanoTime() - mFirstDataNs) / 1e9;
        if (mFirstDataNs != 0 && seconds > 0) {
            stats.bw = mBytes * 8 / seconds / 1e6;
        }
        stats.udpConnectionTimeouts = mUdpTimeouts;
        return stats;
    }
}
