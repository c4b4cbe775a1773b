/*
 * Carries the streaming setup for one mobile channel: per-platform enable flags and URLs, a
 * connection limit, the server address, and the source and target encryption type, key and IV. The
 * JSON constructor lets Gson fill a temporary instance from the object's text, then copies each
 * field across and passes both keys through checkKey. The Parcel constructor and writeToParcel
 * move the same fifteen values in one fixed order, with the three booleans written as single
 * bytes.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.math.BigInteger;

import org.json.JSONObject;

public class EZTVMobileChannelInfo implements Parcelable {

    private int sourceChannelId;
    private boolean iOS_TS_Enabled;
    private boolean iOS_fMP4_Enabled;
    private boolean android_RTSP_Enabled;
    private String rtspUrl;
    private String iOSUrl;
    private String iOSMP4Url;
    private int maxConnections;
    private String serverIP;
    private int source_Encryption_Type;
    private String source_Encryption_Key;
    private String source_Encryption_IV;
    private int target_Encryption_Type;
    private String target_Encryption_Key;
    private String target_Encryption_IV;

    public EZTVMobileChannelInfo(JSONObject jsonChannelInfo, String serverProtocolVersion) {
        Gson gson = new Gson();
        // Gson matches JSON keys to these field names exactly, including case, so a key such as
        // "rtspUrl" must be spelled like the field. Keys absent from the JSON leave that field at
        // null, 0 or false.
        EZTVMobileChannelInfo channelInfo = gson.fromJson(jsonChannelInfo.toString(), EZTVMobileChannelInfo.class);

        this.sourceChannelId = channelInfo.sourceChannelId;
        this.iOS_TS_Enabled = channelInfo.iOS_TS_Enabled;
        this.iOS_fMP4_Enabled = channelInfo.iOS_fMP4_Enabled;
        this.android_RTSP_Enabled = channelInfo.android_RTSP_Enabled;
        this.rtspUrl = channelInfo.rtspUrl;
        this.iOSUrl = channelInfo.iOSUrl;
        this.iOSMP4Url = channelInfo.iOSMP4Url;
        this.maxConnections = channelInfo.maxConnections;
        this.serverIP = channelInfo.serverIP;
        this.source_Encryption_Type = channelInfo.source_Encryption_Type;
        // Only the two keys are rewritten; the IVs are copied unchanged.
        this.source_Encryption_Key = checkKey(channelInfo.source_Encryption_Key);
        this.source_Encryption_IV = channelInfo.source_Encryption_IV;
        this.target_Encryption_Type = channelInfo.target_Encryption_Type;
        this.target_Encryption_Key = checkKey(channelInfo.target_Encryption_Key);
        this.target_Encryption_IV = channelInfo.target_Encryption_IV;
    }

    /**
     * A null or empty key is returned as is. A key made only of hex digits, optionally with a
     * leading minus, is replaced by the hex of its own character bytes, zero-padded to at least 40
     * digits: "1f" has bytes 0x31 0x66 and becomes 36 zeros followed by "3166". A key containing
     * colons never matches the pattern, so it only loses its colons: "AA:BB" becomes "AABB".
     * Longer results are not cut, because %040x sets only a minimum width.
     */
    private String checkKey(String key) {
        if (key != null && key.length() > 0) {
            if (key.matches("-?[0-9a-fA-F]+")) {
                key = String.format("%040x", new BigInteger(1, key.getBytes()));
            }
            key = key.replace(":", "");
        }

        return key;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them; each boolean is one byte,
     * and any non-zero byte counts as true.
     */
    protected EZTVMobileChannelInfo(Parcel in) {
        this.sourceChannelId = in.readInt();
        this.iOS_TS_Enabled = in.readByte() != 0;
        this.iOS_fMP4_Enabled = in.readByte() != 0;
        this.android_RTSP_Enabled = in.readByte() != 0;
        this.rtspUrl = in.readString();
        this.iOSUrl = in.readString();
        this.iOSMP4Url = in.readString();
        this.maxConnections = in.readInt();
        this.serverIP = in.readString();
        this.source_Encryption_Type = in.readInt();
        this.source_Encryption_Key = in.readString();
        this.source_Encryption_IV = in.readString();
        this.target_Encryption_Type = in.readInt();
        this.target_Encryption_Key = in.readString();
        this.target_Encryption_IV = in.readString();
    }

    /**
     * Adding or moving a field here needs the same change in the Parcel constructor, or every
     * later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sourceChannelId);
        dest.writeByte(this.iOS_TS_Enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.iOS_fMP4_Enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.android_RTSP_Enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.rtspUrl);
        dest.writeString(this.iOSUrl);
        dest.writeString(this.iOSMP4Url);
        dest.writeInt(this.maxConnections);
        dest.writeString(this.serverIP);
        dest.writeInt(this.source_Encryption_Type);
        dest.writeString(this.source_Encryption_Key);
        dest.writeString(this.source_Encryption_IV);
        dest.writeInt(this.target_Encryption_Type);
        dest.writeString(this.target_Encryption_Key);
        dest.writeString(this.target_Encryption_IV);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EZTVMobileChannelInfo> CREATOR = new Parcelable.Creator<EZTVMobileChannelInfo>() {
        @Override
        public EZTVMobileChannelInfo createFromParcel(Parcel source) {
            return new EZTVMobileChannelInfo(source);
        }

        @Override
        public EZTVMobileChannelInfo[] newArray(int size) {
            return new EZTVMobileChannelInfo[size];
        }
    };

    public String getRtspUrl() {
        return this.rtspUrl;
    }

    public String getServerIP() {
        return this.serverIP;
    }

    public int getSourceChannelId() {
        return this.sourceChannelId;
    }

    public String getSource_Encryption_IV() {
        return this.source_Encryption_IV;
    }

    public String getSource_Encryption_Key() {
        return this.source_Encryption_Key;
    }

    public int getSource_Encryption_Type() {
        return this.source_Encryption_Type;
    }

    public String getTarget_Encryption_IV() {
        return this.target_Encryption_IV;
    }

    public String getTarget_Encryption_Key() {
        return this.target_Encryption_Key;
    }

    public int getTarget_Encryption_Type() {
        return this.target_Encryption_Type;
    }

    public String getiOSMP4Url() {
        return this.iOSMP4Url;
    }

    public String getiOSUrl() {
        return this.iOSUrl;
    }

    public boolean isAndroid_RTSP_Enabled() {
        return this.android_RTSP_Enabled;
    }

    public boolean isiOS_TS_Enabled() {
        return this.iOS_TS_Enabled;
    }

    public boolean isiOS_fMP4_Enabled() {
        return this.iOS_fMP4_Enabled;
    }
}
