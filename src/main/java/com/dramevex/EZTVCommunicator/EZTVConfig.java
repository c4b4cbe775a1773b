/*
 * Holds one name/value setting read from JSON, with missing keys and literal "null" strings both
 * turned into "", and sorts settings by name ignoring case.
 */
package com.dramevex.EZTVCommunicator;

import org.json.JSONException;
import org.json.JSONObject;

public class EZTVConfig implements Comparable<EZTVConfig> {
    private String mName = "";
    private String mValue = "";

    public EZTVConfig(JSONObject config, String aApiVersion) {
        try {
            mName = config.getString("name");
            if (mName == null || mName.equals("null")) {
                mName = "";
            }
        } catch (JSONException ignore) {
        }

        try {
            mValue = config.getString("value");
            if (mValue == null || mValue.equals("null")) {
                mValue = "";
            }
        } catch (JSONException ignore) {
        }
    }

    @Override
    public int compareTo(EZTVConfig another) {
        return String.CASE_INSENSITIVE_ORDER.compare(getName(), another.getName());
    }

    @Override
    public String toString() {
        return mName + " (" + mValue + ")";
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
