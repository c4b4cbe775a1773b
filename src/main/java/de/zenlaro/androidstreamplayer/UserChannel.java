package de.zenlaro.androidstreamplayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user channel consisting of an index, a channel number, a description and a URL
 */
public class UserChannel implements Parcelable
{
	/**
	 * A String containing the name of this class used for logging
	 */
	public static final String TAG = "UserChannel";

	/**
	 * An Interface to create the class from parcel
	 */
	public static final Creator<UserChannel> CREATOR = new Creator<UserChannel>()
	{
		@Override
		public UserChannel createFromParcel(Parcel in)
		{
			return new UserChannel(in);
		}

		@Override
		public UserChannel[] newArray(int size)
		{
			return new UserChannel[size];
		}
	};
	/**
	 * The maximal number allowed to be set as channel number
	 */
	public static final int MAX_CHANNEL_NR = 999;
	/**
	 * The index of this user channel
	 */
	int mIndex;
	/**
	 * The channel number of this user channel
	 */
	int mChannelNumber;
	/**
	 * Flag indicating if this UserChannel was enabled/checked
	 */
	boolean mEnabled;
	/**
	 * The description of this user channel shown to the user
	 */
	String mDescription;
	/**
	 * The URL of the stream of this user channel
	 */
	String mUrl;

	/**
	 * Constructor for creating a new and empty user channel
	 */
	public UserChannel()
	{
		this.mDescription = "";
		this.mUrl = "";
		this.mEnabled = false;
		this.mChannelNumber = 0;
		this.mIndex = 0;
	}

	/**
	 * Constructor for creating a new and empty user channel with the given index
	 */
	public UserChannel(int index)
	{
		this.mDescription = "";
		this.mUrl = "";
		this.mEnabled = false;
		this.mChannelNumber = 0;
		this.mIndex = index;
	}

	/**
	 * Constructor used for creating a new, enabled user channel from its parts.
	 *
	 * @param index       Index of this user channel
	 * @param url         The URL of the stream
	 * @param description The description to show the user
	 * @param channelNum  The channel number of this channel
	 */
	public UserChannel(int index, String url, String description, int channelNum)
	{
		this.mIndex = index;
		this.mUrl = url;
		this.mDescription = description;
		this.mEnabled = true;
		this.mChannelNumber = channelNum;
	}

	/**
	 * Constructor for creating a user channel from a {@link JSONObject}
	 *
	 * @param json The {@link JSONObject} to be parsed
	 */
	public UserChannel(JSONObject json)
	{
		try
		{
			// Each key is read on its own, so a missing or mistyped key only resets that field to
			// its default and the rest still parse.
			this.mIndex = json.getInt("index");
		} catch (JSONException e)
		{
			this.mIndex = 0;
		}
		try
		{
			this.mChannelNumber = json.getInt("channel");
		} catch (JSONException e)
		{
			this.mChannelNumber = 0;
		}
		try
		{
			this.mEnabled = json.getBoolean("enabled");
		} catch (JSONException e)
		{
			this.mEnabled = false;
		}
		try
		{
			// A missing url or description becomes an empty string rather than null, which
			// getSmartDescription relies on when it checks lengths.
			this.mUrl = json.getString("url");
		} catch (JSONException e)
		{
			this.mUrl = "";
		}
		try
		{
			this.mDescription = json.getString("description");
		} catch (JSONException e)
		{
			this.mDescription = "";
		}
	}

	/**
	 * Constructor for recreating an object per {@link Parcel}
	 *
	 * @param in The {@link Parcel} used to recreate the object
	 */
	protected UserChannel(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them: int, boolean,
		// string, string, int. Any reordering on one side corrupts every field after it.
		this.mIndex = in.readInt();
		this.mEnabled = in.readBoolean();
		this.mUrl = in.readString();
		this.mDescription = in.readString();
		this.mChannelNumber = in.readInt();
	}

