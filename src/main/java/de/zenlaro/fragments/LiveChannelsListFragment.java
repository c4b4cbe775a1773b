/*
 * Shows the live channels of one category in a list that can be refreshed by swiping, either on
 * the list or on its empty view, and searched from an action-bar SearchView. onResume, refresh and
 * every search keystroke request the channel list from ExServerManager. The reply arrives on a
 * Handler, is narrowed by license, SSL and channel-type filters, and becomes a
 * LiveChannelsListAdapter, filtered by the search query when there is one. Every request path
 * stores its id in mRequestId, so a newer request, onPause or refresh can cancel the pending one.
 * mLiveChannelsEnabled and mLiveChannelsLoading together pick the text of the empty view; a tap
 * starts the player and a long press opens an info dialog.
 */
package de.zenlaro.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVContentGroup;
import com.dramevex.EZTVCommunicator.EZTVErrorException;
import com.dramevex.EZTVCommunicator.EZTVServerChannelsResponse;
import com.dramevex.EZTVCommunicator.EZTVServerContentGroupsResponse;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.listadapters.LiveChannelsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LiveChannelsListFragment extends RefreshableListFragment {
    public static final String TAG = LiveChannelsListFragment.class.getSimpleName();
    /**
     * Channels from the last successful reply after all filters ran; the adapter is built on this
     * list, and it is replaced on each reply.
     */
    private ArrayList<EZTVChannel> channelsList;
    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout emptySwipeLayout;

    /**
     * Category whose channels are requested and shown as the list header; set by newinstance and
     * read back from the saved state in onCreateView.
     */
    private String mCategoryName;
    /**
     * Id of the pending server request, or null when none is pending; a reply handler clears it
     * only while it still equals that handler's own id.
     */
    private String mRequestId;

    /**
     * Set in onResume from whether an ExServer is configured; when false, onResume and refresh
     * make no request and the empty view shows the disabled text.
     */
    boolean mLiveChannelsEnabled;
    /**
     * True from the start of a request until its reply handler runs; it picks the loading text
     * over the no-channels text.
     */
    boolean mLiveChannelsLoading;

    private TextView mEmptyTextView;
    private SharedPreferencesAdapter mPreferencesAdapter;

    private ExServerManager mExServerManager;
    private View v;
    /**
     * Both stay null until onCreateOptionsMenu has run, and onResume uses the null searchView to
     * decide whether to load channels itself.
     */
    MenuItem search;
    SearchView searchView;

    /**
     * The category is held in a field rather than in the fragment arguments, so after recreation
     * it comes back only through onSaveInstanceState and onCreateView.
     */
    public static LiveChannelsListFragment newinstance(String categoryName) {
        LiveChannelsListFragment livechannelsListFragment = new LiveChannelsListFragment();
        livechannelsListFragment.mCategoryName = categoryName;
        livechannelsListFragment.setCategoryName(categoryName);
        return livechannelsListFragment;
    }

    public LiveChannelsListFragment() {
        Log.v(TAG, "creating LiveChannelsListFragment");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The cast requires the application to be AndroidStreamPlayerApplication; both services
        // fetched here are used by every later request and filter.
        AndroidStreamPlayerApplication streamPlayerApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();
        mExServerManager = streamPlayerApplication.getExServerManager();
        mPreferencesAdapter = streamPlayerApplication.getSharedPreferencesAdapter();

        // Without this call onCreateOptionsMenu would not run, and the search view would never
        // exist.
        setHasOptionsMenu(true);

        setTitleImage();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // A saved category replaces the current value; when the saved value is null, the value set
        // by newinstance is kept.
        if ((savedInstanceState != null) && (savedInstanceState.getString("cetegoryKey") != null)) {
            mCategoryName = savedInstanceState.getString("cetegoryKey");
            Log.d(TAG, "mCategoryName: " + mCategoryName);
        } else {
            Log.d(TAG, "no mCategoryName");
        }

        v = inflater.inflate(R.layout.list_fragment_layout, container, false);

        mEmptyTextView = v.findViewById(R.id.emptyView);
        swipeLayout = v.findViewById(R.id.swipe_container);
        emptySwipeLayout = v.findViewById(R.id.empty_swipe_container);

        // refresh only starts an asynchronous request, so the spinner is stopped right away
        // instead of waiting for the reply.
        swipeLayout.setOnRefreshListener(() -> {
            refresh();
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
        });

        // The empty view has its own swipe layout and listener, so pull-to-refresh still works
        // when the list is empty or hidden.
        emptySwipeLayout.setOnRefreshListener(() -> {
            refresh();
            if (emptySwipeLayout.isRefreshing()) {
                emptySwipeLayout.setRefreshing(false);
            }
        });

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only an expanded search view is resized, using the current display width minus 297
        // pixels; for example, a width of 1080 gives a max width of 783.
        if ((searchView != null) && (!searchView.isIconified())) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                searchView.setMaxWidth(width - 297);
            } else
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    searchView.setMaxWidth(width - 297);
                }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.menu_about).setVisible(false);
        menu.findItem(R.id.nav_search).setVisible(true);
        search = menu.findItem(R.id.nav_search);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setQueryHint("Search..");

        // The close button is found through its platform id by name, because SearchView exposes no
        // accessor for it.
        ImageView cancelSearchButton = searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null));
        cancelSearchButton.setImageResource(R.drawable.ic_close);

        EditText searchTextView = searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        // The query is capped at 100 characters; onQueryTextChange shows a toast once the length
        // reaches exactly 100.
        searchTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place; only
                // the keyboard focus is dropped.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                ImageView cancelButton = searchView.findViewById(searchView.getContext().getResources()
                        .getIdentifier("android:id/search_close_btn", null, null));
                cancelButton.setImageResource(R.drawable.ic_close);
                // The close icon is tinted with the separator colour while the query is empty and
                // with the text colour otherwise.
                if (Objects.equals(query, "")) {
                    cancelButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
                } else {
                    cancelButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
                }
                if (query.length() == 100) {
                    Toast.makeText(getActivity(), "Max Length reached", Toast.LENGTH_SHORT).show();
                }
                // Each keystroke starts a new server request with the current query; the previous
                // pending request is cancelled first.
                if (mRequestId != null) {
                    mExServerManager.cancelRequestForRequestId(mRequestId);
                }
                // Search does not filter the current adapter; it fetches the list again and the
                // reply handler applies the query.
                requestChannels(false, query);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                searchView.setMaxWidth(width - 297);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitleImage();
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            // List positions include the header views added in onStart, so they are subtracted to
            // index the adapter's (search-filtered) list.
            int articleID = position - ((ListView) parent).getHeaderViewsCount();
            // The info dialog goes on the back stack, so Back dismisses it. Setting a non-empty
            // query back to empty fires onQueryTextChange, which requests the full list again.
            LiveChannelsInfoFragment vodAssetsInfoFragment = LiveChannelsInfoFragment.newinstance((EZTVChannel) getListAdapter().getItem(articleID));
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack(null);
            vodAssetsInfoFragment.show(fragmentTransaction, "liveChannelsInfoFragment");
            if (searchView != null) {
                searchView.setQuery("", false);
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
            }
            return true;
        });

        // The selector colour marks the pressed or selected row.
        getListView().setSelector(android.R.color.holo_blue_dark);

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stored under the same key that onCreateView reads back.
        outState.putString("cetegoryKey", mCategoryName);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header count check keeps later onStart calls from adding a second header; the header
        // is added as not selectable, which is why click positions subtract the header count.
        if ((mCategoryName != null) && (getListView().getHeaderViewsCount() == 0)) {
            TextView tv = new TextView(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            tv.setPadding(0, 30, 0, 30);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            tv.setTextColor(Color.parseColor("#ffcdcdcd"));

            tv.setText(mCategoryName);
            getListView().addHeaderView(tv, null, false);
        } else {
            Log.d(TAG, "no mCategoryName");
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // On Android O and later, when getPipCheck() is true, the player activity is reordered to
        // the front instead of staying behind this list.
        if (getPipCheck() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        }

        AndroidStreamPlayerApplication streamPlayerApplication = (AndroidStreamPlayerApplication)
                getActivity().getApplication();
        if (streamPlayerApplication != null) {
            // Live channels count as enabled only when an ExServer is set in the preferences.
            liveChannelsEnabled(streamPlayerApplication.getSharedPreferencesAdapter().isExServerSet());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VideoPlayerActivity videoPlayerActivity = new VideoPlayerActivity();
            if (searchView != null) {
                searchView.clearFocus();
            }
        }

        // Once the search view exists, resuming leaves the current list as it is; the search
        // listener and refresh request new data from then on.
        if (searchView == null) {
            if (mLiveChannelsEnabled) {
                requestChannels(false, null);
            } else {
                setListAdapter(null);
            }
        }
    }

    private void requestChannels(boolean forceRefresh, final String queryString) {
        // The empty view shows the loading text until the reply handler clears the flag.
        mLiveChannelsLoading = true;
        setEmptyListTextView();

        // The Handler callback runs on the thread that created it; it clears mRequestId in finally
        // when it still holds this request's id, so onPause and refresh never cancel a request
        // that has already answered.
        final String[] requestId = new String[1];
        // forceRefresh is passed both to the manager and to the adapter built from the reply.
        requestId[0] = mRequestId = mExServerManager.getChannelListForCategory(mCategoryName, new Handler(msg -> {
                    try {
                        mLiveChannelsLoading = false;
                        setEmptyListTextView();
                        // Any exception in this block, including a failed cast of msg.obj, is only
                        // logged, and the list keeps its previous adapter.
                        EZTVServerChannelsResponse eztvServer = (EZTVServerChannelsResponse) msg.obj;
                        EZTVErrorException errorException = eztvServer.getEZTVErrorException();
                        if (errorException == null) {
                            ArrayList<EZTVChannel> channels = eztvServer.getChannels();
                            // The size is checked before filtering, so the fragment is popped only
                            // when the server returns no channels at all.
                            if (channels.size() > 0) {
                                // Each filter removes entries in place from the same list, in this
                                // order.
                                filterSslOnly(channels);
                                filterProLicense(channels);
                                filterURLWeb(channels);

                                // Multicast UDP channels are also dropped when multicast display
                                // is off even with a pro license; for example, with a license but
                                // display off, UDP channels kept by filterProLicense are removed
                                // here.
                                if (!mPreferencesAdapter.getShallDisplayMulticastChannels() ||
                                        !mPreferencesAdapter.getPlayerProLicense()) {
                                    ArrayList<EZTVChannel> filtered = new ArrayList<>();
                                    for (EZTVChannel channel : channels) {
                                        if (channel.getChannelType() != EZTVChannel.ChannelType.UDP_TS_IPV4 &&
                                                channel.getChannelType() != EZTVChannel.ChannelType.UDP_TS_IPV6) {
                                            filtered.add(channel);
                                        }
                                    }
                                    channels = filtered;
                                }
                                channelsList = channels;
                                LiveChannelsListAdapter channelsListAdapter = new LiveChannelsListAdapter(getActivity(), channelsList, mPreferencesAdapter.getExServerDisplayChannelnumber(), forceRefresh);
                                // queryString is null for plain loads and refresh; a cleared
                                // search passes an empty string, which still goes through the
                                // filter.
                                if (queryString != null) {
                                    channelsListAdapter.getFilter().filter(queryString);
                                    channelsListAdapter.notifyDataSetChanged();
                                }
                                setListAdapter(channelsListAdapter);

                                // The list's swipe layout is hidden when filtering left nothing.
                                if (channelsList.size() == 0) {
                                    swipeLayout.setVisibility(View.GONE);
                                } else {
                                    swipeLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // With no channels for the category, the fragment leaves through
                                // the back stack.
                                getActivity().getFragmentManager().popBackStack();
                            }
                        } else {
                            // Only COULDNOTFINDGROUPERRORCODE gets special handling: outside Okta mode
                            // the activity goes back, in Okta mode the categories are requested
                            // again. Any other code falls through to LoginErrorHandler and an
                            // empty list.
                            for (int i = 0; i < errorException.getSize(); i++) {
                                if (errorException.getCode(i) == EZTVErrorException.COULDNOTFINDGROUPERRORCODE) {
                                    if (!(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA)) {
                                        getActivity().onBackPressed();
                                    }
                                    if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
                                        requestCategoriesForErrorOkta(forceRefresh);
                                    }
                                    // Returning inside the loop skips LoginErrorHandler and the
                                    // adapter reset, but the finally block still runs.
                                    return true;
                                }
                            }

                            LoginErrorHandler();
                            setListAdapter(null);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error : " + e.getMessage());
                    } finally {
                        if (Objects.equals(mRequestId, requestId[0])) {
                            mRequestId = null;
                        }
                    }

                    return true;
                }), forceRefresh
        );
    }

    /**
     * Used in Okta mode when the category could not be found: it fetches the categories, filters
     * and sorts a copy, sets the list's visibility from whether any category remains, then
     * requests this category's channels again. The filtered list itself is used only for that
     * visibility.
     */
    private void requestCategoriesForErrorOkta(boolean forceRefresh) {
        final String[] requestId = new String[1];
        requestId[0] = mRequestId = mExServerManager.getChannelCategories(new Handler(msg -> {
            mLiveChannelsLoading = false;
            setEmptyListTextView();
            try {
                EZTVServerContentGroupsResponse liveChannelsGroupsResponse = (EZTVServerContentGroupsResponse) msg.obj;
                List<EZTVContentGroup> liveChannelsGroups = liveChannelsGroupsResponse.getContentGroups();
                // Entries are removed from a copy while the loop walks the original list, so the
                // iteration is never changed under it.
                List<EZTVContentGroup> filteredChannelsGroups = new ArrayList<>(liveChannelsGroups);

                for (EZTVContentGroup contentGroup : liveChannelsGroups) {
                    // A group with only multicast channels is dropped unless both multicast
                    // display and the pro license are on; for example, 5 channels with 5 multicast
                    // gives 0, so the group is removed.
                    if (mPreferencesAdapter.getShallDisplayMulticastChannels() && mPreferencesAdapter.getPlayerProLicense()) {
                    } else {
                        if (contentGroup.getChannelsCount() - contentGroup.getMulticastChannelsCount() <= 0) {
                            filteredChannelsGroups.remove(contentGroup);
                        }
                    }
                    // A group with only web channels is dropped, matching filterURLWeb, which
                    // removes every URL_WEB channel.
                    if (contentGroup.getChannelsCount() - contentGroup.getUrlWebChannelsCount() <= 0) {
                        filteredChannelsGroups.remove(contentGroup);
                    }

                    // In SSL-only mode, a group with no HTTPS channel is dropped.
                    if (mPreferencesAdapter.getUseSslOnly() && (contentGroup.getHttpsChannelsCount() <= 0)) {
                        filteredChannelsGroups.remove(contentGroup);
                    }

                    // The match is exact and case-sensitive, and it applies whatever the
                    // preferences are.
                    if (contentGroup.getName().equals("Dynamic Channels")) {
                        filteredChannelsGroups.remove(contentGroup);
                    }
                }

                // Sorted by name ignoring case.
                Collections.sort(filteredChannelsGroups, (entryOne, entryTwo) -> entryOne.getName().compareToIgnoreCase(entryTwo.getName()));

                if (filteredChannelsGroups.size() == 0) {
                    swipeLayout.setVisibility(View.GONE);
                } else {
                    swipeLayout.setVisibility(View.VISIBLE);
                }
                // requestChannels sets the loading flag again, so the empty view goes back to the
                // loading text.
                requestChannels(forceRefresh, null);

            } catch (Exception e) {
                Log.e(TAG, "get categories failed", e);
            } finally {
                // This runs after requestChannels, so on the normal path the text shows that new
                // request's loading state.
                setEmptyListTextView();
                if (Objects.equals(mRequestId, requestId[0])) {
                    mRequestId = null;
                }
            }
            return true;
        }), forceRefresh);
    }

    /**
     * Matches are collected first and then removed with removeAll, because removing during the
     * for-each loop would fail; removeAll drops every entry equal to a collected one.
     */
    private void filterURLWeb(ArrayList<EZTVChannel> channels) {
        ArrayList<EZTVChannel> filterURLWebList = new ArrayList<>();
        for (EZTVChannel eztvChannel : channels) {
            if (eztvChannel.getChannelType() == EZTVChannel.ChannelType.URL_WEB) {
                filterURLWebList.add(eztvChannel);
            }
        }
        channels.removeAll(filterURLWebList);
    }

    /**
     * With SSL-only on, every channel without an SSL URL is removed in place; with it off, the
     * list is left unchanged.
     */
    private void filterSslOnly(ArrayList<EZTVChannel> list) {
        if ((mPreferencesAdapter.getUseSslOnly())) {
            ArrayList<EZTVChannel> filterSslList = new ArrayList<>();
            for (EZTVChannel eztvChannel : list) {
                if (eztvChannel.getSslUrl() == null) {
                    filterSslList.add(eztvChannel);
                }
            }
            list.removeAll(filterSslList);
        }
    }

    /**
     * Without a pro license, UDP multicast channels on IPv4 and IPv6 are removed in place.
     */
    private void filterProLicense(ArrayList<EZTVChannel> list) {
        if (!mPreferencesAdapter.getPlayerProLicense()) {
            ArrayList<EZTVChannel> filterLicenseList = new ArrayList<>();
            for (EZTVChannel eztvChannel : list) {
                if (eztvChannel.getChannelType().equals(EZTVChannel.ChannelType.UDP_TS_IPV4) || eztvChannel.getChannelType().equals(EZTVChannel.ChannelType.UDP_TS_IPV6)) {
                    filterLicenseList.add(eztvChannel);
                }
            }
            list.removeAll(filterLicenseList);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // A request still pending when the fragment pauses is cancelled, and the id is reset so
        // that no later path cancels a stale id.
        if (mRequestId != null) {
            mExServerManager.cancelRequestForRequestId(mRequestId);
        }
        mRequestId = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts the category header, so it is shifted to an adapter index; with one
        // header, position 1 maps to item 0.
        EZTVChannel channel = (EZTVChannel) getListAdapter().getItem(position - l.getHeaderViewsCount());

        VideoPlayerActivityHelper.startVideoPlayer(getContext(), channel);
    }

    private void liveChannelsEnabled(boolean liveChannelsEnabled) {
        mLiveChannelsEnabled = liveChannelsEnabled;
        setEmptyListTextView();
    }

    /**
     * Three texts: disabled when there is no ExServer, loading while a request is pending, and no
     * channels otherwise.
     */
    private void setEmptyListTextView() {
        if (mLiveChannelsEnabled) {
            if (mLiveChannelsLoading) {
                mEmptyTextView.setText(R.string.liveChannelsLoading);
            } else {
                mEmptyTextView.setText(R.string.noLiveChannels);
            }
        } else {
            mEmptyTextView.setText(R.string.vodAssets_disabled);
        }
    }

    @Override
    public void refresh() {
        // Clearing the query first can start a search request through onQueryTextChange; the
        // cancel step below then stops it before the forced request starts.
        if (searchView != null) {
            searchView.setQuery("", false);
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
            }
        }
        if (mLiveChannelsEnabled) {
            mLiveChannelsLoading = true;
            setEmptyListTextView();
            LoginErrorHandler();
            // Removing the adapter shows the empty view with the loading text while the forced
            // request runs.
            setListAdapter(null);
            if (mRequestId != null) {
                mExServerManager.cancelRequestForRequestId(mRequestId);
            }

            requestChannels(true, null);
        } else {
            setListAdapter(null);
        }
    }

    private void setCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }
}
