/*
 * Holds one content group's identity and its per-kind channel, recording and file counts, read
 * from JSON or built empty through the package-private constructor and setters. The JSON keys use
 * their own casing, such as "rTPChannelsCount" and "uDPChannelsCount". Instances cross Android
 * component boundaries as Parcelables, with writeToParcel and the Parcel constructor sharing one
 * field order, and they sort by name.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EZTVContentGroup implements Parcelable, Comparable<EZTVContentGroup> {
    private String mAuthorization;
    private int mChannelsCount;
    private String mClusterId;
    private String mContentGroupId;
    private int mMobileChannelsCount;
    private String mName;
    private int mOtherChannelsCount;
    private int mRTPChannelsCount;
    private int mRTSPChannelsCount;
    private int mRecordingsCount;
    private int mUDPChannelsCount;
    private int mUrlVideoChannelsCount;
    private int mUrlWebChannelsCount;
    private int mVODFilesCount;
    private int mHttpsChannelsCount;
    private int mMulticastChannelsCount;

    /**
     * Each key is read on its own, so a missing or mistyped key leaves just that field at 0 or
     * null and parsing goes on. The content group id is read from the "id" key.
     */
    public EZTVContentGroup(JSONObject aContentGroup, String aApiVersion) {
        try {
            mAuthorization = aContentGroup.getString("authorization");
        } catch(JSONException ignore) {
        }

        try {
            mChannelsCount = aContentGroup.getInt("channelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mClusterId = aContentGroup.getString("clusterId");
        } catch(JSONException ignore) {
        }

        try {
            mContentGroupId = aContentGroup.getString("id");
        } catch(JSONException ignore) {
        }

        try {
            mMobileChannelsCount = aContentGroup.getInt("mobileChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mName = aContentGroup.getString("name");
        } catch(JSONException ignore) {
        }

        try {
            mOtherChannelsCount = aContentGroup.getInt("otherChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mRTPChannelsCount = aContentGroup.getInt("rTPChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mRTSPChannelsCount = aContentGroup.getInt("rTSPChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mRecordingsCount = aContentGroup.getInt("recordingsCount");
        } catch(JSONException ignore) {
        }

        try {
            mUDPChannelsCount = aContentGroup.getInt("uDPChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mUrlVideoChannelsCount = aContentGroup.getInt("uRLVideoChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mUrlWebChannelsCount = aContentGroup.getInt("uRLWebChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mVODFilesCount = aContentGroup.getInt("vodFilesCount");
        } catch(JSONException ignore) {
        }

        try {
            mHttpsChannelsCount = aContentGroup.getInt("httpsChannelsCount");
        } catch(JSONException ignore) {
        }

        try {
            mMulticastChannelsCount = aContentGroup.getInt("multicastChannelsCount");
        } catch(JSONException ignore) {
        }
    }

    /**
     * Leaves every count at 0 and every string null. Only name, id, channel, HTTPS, mobile,
     * multicast and VOD counts can be filled in afterwards through the setters.
     */
    EZTVContentGroup() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every value after it.
     */
    private EZTVContentGroup(Parcel in) {
        mAuthorization = in.readString();
        mChannelsCount = in.readInt();
        mClusterId = in.readString();
        mContentGroupId = in.readString();
        mMobileChannelsCount = in.readInt();
        mName = in.readString();
        mOtherChannelsCount = in.readInt();
        mRTPChannelsCount = in.readInt();
        mRTSPChannelsCount = in.readInt();
        mRecordingsCount = in.readInt();
        mUDPChannelsCount = in.readInt();
        mUrlVideoChannelsCount = in.readInt();
        mUrlWebChannelsCount = in.readInt();
        mVODFilesCount = in.readInt();
        mHttpsChannelsCount = in.readInt();
        mMulticastChannelsCount = in.readInt();
    }

    @Override
    public String toString() {
        // Shows only name, id and a few counts.
        return "EZTVContentGroup{" +
                "Name='" + mName + '\'' +
                ", Id=" + mContentGroupId +
                ", ChannelsCount='" + mChannelsCount + '\'' +
                ", AssetCount='" + mVODFilesCount + '\'' +
                ", MobileChannels='" + mMobileChannelsCount + '\'' +
                ", Https='" + mHttpsChannelsCount + '}';
    }

    public static final Creator<EZTVContentGroup> CREATOR = new Creator<EZTVContentGroup>() {
        @Override
        public EZTVContentGroup createFromParcel(Parcel in) {
            return new EZTVContentGroup(in);
        }

        @Override
        public EZTVContentGroup[] newArray(int size) {
            return new EZTVContentGroup[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written before or between ints in a fixed order that the Parcel constructor
        // depends on. Null strings are allowed because writeString and readString carry nulls.
        dest.writeString(mAuthorization);
        dest.writeInt(mChannelsCount);
        dest.writeString(mClusterId);
        dest.writeString(mContentGroupId);
        dest.writeInt(mMobileChannelsCount);
        dest.writeString(mName);
        dest.writeInt(mOtherChannelsCount);
        dest.writeInt(mRTPChannelsCount);
        dest.writeInt(mRTSPChannelsCount);
        dest.writeInt(mRecordingsCount);
        dest.writeInt(mUDPChannelsCount);
        dest.writeInt(mUrlVideoChannelsCount);
        dest.writeInt(mUrlWebChannelsCount);
        dest.writeInt(mVODFilesCount);
        dest.writeInt(mHttpsChannelsCount);
        dest.writeInt(mMulticastChannelsCount);
    }

    @Override
    public int compareTo(EZTVContentGroup aEZTVContentGroup) {
        // Case-sensitive natural order, unlike EZTVConfig. Both names must be non-null, but mName
        // stays null when JSON lacks "name" or an empty instance was never given one.
        return getName().compareTo(aEZTVContentGroup.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAuthorization() {
        return mAuthorization;
    }

    public int getChannelsCount() {
        return mChannelsCount;
    }

    public String getClusterId() {
        return mClusterId;
    }

    public String getContentGroupId() {
        // Comes from the JSON "id" key or from setContentGroupId.
        return mContentGroupId;
    }

    public int getHttpsChannelsCount() {
        return mHttpsChannelsCount;
    }

    public int getMobileChannelsCount() {
        return mMobileChannelsCount;
    }

    public int getMulticastChannelsCount() {
        return mMulticastChannelsCount;
    }

    public String getName() {
        return mName;
    }

    public int getOtherChannelsCount() {
        return mOtherChannelsCount;
    }

    public int getRTPChannelsCount() {
        return mRTPChannelsCount;
    }

    public int getRTSPChannelsCount() {
        return mRTSPChannelsCount;
    }

    public int getRecordingsCount() {
        return mRecordingsCount;
    }

    public int getUDPChannelsCount() {
        return mUDPChannelsCount;
    }

    public int getUrlVideoChannelsCount() {
        return mUrlVideoChannelsCount;
    }

    public int getUrlWebChannelsCount() {
        return mUrlWebChannelsCount;
    }

    public int getVODFilesCount() {
        return mVODFilesCount;
    }

    /**
     * Replaces the parsed total directly; it is not recomputed from the per-kind counts.
     */
    public void setChannelsCount(int mChannelsCount) {
        this.mChannelsCount = mChannelsCount;
    }

    public void setContentGroupId(String mContentGroupId) {
        this.mContentGroupId = mContentGroupId;
    }

    public void setHttpsChannelsCount(int mHttpsChannelsCount) {
        this.mHttpsChannelsCount = mHttpsChannelsCount;
    }

    public void setMobileChannelsCount(int mMobileChannelsCount) {
        this.mMobileChannelsCount = mMobileChannelsCount;
    }

    public void setMulticastChannelsCount(int mMulticastChannelsCount) {
        this.mMulticastChannelsCount = mMulticastChannelsCount;
    }

    /**
     * A null name set here makes compareTo throw on this instance.
     */
    public void setName(String mName) {
        this.mName = mName;
    }

    public void setVODFilesCount(int mVODFilesCount) {
        this.mVODFilesCount = mVODFilesCount;
    }

}
