/*
 * Shows the video-on-demand menu as a list whose entries depend on login state, and passes the
 * tapped entry's index to MainActivity. The option list and adapter are rebuilt on each onStart.
 * The non-selectable "Menu" header is added only once. Click positions are shifted by the header
 * count, so the activity gets 0 for the first option. Swipe-to-refresh only ends its animation,
 * since there is nothing to reload.
 */
package de.zenlaro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.SharedPreferencesAdapter;

public class VodOptionFragment extends RefreshableListFragment {

    public static final String TAG = VodOptionFragment.class.getSimpleName();

    SharedPreferencesAdapter mPreferencesAdapter;

    private SwipeRefreshLayout swipeLayout;

    private ExServerManager mExServerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication)getActivity().getApplication();
        // Both helpers are cached here. onStart reads them each time it decides which options to
        // offer.
        mPreferencesAdapter = application.getSharedPreferencesAdapter();
        mExServerManager = application.getExServerManager();

        // We have our own menu
        setHasOptionsMenu(true);
        // change the image in the custom title bar
        setTitleImage();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_fragment_layout, container, false);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // Stops the spinner as soon as a refresh starts. Without this, the swipe gesture would
        // leave it spinning.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nothing to reload here, just end the refresh animation
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new header TextView is created on each onStart, but it is only attached when the list
        // has no header yet.
        TextView header = new TextView(getActivity());
        header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        header.setPadding(0,30,0,30);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
        header.setTextColor(Color.parseColor("#ffcdcdcd"));
        header.setText("Menu");
        ListView listView = getListView();
        int headerviewcount = listView.getHeaderViewsCount();

        // onStart can run again on the same list view, for example after the fragment comes back
        // from being stopped. This check keeps a second "Menu" header from being added.
        if(headerviewcount == 0) {
            listView.addHeaderView(header, null, false);
        }

        // "Private Recordings" is offered when the server manager reports a positive user id, or
        // else when the stored authentication mode is OKTA. In all other cases only "VOD Assets"
        // is shown.
        String []options = null;

        // TODO: language files for all system languages in privateRecroding und ezasset strings
        if (mExServerManager.getUserId() > 0)
            options = new String[]{"VOD Assets", "Private Recordings"};
        else {
            AUTH_TYPE authtype = mPreferencesAdapter.getAuthenticationMode();
            if (authtype == AUTH_TYPE.OKTA) {
                options = new String[]{"VOD Assets", "Private Recordings"};
            } else {
                options = new String[]{"VOD Assets"};
            }
        }

        // List-Adapter erzeugen und Item-Layouts übergeben
        ListAdapter adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options) {
            // Forces white item text on top of the platform simple_list_item_1 layout.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);

                return view;
            }
        };
        // The adapter goes to the ListView directly, so a new one replaces the old on every
        // onStart.
        getListView().setAdapter(adp);

        getListView().setSelector(android.R.color.holo_blue_dark);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "PAUSE in LiveChannelCategoriesListFragment");
    }

    /**
     * The header occupies position 0, so subtracting the header count gives MainActivity 0 for
     * "VOD Assets" and 1 for "Private Recordings". For example, a tap at position 2 with one
     * header passes 1.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivity)getActivity()).didSelectVodOption(position - l.getHeaderViewsCount());
    }


    /**
     * Empty, so this fragment adds no menu items even though onCreate calls
     * setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Nothing to refresh, because the options are rebuilt from login state in onStart.
     */
    @Override
    public void refresh() {

    }
}
