package com.dramevex.EZTVCommunicator.util;

import org.json.JSONObject;

/**
 * One emergency message of the server: whether the emergency is on, and the stream to show with
 * its name and description. Keys and encryption names are those of the server's channels.
 * <pre>
 * {"emergencyOn":true, "type":"UDP", "ip":"239.1.1.1", "port":1234, "url":"",
 *  "encryptionType":"bit128", "encryptionKey":"...", "name":"...", "description":"..."}
 * </pre>
 */
public class EZTVEmergency {

    /**
     * UDP and RTP streams are played from ip and port, the others from url.
     */
    public enum EmergencyType {
        UDP, RTP, URL
    }

    /**
     * The server's encryption names with the codes the player takes.
     */
    public enum EmergencyEncryptionType {
        UNENCRYPTED("", 0),
        AES_CBC_128BIT_PC("bit128", 16),
        AES_CBC_128BIT_PC_STB("bit128stb", 20),
        AES_CBC_256BIT("bit256", 32),
        AES_CBC_256BIT_PC_STB("bit256stb", 36);

        private final String mName;
        private final int mValue;

        EmergencyEncryptionType(String name, int value) {
            mName = name;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        static EmergencyEncryptionType fromName(String name) {
            for (EmergencyEncryptionType type : values()) {
                if (type.mName.equals(name)) {
                    return type;
                }
            }
            return UNENCRYPTED;
        }
    }

    private final boolean mEmergencyOn;
    private final EmergencyType mType;
    private final String mIp;
    private final int mPort;
    private final String mUrl;
    private final EmergencyEncryptionType mEncryptionType;
    private final String mEncryptionKey;
    private final String mName;
    private final String mDescription;

    public EZTVEmergency(JSONObject json) {
        mEmergencyOn = json.optBoolean("emergencyOn");
        String type = json.optString("type");
        mType = type.equalsIgnoreCase("UDP") ? EmergencyType.UDP
                : type.equalsIgnoreCase("RTP") ? EmergencyType.RTP : EmergencyType.URL;
        mIp = json.optString("ip");
        mPort = json.optInt("port", -1);
        mUrl = json.optString("url");
        mEncryptionType = EmergencyEncryptionType.fromName(json.optString("encryptionType"));
        mEncryptionKey = json.isNull("encryptionKey") ? null : json.optString("encryptionKey");
        mName = json.optString("name");
        mDescription = json.optString("description");
    }

    @Override
    public String toString() {
        return "EZTVEmergency{on=" + mEmergencyOn + ", type=" + mType + ", ip=" + mIp + ", port=" + mPort
                + ", url=" + mUrl + ", name=" + mName + "}";
    }

    public boolean isEmergencyOn() {
        return mEmergencyOn;
    }

    public EmergencyType getType() {
        return mType;
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }

    public String getUrl() {
        return mUrl;
    }

    public EmergencyEncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    public String getEncryptionKey() {
        return mEncryptionKey;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }
}
