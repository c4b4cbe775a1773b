/*
 * Lists the enabled user channels from the shared-preferences adapter and starts the video player
 * for a tapped channel. The fragment registers as a user-channel change listener in onResume and
 * unregisters in onDestroyView. Each change callback replaces the cached list and builds a new
 * adapter from it, so list positions index into mUserChannels.
 */
package de.zenlaro.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.UserChannel;
import de.zenlaro.androidstreamplayer.listadapters.UserChannelsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;

public class UserChannelsListFragment extends ListFragment implements SharedPreferencesAdapter.OnSharedPreferencesAdapterUserChannelsChange {

    public static final String TAG = DynamicChannelsListFragment.class.getSimpleName();

    AndroidStreamPlayerApplication mApplication;

    private ArrayList<UserChannel> mUserChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        mApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters here, while onResume re-registers, so callbacks stop once the list view is
        // gone.
        mApplication.getSharedPreferencesAdapter().removeOnSharedPreferencesAdapterUserChannelsChange(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setSelector(android.R.color.holo_blue_dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_channels_list_fragment_layout, container, false);
        ListView lv = (ListView)view.findViewById(android.R.id.list);
        lv.setDivider(null);
        mEmptyTextView = (TextView)view.findViewById(android.R.id.empty);
        return view;
    }

    public void onResume() {
        super.onResume();
        // mApplication is set in onCreate, so this check only matters if onResume runs without it.
        // The channel list is re-read on every resume, not only on change callbacks.
        if (mApplication != null) {
            mApplication.getSharedPreferencesAdapter().addOnSharedPreferencesAdapterUserChannelsChange(this);
            mUserChannels = mApplication.getSharedPreferencesAdapter().getAllEnabledUserChannels();
            if (mUserChannels != null) {
                try {
                    // The adapter constructor can throw InvalidArgumentException. In that case the
                    // error is only logged and the previous adapter stays in place.
                    UserChannelsListAdapter adapter = new UserChannelsListAdapter(getActivity(), mUserChannels);
                    setListAdapter(adapter);
                } catch (InvalidArgumentException iex) {
                    Log.e(TAG, " " + iex.getMessage());
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes straight into mUserChannels, which holds the same list the current
        // adapter was built from. A disabled entry is ignored.
        UserChannel userChannel = mUserChannels.get(position);
        if (userChannel.isEnabled())
        VideoPlayerActivityHelper.startVideoPlayer(getContext(), userChannel);

    }

    @Override
    public void onSharedPreferencesAdapterUserChannelsChange(ArrayList<UserChannel> userChannels) {
        mUserChannels = userChannels;
        if (mUserChannels != null) {
            try {
                UserChannelsListAdapter adapter = new UserChannelsListAdapter(getActivity(), mUserChannels);
                setListAdapter(adapter);
            } catch (InvalidArgumentException iex) {
                Log.e(TAG, " " + iex.getMessage());
            }
        }
    }

    TextView mEmptyTextView;

}
