/*
 * Implements the AAC encoder on MediaCodec's ByteBuffer-array API. onInitializeEncoder runs on the
 * encoder thread during construction to create and configure the codec, and handleStartEncoder
 * starts it and notifies the listener. Each handleBuffer call feeds one queued PCM frame and then
 * drains every output packet that is ready. It prefixes each packet with an ADTS header before
 * passing it to onAudioEncoded. handleStopEncoder stops and releases the codec as the thread's
 * last action.
 */
package com.velnorel.onairsdk.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.settings.AudioSettings;

import java.nio.ByteBuffer;

public class AudioEncoderV18 extends AudioEncoderBase {
    private static final String TAG = "AAC-V18 encoder";
    /**
     * Sums queued input bytes and adds one per output packet; mLastRaw snapshots it at most once
     * per second.
     */
    private long mTotalRaw;
    private long mTotalEncoded = 0;
    private long mLastCheck = 0;
    private long mLastRaw = 0;

    public AudioEncoderV18(AudioEncoderBase.AudioEncoderEvents eventsHandler,
                      AudioSettings aSettings, ZixiLogEvents logger) {
        super(aSettings, eventsHandler, TAG, logger);
    }

    /**
     * Returning false makes run() end the thread without creating a handler. The codec is
     * configured here but started only by handleStartEncoder.
     */
    protected boolean onInitializeEncoder() {
        logMessage(Log.INFO, "Initialize - " + mAudioSettings.sampleRate + " [hz] " +
                mAudioSettings.channels + " channels @ " + mAudioSettings.bitrate);

        boolean result = true;

        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, mAudioSettings.sampleRate,
                mAudioSettings.channels);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioSettings.bitrate);

        // Called outside the try, so when no AAC encoder exists its exception propagates out of
        // run().
        String encoderName = getEncoderNameIntern();

        try {
            mTotalRaw = 0;
            mEncoder = MediaCodec.createByCodecName(encoderName);
            mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch(Exception e) {
            logMessage(Log.ERROR,"Failed to initialize encoder!!! [" + e.getMessage() + "]");
            result = false;
        }

        return result;
    }

    @Override
    protected void handleBuffer() {
        // Each buffer message polls exactly one element. A null result from an empty queue throws
        // at workBuffer.buffer, and the catch below absorbs it.
        AudioEncoderBase.AudioBuffer workBuffer = mWorkQueue.poll();
        try {
            // Input
            ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
            ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();

            // A timeout of -1 blocks the encoder thread until an input buffer is free, so frames
            // wait here rather than being dropped.
            int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                // Catches only a length larger than the frame's own array; that frame is then
                // skipped without being queued to the codec.
                try {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.put(workBuffer.buffer, 0, workBuffer.length);
                    mTotalRaw += workBuffer.length;

                    // The frame's pts goes to the codec as microseconds and comes back in
                    // mBufferInfo.presentationTimeUs on the matching output.
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, workBuffer.length, workBuffer.pts, 0);
                } catch (IndexOutOfBoundsException e) {
                }
            }

            // Output
            int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
            // The zero timeout only polls, so this forwards just the output already ready; the
            // rest is drained on later buffer messages.
            while (outputBufferIndex >= 0) {
                //Simply ignore codec config buffers.
                if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // Config data is copied out and discarded because every packet carries its own
                    // ADTS header. The check uses exact flag equality.
                    byte[] configData = new byte[mBufferInfo.size];
                    outputBuffers[outputBufferIndex].get(configData);
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);

                    outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
                    continue;
                }
                // leave room for the 7-byte ADTS header in front of the encoded data
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // 7 header bytes plus the payload, e.g. a 200-byte AAC frame becomes a 207-byte
                // array whose ADTS length field reads 207.
                byte[] outData = new byte[7 + mBufferInfo.size];
                outputBuffer.get(outData, 7, mBufferInfo.size);
                addAdtsHeader(outData, mAudioSettings.channels, mAudioSettings.sampleRate);
                // Adds one per output packet to the same counter that sums input bytes.
                mTotalRaw += 1;

                // The first output packet starts the timer; later packets refresh the snapshot
                // when more than 1000 ms have passed.
                if(mLastCheck == 0){
                    mLastCheck = System.currentTimeMillis();
                }
                else {
                    long curTime = System.currentTimeMillis();
                    long diff = curTime - mLastCheck;
                    if(diff > 1000) {
                        mLastCheck = curTime;
                        mLastRaw = mTotalRaw;
                    }
                }

                // Runs on the encoder thread and passes the full array, header included, with the
                // codec's timestamp in microseconds.
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onAudioEncoded(outData, outData.length,
                            mBufferInfo.presentationTimeUs);
                }

                // Released only after its data is copied into outData, because the codec reuses
                // the buffer.
                mEncoder.releaseOutputBuffer(outputBufferIndex, false);

                outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
            }

            // A format change ends the drain loop; the format is read but not kept, since the
            // header uses the configured settings.
            if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mEncoder.getOutputFormat();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void handleStopEncoder() {
        logMessage(Log.INFO, "handleStopEncoder");

        // Runs on the encoder thread just before the handler quits the looper; the codec cannot be
        // used after release.
        mEncoder.stop();
        mEncoder.release();

        logMessage(Log.INFO, "handleStopEncoder - done");
    }

    @Override
    protected void handleStartEncoder() {
        logMessage(Log.INFO, "handleStartEncoder");

        // The listener is notified on the encoder thread, after the codec has started.
        mEncoder.start();

        logMessage(Log.DEBUG, "handleStartEncoder - broadcasting event");

        if(mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onAudioEncoderInitialized();
        }

        logMessage(Log.INFO, "handleStartEncoder - done");
    }
}
