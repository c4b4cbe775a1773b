/*
 * Encodes PCM audio to AAC on a dedicated looper thread inherited from EncoderBase. frame() queues
 * an AudioBuffer on the caller's thread and posts a buffer message. AudioEncoderHandler runs on
 * the encoder thread and dispatches start, buffer and stop messages to the subclass hooks. The
 * constructor blocks in start() until that thread is initialized, startEncoder must be posted
 * before frames, and onStopEncoder waits until the thread has quit its looper. Static helpers
 * probe device codecs for AAC capabilities and Opus support, pick an AAC encoder by name, and
 * write ADTS headers.
 */
package com.velnorel.onairsdk.encoders;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnorel.onairsdk.events.ZixiLogEvents;
import com.velnorel.onairsdk.settings.AudioSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AudioEncoderBase extends EncoderBase {
    protected static final String MIME_TYPE = "audio/mp4a-latm";

    protected AudioSettings mAudioSettings;
    /**
     * Filled by frame() on the caller's thread and drained by handleBuffer on the encoder thread,
     * one element per buffer message.
     */
    protected ConcurrentLinkedQueue<AudioBuffer> mWorkQueue = new ConcurrentLinkedQueue();
    /**
     * Stays null until getDeviceCaps finds at least one AAC encoder; deviceCaps returns it
     * unchanged.
     */
    static ZixiAudioEncoderCaps[] AUDIO_ENCODER_CAPS;
    /**
     * Weak so the encoder does not keep the listener alive; each event checks get() for null
     * first.
     */
    protected final WeakReference<AudioEncoderEvents> mEventsHandler;

    /**
     * Walks every codec from getEncodersInfo, skips decoders, and collects the capabilities of
     * those listing the AAC MIME type. The array is assigned inside the toArray call, so it is
     * sized exactly to the list and replaces any earlier result; when nothing matches, the
     * previous value is kept.
     */
    public static void getDeviceCaps(ZixiLogEvents logger)
    {
        List<MediaCodecInfo> codecs = getEncodersInfo();
        List<ZixiAudioEncoderCaps> codecCaps = new ArrayList<>();
        if(codecs != null && codecs.size() > 0) {
            for(MediaCodecInfo info : codecs) {
                if (!info.isEncoder()) {
                    continue;
                }
                if (supportsAac(info.getSupportedTypes())) {
                    codecCaps.add(ZixiAudioEncoderCaps.create(info.getCapabilitiesForType(MIME_TYPE),
                            MIME_TYPE, logger));
                }
            }
        }

        if(codecCaps.size() > 0) {
            codecCaps.toArray(
                    AUDIO_ENCODER_CAPS = new ZixiAudioEncoderCaps[codecCaps.size()]
            );
        }
    }

    static public ZixiAudioEncoderCaps[] deviceCaps() {
        return AUDIO_ENCODER_CAPS;
    }

    /**
     * The settings and the listener are stored before start() because onInitializeEncoder runs on
     * the new thread during start() and reads mAudioSettings. start() returns once mHandler exists,
     * or with no handler when initialization failed; the handler-based methods then do nothing.
     */
    public AudioEncoderBase(AudioSettings aSettings, AudioEncoderEvents eventsHandler,
                            String threadName, ZixiLogEvents logger) {
        super(threadName, logger);

        mAudioSettings = aSettings;
        mEventsHandler = new WeakReference(eventsHandler);

        start();
    }

    /**
     * Called from run() on the encoder thread with that thread's Looper, so every message is
     * handled there.
     */
    protected Handler getHandler(Looper looper) {
        return new AudioEncoderHandler(this, looper);
    }

    public interface AudioEncoderEvents {

        public void onAudioEncoderInitialized();

        public void onAudioEncoded(final byte[] buffer, final int length, final long ts);

    }

    protected abstract void handleStartEncoder();

    protected abstract void handleBuffer();

    protected abstract void handleStopEncoder();

    /**
     * Posted rather than called directly; messages are handled in post order, so calling this
     * before frame() ensures the codec is started before the first buffer is processed.
     */
    public void startEncoder() {
        logMessage(Log.INFO, "startEncoder");
        if (mHandler == null) return;
        ((AudioEncoderHandler)mHandler).startEncoder();
    }

    /**
     * The caller's array is stored by reference, not copied, so its contents must stay unchanged
     * until handleBuffer consumes it. Each call adds one queue element and posts one message,
     * keeping the two one-to-one.
     */
    public void frame(final byte[] buffer, final int length, final long ts) {
        if (mHandler == null) return;

        AudioBuffer audioBuffer = new AudioBuffer();

        audioBuffer.buffer = buffer;
        audioBuffer.length = length;
        audioBuffer.pts = ts;

        // push to Q
        mWorkQueue.add(audioBuffer);

        // and raise event
        ((AudioEncoderHandler)mHandler).frame();
    }

    /**
     * mStartLock is taken before posting the stop message, and the waiter pairs with the lock and
     * signal that run() performs after the looper exits, so this returns once the encoder thread
     * has shut down.
     */
    protected void onStopEncoder() {
        logMessage(Log.INFO, "stopEncoder");
        if (mHandler == null) return;

        mStartLock.lock();
        ((AudioEncoderHandler)mHandler).stopEncoder();
        mStartLock.await();
        mStartLock.unlock();
    }

    static public class AudioEncoderHandler extends Handler {

        /**
         * Weak so pending messages do not keep the encoder alive; messages that arrive after it
         * has been collected are dropped.
         */
        private final WeakReference<AudioEncoderBase> mAudioEncoder;
        private static final int MSG_ID_START_ENCODER = 0;
        private static final int MSG_ID_STOP_ENCODER = 1;
        private static final int MSG_ID_BUFFER = 2;

        public AudioEncoderHandler(AudioEncoderBase encoder, Looper looper) {
            super(looper);
            mAudioEncoder = new WeakReference(encoder);
        }

        public void handleMessage(Message message) {
            AudioEncoderBase encoder = null;
            if (mAudioEncoder != null) {
                encoder = (AudioEncoderBase)mAudioEncoder.get();
            }
            if (encoder == null) {
                return;
            }

            switch (message.what) {
                case MSG_ID_START_ENCODER: {
                    encoder.handleStartEncoder();
                    break;
                }
                case MSG_ID_STOP_ENCODER: {
                    encoder.handleStopEncoder();
                    // Quitting ends Looper.loop() in run(), which then clears the handler and
                    // signals the thread waiting in onStopEncoder; later messages are not
                    // processed.
                    Looper.myLooper().quit();
                    break;
                }
                case MSG_ID_BUFFER: {
                    encoder.handleBuffer();
                    break;
                }
                default:
                    break;
            }
        }

        public void startEncoder() {
            sendMessage(this.obtainMessage(MSG_ID_START_ENCODER));
        }

        public void stopEncoder() {
            sendMessage(this.obtainMessage(MSG_ID_STOP_ENCODER));
        }

        public void frame() {
            sendMessage(this.obtainMessage(MSG_ID_BUFFER));
        }
    }

    /**
     * Returns the first encoder, in MediaCodecList order, that lists the AAC MIME type exactly,
     * skipping the one named "OMX.SEC.aac.enc". The loop stops as soon as codecInfo is set; if no
     * codec qualifies, codecInfo stays null and getName throws NullPointerException.
     */
    protected String getEncoderNameIntern() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;

        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean found = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals(MIME_TYPE)) {
                    found = true;
                }
            }

            if (!found) {
                continue;
            }

            if (info.getName().equals("OMX.SEC.aac.enc")) {
                continue;
            }

            codecInfo = info;
        }
        return codecInfo.getName();
    }

    /**
     * Writes a 7-byte ADTS header over the first bytes of packet. The frame-length field is
     * packet.length, so the array must already include those 7 bytes. Example: stereo at 44100 Hz
     * with a 400-byte packet gives byte 2 = (1<<6)+(4<<2) = 0x50, byte 3 = 2<<6 = 0x80, byte 4 =
     * 400>>3 = 50, and byte 5 = 0x1F.
     */
    protected static void addAdtsHeader(byte[] packet, int channels, int frequency) {
        int packetLength = packet.length;

        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // The ADTS profile field stores the object type minus one.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int freqIdx;
        if (frequency == 48000) {
            freqIdx = 3;
        } else if (frequency == 44100) {
            freqIdx = 4;
        } else if (frequency == 32000) {
            freqIdx = 5;
        } else if (frequency == 24000) {
            freqIdx = 6;
        } else if (frequency == 22050) {
            freqIdx = 7;
        } else {
            // Any sample rate other than the five listed is written with index 8.
            freqIdx = 8;
        }

        int chanCfg = channels;
        // Both branches compute the same value; the 3-bit channel configuration is split, with its
        // top bit here and its low two bits in packet[3].
        if (chanCfg == 1) {
            packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2 & 0x3));
        } else {
            packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2 & 0x3));
        }
        packet[3] = (byte) (((chanCfg & 0x3) << 6) + (packetLength >> 11 & 0x03));
        packet[4] = (byte) (packetLength >> 3 & 0xFF);
        // The low five bits here and the top six bits of packet[6] form the 11-bit buffer-fullness
        // field, set to all ones; the last two bits of packet[6] are zero.
        packet[5] = (byte) (((packetLength & 0x7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Sets the Opus flag when any encoder lists "audio/opus"; it never clears the flag.
     */
    static public void initialize() {
        MediaCodecInfo opusEncoder = getEncoderInfoIntern("audio/opus");
        if(opusEncoder != null) {
            AudioSettings.setHaveOpus();
        }
    }

    static protected class AudioBuffer {
        public long pts;        //Presentation Time
        public byte[] buffer;
        public int length;
    }

    /**
     * Case-insensitive, unlike the exact match in getEncoderNameIntern; a null or empty array
     * gives false.
     */
    private static boolean supportsAac(String[] supportedTypes) {
        boolean result = false;

        if(supportedTypes != null && supportedTypes.length > 0) {
            for(int i = 0; i < supportedTypes.length && !result; ++i) {
                result = supportedTypes[i].equalsIgnoreCase(MIME_TYPE);
            }
        }

        return result;
    }
}
