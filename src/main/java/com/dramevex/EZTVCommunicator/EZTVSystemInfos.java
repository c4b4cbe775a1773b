/*
 * Describes one named component of the server with its version and licence flag, parsed from JSON
 * and sortable by name ignoring case.
 */
package com.dramevex.EZTVCommunicator;

import org.json.JSONException;
import org.json.JSONObject;

public class EZTVSystemInfos implements Comparable<EZTVSystemInfos>
{
    public static final String TAG = EZTVSystemInfos.class.getSimpleName();
    private String mName = "";
    private String mVersion = "";
    private Boolean mIsLicensed = false;

    /**
     * Missing keys fall back to an empty version and false. A null name, or the text "null",
     * becomes "", so the name is never null and compareTo never meets a null name.
     */
    public EZTVSystemInfos(String name, JSONObject jsonObject)
    {
        try{
            mVersion = jsonObject.getString("version");
        } catch (JSONException e) { mVersion = ""; }

        try{
            mIsLicensed = jsonObject.getBoolean("isLicensed");
        } catch (JSONException e) { mIsLicensed = false; }


        mName = name;
        if(mName == null || mName.equals("null")) mName = "";

    }

    @Override
    public int compareTo(EZTVSystemInfos other)
    {
        // Case-insensitive, so "alpha" sorts before "Beta", and "abc" and "ABC" compare as equal.
        int ret = String.CASE_INSENSITIVE_ORDER.compare(this.getName(), other.getName());
        return ret;
    }

    public String getName()
    {
        return mName;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public Boolean isLicensed()
    {
        return mIsLicensed;
    }

    @Override
    public String toString()
    {
        String ret = mName + "(Version=" + mVersion + " isLicensed=" + mIsLicensed + ")";
        return ret;
    }

}
