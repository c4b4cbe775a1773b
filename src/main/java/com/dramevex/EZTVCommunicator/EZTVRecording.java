/*
 * Describes one server recording: its name, URL, durations, owner, channel, end time, state and
 * encryption settings. For protocol "v1", the JSON constructor lets Gson fill a temporary
 * instance, copies its fields and rewrites the encryption key. For any other protocol, every field
 * stays null, zero or false. getEncryptionType and getState turn stored strings into enum values
 * on each call, and the Parcel constructor and writeToParcel share one fixed field order.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.dramevex.EZTVCommunicator.enums.EZTVRecordingState;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;

import java.math.BigInteger;
import java.util.Date;

import org.json.JSONObject;

public class EZTVRecording implements Parcelable{
	public static final String TAG = "EZTVRecording";

	private String description;
    private String encryptionKey;
    private String encryptionType;
    private boolean enabled;
    private String url;
    private long duration;
    private long segmentDuration;
    private String ownerUserId;
    private String name;
    private int id;
    private Date end;
    private int channelId;
    private boolean isPVR;
    private String state; // Newer server api uses 'state' instead of 'recordingState'
    private String recordingState;
    private boolean isDone;
    
    /**
     * getEncIV returns this same fixed value for every recording; it is not read from JSON or
     * written to the parcel.
     */
    private static final String mEncryptionIV = "6162636465666768696A6B6C6D6E6F70";
    
    public EZTVRecording(JSONObject jsonRecording, String serverProtocolVersion) {
        if (serverProtocolVersion.equals("v1")) {
        	
        	Gson gson = new Gson();
        	EZTVRecording recording = gson.fromJson(jsonRecording.toString(), EZTVRecording.class);
            
	    	description = recording.description;
	    	encryptionKey = recording.encryptionKey;
            // A key made only of hex digits is replaced by the hex of its character bytes, padded
            // to at least 40 digits, so "ab" becomes 36 zeros then "6162". A key with colons fails
            // the pattern and only has its colons removed.
            if (encryptionKey != null && encryptionKey.length() > 0) {
                if (encryptionKey.matches("-?[0-9a-fA-F]+")) {
                	encryptionKey = String.format("%040x", new BigInteger(1, encryptionKey.getBytes()));
                }
                encryptionKey = encryptionKey.replace(":", "");
            }
	    	encryptionType = recording.encryptionType;
	    	enabled = recording.enabled;
	    	url = recording.url;
	    	duration = recording.duration;
	    	segmentDuration = recording.segmentDuration;
	    	ownerUserId = recording.ownerUserId;
	    	name = recording.name;
	    	id = recording.id;
	    	end = recording.end;
	    	channelId = recording.channelId;
	    	isPVR = recording.isPVR;
	        state = recording.state;
	        recordingState = recording.recordingState;
	    	isDone = recording.isDone;
        }
    }
    
    /**
     * "bit256", "bit128", "bit256stb" and "bit128stb" each map to their own value. Null or any
     * other text maps to UNENCRYPTED, and because a String switch is case-sensitive, so does
     * "BIT256".
     */
    public EncryptionType getEncryptionType() {
    	if (encryptionType != null) {
	    	switch (encryptionType) {
	    		case "bit256" :
	    			return EncryptionType.AES_CBC_256BIT;
	    		case "bit128" :
	    			return EncryptionType.AES_CBC_128BIT_PC;
	    		case "bit256stb" :
	    			return EncryptionType.AES_CBC_256BIT_PC_STB;
	    		case "bit128stb" :
	    			return EncryptionType.AES_CBC_128BIT_PC_STB;
	    		default :
	    			return EncryptionType.UNENCRYPTED;
	    	}
    	} else {
    		return EncryptionType.UNENCRYPTED;
    	}
    }
    
    public String getEncIV() {
    	return mEncryptionIV;
    }

    /**
     * boolean if the recording is done.<br/>
     * @return
     */
    public boolean isDone() {
        return isDone;
    }
        
    /**
     * This returns the description of the recording.<br/>
     * @return
     */
    public String getDescription() {
        return description;
    }
  
    /**
     * boolean for whether the recording is enabled.<br/>
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    public String getUrl() {
        return url;
    }
    
    /**
     * Duration of the recording.<br/>
     * @return
     */
    public long getDuration() {
        return duration;
    }
    
    public long getSegmentDuration() {
    	return segmentDuration;
    }
    
    public String getOwnerUserId() {
        return ownerUserId;
    }
    
    public String getName() {
        return name;
    }
    
    public int getId() {
        return id;
    }
    
    public Date getEnd() {
        return end;
    }
    
    public int getChannelId() {
        return channelId;
    }
    
    public boolean isPVR() {
        return isPVR;
    }

    /**
     * The state field wins whenever it is set, so state "a" with recordingState "b" passes "a"; if
     * both are null, an empty string is passed to fromTypeString.
     */
    public EZTVRecordingState getState() {

        String s = this.state == null ? (this.recordingState == null ? "" : this.recordingState) : this.state;

       return EZTVRecordingState.fromTypeString(s);
    }

    public String getEncryptionKey() {
    	return encryptionKey;	
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(encryptionKey);
		dest.writeString(encryptionType);
		dest.writeByte(enabled ? (byte)1 : (byte) 0);
		dest.writeString(url);
		dest.writeLong(duration);
		dest.writeLong(segmentDuration);
		dest.writeString(ownerUserId);
		dest.writeString(name);
		dest.writeInt(id);
		// end may be null, so a presence byte comes first and the millisecond time follows only
		// when end is set; the Parcel constructor reads the long only when that byte is non-zero,
		// which keeps the two in step.
		dest.writeByte(end != null ? (byte) 1 : (byte) 0);
		if (end != null) {
			dest.writeLong(end.getTime());
		}
		dest.writeInt(channelId);
		dest.writeByte(isPVR ? (byte) 1 : (byte) 0);
        dest.writeString(state);
        dest.writeString(recordingState);
        dest.writeByte(isDone ? (byte) 1 : (byte) 0);
	}
	
	public static final Parcelable.Creator<EZTVRecording> CREATOR = new Parcelable.Creator<EZTVRecording>() {

		@Override
		public EZTVRecording createFromParcel(Parcel source) {
			return new EZTVRecording(source);
		}

		@Override
		public EZTVRecording[] newArray(int size) {
			return new EZTVRecording[size];
		}
		
	};
	
	/**
	 * Reads in the same order writeToParcel writes. encryptionKey arrives already rewritten, so it
	 * is not passed through the hex conversion a second time.
	 */
	protected EZTVRecording(Parcel in) {
		description = in.readString();
		encryptionKey = in.readString();
		encryptionType = in.readString();
		enabled = in.readByte() != 0;
		url = in.readString();
		duration = in.readLong();
		segmentDuration = in.readLong();
		ownerUserId = in.readString();
		name = in.readString();
		id = in.readInt();
		end = in.readByte() != 0 ? new Date(in.readLong()) : null;
		channelId = in.readInt();
		isPVR = in.readByte() != 0;
        state = in.readString();
        recordingState = in.readString();
        isDone = in.readByte() != 0;
	}

}
