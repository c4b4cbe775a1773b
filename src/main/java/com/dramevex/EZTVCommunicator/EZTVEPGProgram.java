/*
 * Holds one electronic program guide entry built from a JSON object, with every field kept as a
 * string exactly as read. The JSON constructor fills each field on its own. The Parcel constructor
 * and writeToParcel move the same eleven strings in the same fixed order, so an entry can be
 * passed between Android components. compareTo orders entries numerically by their id.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class EZTVEPGProgram implements Parcelable, Comparable<EZTVEPGProgram> {

    /**
     * Each key is read in its own try block, so a missing or unreadable key prints a stack trace
     * and leaves only that one field null, and the remaining keys are still read.
     */
    public EZTVEPGProgram(JSONObject jsonProgram, String serverProtocolVersion) {
        try {
            mDescription = jsonProgram.getString("description");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mStart = jsonProgram.getString("start");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mEnd = jsonProgram.getString("end");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mEpisodeDescription = jsonProgram.getString("episodeDescription");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mEpisodeNumber = jsonProgram.getString("episodeNumber");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mEpisodeSeason = jsonProgram.getString("episodeSeason");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mGenre = jsonProgram.getString("genre");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mId = jsonProgram.getString("id");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mName = jsonProgram.getString("name");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mOriginalGenre = jsonProgram.getString("originalGenre");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        try {
            mScheduleId = jsonProgram.getString("scheduleId");
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
    }

    private String mDescription;
    private String mStart;
    private String mEnd;
    private String mEpisodeDescription;
    private String mEpisodeNumber;
    private String mEpisodeSeason;
    private String mGenre;
    private String mId;
    private String mName;
    private String mOriginalGenre;
    private String mScheduleId;

    /**
     * Description of the program.
     * @return mDescription
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Start of the program.
     * @return mStart
     */
    public String getStart() {
        return mStart;
    }

    /**
     * End of the program.
     * @return mEnd
     */
    public String getEnd() {
        return mEnd;
    }

    public String getEpisodeDescription() {
        return mEpisodeDescription;
    }

    public String getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public String getEpisodeSeason() {
        return mEpisodeSeason;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getOriginalGenre() {
        return mOriginalGenre;
    }

    public String getScheduleId() {
        return mScheduleId;
    }

    @Override
    public String toString() {
        return "EZTVEPGProgram{" +
                "Name='" + mName + '\'' +
                ", Id=" + mId +
                ", Genre='" + mGenre + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field;
     * Parcel strings carry no names, so swapping two writes would put values into the wrong fields
     * on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDescription);
        out.writeString(mStart);
        out.writeString(mEnd);
        out.writeString(mEpisodeDescription);
        out.writeString(mEpisodeNumber);
        out.writeString(mEpisodeSeason);
        out.writeString(mGenre);
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mOriginalGenre);
        out.writeString(mScheduleId);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel; newArray
     * only allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<EZTVEPGProgram> CREATOR = new Parcelable.Creator<EZTVEPGProgram>() {
        public EZTVEPGProgram createFromParcel(Parcel in) {
            return new EZTVEPGProgram(in);
        }

        public EZTVEPGProgram[] newArray(int size) {
            return new EZTVEPGProgram[size];
        }
    };

    /**
     * Reads the strings back in the order writeToParcel wrote them, and null fields come back as
     * null.
     */
    private EZTVEPGProgram(Parcel in) {
        mDescription = in.readString();
        mStart = in.readString();
        mEnd = in.readString();
        mEpisodeDescription = in.readString();
        mEpisodeNumber = in.readString();
        mEpisodeSeason = in.readString();
        mGenre = in.readString();
        mId = in.readString();
        mName = in.readString();
        mOriginalGenre = in.readString();
        mScheduleId = in.readString();
    }

    /**
     * Both ids are parsed as decimal integers, so "9" sorts before "10" rather than after it as a
     * text comparison would. A null or non-numeric id makes the parse throw NumberFormatException,
     * which propagates out of any sort using this ordering.
     */
    @Override
    public int compareTo(EZTVEPGProgram epgProgram) {
        return new Integer(getId()).compareTo(new Integer(epgProgram.getId()));
    }
}
