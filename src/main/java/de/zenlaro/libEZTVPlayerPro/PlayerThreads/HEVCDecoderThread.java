/*
 * Runs HEVC decoding on its own thread. run() opens an FFmpeg decoder from the track format, then
 * repeatedly takes one compressed sample from the extractor, sends it to the decoder and drains
 * every picture it yields. Each picture is converted by swscale into a pooled 8-bit 4:2:0
 * DecodedFrame with its time in ms, then put into a bounded queue shared with the renderer, so a
 * full queue throttles decoding. One lock guards the codec state against pausePlaying and
 * releaseDecoder, and it is dropped while waiting on the queue. setInterrupted(true) ends the
 * loop, after which the native objects are freed.
 */
package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import android.media.MediaFormat;
import android.util.Log;

import de.zenlaro.libEZTVPlayerPro.exceptions.UnexpectedArgumentException;
import de.zenlaro.libEZTVPlayerPro.util.TimeReferenceClock;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.GenericExtractor;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.TWMediaFormat;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Decodes HEVC in software through FFmpeg and queues the pictures as DecodedFrames for the
 * YUVRenderThread, which shows them at their presentation time.
 */
public class HEVCDecoderThread extends TrackPlayerThread {
    public final String TAG = getClass().getSimpleName();

    /**
     * Bounded queue handed in by the creator; put() blocks while it is full, which paces the
     * decoder to the renderer.
     */
    private final ArrayBlockingQueue<DecodedFrame> mDecodedFrameQueue;
    /**
     * Volatile because setInterrupted, pausePlaying and resumePlaying are called from other
     * threads while run() polls both flags.
     */
    private volatile boolean mInterrupted = false;
    private volatile boolean mPaused = false;
    /**
     * Held around every use of the codec context, so a flush in pausePlaying or the frees in
     * releaseDecoder never overlap a send or receive.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    // one compressed picture; the extractor fills it from index 0
    private final ByteBuffer mSampleBuffer = ByteBuffer.allocate(4 * 1024 * 1024);
    private AVCodecContext mCodecContext;
    private AVPacket mPacket;
    private AVFrame mFrame;
    private SwsContext mSwsContext;
    /**
     * Last known size, seeded from the track format; if the format had no width, 0 is stored and
     * the first picture triggers the size callback.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    // statistics
    private long mFramesFromGStreamer = 0;
    private long mFramesDecoded = 0;

    public HEVCDecoderThread(GenericExtractor extractor, int trackNumber, ArrayBlockingQueue<DecodedFrame> queue,
                             TimeReferenceClock clock, boolean lowLatencyMode, boolean playImmediately,
                             int instanceCounter) throws UnexpectedArgumentException {
        super(extractor, trackNumber, clock, lowLatencyMode, playImmediately, instanceCounter);
        Log.d(TAG, "creating " + TAG + " lowLatencyMode=" + lowLatencyMode + " playImmediately=" + playImmediately + " instanceCounter=" + instanceCounter);
        mDecodedFrameQueue = queue;
        setName(TAG);
    }

    @Override
    public void run() {
        Log.e(TAG, "Starting " + TAG);
        try {
            // A codec that cannot be opened throws IllegalStateException, which the generic catch
            // logs before the thread stops.
            createDecoder();
            while (!mInterrupted) {
                if (mPaused) {
                    Thread.sleep(10);
                } else {
                    decodeNextSample();
                }
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, TAG + " was interrupted. " + ie);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit path, so the flag reads true even after an exception and the
            // native objects are freed only once the loop is gone.
            setInterrupted(true);
            releaseDecoder();
        }
        Log.e(TAG, "Stopping " + TAG);
    }

    private void createDecoder() {
        TWMediaFormat format = mExtractor.getMediaFormat(mTrack);
        mCodecContext = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_HEVC));
        // presentation times come in microseconds
        mCodecContext.pkt_timebase(av_make_q(1, 1000000));
        // 0 lets FFmpeg choose the number of decoding threads.
        mCodecContext.thread_count(0);

        // VPS / SPS / PPS from the track format (Annex-B); without them the decoder finds them in
        // the stream
        ByteArrayOutputStream extraData = new ByteArrayOutputStream();
        // Concatenates csd-0, csd-1, ... up to the first missing index; clear() sets the limit to
        // the capacity, so each whole backing buffer is copied.
        for (int i = 0; format.containsKey("csd-" + i); i++) {
            ByteBuffer csd = format.getByteBuffer("csd-" + i);
            ((Buffer) csd).clear();
            extraData.write(csd.array(), csd.arrayOffset(), csd.limit());
        }
        if (extraData.size() > 0) {
            // FFmpeg needs extradata from av_malloc followed by AV_INPUT_BUFFER_PADDING_SIZE zero
            // bytes; avcodec_free_context later frees it with the context.
            BytePointer data = new BytePointer(av_mallocz(extraData.size() + AV_INPUT_BUFFER_PADDING_SIZE));
            data.put(extraData.toByteArray());
            mCodecContext.extradata(data);
            mCodecContext.extradata_size(extraData.size());
        }
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH, 0);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT, 0);

        if (avcodec_open2(mCodecContext, mCodecContext.codec(), (AVDictionary) null) < 0) {
            throw new IllegalStateException("failed to open the HEVC decoder");
        }
        mPacket = av_packet_alloc();
        mFrame = av_frame_alloc();
        Log.e(TAG, "createDecoder done");
    }

    /**
     * Takes the next sample from the extractor, waiting while none is there, and decodes it.
     */
    private void decodeNextSample() throws Exception {
        int dataSize = mExtractor.takeSampleData(mTrack, mSampleBuffer, 0);
        long presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
        // try as long as no data are available
        while (dataSize <= 0 && !mInterrupted && !mPaused) {
            Thread.sleep(10);
            dataSize = mExtractor.takeSampleData(mTrack, mSampleBuffer, 0);
            presentationTimeUs = mExtractor.takeSampleTimeUs(mTrack);
            if (dataSize < 0) {
                Log.e(TAG, "takeSampleData returns value < 0: dataSize=" + dataSize);
            }
        }
        if (mInterrupted || dataSize <= 0) {
            return;
        }
        mFramesFromGStreamer++;

        if (mClock != null) {
            // use the peak PTS for offset calculation if in lowLatencyMode
            long ptsForOffset = mLowLatencyMode ? mExtractor.peakTailPTS(mTrack) / 1000 : presentationTimeUs / 1000;
            mClock.setTimeBase(this, ptsForOffset);
        }

        mLock.lock();
        try {
            // Allocates dataSize bytes plus zeroed padding and copies the sample from the heap
            // buffer's backing array.
            av_new_packet(mPacket, dataSize);
            mPacket.data().put(mSampleBuffer.array(), 0, dataSize);
            mPacket.pts(presentationTimeUs);
            int ret = avcodec_send_packet(mCodecContext, mPacket);
            // The packet is emptied for reuse right after sending; a refused sample is only
            // logged, and the loop below still drains pictures.
            av_packet_unref(mPacket);
            if (ret < 0) {
                Log.e(TAG, "decoder refused the sample: " + ret + " pts=" + presentationTimeUs);
            }
            // One sample can yield no picture or several; the loop stops when receive returns
            // EAGAIN or an error.
            while (avcodec_receive_frame(mCodecContext, mFrame) >= 0) {
                DecodedFrame decodedFrame = toDecodedFrame(mFrame);
                av_frame_unref(mFrame);
                mFramesDecoded++;
                // a full queue holds the decoder back until the renderer has caught up
                mLock.unlock();
                try {
                    mDecodedFrameQueue.put(decodedFrame);
                } finally {
                    mLock.lock();
                }
            }
        } finally {
            mLock.unlock();
        }
        // swallow this packet
        mExtractor.advance(mTrack);

        if (mFramesFromGStreamer % 1000 == 0) {
            Log.e(TAG, "mFramesFromGStreamer=" + mFramesFromGStreamer + " mFramesDecoded=" + mFramesDecoded);
        }
    }

