/*
 * Dialog that shows one live channel's name and description, with a fixed text when the
 * description is null or empty. newinstance stores the channel in a field, and onSaveInstanceState
 * puts it into the state bundle so onCreate can restore it when the dialog is recreated.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVChannel;

import de.zenlaro.androidstreamplayer.R;

public class LiveChannelsInfoFragment extends DialogFragment {

	public static final String TAG = LiveChannelsInfoFragment.class.getSimpleName();

	private static final String cCHANNELKEY = "channelKey";

	private EZTVChannel mEZTVChannel;

	/**
	 * The channel is kept in a field and not in fragment arguments, so only the saved state brings
	 * it back after recreation.
	 */
	public static LiveChannelsInfoFragment newinstance(EZTVChannel eztvChannel) {
		LiveChannelsInfoFragment liveChannelInfoFragment = new LiveChannelsInfoFragment();
		liveChannelInfoFragment.setEZTVChannel(eztvChannel);
		
		return liveChannelInfoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogTheme);

        // On first creation the state is null and the channel set by newinstance stays as it is.
        if (savedInstanceState != null) {
			mEZTVChannel = savedInstanceState.getParcelable(cCHANNELKEY);
		} 
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// keep the shown channel for a recreated dialog
		savedInstanceState.putParcelable(cCHANNELKEY, mEZTVChannel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
				R.layout.live_channels_info_fragment_layout, container, false);

		// set the title of the dialog
		getDialog().setTitle(getString(R.string.liveChannel));

		TextView channelNameTextView = (TextView) fragmentView
				.findViewById(R.id.channelNameTextView);
		TextView descriptionTextView = (TextView) fragmentView
				.findViewById(R.id.descriptionTextView);

		// Without a channel, both text views keep their layout defaults.
		if (mEZTVChannel != null) {

			channelNameTextView.setText(mEZTVChannel.getName());

			String key = "";

			// Both null and empty descriptions show noDetailsAvailable.
			if (mEZTVChannel.getDescription() != null
					&& !mEZTVChannel.getDescription().equals(key))
				key = mEZTVChannel.getDescription();
			else
				key = getString(R.string.noDetailsAvailable);
			descriptionTextView.setText(key);
		}

		return fragmentView;
	}

	public void setEZTVChannel(EZTVChannel eztvChannel) {
		mEZTVChannel = eztvChannel;
	}
}
