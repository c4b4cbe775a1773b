/*
 * Represents a license record with a name, an expiration text and a key-sorted map of metadata,
 * built from either a JSON object or a Parcel. Only the "v1" protocol is parsed; any other value
 * leaves the defaults of empty name, empty expiration and empty map. writeToParcel and the Parcel
 * constructor share one layout: name, expiration, entry count, then alternating key and value
 * strings. compareTo orders licenses by name, ignoring case.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZTVLicense implements Parcelable, Comparable<EZTVLicense> {

    public static final String SLANSTREAM_LICENSE_V809 = "EZTVSlantStream";
    public static final String SLANSTREAM_LICENSE_V810 = "SlantStream";
    public static final String PRO_LICENSE = "MobileProPlayer";

    /***********************************
     *
     *
     *          Attributes
     *
     *
     ***********************************
     */
    private String mName = "";
    private String mExpiration = "";
    /**
     * A TreeMap keeps keys in natural string order, so iteration, and with it the parcel layout,
     * is sorted by key; a repeated key keeps only its last value.
     */
    private Map<String, String> mMetadata = new TreeMap<String, String>();

    /***********************************
     *
     *
     *          Constructors
     *
     *
     ***********************************
     */
    /**
     * Constructor to recreate the license item from a Parcel.<br/>
     * @param in The Parcel containing the license data.
     */
    protected EZTVLicense(Parcel in) {
        mName = in.readString();
        mExpiration = in.readString();
        // The count written by writeToParcel says how many key/value string pairs follow; reading
        // more or fewer pairs would misalign everything after them.
        int metadataSize = in.readInt();
        for (int i = 0; i < metadataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            mMetadata.put(key, value);
        }
    }

    /**
     * Constructor the create a the license item from the decoded JSON Object.<br/>
     * @param jsonObj The JSON object containing the license data.
     */
    public EZTVLicense(JSONObject jsonObj, String Protocol) {
        if (Protocol.equals("v1")) {
            try {
                mName = jsonObj.getString("name");
                // The text "null" is treated like a missing name, so callers see an empty string
                // instead of that literal.
                if (mName == null || mName.equals("null")) mName = "";
            }
            catch (JSONException e) {
                // Do Nothing
            }
            try {
                mExpiration = jsonObj.getString("expiration");
                if (mExpiration == null || mExpiration.equals("null")) mExpiration = "";
            }
            catch (JSONException e) {
                // Do Nothing
            }
            // Metadata is an array of key/value entries; every entry is put into the map
            try {
                JSONArray jsonMetaData = jsonObj.getJSONArray("metadata");
                // If one entry lacks its key or value, the exception ends the loop: entries
                // already put stay in the map and the later ones are skipped.
                for (int i = 0; i < jsonMetaData.length(); i++) {
                    JSONObject jsonObject = jsonMetaData.getJSONObject(i);
                    mMetadata.put(jsonObject.getString("key"), jsonObject.getString("value"));
                }
            } catch (JSONException e) {
                // Do Nothing
            }
        }
    }

    /***********************************
     *
     *
     *              Methods
     *
     *
     ***********************************
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mExpiration);
        dest.writeInt(mMetadata.size());
        for (Map.Entry<String, String> entry : mMetadata.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Uses case-insensitive order, so "abc" and "ABC" compare as 0 and "b" sorts after "A".
     */
    @Override
    public int compareTo(EZTVLicense license) {
        return String.CASE_INSENSITIVE_ORDER.compare(getName(), license.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return mName + " (" + mExpiration + ")";
    }

    /***********************************
     *
     *
     *          Getters/Setters
     *
     *
     ***********************************
     */
    public String getName() {
        return mName;
    }


    public String getExpiration() {
        return mExpiration;
    }

    /**
     * Returns the map field itself, so changes a caller makes to it alter this license.
     */
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    public static final Creator<EZTVLicense> CREATOR = new Creator<EZTVLicense>() {
        @Override
        public EZTVLicense createFromParcel(Parcel in) {
            return new EZTVLicense(in);
        }

        @Override
        public EZTVLicense[] newArray(int size) {
            return new EZTVLicense[size];
        }
    };

}
