/*
 * Shows the video-on-demand assets of one category in a list, with two swipe-to-refresh
 * containers, a category header and a search box in the action bar. Each fetch goes through
 * mExServerManager and answers on a Handler; every answer sorts the assets by name, ignoring case,
 * and installs a new AssetsListAdapter. onResume starts a fetch only while searchView is still
 * null, refresh() starts a forced fetch, and each search keystroke starts a fetch that is then
 * filtered by the query. All fetches share mRequestId: a new fetch overwrites it, onPause and
 * later fetches cancel the request it names, and handlers reset it. In OKTA authentication mode, a
 * successful asset fetch is followed by a category fetch, which then starts another forced asset
 * fetch.
 */
package de.zenlaro.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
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
import android.widget.AdapterView;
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
import com.dramevex.EZTVCommunicator.EZTVErrorException;
import com.dramevex.EZTVCommunicator.EZTVServerAssetResponse;
import com.dramevex.EZTVCommunicator.EZTVServerContentGroupsResponse;
import com.dramevex.EZTVCommunicator.EZTVVODAsset;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.listadapters.AssetsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AssetsListFragment extends RefreshableListFragment
{
  public static final String TAG = AssetsListFragment.class.getSimpleName();

  private ExServerManager mExServerManager;
  /**
   * Replaced by the list from each successful asset response and then sorted in place; the adapter
   * is built over this same list.
   */
  private ArrayList<EZTVVODAsset> mAssets;
  /**
   * Filled and sorted only by the OKTA category fetch; nothing else in this class reads it.
   */
  List<EZTVContentGroup> mCategories;
  private AndroidStreamPlayerApplication mApplication;
  /**
   * Set by newinstance and restored in onCreateView from the "categoryKey" entry written by
   * onSaveInstanceState; it names both the category that is fetched and the header text.
   */
  private String mCategoryName;
  private TextView mEmptyTextView;
  private boolean mVodAssetsEnabled;
  /**
   * Selects the empty-view text together with mVodAssetsEnabled: true shows the loading message,
   * false the no-assets message.
   */
  private boolean mVodAssetsLoading;
  /**
   * Id of the request most recently sent to mExServerManager, or null; it is what gets cancelled
   * before a new fetch and in onPause.
   */
  private String mRequestId;
  private SwipeRefreshLayout swipeLayout;
  private SwipeRefreshLayout emptySwipeLayout;
  private SharedPreferencesAdapter mPreferencesAdapter;

  public AssetsListFragment()
  {
    Log.e(TAG, "creating AssetsListFragment");
  }

  /**
   * The category name is passed through a setter rather than arguments, so it survives recreation
   * only through onSaveInstanceState and onCreateView.
   */
  public static AssetsListFragment newinstance(String pCategoryName)
  {
    AssetsListFragment result = new AssetsListFragment();
    result.setCategoryName(pCategoryName);
    return result;
  }

  @Override
  public void onCreate(Bundle pSavedInstanceState)
  {
    super.onCreate(pSavedInstanceState);
    Log.d(TAG, "onCreate");

    mApplication = (AndroidStreamPlayerApplication)getActivity().getApplication();
    mExServerManager = mApplication.getExServerManager();

    mPreferencesAdapter = mApplication.getSharedPreferencesAdapter();
    setHasOptionsMenu(true);
    setTitleImage();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    Log.d(TAG, "onCreateView");

    // A saved category name overrides the one given to newinstance; a missing key keeps the
    // current value.
    if(savedInstanceState != null)
    {
      String key = savedInstanceState.getString("categoryKey");
      if(key != null)
      {
        mCategoryName = key;
      }
    }

    View v = inflater.inflate(R.layout.list_fragment_layout, container, false);

    mEmptyTextView = (TextView)v.findViewById(R.id.emptyView);
    swipeLayout = v.findViewById(R.id.swipe_container);
    emptySwipeLayout = v.findViewById(R.id.empty_swipe_container);
    // Both containers call the same refresh(); refresh only sends a request and returns, so the
    // spinner is turned off straight away rather than when the answer arrives.
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        refresh();
        if(swipeLayout.isRefreshing())
        {
          swipeLayout.setRefreshing(false);
        }
      }
    });
    emptySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        refresh();
        if(emptySwipeLayout.isRefreshing())
        {
          emptySwipeLayout.setRefreshing(false);
        }

      }
    });
    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle pSavedInstanceState)
  {
    // Writes under the same "categoryKey" that onCreateView reads back.
    pSavedInstanceState.putString("categoryKey", mCategoryName);
  }

  @Override
  public void onActivityCreated(Bundle pSavedInstanceState)
  {
    super.onActivityCreated(pSavedInstanceState);

    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(final AdapterView<?> pParent, View pView, int pPosition, long pId)
      {
        // The position from the list includes header rows (the category title added in onStart),
        // so they are subtracted to index into the adapter's (search-filtered) list.
        int position = pPosition - ((ListView)pParent).getHeaderViewsCount();

        // The dialog gets the asset object itself; it is shown on the activity's fragment manager
        // and added to the back stack, so Back closes it.
        AssetsInfoFragment dialog = AssetsInfoFragment.newinstance((EZTVVODAsset) getListAdapter().getItem(position));
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        dialog.show(fragmentTransaction, "assetsInfoFragment");

        // After the info dialog opens, any search text is cleared and the search box collapsed.
        if (searchView != null)
        {
          searchView.setQuery("", false);
          if (!searchView.isIconified())
          {
            searchView.setIconified(true);
          }
        }
        return true;
      }
    });
    getListView().setSelector(android.R.color.holo_blue_dark);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // onStart runs again after every stop, so the header count guards against a second title row;
    // addHeaderView with false makes the title unselectable.
    if(mCategoryName != null && getListView().getHeaderViewsCount() == 0) // check for header list contents to avoid adding twice
    {
      TextView header = new TextView(getActivity());
      header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      header.setPadding(0, 30, 0, 30);
      header.setGravity(Gravity.CENTER_HORIZONTAL);

      header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
      header.setTextColor(Color.parseColor("#ffcdcdcd"));
      header.setText(mCategoryName);

      getListView().addHeaderView(header, null, false);
    }
  }

  @Override
  public void onResume()
  {
    Log.d(TAG, "onResume");
    super.onResume();

    // On API 26 and above, when getPipCheck() is true, FLAG_ACTIVITY_REORDER_TO_FRONT brings a
    // running VideoPlayerActivity back to the front instead of starting another.
    if(getPipCheck() == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      startActivity(new Intent(getActivity(), VideoPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

    }


    if (mApplication != null)
    {
      // Enablement follows whether a server is set in the preferences, and the empty-view text is
      // updated to match.
      vodAssetsEnabled(mApplication.getSharedPreferencesAdapter().isExServerSet());
    }


    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      new VideoPlayerActivity();
      if (searchView != null)
      {
        searchView.clearFocus();
      }
    }

      // searchView is assigned in onCreateOptionsMenu, so this fetch runs only before the menu has
      // been built; later resumes keep the current list.
      if (searchView == null )
      {
        if ((mVodAssetsEnabled == false) || (mExServerManager == null))
        {
          setListAdapter(null);
        } else
        {
          // The flag is cleared before the request, so while waiting an empty list shows the
          // no-assets text rather than the loading text.
          mVodAssetsLoading = false;
          setEmptyListTextView();

          // Passes false as the refresh flag, where refresh() passes true.
          mRequestId = mExServerManager.getAssetListForVODCategory(mCategoryName,
                  new Handler(new Handler.Callback()
                  {
                    @Override
                    public boolean handleMessage(Message pMessage)
                    {
                      // The id is captured so that finally clears mRequestId only if nothing
                      // replaced it meanwhile; the category fetch at
                      // requestAssetsCategoriesForErrorOkta stores a new id, and finally then
                      // leaves that id alone.
                      String answeredId = mRequestId;
                      try
                      {
                        // Set to false once a response arrives so the empty view shows the
                        // no-assets message when the list is empty.
                        mVodAssetsLoading = false;
                        setEmptyListTextView();

                        EZTVServerAssetResponse assets = (EZTVServerAssetResponse)pMessage.obj;

                        EZTVErrorException exception = assets.getEZTVErrorException();


                        if (exception == null)
                        {
                          mAssets = assets.getAssets();

                          // Case-insensitive order puts "apple" before "Banana", although "B"
                          // sorts before "a" in plain String order.
                          Collections.sort(mAssets, new Comparator<EZTVVODAsset>()
                          {
                            @Override
                            public int compare(EZTVVODAsset p1, EZTVVODAsset p2)
                            {
                              return p1.getName().compareToIgnoreCase(p2.getName());
                            }
                          });

                          AssetsListAdapter mAssetsListAdapter = new AssetsListAdapter(getActivity(), mAssets);

                          setListAdapter(mAssetsListAdapter);
                          // With zero assets the list's swipe container is hidden; with one or
                          // more it is shown.
                          if(mAssets.size() == 0)
                          {
                            swipeLayout.setVisibility(View.GONE);

                          }
                          else
                          {
                            swipeLayout.setVisibility(View.VISIBLE);

                          }
                          // In OKTA mode a successful load is followed by an unforced category
                          // fetch, whose answer starts a forced asset fetch, so the list is built
                          // a second time.
                          if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA)
                          {
                            LoginErrorHandler();

                            requestAssetsCategoriesForErrorOkta(false);
                          }


                        } else
                        {

                          // The first COULDNOTFINDGROUPERRORCODE ends handling: outside OKTA the
                          // activity goes back to the live tab, in OKTA the categories are fetched
                          // again with force. Any other errors fall through to LoginErrorHandler
                          // and an empty adapter.
                          for (int i = 0; i < exception.getSize(); i++)
                          {
                            if (exception.getCode(i) == EZTVErrorException.COULDNOTFINDGROUPERRORCODE)
                            {
                              // check if we still logged in to SSO or back to Live Channels
                              if((mPreferencesAdapter.getAuthenticationMode() != AUTH_TYPE.OKTA))
                              {
                                (( MainActivity ) getActivity()).onBackToLiveTab();
                              }
                              else if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA)
                              {
                                requestAssetsCategoriesForErrorOkta(true);
                                return true;
                              }
                              return true;
                            }
                          }

                          LoginErrorHandler();

                          setListAdapter(null);
                        }
                      } catch (InvalidArgumentException e)
                      {
                        // Only the message is logged; the adapter and the visibility of the swipe
                        // container stay as they were.
                        Log.e(TAG, " " + e.getMessage());
                      } finally
                      {
                        if (Objects.equals(mRequestId, answeredId))
                        {
                          mRequestId = null;
                        }
                      }

                      return true;
                    }
                  }), false);
        }
      }
    }

  @Override
  public void onPause()
  {
    Log.d(TAG, "onPause");
    super.onPause();
    // Cancels the outstanding request and forgets its id, so a later fetch does not cancel it a
    // second time.
    if(mRequestId != null)
    {
      mExServerManager.cancelRequestForRequestId(mRequestId);
    }

    mRequestId = null;
  }

  @Override
  public void onListItemClick(ListView pListView, View pView, int pPosition, long pId)
  {
    // Subtracts the header count because the category title header occupies position 0 when a
    // category name is set; the adapter holds the list as filtered by a search.
    EZTVVODAsset asset = (EZTVVODAsset) getListAdapter().getItem(pPosition - pListView.getHeaderViewsCount());

    VideoPlayerActivityHelper.startVideoPlayer(getActivity(), asset);
  }

  private void vodAssetsEnabled(boolean pEnabled)
  {
    mVodAssetsEnabled = pEnabled;
    setEmptyListTextView();
  }

  /**
   * Three outcomes: disabled gives the disabled text, enabled and loading gives the loading text,
   * and enabled and idle gives the no-assets text.
   */
  private void setEmptyListTextView()
  {
    if(mVodAssetsEnabled)
    {
      if(mVodAssetsLoading)
      {
        mEmptyTextView.setText(R.string.vodAssetsLoading);
      }
      else
      {
        mEmptyTextView.setText(R.string.noVodAssets);
      }
    }
    else
    {
      mEmptyTextView.setText(R.string.vodAssets_disabled);
    }
  }

  @Override
  public void refresh()
  {
    // set query/searchView state to default values
    if (searchView != null)
    {
      searchView.setQuery("", false);
      if (!searchView.isIconified())
      {
        searchView.setIconified(true);
      }

    }


    if((mExServerManager == null) && (!mVodAssetsLoading))
    {
      setListAdapter(null);
    }
    else
    {
      // The adapter is removed while loading, so the empty view shows the loading text until the
      // answer sets the flag back.
      mVodAssetsLoading = true;
      setEmptyListTextView();
      LoginErrorHandler();

      setListAdapter(null);

      // The earlier request is cancelled before mRequestId is overwritten with the id of the new
      // one.
      if(mRequestId != null)  //cancel older requests
      {
        mExServerManager.cancelRequestForRequestId(mRequestId);
      }
      mRequestId = mExServerManager.getAssetListForVODCategory(mCategoryName,
              new Handler(new Handler.Callback()
              {
                @Override
                public boolean handleMessage(Message pMessage)
                {
                  String answeredId = mRequestId;
                  try
                  {
                    mVodAssetsLoading = false;
                    setEmptyListTextView();

                    EZTVServerAssetResponse assets = (EZTVServerAssetResponse)pMessage.obj;

                    EZTVErrorException exception = assets.getEZTVErrorException();

                    if (exception == null)
                    {
                      mAssets = assets.getAssets();

                      Collections.sort(mAssets, new Comparator<EZTVVODAsset>()
                      {
                        @Override
                        public int compare(EZTVVODAsset p1, EZTVVODAsset p2)
                        {
                          return p1.getName().compareToIgnoreCase(p2.getName());
                        }
                      });

                      AssetsListAdapter mAssetsListAdapter = new AssetsListAdapter(getActivity(), mAssets);
                      setListAdapter(mAssetsListAdapter);
                      // Same empty-or-not rule for the swipe container as in onResume.
                      swipeLayout.setVisibility(mAssets.size() == 0 ? View.GONE : View.VISIBLE);
                      // Unlike the onResume path, the OKTA category fetch here is forced.
                      if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA)
                      {
                        requestAssetsCategoriesForErrorOkta(true);
                      }

                    }
                    else
                    {
                      LoginErrorHandler();

                      // In OKTA mode, an error while the inherited token is null sends the
                      // activity back to the live tab; the adapter is cleared either way.
                      if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null)
                      {
                          (( MainActivity ) getActivity()).onBackToLiveTab();
                      }

                      setListAdapter(null);
                    }
                  }
                  catch (InvalidArgumentException e)
                  {
                    Log.e(TAG, " " + e.getMessage());
                  }
                  finally
                  {
                    if (Objects.equals(mRequestId, answeredId))
                    {
                      mRequestId = null;
                    }
                  }
                  return true;
                }
              }), true);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // must call onConfigurationChanged here on super
    super.onConfigurationChanged(newConfig);

    // Only an expanded search box is resized. The width changes on rotation, so it is recomputed;
    // a 1080-pixel-wide display gives 1080 - 297 = 783, and both orientations use the same
    // formula.
    if ((searchView != null ) && (!searchView.isIconified()))
    {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        searchView.setMaxWidth(width - 297);
      }
      else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
      {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        searchView.setMaxWidth(width - 297);
      }
    }
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.activity_main, menu);
    // The about entry is hidden and the search entry shown; the SearchView comes from the search
    // item's action view.
    menu.findItem(R.id.menu_about).setVisible(false);
    menu.findItem(R.id.nav_search).setVisible(true);
    search = menu.findItem(R.id.nav_search);

    searchView = (SearchView)MenuItemCompat.getActionView(search);

    searchView.setQueryHint("Search..");

    // The framework's internal close button and text field are looked up by resource name, because
    // SearchView has no public accessors for them.
    ImageView searchClose  = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
    searchClose.setImageResource(R.drawable.ic_close);

    EditText searchText =  searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text",null,null));
    // A LengthFilter caps typing at 100 characters, so the toast below fires once the query
    // reaches exactly that limit.
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(100);
    searchText.setFilters(filterArray);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String query)
      {
        searchView.clearFocus();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText)
      {
        ImageView searchCloseButton = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
        searchCloseButton.setImageResource(R.drawable.ic_close);
        // The close button is tinted with the separator colour while the query is empty and with
        // the text colour once it holds text.
        if(Objects.equals(newText, ""))
        {
          searchCloseButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
        }
        else
        {
          searchCloseButton.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
        }

        if(newText.length() == 100)
        {
          Toast.makeText(getActivity(), "Max Length reached",Toast.LENGTH_SHORT).show();
        }
        // Each change to the text sends a new unforced fetch with the query; requestAssets cancels
        // the previous one, so fast typing leaves only the last request outstanding.
        requestAssets(false, newText);
        return false;
      }
    });

    // Opening the search removes the custom action-bar view and sets the same width limit as
    // onConfigurationChanged.
    searchView.setOnSearchClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(null);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        searchView.setMaxWidth(width - 297);
      }
    });

    searchView.setOnCloseListener(new SearchView.OnCloseListener()
    {
      @Override
      public boolean onClose()
      {
        // Returning false lets SearchView carry on with its own close handling after the title
        // image is restored.
        setTitleImage();
        return false;
      }
    });
  }

  /**
   * Fetches the VOD category list. An error clears the adapter and stops. On success the
   * categories are sorted by name into mCategories, the swipe container is shown or hidden, and a
   * forced asset fetch with no query follows.
   */
  private void requestAssetsCategoriesForErrorOkta(final boolean forceRefresh)
  {
    mRequestId = mExServerManager.getCategoryListForVod(new Handler(new Handler.Callback()
    {
      @Override
      public boolean handleMessage(Message pMessage)
      {
        String answeredId = mRequestId;
        // Runs before the response is read, using whatever mVodAssetsLoading holds at that moment.
        setEmptyListTextView();
        try
        {
          EZTVServerContentGroupsResponse contentGroups = (EZTVServerContentGroupsResponse)pMessage.obj;

          EZTVErrorException exception = contentGroups.getEZTVErrorException();
          if (exception != null)
          {
            LoginErrorHandler();
            setListAdapter(null);
            return true;
          }

          mCategories = contentGroups.getContentGroups();

          Collections.sort(mCategories, new Comparator<EZTVContentGroup>()
          {
            @Override
            public int compare(EZTVContentGroup p1, EZTVContentGroup p2)
            {
              return p1.getName().compareToIgnoreCase(p2.getName());
            }
          });
          if(mCategories.size() == 0)
          {
            swipeLayout.setVisibility(View.GONE);

          }
          else
          {
            swipeLayout.setVisibility(View.VISIBLE);

          }

          // At this point mRequestId still holds the answered category id, so requestAssets
          // cancels that id and stores its own. finally then sees a different id and keeps it.
          requestAssets(true, null);


        }
        catch (Exception e)
        {
          // Catches any exception, including a failed cast of the message object, and only logs
          // it.
          Log.e(TAG, " " + e.getMessage());
        }
        finally
        {
          if (Objects.equals(mRequestId, answeredId))
          {
            mRequestId = null;
          }
        }
        return true;
      }
    }), forceRefresh);

  }

  /**
   * Sends one asset fetch for mCategoryName with the given refresh flag. A non-null query is
   * applied to the new adapter's filter, and a null query shows every asset.
   */
  private void requestAssets(final boolean pForceRefresh, final String pQuery)
  {
    if(mRequestId != null)  //cancel older requests
    {
      mExServerManager.cancelRequestForRequestId(mRequestId);
    }
    mRequestId = mExServerManager.getAssetListForVODCategory(mCategoryName,
            new Handler(new Handler.Callback()
            {
              @Override
              public boolean handleMessage(Message pMessage)
              {
                try
                {
                  mVodAssetsLoading = false;
                  setEmptyListTextView();

                  EZTVServerAssetResponse assets = (EZTVServerAssetResponse)pMessage.obj;

                  EZTVErrorException exception = assets.getEZTVErrorException();


                  if (exception == null)
                  {
                    mAssets = assets.getAssets();

                    Collections.sort(mAssets, new Comparator<EZTVVODAsset>()
                    {
                      @Override
                      public int compare(EZTVVODAsset p1, EZTVVODAsset p2)
                      {
                        return p1.getName().compareToIgnoreCase(p2.getName());
                      }
                    });

                    AssetsListAdapter mAssetsListAdapter = new AssetsListAdapter(getActivity(), mAssets);

                    if (pQuery != null)
                    {
                      // apply the current search query to the new list
                      mAssetsListAdapter.getFilter().filter(pQuery);
                      mAssetsListAdapter.notifyDataSetChanged();
                    }

                    setListAdapter(mAssetsListAdapter);
                  }
                  else
                  {

                    // As in refresh(): in OKTA mode with a null token, an error returns the
                    // activity to the live tab before the adapter is cleared.
                    if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null)
                      (( MainActivity ) getActivity()).onBackToLiveTab();

                    LoginErrorHandler();
                    setListAdapter(null);
                  }
                }
                catch (InvalidArgumentException e)
                {
                  Log.e(TAG, " " + e.getMessage());
                }
                finally
                {
                  // Unlike the other handlers, this one clears mRequestId without comparing it to
                  // the id it answered.
                  mRequestId = null;
                }

                return true;
              }
            }), pForceRefresh);
  }


  /**
   * Called only from newinstance.
   */
  private void setCategoryName(String pName)
  {
    mCategoryName = pName;

  }
}