    /**
     * Copies the picture into a pooled frame as 8 bit YUV 4:2:0, converting other layouts.
     */
    private DecodedFrame toDecodedFrame(AVFrame frame) {
        int width = frame.width();
        int height = frame.height();
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            if (mOnTrackPlayerThreadVideoSizeChanged != null) {
                mOnTrackPlayerThreadVideoSizeChanged.onTrackPlayerThreadVideoSizeChanged(width, height);
            }
        }
        // The pool returns a reused frame of exactly this size or a new one.
        DecodedFrame decodedFrame = DecodedFramePool.getInstance().obtainFrame(width, height);
        // Keeps the scaler while source size and format stay the same, otherwise replaces it;
        // output is always 8-bit YUV420P, so a 10-bit source is converted and an 8-bit one only
        // repacked.
        mSwsContext = sws_getCachedContext(mSwsContext, width, height, frame.format(),
                width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, null, null, (DoublePointer) null);
        PointerPointer<BytePointer> planes = new PointerPointer<>(3);
        // Points sws_scale at the direct buffers' memory, so it writes straight into the planes
        // the renderer reads.
        planes.put(0, new BytePointer(decodedFrame.y).position(0))
                .put(1, new BytePointer(decodedFrame.u).position(0))
                .put(2, new BytePointer(decodedFrame.v).position(0));
        // Matches DecodedFrame's packed strides, e.g. width 1281 gives 1281 for Y and 641 for U
        // and V.
        IntPointer strides = new IntPointer(decodedFrame.yStride, decodedFrame.uvStride, decodedFrame.uvStride);
        sws_scale(mSwsContext, frame.data(), frame.linesize(), 0, height, planes, strides);
        planes.close();
        strides.close();
        // The timestamp is in the microsecond packet time base set in createDecoder, e.g. 40000
        // becomes 40.
        decodedFrame.pts = frame.best_effort_timestamp() / 1000; // microseconds to milliseconds
        return decodedFrame;
    }

    private void releaseDecoder() {
        // Locking keeps a concurrent flush off a context being freed; the null checks make a
        // second call do nothing.
        mLock.lock();
        try {
            if (mCodecContext != null) {
                avcodec_free_context(mCodecContext);
                av_packet_free(mPacket);
                av_frame_free(mFrame);
                mCodecContext = null;
            }
            if (mSwsContext != null) {
                sws_freeContext(mSwsContext);
                mSwsContext = null;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * setInterrupted(true) ends the decoding loop, also out of a wait for data or for room in the
     * queue; the decoder is released when the loop has ended. setInterrupted(false) has no effect.
     */
    @Override
    public void setInterrupted(boolean interrupted) {
        // Only the first call acts; interrupt() breaks Thread.sleep or a blocked put with
        // InterruptedException, which run() catches before cleanup.
        if (interrupted && !mInterrupted) {
            Log.d(TAG, "stopping " + TAG);
            mInterrupted = true;
            interrupt();
        }
    }

    @Override
    public void pausePlaying() {
        // The flag is set under the lock before the flush, so the wait loop for data exits and the
        // flush never meets a send or receive.
        mLock.lock();
        try {
            mPaused = true;
            // the pictures the decoder still holds belong to the time before the pause
            if (mCodecContext != null) {
                avcodec_flush_buffers(mCodecContext);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void resumePlaying() {
        // make sure the time basing is resyncing when we resume playing
        if (mClock != null) {
            mClock.forceResync();
        }
        // Cleared only after forceResync, so the first sample after the pause sets its time base
        // on a clock already marked for resync.
        mPaused = false;
    }

    @Override
    public void setNeedsResync() {
    }
}
