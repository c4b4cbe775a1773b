/*
 * Turns one channel entry from server JSON into a playable channel description: a stream URL, a
 * ChannelType, encryption settings and status flags. The two public constructors read two
 * different key layouts, and each field falls back to its own default when its key is missing, so
 * one bad key never aborts the whole parse. Instances move between Android components as
 * Parcelables, so writeToParcel and the private Parcel constructor must write and read the same
 * fields in the same order. compareTo sorts channels by number, highest first.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.dramevex.EZTVCommunicator.enums.EZTVRecordingState;
import com.dramevex.EZTVCommunicator.enums.EZTVSecurityClearance;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZTVChannel implements Parcelable, Comparable<EZTVChannel> {
    private static final String TAG = EZTVChannel.class.getSimpleName();

    /**
     * Read from "__type" only by the one-argument constructor; the v1 constructor sets it to "".
     */
    private String m__Type;
    private long mNumber;
    private String mName = "";
    private String mIp;
    private String mPort;
    private String mDescription;
    private ArrayList<String> mCategories;
    private String mType;
    private String mDevice;
    private String mUrl;
    private EncryptionType mEncType;
    /**
     * Holds the key after normalisation: hex digits without colons in the v1 layout, or the
     * scrambled Base64-decoded value in the other layout.
     */
    private String mEncKey;
    private int mId;
    private boolean mDynamic;
    private int mEncoderId;
    private boolean mEnabled;
    private boolean mDeleted;
    private EZTVRecordingState mRecordingState;
    private boolean mRecordable;
    private boolean mHasRecording;
    private EZTVSecurityClearance mSecurityClearance;
    private EZTVMobileChannelInfo mMobileChannelsInformation;
    /**
     * Starts as "" and is reset to "" if JSON yields null, so getLastUpdate never returns null
     * after the v1 constructor.
     */
    private String mLastUpdate = "";
    /**
     * Only the v1 "Mobile" branch and the Parcel constructor assign it; after the one-argument
     * constructor it is null.
     */
    private String mIosUrl;
    /**
     * Stays null when the v1 constructor meets an unrecognised type string; the one-argument
     * constructor always assigns a value.
     */
    private ChannelType channelType = null;

    /**
     * The type of the channel.
     */
    public enum ChannelType {
        /**
         * Within this class only the two UDP prefixes are used to build URLs; every other type
         * takes its URL straight from JSON.
         */
        UDP_TS_IPV4("udp://"),
        UDP_TS_IPV6("udp://"),
        URL_WEB("http://"),
        URL_VIDEO("http://"),
        RTP("rtp://"),
        RTSP("rtsp://"),
        MOBILE("rtsp://"),
        DYNAMIC("rtsp://");
        private final String prefix;

        ChannelType(String aPrefix) {
            prefix = aPrefix;
        }

        public String getPrefix() { return prefix;}
    }

    /**
     * Does nothing for any version string other than "v1", so fields keep their Java defaults
     * except the ones given initial values above; a null aApiVersion throws NullPointerException.
     */
    public EZTVChannel(JSONObject channel, String aApiVersion) {
        if (aApiVersion.equals("v1")) {
            mDevice = "";
            mEncKey = "";
            m__Type = "";
            mIosUrl = "";
            try {
                mNumber = channel.getLong("number");
            } catch (JSONException e) {
                mNumber = -1;
            }

            try {
                mName = channel.getString("name");
            } catch (JSONException e) {
                mName = "";
            }

            try {
                mIp = channel.getString("iPAddress");
            } catch (JSONException e) {
                mIp = "";
            }

            try {
                mPort = channel.getString("port");
            } catch (JSONException e) {
                mPort = "";
            }

            try {
                mDescription = channel.getString("description");
            } catch (JSONException e) {
                mDescription = "";
            }

            // Only groups flagged "isLinked" add their "parentName". If an entry fails midway, the
            // categories read before it are kept and the rest are skipped.
            mCategories =  new ArrayList<>();
            try {
                JSONArray contentGroupLinks = channel.getJSONArray("contentGroupLinks");
                if (contentGroupLinks != null) {
                    for (int i = 0; i < contentGroupLinks.length(); ++i) {
                        JSONObject group = contentGroupLinks.getJSONObject(i);
                        if (group.getBoolean("isLinked")) {
                            mCategories.add(group.getString("parentName"));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse contentGroupLinks for " + mName);
            }

            try {
                mType = channel.getString("type");
                if (mType.equalsIgnoreCase("IPV4")) {
                    channelType = ChannelType.UDP_TS_IPV4;
                    mUrl = channelType.getPrefix() + mIp + ":" + mPort;
                } else if (mType.equalsIgnoreCase("IPV6")) {
                    channelType = ChannelType.UDP_TS_IPV6;
                    mUrl = channelType.getPrefix() + "[" + mIp + "]:" + mPort;
                } else if (mType.equalsIgnoreCase("RTP")) {
                    // An "RTP" type whose address does not start with "rtp" is classed as RTSP;
                    // either way the address itself is the URL.
                    if (mIp.startsWith("rtp")) {
                        channelType = ChannelType.RTP;
                        mUrl = mIp;
                    } else {
                        channelType = ChannelType.RTSP;
                        mUrl = mIp;
                    }
                } else if (mType.equalsIgnoreCase("Mobile")) {
                    channelType = ChannelType.MOBILE;
                    // If "rtspUrl" is missing, mUrl stays null and "iOSUrl" is never read; if only
                    // "iOSUrl" is missing, mIosUrl keeps its "".
                    try {
                        mUrl = channel.getString("rtspUrl");
                        mIosUrl = channel.getString("iOSUrl");
                    } catch (JSONException ignore) {
                    }
                } else if (mType.equals("URLW")) {
                    channelType = ChannelType.URL_WEB;
                    mUrl = mIp;
                } else if (mType.equals("URLV")) {
                    channelType = ChannelType.URL_VIDEO;
                    mUrl = mIp;
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to parse channel. " + e + " channel:" + channel);
                mType = "";
                mUrl = "";
            }

            // The key is read before the encryption type, so a missing "encryptionType" throws
            // after mEncKey has been set, and the catch below then overwrites it with "".
            try {
                String keyType = channel.getString("encryptionKeyType");
                String key = channel.getString("encryptionKey");
                // A literal "null" string from the server counts as no key.
                if ((key == null) || "null".equals(key)) {
                    key = "";
                }
                // Non-hex keys become hex digits of their raw bytes, zero-padded to at least 40
                // digits. For example, "AB" has bytes 0x41 0x42, and BigInteger(1, …) reads them
                // as positive 16706, which formats as 36 zeros followed by "4142".
                if (!keyType.equals("Hex") && !key.isEmpty()) {
                    BigInteger bi = new BigInteger(1, key.getBytes());
                    key = String.format("%040x", bi);
                }
                // Removes separators from colon-delimited hex keys, so "01:02" becomes "0102".
                mEncKey = key.replace(":", "");

                mEncType = EncryptionType.AES_CBC_128BIT_PC_STB;
                String type = channel.getString("encryptionType");
                if (type.equals("bit128")) {
                    mEncType = EncryptionType.AES_CBC_128BIT_PC;
                } else if (type.equals("bit128stb")) {
                    mEncType = EncryptionType.AES_CBC_128BIT_PC_STB;
                } else if (type.equals("bit256")) {
                    mEncType = EncryptionType.AES_CBC_256BIT;
                } else if (type.equals("bit256stb")) {
                    mEncType = EncryptionType.AES_CBC_256BIT_PC_STB;
                } else {
                    mEncType = EncryptionType.UNENCRYPTED;
                }
            } catch (JSONException e) {
                mEncType = EncryptionType.UNENCRYPTED;
                mEncKey = "";
            }

            try {
                mId = channel.getInt("id");
            } catch (JSONException e) {
                mId = -1;
            }

            try {
                mDynamic = channel.getBoolean("dynamic");
            } catch (JSONException e) {
                mDynamic = false;
            }

            try {
                mEncoderId = channel.getInt("encoderId");
            } catch (JSONException e) {
                mEncoderId = -1;
            }

            try {
                mEnabled = channel.getBoolean("enabled");
            } catch (JSONException e) {
                mEnabled = false;
            }

            try {
                mDeleted = channel.getBoolean("deleted");
            } catch (JSONException e) {
                mDeleted = false;
            }

            try {
                // Falls back to UNKNOWN only when the key is missing; otherwise the string goes to
                // fromTypeString as is.
                mRecordingState = EZTVRecordingState.fromTypeString(channel.getString("recordingState"));
            } catch (JSONException e) {
                mRecordingState = EZTVRecordingState.UNKNOWN;
            }

            try {
                mRecordable = channel.getBoolean("recordable");
            } catch (JSONException e) {
                mRecordable = false;
            }

            try {
                mHasRecording = channel.getBoolean("hasRecording");
            } catch (JSONException e) {
                mHasRecording = false;
            }
            try {
                mLastUpdate = channel.getString("lastUpdate");
            } catch (JSONException ignore) {

            }
            if (mLastUpdate == null) {
                mLastUpdate = "";
            }
            try {
                mSecurityClearance = EZTVSecurityClearance.fromTypeString(channel.getString("securityClearance"));
            } catch (JSONException e) {
                mSecurityClearance = EZTVSecurityClearance.UNKNOWN;
            }
            try {
                // Mobile information is parsed only when the key holds a JSON object; otherwise
                // the field is null.
                JSONObject json = channel.getJSONObject("mobileChannelsInformation");
                mMobileChannelsInformation = new EZTVMobileChannelInfo(json, aApiVersion);
            } catch (JSONException ignore) {
                mMobileChannelsInformation = null;
            }
        }
    }

    /**
     * Reads the other key layout ("ip", "url", an integer "encType", "encKey"). Missing keys leave
     * Java defaults, so mNumber and mId become 0 here, whereas the v1 constructor uses -1. Flags
     * such as enabled or recordable are never set and stay false.
     */
    public EZTVChannel(JSONObject channel) {
        try {
            m__Type = channel.getString("__type");
        } catch (JSONException ignore) {
        }

        try {
            mNumber = channel.getLong("number");
        } catch (JSONException ignore) {
        }

        try {
            mName = channel.getString("name");
        } catch (JSONException ignore) {
        }

        try {
            mIp = channel.getString("ip");
        } catch (JSONException ignore) {
        }

        try {
            mPort = channel.getString("port");
        } catch (JSONException ignore) {
        }

        try {
            mDescription = channel.getString("description");
        } catch (JSONException ignore) {
        }

        try {
            // The list is created before the lookup, so mCategories is non-null even when
            // "categories" is absent.
            mCategories =  new ArrayList<>();
            JSONArray array = channel.getJSONArray("categories");
            for (int i = 0; i < array.length(); ++i) {
                String category = array.getJSONObject(i).getString("category");
                mCategories.add(category);
            }
        } catch (JSONException ignore) {
        }

        try {
            mType = channel.getString("type");
        } catch (JSONException ignore) {
            // An empty default keeps the equals calls below from throwing when "type" is missing.
            mType = "";
        }

        try {
            mDevice = channel.getString("device");
        } catch (JSONException ignore) {
        }

        try {
            mUrl = channel.getString("url");
        } catch (JSONException ignore) {
        }

        try {
            int type = channel.getInt("encType");
            mEncType = EncryptionType.getEncryptionType(type);
        } catch (JSONException ignore) {
            mEncType = EncryptionType.UNENCRYPTED;
        }

        // The raw "encKey" is URL-safe Base64-decoded and passed to EncKey.scramble; if either
        // step throws, the undecoded string stays in mEncKey.
        try {
            mEncKey = channel.getString("encKey");
            try {
                byte[] key = Base64.decode(mEncKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                new EncKey();
                mEncKey = EncKey.scramble(new String(key), false);
            } catch (Exception ignore) {
            }
        } catch (JSONException ignore) {
        }

        try {
            mId = channel.getInt("id");
        } catch (JSONException ignore) {
        }

        mRecordingState = EZTVRecordingState.UNKNOWN;
        mSecurityClearance = EZTVSecurityClearance.UNKNOWN;

        if (mType.equals("udp")) {
            mUrl = "udp://"+ mIp +":"+ mPort;
        } else if (mType.equals("rtsp") || mType.equals("url") || mType.equals("5")) {
            mUrl = mIp;
        }

        // Matches case-insensitively, except for "url". Every other value, including "udp" and "",
        // falls through to UDP_TS_IPV4.
        if (mType.equalsIgnoreCase("dynamic")) {
            channelType = ChannelType.DYNAMIC;
        } else if (mType.equalsIgnoreCase("rtsp")) {
            channelType = ChannelType.RTSP;
        } else if (mType.equalsIgnoreCase("rtp")) {
            channelType = ChannelType.RTP;
        } else if (mType.equalsIgnoreCase("5")) {
            channelType = ChannelType.DYNAMIC;
        } else if (mType.equals("url")) {
            channelType = ChannelType.URL_VIDEO;
        } else {
            channelType = ChannelType.UDP_TS_IPV4;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Enum names are restored with
     * valueOf, which throws if a name is not a constant of the enum.
     */
    private EZTVChannel(Parcel in) {
        m__Type = in.readString();
        mNumber = in.readLong();
        mName = in.readString();
        mIp = in.readString();
        mPort = in.readString();
        mDescription = in.readString();

        // Categories come back as an Object array and are cast to String one by one.
        Object categories[] = in.readArray(null);
        mCategories = new ArrayList<>(categories.length);
        for (int i = 0; i < categories.length; ++i) {
            mCategories.add(i, (String)categories[i]);
        }

        mType = in.readString();
        mDevice = in.readString();
        mUrl = in.readString();
        mIosUrl = in.readString();
        mEncType = EncryptionType.getEncryptionType(in.readInt());
        mEncKey = in.readString();
        mId = in.readInt();
        mDynamic = in.readByte() != 0;
        mEncoderId = in.readInt();
        mEnabled = in.readByte() != 0;
        mDeleted = in.readByte() != 0;
        mRecordingState = EZTVRecordingState.valueOf(in.readString());
        mRecordable = in.readByte() != 0;
        mHasRecording = in.readByte() != 0;
        mLastUpdate = in.readString();
        mSecurityClearance = EZTVSecurityClearance.valueOf(in.readString());
        mMobileChannelsInformation = (EZTVMobileChannelInfo) in.readParcelable(EZTVMobileChannelInfo.class.getClassLoader());
        // A null string stands for a null channelType, matching the writer.
        String type = in.readString();
        channelType = type == null ? null : ChannelType.valueOf(type);
    }

    public static final Creator<EZTVChannel> CREATOR = new Creator<EZTVChannel>() {
        @Override
        public EZTVChannel createFromParcel(Parcel in) {
            return new EZTVChannel(in);
        }

        @Override
        public EZTVChannel[] newArray(int size) {
            return new EZTVChannel[size];
        }
    };

    public String getSslUrl() {
        if (mUrl != null && mUrl.startsWith("https://")) {
            return mUrl;
        }
        if (mIosUrl != null && mIosUrl.startsWith("https://")) {
            return mIosUrl;
        }
        return null;
    }

    @Override
    public String toString() {
        // Covers only identity, address and encryption fields; flags, recording state and the
        // mobile info are left out.
        return "EZTVChannel{" +
                "Type='" + m__Type + '\'' +
                ", Number=" + mNumber +
                ", Name='" + mName + '\'' +
                ", Ip='" + mIp + '\'' +
                ", Port='" + mPort + '\'' +
                ", Description='" + mDescription + '\'' +
                ", Categories=" + mCategories +
                ", Type='" + mType + '\'' +
                ", Device='" + mDevice + '\'' +
                ", Url='" + mUrl + '\'' +
                ", EncType=" + mEncType +
                ", EncKey='" + mEncKey + '\'' +
                ", Id=" + mId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs mCategories, mEncType, mRecordingState and mSecurityClearance to be non-null,
        // since each is dereferenced here. Any field added must be written and read at the same
        // position in both methods.
        dest.writeString(m__Type);
        dest.writeLong(mNumber);
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeString(mPort);
        dest.writeString(mDescription);
        dest.writeArray(mCategories.toArray());
        dest.writeString(mType);
        dest.writeString(mDevice);
        dest.writeString(mUrl);
        dest.writeString(mIosUrl);
        dest.writeInt(mEncType.getEncryptionValue());
        dest.writeString(mEncKey);
        dest.writeInt(mId);
        dest.writeByte((byte) (mDynamic ? 1 : 0));
        dest.writeInt(mEncoderId);
        dest.writeByte((byte) (mEnabled ? 1 : 0));
        dest.writeByte((byte) (mDeleted ? 1 : 0));
        dest.writeString(mRecordingState.name());
        dest.writeByte((byte) (mRecordable ? 1 : 0));
        dest.writeByte((byte) (mHasRecording ? 1 : 0));
        dest.writeString(mLastUpdate);
        dest.writeString(mSecurityClearance.name());
        dest.writeParcelable(mMobileChannelsInformation, flags);
        dest.writeString(channelType == null ? null : channelType.name());
    }

    @Override
    public int compareTo(EZTVChannel aEZTVChannel) {
        // Sorts in descending order: for numbers 5 and 3, 5.compareTo(3) returns -1, so channel 5
        // comes first. Equal numbers return 0.
        long l1 = getNumber();
        long l2 = aEZTVChannel.getNumber();
        if (l1 > l2)
            return -1;
        return l1 != l2 ? 1 : 0;
    }

    public void addCategory(String aCategory) {
        // Creates the list lazily and skips values already present, using String equality.
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
        if (!mCategories.contains(aCategory)) {
            mCategories.add(aCategory);
        }
    }

    public ArrayList<String> getCategories() {
        // Returns the field itself, so changes callers make to the list change this channel.
        return mCategories;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getDescription() {
        return mDescription;
    }

    @Deprecated
    public String getDevice() {
        return mDevice;
    }

    /**
     * Returns a fixed initialization vector.
     *
     * @return String.
     */
    public String getEncIV() {
        // The same constant is returned for every channel, whatever mEncType or mEncKey hold.
        return "6162636465666768696A6B6C6D6E6F70";
    }

    public String getEncKey() {
        return mEncKey;
    }

    public EncryptionType getEncType() {
        return mEncType;
    }

    public int getEncoderId() {
        return mEncoderId;
    }

    public int getId() {
        return mId;
    }

    public String getIp() {
        return mIp;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public EZTVMobileChannelInfo getMobileChannelsInformation() {
        return mMobileChannelsInformation;
    }

    public String getName() {
        return mName;
    }

    public long getNumber() {
        // -1 after the v1 constructor when "number" is missing, 0 after the one-argument
        // constructor.
        return mNumber;
    }

    public String getPort() {
        return mPort;
    }

    public EZTVRecordingState getRecordingState() {
        return mRecordingState;
    }

    public EZTVSecurityClearance getSecurityClearance() {
        // The one-argument constructor always sets UNKNOWN; only v1 JSON or a parcel carries a
        // real value.
        return mSecurityClearance;
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        // May be null (for example a v1 Mobile channel without "rtspUrl") or "".
        return mUrl;
    }

    public String get__Type() {
        return m__Type;
    }

    public boolean hasRecording() {
        // This and the flag getters below are false after the one-argument constructor, which
        // never reads those keys.
        return mHasRecording;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isDynamic() {
        return mDynamic;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isRecordable() {
        return mRecordable;
    }
}
