/*
 * Shows the application's current SAP packet list as channels: a tap starts the video player with
 * that packet, and a long press opens an info dialog. Packets come from the application object.
 * The packet-list listener is registered in onResume and removed in onPause, and pushed lists
 * reach the adapter through sapPacketManagerPacketlistChanged. Once the options menu has built the
 * search view, each query change rebuilds a filtered adapter in requestDynamicChannels. The
 * empty-list text shows whether dynamic channels are enabled and licensed, and it changes again
 * when SAP settings change.
 */
package de.zenlaro.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.dramevex.sappacketmanager.EZTVSAPPacket;
import com.dramevex.sappacketmanager.EZTVSAPPacketManager;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.listadapters.DynamicChannelsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Implements both listener interfaces so the application can push new packet lists and SAP setting
 * changes straight into this fragment.
 */
public class DynamicChannelsListFragment extends RefreshableListFragment implements EZTVSAPPacketManager.OnSapPacketManagerPacketlistChanged,
        SharedPreferencesAdapter.OnSharedPreferencesAdapterSapSettingsChange {

    public static final String TAG = DynamicChannelsListFragment.class.getSimpleName();

    /**
     * Latest packet list, either pulled from the application in onResume or
     * requestDynamicChannels, or pushed in sapPacketManagerPacketlistChanged; when it is null the
     * current adapter is left untouched.
     */
    private ArrayList<EZTVSAPPacket> mPacketSet;
    AndroidStreamPlayerApplication mApplication;
    /**
     * The list's android.R.id.empty view, bound in onCreateView; enableDynamicChannels writes to
     * it, so that method can only run after the view exists.
     */
    TextView mEmptyTextView;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is not retained across configuration changes, so mApplication is looked up
        // again on each onCreate.
        setRetainInstance(false);
        mApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();

        // Without this, onCreateOptionsMenu never runs, searchView stays null and onResume keeps
        // building the adapter itself.
        setHasOptionsMenu(true);
        setTitleImage();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View view, int i, long l) {
                // Position i counts header views, so headers are subtracted to index the adapter's
                // (search-filtered) list; a long press on a header itself yields a negative index.
                int itemPosition = i - ((ListView)listView).getHeaderViewsCount();

                // The item comes from the adapter currently set, so after a search it is taken
                // from the filtered list, not from mPacketSet.
                final EZTVSAPPacket packet = (EZTVSAPPacket) getListAdapter().getItem(itemPosition);
                DynamicChannelsInfoFragment dynamicChannelsInfoFragment = DynamicChannelsInfoFragment.newinstance(packet);
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                // The dialog's transaction is put on the back stack, so Back pops it like a
                // fragment transaction.
                ft.addToBackStack(null);
                dynamicChannelsInfoFragment.show(ft, "dynamicChannelsInfoFragment");

                // Setting an empty query fires onQueryTextChange with "", which calls
                // requestDynamicChannels and restores the unfiltered list before the field is
                // collapsed.
                if (searchView != null) {
                    searchView.setQuery("", false);
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                }

                return true;
            }
        });

        getListView().setSelector(android.R.color.holo_blue_dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dynamic_channels_list_fragment_layout, container, false); // pass false to attachToRoot
        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing VideoPlayerActivity in the task forward
        // instead of starting a new instance.
        if (getPipCheck() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // bring the video player back to the front
            startActivity(new Intent(getActivity(), VideoPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VideoPlayerActivity videoPlayerActivity = new VideoPlayerActivity();
            // Clearing focus keeps the search field from taking input focus again when the screen
            // resumes.
            if (searchView != null) searchView.clearFocus();
        }

        // onPause removes the packet listener, so it is added back on every resume. The other
        // listener and the adapter are only set up while no menu search view exists; once the
        // menu is built, requestDynamicChannels does this work on each query change.
        if (mApplication != null) mApplication.registerSapPacketChangeListener(this);
        if(searchView == null) {
                if (mApplication != null) {
                    mApplication.registerSapPacketChangeListener(DynamicChannelsListFragment.this);
                    mApplication.getSharedPreferencesAdapter().addOnSharedPreferencesAdapterSapSettingsChange(DynamicChannelsListFragment.this);

                    // Pulls the application's current set, because pushes that arrived while
                    // paused were not received.
                    mPacketSet = mApplication.getSAPPacketSet();
                    if (mPacketSet != null) {
                        try {
                            setListAdapter(new DynamicChannelsListAdapter(this.getActivity(), mPacketSet));
                        } catch (InvalidArgumentException e) {
                            Log.e(TAG, "Error : " + e.getMessage());
                        }
                    }
                    // The "no channels" text needs both the preference and the pro license; for
                    // example, enabled true with license false shows dynamic_channels_disabled.
                    enableDynamicChannels(mApplication.getSharedPreferencesAdapter().getEnableDynamicChannels() && mApplication.getSharedPreferencesAdapter().getPlayerProLicense());
                    LoginErrorHandler();
                } else {
                    LoginErrorHandler();
                }
            }
        }

    /**
     * Left empty, because the list is updated by listener callbacks and search queries instead.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void onPause(){
        super.onPause();


        if(mApplication != null) {

            // Only the packet listener is removed; the SAP settings listener stays registered
            // while the fragment is paused.
            mApplication.removeSapPacketChangeListener(this);

        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {

        // Header views are counted in position, so they are subtracted before indexing the
        // (search-filtered) adapter.
        int itemPosition = position - listView.getHeaderViewsCount();
        // The packet at the adjusted position is handed directly to the video player helper.
        VideoPlayerActivityHelper.startVideoPlayer(getContext(), (EZTVSAPPacket) getListAdapter().getItem(itemPosition));

    }


    /**
     * Only the enable flag is used here; the multicast address and port do not affect this view.
     */
    @Override
    public void onSapSettingsChange(boolean enableDynamicChannels, String multicastAddress, int multicastPort) {
        enableDynamicChannels(enableDynamicChannels);
    }

    /**
     * Changes only the text shown while the list is empty; the list items themselves are not
     * hidden or cleared.
     */
    private void enableDynamicChannels (boolean enableDynamicChannels){
        if (enableDynamicChannels){
            mEmptyTextView.setText(R.string.no_dynamic_channels);
        } else {
            mEmptyTextView.setText(R.string.dynamic_channels_disabled);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void sapPacketManagerPacketlistChanged(ArrayList<EZTVSAPPacket> sapPacketSet) {
        // The first non-null list creates the adapter, and later lists go to updateList on the
        // existing adapter; a null list changes nothing on screen.
        mPacketSet = sapPacketSet;
        if (mPacketSet != null) {
            try {
                if (getListAdapter() == null) {
                    setListAdapter(new DynamicChannelsListAdapter(this.getActivity(), mPacketSet));
                } else {
                    ((DynamicChannelsListAdapter) getListAdapter()).updateList(mPacketSet);
                }
            } catch (InvalidArgumentException e) {
                Log.e(TAG, " " + e.getMessage());
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Only an expanded search field is resized. Both orientation branches cap it at the
        // current display width minus 170 pixels, so a 1080-pixel-wide display gives 910.
        if (searchView != null && !searchView.isIconified()) {
            if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                searchView.setMaxWidth(width - 170);
            } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                searchView.setMaxWidth(width - 170);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The shared activity menu is reused: the about item is hidden, the search item is shown
        // and kept in the inherited search field.
        inflater.inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.menu_about).setVisible(false);
        menu.findItem(R.id.nav_search).setVisible(true);
        search = menu.findItem(R.id.nav_search);

        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setQueryHint("Search..");
        // The platform SearchView's internal close button is looked up by its android:id resource
        // name so its icon can be replaced.
        ImageView closeButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().
                getIdentifier("android:id/search_close_btn", null, null));

        closeButton.setImageResource(R.drawable.ic_close);

        EditText searchEditText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier
                ("android:id/search_src_text", null, null));
        // Caps the query at 100 characters; onQueryTextChange shows a toast when that cap is
        // reached.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(100);
        searchEditText.setFilters(FilterArray);


        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on every keystroke, so submitting only drops focus.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ImageView closeButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().
                        getIdentifier("android:id/search_close_btn", null, null));
                closeButton.setImageResource(R.drawable.ic_close);
                // The close icon is tinted with the separator color while the query is empty and
                // with the text color otherwise.
                if (Objects.equals(newText, "")) {
                    closeButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
                } else {
                    closeButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
                }
                // The length filter stops input at 100 characters, so exactly 100 means the cap is
                // hit.
                if (newText.length() == 100) {
                    Toast.makeText(getActivity(), "Max Length reached",
                            Toast.LENGTH_SHORT).show();
                }
                requestDynamicChannels(newText);
                return false;
            }
        });

        // When the field expands, the action bar's custom view is removed and the width is capped
        // as in onConfigurationChanged; onClose calls setTitleImage again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                searchView.setMaxWidth(width - 170);
            }
        });

        searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitleImage();
                return false;
            }
        });
    }

    /**
     * Builds a new adapter over the full packet set on each call and applies the query through the
     * adapter's Filter. An android Filter publishes its results asynchronously, after
     * setListAdapter has returned. With no application, only LoginErrorHandler runs.
     */
    private void requestDynamicChannels(String filter) {
        if (mApplication != null) {
            mApplication.registerSapPacketChangeListener(DynamicChannelsListFragment.this);
            mApplication.getSharedPreferencesAdapter().addOnSharedPreferencesAdapterSapSettingsChange(DynamicChannelsListFragment.this);

            mPacketSet = mApplication.getSAPPacketSet();
            if (mPacketSet != null) {
                try {
                    DynamicChannelsListAdapter adapter = new DynamicChannelsListAdapter(this.getActivity(), mPacketSet);
                    adapter.getFilter().filter(filter);
                    adapter.notifyDataSetChanged();
                    setListAdapter(adapter);
                } catch (InvalidArgumentException e) {
                    Log.e(TAG, "Error : " + e.getMessage());
                }
            }
            // Same empty-text rule as onResume: the preference and the pro license must both be
            // true.
            enableDynamicChannels(mApplication.getSharedPreferencesAdapter().getEnableDynamicChannels() && mApplication.getSharedPreferencesAdapter().getPlayerProLicense());
            LoginErrorHandler();
        } else {
            LoginErrorHandler();
        }
    }

}
