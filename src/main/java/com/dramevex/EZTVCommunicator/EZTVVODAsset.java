/*
 * Represents one video-on-demand asset built from server JSON, with two parsing paths. One reads a
 * metadata-based layout, and only when the download id is "v1"; the other reads a flat layout
 * whose keys map one to one onto fields. The result can be parcelled between Android components
 * and sorted by name ignoring case. Its asset URL can be rewritten in http, https or rtsp form.
 * The Parcel constructor must read the fields in the same order writeToParcel writes them, with
 * mSize last.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZTVVODAsset implements Parcelable, Comparable<EZTVVODAsset>
{
    public static final String TAG = "";

    private String mAssetUrl;
    private ArrayList<String> mCategories = new ArrayList<String>();
    private String mChannelId;
    private String mCreateDate;
    private String mDescription;
    private long mDuration;
    private String mEndTime;
    private int mId;
    private String mName;
    private String mRecordingAccess;
    private String mScheduleId;
    /**
     * Only the "v1" metadata layout fills the size; the flat JSON constructor leaves it at 0.
     */
    private long mSize = 0;
    private String mStartTime;
    private String mState;
    private String mType;
    private String m__Type;

    /**
     * Any download id other than "v1" leaves every field at its default: null strings, 0 numbers
     * and an empty category list. A null download id throws a NullPointerException from equals.
     */
    public EZTVVODAsset(JSONObject jsonObject, String downloadId)
    {
        if (downloadId.equals("v1"))
        {
            try
            {
                mId = jsonObject.getInt("id");
            } catch (JSONException e) {}
            // All metadata reads share one try block, so the first missing key stops the rest. For
            // example, without "duration" the start and end times, the access right and the size
            // stay unset, while the name, URL, categories and creation time are kept.
            try
            {
                JSONObject jsonMetaData = jsonObject.getJSONObject("metadata");
                if(jsonMetaData != null)
                {
                    mName = jsonMetaData.getString("name");
                    mDescription = jsonMetaData.getString("description");
                    mAssetUrl = jsonMetaData.getString("url");

                    mCategories = new ArrayList<String>();
                    // Categories have their own try block, so a bad category list does not stop
                    // creationTime and the later fields from being read; an item that fails
                    // mid-loop keeps the categories found before it.
                    try
                    {
                        // only linked content groups become categories
                        JSONArray ja = jsonMetaData.getJSONArray("contentGroupLinks");
                        if(ja != null)
                        {
                            for(int i = 0; i < ja.length(); i++)
                            {
                                JSONObject item =  ja.getJSONObject(i);
                                Boolean isLinked = item.getBoolean("isLinked");
                                if(isLinked)
                                {
                                    String categorie =  item.getString("parentName");
                                    mCategories.add(categorie);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "Failed to parse categories", e);
                    }

                    mCreateDate = jsonMetaData.getString("creationTime");
                    mDuration = jsonMetaData.getLong("duration");
                    mStartTime = jsonMetaData.getString("startDateAvailabilty");
                    mEndTime = jsonMetaData.getString("endDateAvailabilty");
                    mRecordingAccess= jsonMetaData.getString("accessRight");
                    mSize = jsonMetaData.getLong("size");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse metadata", e);
            }


            // These keys are not read in the v1 layout; setting them to empty strings makes their
            // getters return "" rather than null.
            m__Type = "";
            mType = "";
            mScheduleId = "";
            mChannelId = "";
            mState = "";

        }
    }

    /**
     * Reads a flat object in which each key has its own try block, so a missing key affects only
     * its own field.
     */
    public EZTVVODAsset(JSONObject jsonObject)
    {
        try
        {
            m__Type = jsonObject.getString("__type");
        } catch (JSONException e) {}

        try
        {
            mAssetUrl = jsonObject.getString("assetUrl");
        } catch (JSONException e) {}

        try
        {
            // The list is reset before parsing, so a failing category entry keeps the ones read
            // before it, and an absent "categories" key leaves the list empty.
            mCategories = new ArrayList<String>();
            JSONArray categoryList = jsonObject.getJSONArray("categories");
            for(int i = 0; i < categoryList.length(); i++)
            {
                JSONObject category =  categoryList.getJSONObject(i);
                String value = category.getString("category");
                mCategories.add(value);
            }
        } catch (JSONException e) {}

        try
        {
            mChannelId = jsonObject.getString("channelId");
        } catch (JSONException e) {}

        try
        {
            mCreateDate = jsonObject.getString("createDate");
        } catch (JSONException e) {}

        try
        {
            mDescription = jsonObject.getString("description");
        } catch (JSONException e) {}

        try
        {
            mDuration = jsonObject.getLong("duration");
        } catch (JSONException e) {}

        try
        {
            mEndTime = jsonObject.getString("endTime");
        } catch (JSONException e) {}

        try
        {
            mId = jsonObject.getInt("id");
        } catch (JSONException e) {}

        try
        {
            mName = jsonObject.getString("name");
        } catch (JSONException e) {}

        try
        {
            mRecordingAccess = jsonObject.getString("recordingAccess");
        } catch (JSONException e) {}
        try
        {
            mScheduleId = jsonObject.getString("scheduleId");
        } catch (JSONException e) {}
        try
        {
            mStartTime = jsonObject.getString("startTime");
        } catch (JSONException e) {}
        try
        {
            mState = jsonObject.getString("state");
        } catch (JSONException e) {}
        try
        {
            mType = jsonObject.getString("type");
        } catch (JSONException e) {}
    }

    public String getAssetUrlHTTP()
    {
        String newURL = null;
        try
        {
            URL url = new URL(mAssetUrl);
            newURL = new URL("http", url.getHost(), url.getPort(), url.getFile()).toString();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return newURL;
    }

    /**
     * Same rebuilding as getAssetUrlHTTP but with the scheme https. A URL with no explicit port
     * keeps none, so the https default port applies.
     */
    public String getAssetUrlHTTPS()
    {
        String newURL = null;
        try
        {
            URL url = new URL(mAssetUrl);
            newURL = new URL("https", url.getHost(), url.getPort(), url.getFile()).toString();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return newURL;
    }

    public String getAssetUrlRTSP()
    {
        String ret = getAssetUrlHTTP();
        if (ret != null) ret = ret.replace("http://", "rtsp://");
        return ret;
    }

    @Override
    public String toString()
    {
        String ret = "";
        ret += m__Type;
        ret += "', AssetUrl='" + mAssetUrl;
        ret += "', Categories=" + mCategories;
        ret += ", ChannelId='" + mChannelId;
        ret += "', CreateDate='" + mCreateDate;
        ret += "', Description='" + mDescription;
        ret += "', Duration=" + mDuration;
        ret += ", EndTime='" + mEndTime;
        ret += mId;
        ret += ", Name='" + mName;
        ret += "', RecordingAccess='" + mRecordingAccess;
        ret += "', ScheduleId='" + mScheduleId;
        ret += "', StartTime='" + mStartTime;
        ret += "', State='" + mState;
        ret += "', Type='" + mType + '\'';
        ret += '}';
        return ret;
    }

    /**
     * Reads in the same order writeToParcel writes. The categories come back as an Object array,
     * so each element must be a String.
     */
    public EZTVVODAsset(Parcel in)
    {
        m__Type = in.readString();
        mAssetUrl = in.readString();
        Object[] data = in.readArray(null);
        mCategories = new ArrayList<String>(data.length);
        for (int i = 0; i < data.length; i++) mCategories.add(i, (String) data[i]);
        mChannelId = in.readString();
        mCreateDate = in.readString();
        mDescription = in.readString();
        mDuration = in.readLong();
        mEndTime = in.readString();
        mId = in.readInt();
        mName = in.readString();
        mRecordingAccess = in.readString();
        mScheduleId = in.readString();
        mStartTime = in.readString();
        mState = in.readString();
        mType = in.readString();
        mSize = in.readLong();
    }

    /**********************
    PARCELABLE
    ***********************/
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(m__Type);
        dest.writeString(mAssetUrl);
        dest.writeArray(mCategories.toArray());
        dest.writeString(mChannelId);
        dest.writeString(mCreateDate);
        dest.writeString(mDescription);
        dest.writeLong(mDuration);
        dest.writeString(mEndTime);
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mRecordingAccess);
        dest.writeString(mScheduleId);
        dest.writeString(mStartTime);
        dest.writeString(mState);
        dest.writeString(mType);
        // Written last to match the Parcel constructor, which reads the size after the type.
        dest.writeLong(mSize);
    }

    public static final Creator<EZTVVODAsset> CREATOR = new Creator<EZTVVODAsset>()
    {
        @Override
        public EZTVVODAsset createFromParcel(Parcel in)
        {
            return new EZTVVODAsset(in);
        }

        @Override
        public EZTVVODAsset[] newArray(int size)
        {
            return new EZTVVODAsset[size];
        }
    };

    /***
     SORTING
     ***/

    @Override
    public int compareTo(EZTVVODAsset other)
    {
        // Sorts by name ignoring case, e.g. "alpha" before "Beta". Both names must be non-null, or
        // CASE_INSENSITIVE_ORDER throws a NullPointerException.
        int ret = String.CASE_INSENSITIVE_ORDER.compare(this.getName(), other.getName());
        return ret;
    }

    /***
     GETTERS SETTERS
     ***/

    public void addCategory(String category)
    {
        // Creates the list if it is absent. The duplicate check uses equals, so it is
        // case-sensitive and "News" and "news" are both kept.
        if(mCategories == null) mCategories = new ArrayList<String>();
        // add category if not already set
        if(!mCategories.contains(category)) mCategories.add(category);
    }

    public String getAssetUrl()
    {
        return mAssetUrl;
    }

    public ArrayList<String> getCategories()
    {
        // Returns the internal list itself, so changes made by the caller change this asset.
        return mCategories;
    }

    public String getChannelId()
    {
        return mChannelId;
    }

    public String getCreateDate()
    {
        return mCreateDate;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public String getEndTime()
    {
        return mEndTime;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getRecordingAccess()
    {
        return mRecordingAccess;
    }

    public String getScheduleId()
    {
        return mScheduleId;
    }

    public long getSize()
    {
        return mSize;
    }

    public String getStartTime()
    {
        return mStartTime;
    }

    public String getState()
    {
        return mState;
    }

    public String getType()
    {
        return mType;
    }

    public String get__Type()
    {
        return m__Type;
    }
}
