/*
 * Parses one SAP announcement or deletion from raw datagram bytes into channel, source and stream
 * details, and carries the result between Android components as a Parcelable. The byte-array
 * constructor reads the 8-byte header, then the payload type, then the SDP body. jsdp parses that
 * body to fill the channel name, stream address, port and originator. An unsupported feature or a
 * bad body ends construction with SAPPacketCreationException. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order.
 */
package com.dramevex.sappacketmanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

import net.sourceforge.jsdp.SDPFactory;
import net.sourceforge.jsdp.SDPParseException;
import net.sourceforge.jsdp.SessionDescription;

public class EZTVSAPPacket implements Parcelable {

    private final boolean ENABLE_LOG = false;
    public final String TAG = EZTVSAPPacket.class.getName();

    private String mChannelName = "";
    private int mSapId = -1;
    private String mSourceAddress = "";
    private String mStreamAddress = "";
    private int mStreamPort = -1;

    /**
     * Milliseconds since the epoch, set when the object is built from bytes; setAnnouncementTime
     * can change it later.
     */
    private long mAnnouncementTime;

    private short mVersion;
    private short mAddressType;
    private short mMessageType;
    private short mEncryption;
    private short mCompressed;
    private short mAuthenticationLength;

    /**
     * A 16-bit id taken from header bytes 2 and 3, and also exposed as mSapId.
     */
    private int mMessageIdentifierHash;
    private String mOriginatingSource;
    private String mPayloadType;
    private String mSDPString;
    private String mOriginator;

    private static final short ENCRYPTION_UNENCRYPTED = 0;
    private static final short ENCRYPTION_ENCRYPTED = 1;

    private static final short COMPRESSION_UNCOMPRESSED = 0;
    private static final short COMPRESSION_COMPRESSED = 1;

    private static final short ADDRESS_TYPE_IPV4 = 0;
    private static final short ADDRESS_TYPE_IPV6 = 1;

    protected static final short MESSAGE_TYPE_ANNOUNCEMENT = 0;
    protected static final short MESSAGE_TYPE_DELETION = 1;

    private EZTVSAPPacket(Parcel in) {
        mChannelName = in.readString();
        mSapId = in.readInt();
        mSourceAddress = in.readString();
        mStreamAddress = in.readString();
        mStreamPort = in.readInt();
        mAnnouncementTime = in.readLong();
        // Short header fields travel through the Parcel as ints and are narrowed back here.
        mVersion = (short) in.readInt();
        mAddressType = (short) in.readInt();
        mMessageType = (short) in.readInt();
        mEncryption = (short) in.readInt();
        mCompressed = (short) in.readInt();
        mAuthenticationLength = (short) in.readInt();
        mMessageIdentifierHash = in.readInt();
        mOriginatingSource = in.readString();
        mPayloadType = in.readString();
        mSDPString = in.readString();
        mOriginator = in.readString();

    }