	/**
	 * Construct a {@link JSONObject} from this {@link UserChannel}
	 *
	 * @return The {@link JSONObject} representation of this {@link UserChannel}
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();

		try
		{
			// These keys must match the ones read by the JSON constructor, or a round trip through
			// toJSON loses the field.
			result.put("index", this.mIndex);
			result.put("channel", this.mChannelNumber);
			result.put("enabled", this.mEnabled);
			result.put("url", this.mUrl);
			result.put("description", this.mDescription);
		} catch (JSONException e)
		{
			// On failure the partly filled object is still returned, holding whatever keys were
			// put before the error.
			Log.e(TAG, " " + e.getMessage());
		}

		return result;
	}

	/**
	 * Derive a description to use when the description is an empty string: the URL if set, otherwise a name
	 * built from the index.
	 *
	 * @return The description of this {@link UserChannel} or a fallback name
	 */
	public String getSmartDescription()
	{
		String result;

		// Fallback order is description, then URL, then a name built from the index; for example
		// index 3 with both empty gives "User Channel 3".
		if (this.mDescription.length() > 0)
		{
			result = this.mDescription;
		} else if (this.mUrl.length() > 0)
		{
			result = this.mUrl;
		} else // must be "this.mUrl.length() == 0"
		{
			result = "User Channel " + this.mIndex;
		}

		return result;
	}

	/**
	 * As the class implements the {@link Parcelable} interface it must be able to write its class data to a
	 * {@link Parcel} which will be done here.
	 *
	 * @param dest The destination parcel to write the object data to
	 * @param flags The flags to fine tune the write operation
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order must stay in step with the Parcel constructor.
		dest.writeInt(this.mIndex);
		dest.writeBoolean(this.mEnabled);
		dest.writeString(this.mUrl);
		dest.writeString(this.mDescription);
		dest.writeInt(this.mChannelNumber);
	}

	/**
	 * Derives a list of all channel numbers which are already taken in the given {@code list}.
	 *
	 * @param list A list of {@link UserChannel}s
	 * @return A list of the channel numbers of all other enabled channels
	 */
	public List<Integer> deriveTakenChannels(List<UserChannel> list)
	{
		List<Integer> result = new ArrayList<>();
		for (UserChannel userChannel : list)
		{
			// Channels are matched by index, not by identity, so any entry sharing this index is
			// treated as this channel and left out. Duplicate numbers are kept, one per channel
			// using them.
			if (userChannel.isEnabled() && userChannel.getIndex() != this.mIndex)
			{
				// only consider used channel numbers of enabled channels from other UserChannel instances
				int chNum = userChannel.getChannelNumber();
				result.add(chNum);
			}
		}
		return result;
	}

	/**
	 * No special content is added, so 0 is returned.
	 *
	 * @return 0
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Getter for the channel number
	 *
	 * @return The channel number of this user channel
	 */
	public int getChannelNumber()
	{
		return mChannelNumber;
	}

	/**
	 * Getter for the description
	 *
	 * @return The description of this user channel
	 */
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * The index is needed to distinguish this channel from other user channels
	 *
	 * @return The index of this user channel
	 */
	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * Getter for the URL
	 *
	 * @return The URL of this user channel
	 */
	public String getUrl()
	{
		return mUrl;
	}

	/**
	 * Getter for the enabled flag
	 *
	 * @return True if this user channel is enabled
	 */
	public boolean isEnabled()
	{
		return mEnabled;
	}

	/**
	 * Setter for the channel number
	 *
	 * @param channelNumber The channel number to set
	 */
	public void setChannelNumber(int channelNumber)
	{
		this.mChannelNumber = channelNumber;
	}

	/**
	 * The description given by user
	 *
	 * @param description The description to set
	 */
	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	/**
	 * Setter for the enabled flag
	 *
	 * @param enabled Flag to set if user channel is enabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.mEnabled = enabled;
	}

	/**
	 * Setter for the index
	 *
	 * @param index The index to set
	 */
	public void setIndex(int index)
	{
		this.mIndex = index;
	}

	/**
	 * The URL for this user channel
	 *
	 * @param url The url to set
	 */
	public void setUrl(String url)
	{
		this.mUrl = url;
	}

}
