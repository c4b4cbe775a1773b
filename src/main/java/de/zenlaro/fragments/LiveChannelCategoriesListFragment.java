/*
 * Shows the server's live channel categories as a sorted, filtered list with a fixed title header,
 * pull-to-refresh on both the list and its empty view, and a search box in the action bar.
 * onResume and refresh read from the preferences whether live channels are enabled and then call
 * requestCategories, which asks ExServerManager for the content groups and handles the answer in a
 * Handler callback. That callback drops the groups the preferences rule out, sorts the rest by
 * name and installs a new adapter, filtered by the search text when there is one. mRequestId holds
 * the id of the request in flight so that onPause and newer requests can cancel it, and
 * mDidFailBefore stops unforced requests after a server error.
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
import de.zenlaro.androidstreamplayer.listadapters.ChannelCategoriesListAdapter;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LiveChannelCategoriesListFragment extends RefreshableListFragment {

  /**
   * Bundle key under which mDidFailBefore survives recreation; onCreate reads it back.
   */
  private static final String cDidFailBeforeKey = "didFailBeforeKey";

  public static final String TAG = LiveChannelCategoriesListFragment.class.getSimpleName();

  /**
   * Set when the last server answer carried an error; while it is true, requestCategories only
   * queries the server when force is true, so resuming or typing does not retry but a swipe
   * refresh does.
   */
  private boolean mDidFailBefore;

  /**
   * Id returned by getChannelCategories for the request still expected to answer, or null when
   * none is outstanding; onPause and requestCategories use it to cancel that request.
   */
  private String mRequestId;

  TextView mEmptyTextView;
  /**
   * True from the start of a query until requestCategories' handler runs; setEmptyListTextView
   * uses it to choose between the loading text and the no-channels text.
   */
  private boolean mLiveChannelsLoading;
  /**
   * Mirrors isExServerSet() from the preferences and is refreshed on every onResume; while it is
   * false no request is made and the list stays empty with the disabled text.
   */
  boolean mLiveChannelsEnabled;

  SharedPreferencesAdapter mPreferencesAdapter;

  ExServerManager mExServerManager;
  /**
   * swipeLayout wraps the list and emptySwipeLayout wraps the empty view; both start a refresh.
   */
  private SwipeRefreshLayout swipeLayout;
  private SwipeRefreshLayout emptySwipeLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The activity must already be attached here, and its application must be the app's own
    // Application class, which supplies the preferences and server manager kept for the fragment's
    // lifetime.
    AndroidStreamPlayerApplication app = ((AndroidStreamPlayerApplication) getActivity().getApplication());
    mPreferencesAdapter = app.getSharedPreferencesAdapter();
    mExServerManager = app.getExServerManager();

    if (savedInstanceState != null) {
      mDidFailBefore = savedInstanceState.getBoolean(cDidFailBeforeKey);
    } else
      mDidFailBefore = false;

    setHasOptionsMenu(true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(cDidFailBeforeKey, mDidFailBefore);
    if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {
      outState.putBoolean(cDidFailBeforeKey, mDidFailBefore);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.list_fragment_layout, container,
            false);

    mEmptyTextView = view.findViewById(R.id.emptyView);

    swipeLayout = view.findViewById(R.id.swipe_container);
    emptySwipeLayout = view.findViewById(R.id.empty_swipe_container);


    // refresh only starts an asynchronous request, so the spinner is stopped at once rather than
    // when the answer arrives.
    swipeLayout.setOnRefreshListener(() -> {
      // Refresh items
      refresh();
      if (swipeLayout.isRefreshing()) {
        swipeLayout.setRefreshing(false);
      }
    });

    // Gives the empty view its own pull-to-refresh, so a refresh still works when no categories
    // are shown.
    emptySwipeLayout.setOnRefreshListener(() -> {
      // Refresh items
      refresh();
      if (emptySwipeLayout.isRefreshing()) {
        emptySwipeLayout.setRefreshing(false);
      }
    });


    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView().setSelector(android.R.color.holo_blue_dark);
  }

  @Override
  public void onStart() {
    super.onStart();

    // onStart runs each time the fragment comes back to the foreground, so the header is added
    // only when the list has none; without this check every restart would add another title row.
    if(getListView().getHeaderViewsCount() == 0) {
      TextView header = new TextView(getActivity());
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      header.setLayoutParams(params);
      header.setPadding(0, 30, 0, 30);
      header.setGravity(Gravity.CENTER_HORIZONTAL);
      header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
      header.setTextColor(Color.parseColor("#ffcdcdcd"));
      header.setText("Live Channel Categories");
      // The header is added with no data and as not selectable, which shifts adapter positions by
      // one; onListItemClick subtracts the header count to make up for this.
      getListView().addHeaderView(header, null, false);
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    Log.v(TAG, "Resume categories view called");

    AndroidStreamPlayerApplication app = ((AndroidStreamPlayerApplication) getActivity().getApplication());
    // Without the application the enabled flag keeps its previous value.
    if (app != null) {
      boolean liveChannelEnabled = app.getSharedPreferencesAdapter().isExServerSet();
      liveChannelsEnabled(liveChannelEnabled);
    }

    // In OKTA mode, this branch and requestCategories below both query the server. The second call
    // cancels the first one before it takes its place in mRequestId.
    if(mLiveChannelsEnabled) {
      // we need to query the server again

      mLiveChannelsLoading = true;

      if (mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA) {

        mRequestId = mExServerManager.getChannelCategories(new Handler(new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
            try {
              EZTVServerContentGroupsResponse response = (EZTVServerContentGroupsResponse) msg.obj;
              if (response.getEZTVErrorException() == null) {
                mDidFailBefore = false;
                List<EZTVContentGroup> tempList = response.getContentGroups();
                ArrayList<EZTVContentGroup> nameList = new ArrayList<>(tempList);
                for (EZTVContentGroup g : tempList) {

                  // Removes group if multicast channels are not shown and the group contains only multicast channels.
                  if (!mPreferencesAdapter.getShallDisplayMulticastChannels() || !mPreferencesAdapter.getPlayerProLicense()) {
                    if (g.getChannelsCount() - g.getMulticastChannelsCount() <= 0) {
                      nameList.remove(g);
                    }
                  }

                  //Removes group if it contains only web URL channels
                  if (g.getChannelsCount() - g.getUrlWebChannelsCount() <= 0) {
                    nameList.remove(g);
                  }

                  //Removes group if there is no https channel contained in group and only showing ssl is enabled
                  if (mPreferencesAdapter.getUseSslOnly() && g.getHttpsChannelsCount() <= 0) {
                    nameList.remove(g);
                  }

                  if (g.getName().equals("Dynamic Channels"))
                    nameList.remove(g);
                }

                Collections.sort(nameList, (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));
                setListAdapter(new ChannelCategoriesListAdapter(getActivity(), nameList));

                if(nameList.size() == 0 ){
                  swipeLayout.setVisibility(View.GONE);
                }else{
                  swipeLayout.setVisibility(View.VISIBLE);
                }
              }
              else {
                mDidFailBefore = true;
                setListAdapter(null);
              }
            } catch (Exception e) {
              Log.e(TAG, "get categories failed", e);
            } finally {
              setEmptyListTextView();
              mRequestId = null;
            }
            return true;
          }
        }), false);
      }
      // The list is emptied before the request, so stale categories are not shown while it is
      // pending or when it is skipped because of an earlier failure.
      setListAdapter(null);
      requestCategories(false,null);

    } else
      setListAdapter(null);
  }

  @Override
  public void onPause() {
    Log.d(TAG, "PAUSE");
    super.onPause();

    // Pausing clears and collapses the search, so the list comes back unfiltered.
    if (searchView != null) {
      searchView.setQuery("", false);
      if (!searchView.isIconified()) {
        searchView.setIconified(true);
      }
    }

    // Cancels the outstanding request through the manager; onResume starts a new one.
    if (mRequestId != null) {
      mExServerManager.cancelRequestForRequestId(mRequestId);
    }
    mRequestId = null;
  }

  @Override
  public void onListItemClick(ListView list, View viewClicked, int position,
                              long id) {

    // position counts the header row: tapping the first category gives position 1, which maps to
    // adapter item 0.
    EZTVContentGroup contentGroup = (EZTVContentGroup) ((ChannelCategoriesListAdapter) getListAdapter()).getItem(position-list.getHeaderViewsCount()) ;
    String categoryName = contentGroup.getName();
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null)
      activity.didSelectChannelCategory(categoryName);

  }

  private void liveChannelsEnabled(boolean enabled) {
    mLiveChannelsEnabled = enabled;
    setEmptyListTextView();
  }

  /**
   * Chooses one of three empty-view texts: disabled when no server is set, loading while a query
   * is pending, otherwise no channels.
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
    Log.v(TAG, "Category refresh called");

    // The search is cleared because the forced request below passes no search text, so its answer
    // is unfiltered.
    if (searchView != null) {
      searchView.setQuery("", false);
      if (!searchView.isIconified()) {
        searchView.setIconified(true);
      }
    }

    if(mLiveChannelsEnabled) {
      // we need to query the server again

      mLiveChannelsLoading = true;

      LoginErrorHandler();
      setListAdapter(null);
      // Forced, so it queries the server even after a failed answer; this is the only retry path
      // once mDidFailBefore is set.
      requestCategories(true,null);
    } else
      setListAdapter(null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // check if search view is open -> then resize
    if (searchView != null && !searchView.isIconified()) {
      // Both orientations use the same rule: on a screen 1080 px wide the search box is limited to
      // 910 px.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        searchView.setMaxWidth(width - 170);
      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        searchView.setMaxWidth(width - 170);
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
    // The framework ids of the close button and the text field are looked up by name at runtime,
    // because SearchView has no accessor for these inner views.
    int closeBtnId[] = {searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null)};
    ImageView closeBtn = searchView.findViewById(closeBtnId[0]);

    closeBtn.setImageResource(R.drawable.ic_close);
    int searchEditId[] = {searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null)};
    EditText searchEditText = searchView.findViewById(searchEditId[0]);
    InputFilter[] FilterArray = new InputFilter[1];
    // The query is limited to 100 characters; onQueryTextChange shows a toast when that length is
    // reached.
    FilterArray[0] = new InputFilter.LengthFilter(100);
    searchEditText.setFilters(FilterArray);

    searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        // Returning false leaves the default submit handling in place after focus is dropped.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        int closeBtnId[] = {searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null)};
        ImageView closeBtn = searchView.findViewById(closeBtnId[0]);
        closeBtn.setImageResource(R.drawable.ic_close);
        // The close icon is dimmed to the separator color while the query is empty and uses the
        // text color once text is typed.
        if( Objects.equals(newText, "")){
          closeBtn.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
        }else {
          closeBtn.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
        }
        if (newText.length() == 100) {
          Toast.makeText(getActivity(), "Max Length reached", Toast.LENGTH_SHORT).show();
        }
        // Each keystroke starts a new unforced server request, which cancels the previous one, and
        // its answer is filtered by newText; after a failed answer, typing does nothing.
        requestCategories(false,newText);
        return false;
      }
    });


    // When the search expands, the custom action bar view is removed and the box is widened to the
    // screen width minus 170 px.
    searchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        searchView.setMaxWidth(width - 170);

      }
    });

    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        setTitleImage();
        // Returning false lets the SearchView collapse as usual.
        return false;
      }
    });
  }

  private void requestCategories(boolean force, final String newText){
    // Unforced calls from onResume and the search box are skipped after a failed answer. The force
    // flag is also passed on to getChannelCategories.
    if (!mDidFailBefore || force == true) {

      // Any request in flight is cancelled, so only the newest handler updates the list.
      if(mRequestId != null)
        mExServerManager.cancelRequestForRequestId(mRequestId);

      // A one-element array lets the anonymous handler read the id that getChannelCategories
      // returns only after the handler has been built, since captured locals must be effectively
      // final.
      final String[] requestId = new String[1];
      mRequestId = requestId[0] = mExServerManager.getChannelCategories(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
          // Loading ends as soon as any answer arrives, success or error, before the list is
          // rebuilt.
          mLiveChannelsLoading = false;
          setEmptyListTextView();
          try {
            EZTVServerContentGroupsResponse response = (EZTVServerContentGroupsResponse) msg.obj;
            if (response.getEZTVErrorException() == null) {
              mDidFailBefore = false;
              List<EZTVContentGroup> tempList = response.getContentGroups();
              // Groups are removed from this copy while tempList is iterated, which avoids a
              // ConcurrentModificationException; a group that matches several rules is removed
              // once, and the later removes do nothing.
              ArrayList<EZTVContentGroup> nameList = new ArrayList<>(tempList);
              for (EZTVContentGroup g : tempList) {
                //Removes group if multicast channels are not shown and the group contains only multicast channels.
                if (!mPreferencesAdapter.getShallDisplayMulticastChannels() || !mPreferencesAdapter.getPlayerProLicense()) {
                  // Applies when either multicast display is off or there is no pro license.
                  // Example: 5 channels with 5 multicast gives 0, so the group is dropped; 5 with
                  // 3 multicast gives 2, so it stays.
                  if (g.getChannelsCount() - g.getMulticastChannelsCount() <= 0) {
                    nameList.remove(g);
                  }
                }

                //Removes group if it contains only web URL channels
                if (g.getChannelsCount() - g.getUrlWebChannelsCount() <= 0) {
                  // Example: 4 channels of which 4 are web URL channels gives 0, so the group is
                  // dropped.
                  nameList.remove(g);
                }

                //Removes group if there is no https channel contained in group and only showing ssl is enabled
                if (mPreferencesAdapter.getUseSslOnly() && g.getHttpsChannelsCount() <= 0) {
                  // Applies only with the SSL-only preference on; a group with no https channel is
                  // then dropped.
                  nameList.remove(g);
                }

                // Exact, case-sensitive match on the name.
                if (g.getName().equals("Dynamic Channels"))
                  nameList.remove(g);
              }

              // Sorted ignoring case; Collections.sort is stable, so names that differ only in
              // case keep the server's order.
              Collections.sort(nameList, (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));
              ChannelCategoriesListAdapter channelCategoriesListAdapterObj = new ChannelCategoriesListAdapter(getActivity(), nameList);
              // The search text is applied again to the fresh adapter; Android's Filter runs
              // asynchronously, so all groups may show briefly before the filtered result.
              if (newText != null) {
                channelCategoriesListAdapterObj.getFilter().filter(newText);
                channelCategoriesListAdapterObj.notifyDataSetChanged();
              }

              setListAdapter(channelCategoriesListAdapterObj);
              // The count is taken before any search filter, so a search with no hits keeps the
              // list layout visible; only an empty result after the rules hides it.
              if(nameList.size() == 0 ){
                swipeLayout.setVisibility(View.GONE);
              }else{
                swipeLayout.setVisibility(View.VISIBLE);
              }

            } else {
              // An error answer blocks later unforced requests until a forced refresh succeeds.
              mDidFailBefore = true;
              LoginErrorHandler();
              setListAdapter(null);

            }
          } catch (Exception e) {
            // Catching Exception also covers a msg.obj that is not a content-groups response.
            Log.e(TAG, "get categories failed", e);
          } finally {
            setEmptyListTextView();
            // mRequestId is cleared only if it still holds this request's id, so a newer request
            // started in the meantime keeps its id and can still be cancelled.
            if (Objects.equals(mRequestId, requestId[0]))
              mRequestId = null;
          }
          return true;
        }
      }),force);
    }
  }

}