    public static final Creator<EZTVSAPPacket> CREATOR = new Creator<EZTVSAPPacket>() {
        @Override
        public EZTVSAPPacket createFromParcel(Parcel in) {
            return new EZTVSAPPacket(in);
        }

        @Override
        public EZTVSAPPacket[] newArray(int size) {
            return new EZTVSAPPacket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the Parcel constructor field for field, or every later field is
        // read into the wrong member.
        parcel.writeString(mChannelName);
        parcel.writeInt(mSapId);
        parcel.writeString(mSourceAddress);
        parcel.writeString(mStreamAddress);
        parcel.writeInt(mStreamPort);
        parcel.writeLong(mAnnouncementTime);
        parcel.writeInt(mVersion);
        parcel.writeInt(mAddressType);
        parcel.writeInt(mMessageType);
        parcel.writeInt(mEncryption);
        parcel.writeInt(mCompressed);
        parcel.writeInt(mAuthenticationLength);
        parcel.writeInt(mMessageIdentifierHash);
        parcel.writeString(mOriginatingSource);
        parcel.writeString(mPayloadType);
        parcel.writeString(mSDPString);
        parcel.writeString(mOriginator);
    }

    protected EZTVSAPPacket(byte[] data) throws SAPPacketCreationException {

        // set today's date
        mAnnouncementTime = new Date().getTime();

        // Fewer than 8 bytes cannot hold the flags, the authentication length, the id and an IPv4
        // source.
        if (data.length < 8) {
            throw new SAPPacketCreationException(
                    "Data does not contain complete SAP header!");
        }

        // For example, 0x20 gives version 1, IPv4, an announcement, unencrypted and uncompressed;
        // 0x24 is the same but a deletion.
        byte b = data[0];
        // C->0000 0001
        this.mCompressed = (short) (((short) (b & 0X01)) >> 0);
        if (this.mCompressed == COMPRESSION_COMPRESSED) {
            throw new SAPPacketCreationException(
                    "Compression bit set to 1 but compression is not implemented.");
        }

        // V->0010 0000 -> & 0xE0 -> >> 5
        this.mVersion = (short) (((short) (b & 0XE0)) >> 5);
        // A->0001 0000 ->& 0X10 -> >> 4
        this.mAddressType = (short) (((short) (b & 0X10)) >> 4);
        // R->0000 1000
        // M->0000 0100 -> & 0X04 -> >> 2
        this.mMessageType = (short) (((short) (b & 0X04)) >> 2);
        // T->0000 0010
        this.mEncryption = (short) (((short) (b & 0X02)) >> 1);
        if (this.mEncryption == ENCRYPTION_ENCRYPTED) {
            throw new SAPPacketCreationException(
                    "Encryption bit set to 1 but enctyption is not implemented.");
        }

        b = data[1];
        // All 8 bits of byte 1 are read as the authentication length.
        this.mAuthenticationLength = (short) ((short) (b & 0XFF) >> 0);

        if (this.mAuthenticationLength > 0) {
            throw new SAPPacketCreationException(
                    "Authentication Length > 0 but authentiction is not implemented.");
        }
        // Java bytes are signed, so each is masked with 0xFF before the two are combined
        // big-endian; 0x12 and 0x34 give 4660.
        this.mMessageIdentifierHash = (data[2] & 0XFF) << 8
                | (data[3] & 0XFF);
        this.mSapId = this.mMessageIdentifierHash;

        if (this.mAddressType != ADDRESS_TYPE_IPV4) {
            throw new SAPPacketCreationException("ipv6 not yet implemented.");
        }
        this.mOriginatingSource = (data[4] & 0XFF) + "."
                + (data[5] & 0XFF) + "." + (data[6] & 0XFF) + "."
                + (data[7] & 0XFF);
        this.mSourceAddress = this.mOriginatingSource;

        int offset = 8;

        int nullIndex = 0;

        StringBuffer payloadTypeBuffer = new StringBuffer();

        // true when the payload type field is omitted and the SDP starts right after the header
        boolean payloadTypeOmitted = false;

        // Collects the payload type up to its terminating zero byte, or up to the end of the data
        // if there is none.
        do {
            if (offset + nullIndex < data.length) {
                char nextByte = (char) data[offset + nullIndex];
                if (nextByte != 0) {
                    payloadTypeBuffer.append(nextByte);
                    // If the first three bytes after the header are "v=0", the SDP starts at byte
                    // 8 with no payload type. nullIndex is reset so that the offset stays at 8.
                    if ((offset + nullIndex == 10)
                            && payloadTypeBuffer.toString().equals("v=0")) {
                        payloadTypeOmitted = true;
                        nullIndex = 0;
                        break;
                    }
                    nullIndex++;
                } else {
                    // The zero byte is counted so that the offset moves past it: "application/sdp"
                    // and its zero move the offset from 8 to 24.
                    nullIndex++;
                    break;
                }
            } else {
                break;
            }
        } while (true);

        if (payloadTypeOmitted) {
            this.mPayloadType = "application/sdp";
        } else {
            this.mPayloadType = payloadTypeBuffer.toString();
        }
        // Any other string, including an empty one, is rejected.
        if (!this.mPayloadType.equals("application/sdp")) {
            throw new SAPPacketCreationException(
                    "Only application/sdp as payload type accepted.");
        }
        offset += nullIndex;
        nullIndex = 0;

        // Counts SDP bytes up to the first zero byte or the end of the data, so anything after a
        // zero is ignored.
        for (int i = offset; i < data.length; i++) {
            if (data[i] == 0) {
                logd(this.TAG, "Found 0x00 byte at index: " + i);
                break;
            }
            nullIndex++;
        }

        // The buffer is sized to exactly the counted bytes, so its backing array holds only the
        // SDP text.
        ByteBuffer buf = ByteBuffer.allocate(nullIndex);
        for (int i = offset; i < nullIndex + offset; i++) {
            if (data[i] != 0) {
                buf.put(data[i]);
            }
        }

        // Only announcements are parsed for SDP; deletions get empty strings and port 0.
        if (this.mMessageType == MESSAGE_TYPE_ANNOUNCEMENT) {

            SessionDescription sdp;
            try {
                // The SDP text is decoded as US-ASCII.
                this.mSDPString = new String(buf.array(),
                        Charset.availableCharsets().get("US-ASCII"));

                sdp = SDPFactory.parseSessionDescription(this.mSDPString);

                this.mChannelName = sdp.getSessionName().getValue();
                // With no media descriptions, the stream address stays empty and the port stays
                // -1.
                if (sdp.getMediaDescriptions().length > 0) {
                    // Uses the first media's own connection line if it has one, otherwise the
                    // session-level connection.
                    this.mStreamAddress = (sdp.getMediaDescriptions()[0].getConnection() != null
                            ? sdp.getMediaDescriptions()[0].getConnection()
                            : sdp.getConnection()).getAddress();
                    this.mStreamPort = sdp.getMediaDescriptions()[0].getMedia()
                            .getPort();
                    // The first media must name exactly "UDP" as its protocol.
                    if (!sdp.getMediaDescriptions()[0].getMedia().getProtocol()
                            .equals("UDP")) {
                        throw new SAPPacketCreationException(
                                "Media session in SDP is not UDP: "
                                        + mSDPString);
                    }
                }
                this.mOriginator = sdp.getOrigin().getUser();

            } catch (SDPParseException e) {
                throw new SAPPacketCreationException("SDP was not valid: "
                        + mSDPString);
            } catch (Exception e) {
                throw new SAPPacketCreationException(
                        "An unknown SAP packet creation error occurred.");
            }
        } else {
            this.mSDPString = "";
            this.mChannelName = "";
            this.mStreamAddress = "";
            this.mStreamPort = 0;
            this.mOriginator = "";
        }
    }

    @Override
    public String toString() {
        return "\nEZTVSAPPacket" +
                " sessionName: " + mChannelName +
                " id: " + mSapId +
                " sourceAddress: " + mSourceAddress +
                " streamAddress: " + mStreamAddress +
                " streamPort: " + mStreamPort +
                " last discovered: " + mAnnouncementTime;
    }

    private void logd(String tag, String message) {
        // ENABLE_LOG is a constant false, so logd writes nothing as built.
        if (ENABLE_LOG) {
            Log.d(tag, message);
        }
    }

    public long getAnnouncementTime() {
        return mAnnouncementTime;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public short getMessageType() {
        return mMessageType;
    }

    public String getOriginator() {
        return mOriginator;
    }

    public int getSapId() {
        return mSapId;
    }

    public String getSourceAddress() {
        return mSourceAddress;
    }

    public String getStreamAddress() {
        return mStreamAddress;
    }

    public int getStreamPort() {
        return mStreamPort;
    }

    public void setAnnouncementTime(long mAnnouncementTime) {
        this.mAnnouncementTime = mAnnouncementTime;
    }

    /**
     * The class is inner and non-static, so each instance belongs to an enclosing EZTVSAPPacket.
     */
    public class SAPPacketCreationException extends Exception {

        private static final long serialVersionUID = 2114304786366442875L;

        public SAPPacketCreationException() {
            super();
        }

        public SAPPacketCreationException(String detailMessage) {
            super(detailMessage);
        }

        public SAPPacketCreationException(String detailMessage,
                                          Throwable throwable) {
            super(detailMessage, throwable);
        }

        public SAPPacketCreationException(Throwable throwable) {
            super(throwable);
        }
    }

}
