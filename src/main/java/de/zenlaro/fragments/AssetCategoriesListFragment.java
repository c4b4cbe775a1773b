/*
 * Shows the video-on-demand content groups from the server as a list under a fixed "Groups"
 * header, sorted by name, and tells MainActivity which group was tapped. Three paths ask
 * ExServerManager for the category list through a Handler callback: onResume, refresh (pull to
 * refresh from either swipe container) and every search text change. mRequestId holds the id of
 * the one pending request, which is cancelled before a new one starts and also in onPause.
 * mAssetsEnabled is read from the preferences on each resume and gates every request; together
 * with mFilesLoading it picks the empty-list text. The options menu builds the search view, and
 * its text filters the adapter once a response arrives.
 */
package de.zenlaro.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.dramevex.EZTVCommunicator.EZTVContentGroup;
import com.dramevex.EZTVCommunicator.EZTVServerContentGroupsResponse;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.listadapters.FileCategoriesListAdapter;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AssetCategoriesListFragment extends RefreshableListFragment {
    public static final String TAG = AssetCategoriesListFragment.class.getSimpleName();

    /**
     * Categories from the latest successful response, sorted in place by name; the adapter is
     * built on this same list.
     */
    List<EZTVContentGroup> mCategories;
    /**
     * Id returned by getCategoryListForVod for the request still in flight, or null when none is
     * pending; the onResume and search callbacks drop a response that arrives after it was
     * cleared.
     */
    private String mRequestId;
    /**
     * True only when the preferences report a configured server; set on each resume through
     * assetsEnabled.
     */
    boolean mAssetsEnabled;
    /**
     * True from the moment a request starts until its callback runs; chooses between the loading
     * text and the no-assets text.
     */
    boolean mFilesLoading;

    ExServerManager mServerManager;
    AndroidStreamPlayerApplication mApplication;
    SharedPreferencesAdapter mPreferencesAdapter;
    TextView mEmptyTextView;
    private SwipeRefreshLayout emptySwipeLayout;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object supplies both the server manager and the preferences adapter, so
        // onCreate must run before any of the request methods.
        mApplication = (AndroidStreamPlayerApplication)getActivity().getApplication();
        mServerManager = mApplication.getExServerManager();
        mPreferencesAdapter = mApplication.getSharedPreferencesAdapter();
        // Without this, onCreateOptionsMenu is never called, and that is where the search view is
        // created.
        setHasOptionsMenu(true);
        setTitleImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment_layout, container, false);
        mEmptyTextView = (TextView)rootView.findViewById(R.id.emptyView);

        //Pull down in activity to refresh
        emptySwipeLayout = rootView.findViewById(R.id.empty_swipe_container);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        // refresh only starts an asynchronous request, so the spinner is stopped right away;
        // progress is shown instead by the loading text that refresh puts in the empty view.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            public void onRefresh(){
                refresh();
                if(swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
        // This container gets the same listener so a pull still refreshes after swipeLayout has
        // been set to GONE for an empty result.
        emptySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            public void onRefresh(){
                refresh();
                if(emptySwipeLayout.isRefreshing()) {
                    emptySwipeLayout.setRefreshing(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);


        // The list view only exists once the view hierarchy is created, which is why the selector
        // is set here and not in onCreate.
        getListView().setSelector(android.R.color.holo_blue_dark);
    }
    @Override
    public void onStart() {
        super.onStart();

        // add header for category list
        if(this.getListView().getHeaderViewsCount() == 0){
            TextView header = new TextView(getActivity());
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            header.setPadding(0, 30, 0, 30);
            header.setGravity(Gravity.CENTER_HORIZONTAL);
            header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            header.setTextColor(Color.parseColor("#ffcdcdcd"));
            header.setText("Groups");
            this.getListView().addHeaderView(header, null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mApplication != null) {
            // Re-read on every resume so that a server set or removed while the fragment was away
            // takes effect when it returns.
            assetsEnabled(mApplication.getSharedPreferencesAdapter().isExServerSet());
        }

        if(mAssetsEnabled) {
            try {
                mFilesLoading = true;
                setEmptyListTextView();

                // The trailing false is the same flag that requestAssetsCategories calls
                // forceRefresh; refresh passes true instead.
                mRequestId = mServerManager.getCategoryListForVod(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        mFilesLoading = false;
                        setEmptyListTextView();
                        // onPause cancels the request and nulls mRequestId, so a response that
                        // still arrives afterwards is ignored here.
                        if (mRequestId != null) {
                            try {
                                // The Message carries the response object in obj, and the cast
                                // expects this response type.
                                EZTVServerContentGroupsResponse response = (EZTVServerContentGroupsResponse) msg.obj;
                                if (response.getEZTVErrorException() == null) {
                                    mCategories = response.getContentGroups();
                                    filterSslOnly();

                                    // Orders by name ignoring case, e.g. "action", "Comedy",
                                    // "drama", where a plain compareTo would give "Comedy",
                                    // "action", "drama" because upper-case letters sort first.
                                    Collections.sort(mCategories, new Comparator<EZTVContentGroup>() {
                                        @Override
                                        public int compare(EZTVContentGroup contentGroup, EZTVContentGroup t1) {
                                            return contentGroup.getName().compareToIgnoreCase(t1.getName());
                                        }
                                    });

                                    // A new adapter is built for each response, so no earlier
                                    // search filter carries over.
                                    FileCategoriesListAdapter adapter = new FileCategoriesListAdapter(getActivity(), mCategories);
                                    setListAdapter(adapter);

                                    // Check if refresh list should be scrolled or not
                                    if(mCategories.size() == 0){
                                        // Hiding the list container on an empty result leaves
                                        // emptySwipeLayout, whose listener also calls refresh, to
                                        // handle a pull.
                                        swipeLayout.setVisibility(View.GONE);
                                    }
                                    else {
                                        swipeLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // A server error goes to LoginErrorHandler. With OKTA
                                    // authentication and no token, the activity is also sent back
                                    // to the live tab. The list is cleared in either case.
                                    LoginErrorHandler();
                                    if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null){
                                        ((MainActivity) getActivity()).onBackToLiveTab();
                                    }
                                    setListAdapter(null);
                                }
                            } catch (InvalidArgumentException e) {
                                Log.e(TAG, " " + e.getMessage());
                            } finally {
                                // Cleared in finally so the request counts as finished even when
                                // reading the response throws.
                                mRequestId = null;
                            }
                        }
                        return true;
                    }
                }), false);
            } catch (Exception e) {
                // A failure while starting the request is only logged.
                Log.e(TAG, " " + e.getMessage());
            }
        } else {
            //no assetServer is setUp. Will clean the list and show message: "Vod Assets Disabled"
            setListAdapter(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear search bar
        if(searchView != null) {
            // The query is cleared without submitting and the view collapsed, so the search box
            // does not show text for a list that onResume rebuilds unfiltered.
            searchView.setQuery("", false);
            if(!searchView.isIconified()) {
                searchView.setIconified(true);
            }
        }
        if(mRequestId != null) {
            // Cancelling stops a response from landing while the fragment is paused; nulling the
            // id also makes the onResume and search callbacks discard it if it still arrives.
            mServerManager.cancelRequestForRequestId(mRequestId);
            mRequestId = null;
        }
    }

    /**
     * Subtracting the header count maps list positions back to adapter items, e.g. the first
     * category sits at position 1 below the "Groups" header. Only the category name is passed on
     * to MainActivity.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivity)getActivity()).didSelectAssetCategory(((EZTVContentGroup) getListAdapter().getItem(position - l.getHeaderViewsCount())).getName());
    }

    /**
     * Stores the flag and updates the empty text at once, so the message always matches the
     * setting.
     */
    private void assetsEnabled(boolean enabled) {
        mAssetsEnabled = enabled;
        setEmptyListTextView();
    }

    /*
    Set appropriate list empty text
     */
    private void setEmptyListTextView() {
        // Three states: disabled when no server is set, loading while a request is pending, and
        // otherwise the no-assets text for an empty list.
        if(mAssetsEnabled) {
            if(mFilesLoading) {
                mEmptyTextView.setText(R.string.vodAssetsLoading);
            } else {
                mEmptyTextView.setText(R.string.noVodAssets);
            }
        } else {
            mEmptyTextView.setText(R.string.vod_assets_disabled);
        }
    }

    /**
     * Resets the search box first because the new adapter carries no filter. Unlike onResume, it
     * clears the shown list before asking again and passes true for the request flag.
     */
    @Override
    public void refresh() {
        // clear search bar
        if(searchView != null) {
            searchView.setQuery("", false);
            if(!searchView.isIconified()) {
                searchView.setIconified(true);
            }
        }
        if(mAssetsEnabled) {
            try {
                mFilesLoading = true;
                setEmptyListTextView();
                // The old entries are removed while the new request runs.
                setListAdapter(null);
                // Only one request is kept pending; an older one is cancelled so that its late
                // response cannot overwrite the new list.
                if (mRequestId != null) {
                    mServerManager.cancelRequestForRequestId(mRequestId);
                }
                mRequestId = mServerManager.getCategoryListForVod(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Unlike the onResume callback, this one does not check mRequestId before
                        // handling the response.
                        try {
                            mFilesLoading = false;
                            setEmptyListTextView();
                            EZTVServerContentGroupsResponse response = (EZTVServerContentGroupsResponse) msg.obj;
                            if (response.getEZTVErrorException() == null) {
                                mCategories = response.getContentGroups();
                                filterSslOnly();

                                Collections.sort(mCategories, new Comparator<EZTVContentGroup>() {
                                    @Override
                                    public int compare(EZTVContentGroup contentGroup, EZTVContentGroup t1) {
                                        return contentGroup.getName().compareToIgnoreCase(t1.getName());
                                    }
                                });

                                FileCategoriesListAdapter adapter = new FileCategoriesListAdapter(getActivity(), mCategories);
                                setListAdapter(adapter);
                                // Same visibility rule as in onResume, written as a conditional.
                                swipeLayout.setVisibility(mCategories.size() == 0 ? View.GONE : View.VISIBLE);
                            } else {
                                LoginErrorHandler();
                                if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null) {
                                    ((MainActivity) getActivity()).onBackToLiveTab();
                                }
                                setListAdapter(null);
                            }
                        } catch (InvalidArgumentException e) {
                            Log.e(TAG, " " + e.getMessage());
                        } finally {
                            mRequestId = null;
                        }
                        return true;
                    }
                }), true);
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        } else {
            //no assetServer is setUp. Will clean the list and show message: "Vod Assets Disabled"
            setListAdapter(null);
        }
    }

    /*
    * Re-sizing the width of the searchview, when changing orientation
    * */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an expanded search view is resized, because its maximum width was taken from the
        // screen width before rotation and widthPixels changes with orientation. Both orientations
        // use the same formula, e.g. 1920 pixels wide in landscape gives 1623.
        if(searchView!=null) {
            if (!searchView.isIconified()) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int width = displaymetrics.widthPixels;
                    searchView.setMaxWidth(width - 297);
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int width = displaymetrics.widthPixels;
                    searchView.setMaxWidth(width - 297);
                }
            }
        }
    }

    /*
    * Creating searchview View Action Bar
    * */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the activity menu, hides the about item and shows only search for this list.
        inflater.inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.menu_about).setVisible(false);
        menu.findItem(R.id.nav_search).setVisible(true);
        search = menu.findItem(R.id.nav_search);
        // search and searchView are kept in fields so onPause, refresh and onConfigurationChanged
        // can reset or resize the view later.
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setQueryHint("Search..");

        // The close button and text field belong to the platform SearchView layout, so their ids
        // are looked up by name at run time.
        int searchCloseButtonId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
        closeButton.setImageResource(R.drawable.ic_close);

        int searchEditTextId = searchView.getContext().getResources().
                getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) searchView.findViewById(searchEditTextId);
        // Caps the query at 100 characters; onQueryTextChange shows a toast when the text reaches
        // exactly that length.
        searchEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dropping focus ends editing after a submit; returning false leaves the default
                // submit handling to the SearchView.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The close icon is set again on each change. It is tinted with the separator
                // color while the query is empty and with the text color once something is typed.
                int searchCloseButtonId = searchView.getContext().getResources()
                        .getIdentifier("android:id/search_close_btn", null, null);
                ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
                closeButton.setImageResource(R.drawable.ic_close);
                if (Objects.equals(newText, "") ){
                    closeButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
                }
                else {
                    closeButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
                }
                if(newText.length() == 100){
                    Toast.makeText(getActivity(), "Max Length reached", Toast.LENGTH_SHORT).show();
                }
                // Every keystroke issues a new category request, and the typed text is applied as
                // a filter once the response arrives. Any previous pending request is cancelled
                // first.
                requestAssetsCategories(false, newText);
                return false;
            }
        });

        //When user click on magnifying glass:
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Generate 'empty' custom view in action bar
                ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(null);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                // The width is recomputed on each open, e.g. a 1080-pixel-wide screen gives a
                // maximum width of 783.
                searchView.setMaxWidth(width - 297);
            }
        });

        //When user close searchbar:
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //Restore title image
                setTitleImage();
                // Returning false lets the SearchView run its own close handling after the title
                // is restored.
                return false;
            }
        });

    }

    /*
     * Re-request list function, when user search something
     * */
    private void requestAssetsCategories(boolean forceRefresh, final String newText){
        // Follows the same steps as refresh but does not clear the list first, so the old entries
        // stay visible while typing. forceRefresh goes straight to the server manager, and newText
        // is kept final so the callback can filter the new adapter with it.
        if(mAssetsEnabled) {
            try {
                mFilesLoading = true;
                setEmptyListTextView();
                if (mRequestId != null) {
                    mServerManager.cancelRequestForRequestId(mRequestId);
                }
                mRequestId = mServerManager.getCategoryListForVod(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        mFilesLoading = false;
                        setEmptyListTextView();
                        if (mRequestId != null) {
                            try {
                                EZTVServerContentGroupsResponse response = (EZTVServerContentGroupsResponse) msg.obj;
                                if (response.getEZTVErrorException() == null) {
                                    mCategories = response.getContentGroups();
                                    filterSslOnly();

                                    Collections.sort(mCategories, new Comparator<EZTVContentGroup>() {
                                        @Override
                                        public int compare(EZTVContentGroup contentGroup, EZTVContentGroup t1) {
                                            return contentGroup.getName().compareToIgnoreCase(t1.getName());
                                        }
                                    });

                                    FileCategoriesListAdapter adapter = new FileCategoriesListAdapter(getActivity(), mCategories);
                                    // Android's Filter does the matching off the main thread and
                                    // publishes the result later, so the adapter is set before the
                                    // filtered rows appear. A null text leaves the list
                                    // unfiltered.
                                    if(newText != null) {
                                        adapter.getFilter().filter(newText);
                                        adapter.notifyDataSetChanged();
                                    }
                                    setListAdapter(adapter);

                                    // Check if refresh list should be scrolled or not
                                    if(mCategories.size() == 0){
                                        swipeLayout.setVisibility(View.GONE);
                                    }
                                    else {
                                        swipeLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    LoginErrorHandler();
                                    if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null){
                                        ((MainActivity) getActivity()).onBackToLiveTab();
                                    }
                                    setListAdapter(null);
                                }
                            } catch (InvalidArgumentException e) {
                                Log.e(TAG, " " + e.getMessage());
                            } finally {
                                mRequestId = null;
                            }
                        }
                        return true;
                    }
                }), forceRefresh);
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        } else {
            //no assetServer is setUp. Will clean the list and show message: "Vod Assets Disabled"
            setListAdapter(null);
        }
    }

    private void filterSslOnly()
    {
    }
}
