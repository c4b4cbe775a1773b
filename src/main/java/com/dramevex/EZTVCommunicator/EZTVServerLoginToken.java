/*
 * Holds a server login session parsed from JSON: the token string, the user id and name, the
 * expiry time and the role list. It is Parcelable, so it can be passed between Android components.
 * The JSON constructor tolerates missing keys one field at a time. isValid checks the token
 * against the device clock, and toJSON turns the scalar fields back into a JSON-shaped string. The
 * private Parcel constructor and writeToParcel must keep the same field order, because CREATOR
 * rebuilds tokens from parcels that writeToParcel produced.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZTVServerLoginToken implements Parcelable
{
    public final static String TAG = EZTVServerLoginToken.class.getSimpleName();
    private long mExpirationUTC;
    /**
     * Initialised here because the JSON constructor appends to it directly; getRoles hands out
     * this same list, so a caller's edits change the token.
     */
    private ArrayList<String> mRoles = new ArrayList<String>();
    private long mSecondsToExpire;
    private String mToken;
    private int mUserId;
    private String mUserName;

    /**
     * Reads in exactly the order writeToParcel writes: token, user id, expiry, seconds to expire,
     * roles array, user name.
     */
    private EZTVServerLoginToken(Parcel in)
    {
        mToken = in.readString();
        mUserId = in.readInt();
        mExpirationUTC = in.readLong();
        mSecondsToExpire = in.readLong();
        Object[] data = in.readArray(null);
        mRoles = new ArrayList<String>(data.length);
        for (int i = 0; i < data.length; i++) mRoles.add(i, (String) data[i]);
        mUserName = in.readString();
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key leaves only that field
     * at its default: null for strings, 0 for longs and -1 for the user id.
     */
    public EZTVServerLoginToken(JSONObject jsonObject)
    {
        try{
            mToken = jsonObject.getString("token");
        } catch (JSONException e) {}
        try{
            mUserId = jsonObject.getInt("userID");
        } catch (JSONException e) {
            mUserId = -1;
        }
        try{
            mExpirationUTC = jsonObject.getLong("expirationUTC");
        } catch (JSONException e) {}
        try{
            mSecondsToExpire = jsonObject.getLong("secondsToExpire");
        } catch (JSONException e) {}
        try{
            mUserName = jsonObject.getString("userName");
        } catch (JSONException e) {}
        try{
            JSONArray ja = jsonObject.getJSONArray("roles");
            // Each role element must be a JSON object, and its text form is what gets stored; the
            // first element that is not an object throws, which keeps the roles added so far and
            // skips the rest.
            for(int i=0; i<ja.length(); i++) {
                mRoles.add(ja.getJSONObject(i).toString());
            }
        } catch (JSONException e) {}
    }

    /**
     * Every value, numbers included, is written as a quoted string, so a user id of 7 becomes
     * "userID":"7"; roles are not written.
     */
    public String toJSON()
    {
        String ret = "{";
        ret += "\"token\":\"" + mToken + "\",";
        ret += "\"userID\":\"" + mUserId + "\",";
        ret += "\"userName\":\"" + mUserName + "\",";
        ret += "\"expirationUTC\":\"" + mExpirationUTC + "\",";
        ret += "\"secondsToExpire\":\"" + mSecondsToExpire + "\"";
        ret += "}";
        return ret;
    }

    @Override
    public String toString()
    {
        String ret = "EZTVServerLoginToken{";
        ret += "token='" + mToken + "'";
        ret += ", userId=" + mUserId;
        ret += ", userName=" + mUserName;
        ret += ", expirationUTC=" + mExpirationUTC;
        ret += ", secondsToExpire=" + mSecondsToExpire;
        ret += "}";
        return ret;
    }

    public boolean isValid()
    {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMS = calendar.getTimeInMillis();

        // The expiry is compared against epoch milliseconds. Without an expirationUTC key it stays
        // 0, so the token is never valid. A token expiring at 5000 is valid when the clock reads
        // 4999 but not at 5000.
        boolean ret =  (mToken != null && currentTimeMS < mExpirationUTC);
        return ret;
    }


    public static final Creator<EZTVServerLoginToken> CREATOR = new Creator<EZTVServerLoginToken>()
    {
        @Override
        public EZTVServerLoginToken createFromParcel(final Parcel in)
        {
            return new EZTVServerLoginToken(in);
        }

        @Override
        public EZTVServerLoginToken[] newArray(int size)
        {
            return new EZTVServerLoginToken[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mToken);
        dest.writeInt(mUserId);
        dest.writeLong(mExpirationUTC);
        dest.writeLong(mSecondsToExpire);
        dest.writeArray(mRoles.toArray());
        dest.writeString(mUserName);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public long getExpirationUTC()
    {
        return mExpirationUTC;
    }

    public ArrayList<String> getRoles()
    {
        return mRoles;
    }

    public long getSecondsToExpire()
    {
        return mSecondsToExpire;
    }

    public String getToken()
    {
        return mToken;
    }

    public int getUserId()
    {
        return mUserId;
    }

    public String getUserName()
    {
        return mUserName;
    }
}
