/*
 * Shows a list of recordings from ExServerManager in one of three modes: a channel's recordings, a
 * recording's segments, or private (PVR) recordings. The factory sets the mode and its context
 * (category, channel, recording), and onCreate restores them from the saved-state Bundle.
 * onResume, refresh and each search keystroke send an asynchronous request and keep its id in
 * mRequestId. The Handler built by getHandler sorts the reply newest-end first, wraps it in a
 * RecordingsListAdapter and installs it, or takes the login error path if the server reports an
 * error. onPause cancels any open request and marks the list to be reloaded on the next resume.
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

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVServerRecordingResponse;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.listadapters.RecordingsListAdapter;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper.VideoType;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class RecordingListFragment extends RefreshableListFragment {
    public static final String TAG = "RecordingListFragment";
    /**
     * Last list received from the server. It is sorted in place by end time and replaced on every
     * successful response.
     */
    private ArrayList<EZTVRecording> mRecords;
    /**
     * CHANNEL_RECORDINGS and RECORDING_SEGMENTS dereference category and eztvChannel in onStart
     * and getRecordingsForType, so both must be non-null for those types. RECORDING_SEGMENTS also
     * needs eztvRecording.
     */
    private String category;
    private VideoType recordingType;
    private EZTVRecording eztvRecording;
    private EZTVChannel eztvChannel;
    private TextView mEmptyTextView;
    private AndroidStreamPlayerApplication mApplication;
    private ExServerManager mExServerManager;
    private SharedPreferencesAdapter mPreferencesAdapter;
    /**
     * Id of the request in flight. It is null once the latest response has been handled or the
     * request was cancelled.
     */
    private String mRequestId;
    /**
     * Incremented by each getHandler call, so a response can tell whether it belongs to the newest
     * request.
     */
    private int mRequestSerial;
    /**
     * Set by onPause when it cancelled an unfinished request, so onResume sends the request again.
     */
    private boolean mReloadOnResume;
    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout emptySwipeLayout;
    /**
     * True from sending a request until its response arrives. It picks between the loading text
     * and the "No ..." text in setEmptyListTextView.
     */
    private boolean loading;

    public RecordingListFragment() {
        Log.e(TAG, "creating RecordingListFragment");
    }

    /**
     * Leaves category, channel and recording null, so it only works for types that read none of
     * them, such as PVR.
     */
    public static RecordingListFragment newinstance(VideoType recordingType) {
        return new RecordingListFragment().setup(recordingType, null, null, null);
    }

    /**
     * The values go into fields through setup rather than into an arguments Bundle. They survive
     * recreation only through onSaveInstanceState.
     */
    public static RecordingListFragment newinstance(VideoType recordingType, String category, EZTVChannel eztvChannel, EZTVRecording eztvRecording) {
        return new RecordingListFragment().setup(recordingType, category, eztvChannel, eztvRecording);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // A saved value replaces a field only when its key is present; otherwise the value set by
        // setup stays. The type string goes back through VideoType.valueOf, matching the toString
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            category = savedInstanceState.getString("category") != null ? savedInstanceState.getString("category") : category;
            recordingType = savedInstanceState.getString("recordingType") != null ? VideoType.valueOf(savedInstanceState.getString("recordingType")) : recordingType;
            eztvChannel = savedInstanceState.getParcelable("eztvChannel") != null ? savedInstanceState.getParcelable("eztvChannel") : eztvChannel;
            eztvRecording = savedInstanceState.getParcelable("eztvRecording") != null ? savedInstanceState.getParcelable("eztvRecording") : eztvRecording;
        }
        // Needs the attached activity. mExServerManager may be null, which onResume and refresh
        // check before sending requests.
        mApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();
        mExServerManager = mApplication.getExServerManager();
        mPreferencesAdapter = mApplication.getSharedPreferencesAdapter();
        // Enables onCreateOptionsMenu, which creates searchView; until that runs searchView stays
        // null.
        setHasOptionsMenu(true);
        setTitleImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.list_fragment_layout , container, false);
        mEmptyTextView = v.findViewById(R.id.emptyView);
        swipeLayout = v.findViewById(R.id.swipe_container);
        emptySwipeLayout = v.findViewById(R.id.empty_swipe_container);
        // Stops the spinner right after refresh returns, because results arrive later through the
        // Handler and the empty view shows the loading text in the meantime.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {

            @Override

            public void onRefresh() {
                RecordingListFragment.this.refresh();
                if(swipeLayout.isRefreshing()){
                    swipeLayout.setRefreshing(false);
                }
            }

        });

        // A second swipe container wraps the empty view, so pull-to-refresh still works when the
        // list container is hidden because no records came back.
        emptySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {

            @Override

            public void onRefresh() {
                RecordingListFragment.this.refresh();
                if(emptySwipeLayout.isRefreshing()){
                    emptySwipeLayout.setRefreshing(false);
                }
            }

        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("category", category);
        // recordingType must be non-null here. It is stored by name so onCreate can rebuild it
        // with VideoType.valueOf.
        outState.putString("recordingType", this.recordingType.toString());
        outState.putParcelable("eztvChannel", this.eztvChannel);
        outState.putParcelable("eztvRecording", this.eztvRecording);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row counts as position 0, so it is subtracted before indexing
                // the adapter.
                position -= ((ListView) parent).getHeaderViewsCount();
                // Opens the info dialog; the flag passed is true only for private recordings. The
                // back-stack entry lets Back dismiss it, and any search text is cleared and
                // collapsed afterwards.
                RecordingInfoFragment recordingInfoFragment = RecordingInfoFragment.newinstance((EZTVRecording) getListAdapter().getItem(position), recordingType == VideoType.PVR);
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                recordingInfoFragment.show(ft, "recordingInfoFragment");
                if(searchView!=null) {
                    searchView.setQuery("",false);
                    if(!searchView.isIconified())
                        searchView.setIconified(true);
                }
                return true;
            }

        });
        getListView().setSelector(android.R.color.holo_blue_dark);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ListView keeps its header across stop and start, so this check makes sure the header
        // is added only once.
        if (getListView().getHeaderViewsCount() == 0) {
            TextView textHeaderView = new TextView(getActivity());
            textHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textHeaderView.setPadding(0, 30, 0, 30);
            textHeaderView.setGravity(Gravity.CENTER_HORIZONTAL);
            textHeaderView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            textHeaderView.setTextColor(Color.parseColor("#ffcdcdcd"));
            String pathFooter = "";


            // The header shows the context path with each part cut to its first three characters,
            // plus "..." when the part is longer. For example, category "Sports" and channel "BBC"
            // give "Spo.../BBC/Recordings", while pathFooter keeps the full
            // "Sports/BBC/Recordings".
            switch (recordingType) {
                case CHANNEL_RECORDINGS:
                    pathFooter = category + "/" + eztvChannel.getName()  + "/Recordings";
                    String lastCategory = category.length() > 3 ? "..." : "";
                    String lastChannel = eztvChannel.getName().length() > 3 ? "..." : "";
                    textHeaderView.setText(category.substring(0, category.length() > 3 ? 3 : category.length()) + lastCategory + "/" + eztvChannel.getName().substring(0, eztvChannel.getName().length() > 3 ? 3 : eztvChannel.getName().length()) + lastChannel + "/Recordings");
                    break;
                case RECORDING_SEGMENTS:
                    pathFooter = category + "/" + eztvChannel.getName() + "/" + eztvRecording.getName() + "/Segments";
                    lastCategory = category.length() > 3 ? "..." : "";
                    lastChannel = eztvChannel.getName().length() > 3 ? "..." : "";
                    String lastRecording = eztvRecording.getName().length() > 3 ? "..." : "";
                    textHeaderView.setText(category.substring(0, category.length() > 3 ? 3 : category.length()) + lastCategory + "/" + eztvChannel.getName().substring(0, eztvChannel.getName().length() > 3 ? 3 : eztvChannel.getName().length()) + lastChannel + "/" + eztvRecording.getName().substring(0, eztvRecording.getName().length() > 3 ? 3 : eztvRecording.getName().length()) + lastRecording + "/Segments");
                    break;
                case PVR:
                    textHeaderView.setText("Private Recordings");
                    break;
                default:
                    break;
            }
            // Only the path types get a click that shows the full path as a Toast; PVR leaves
            // pathFooter empty.
            if (pathFooter.length() > 0) {
                final String pathFooter_ = pathFooter;
                textHeaderView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Toast.makeText(mApplication, pathFooter_, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The header is added as non-selectable, and the click handlers subtract
            // getHeaderViewsCount to match adapter positions.
            getListView().addHeaderView(textHeaderView, null, false);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // When the shared static flag is set on Android O or later, the player activity is brought
        // forward with REORDER_TO_FRONT, which reuses an existing instance rather than starting a
        // new one.
        if(getPipCheck() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            Intent i = new Intent(getActivity(),VideoPlayerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            new VideoPlayerActivity();
            // Takes focus away from the search field on resume.
            if(searchView!=null) {
                searchView.clearFocus();
            }
        }
        // A non-null searchView means the menu already exists; the list is then left as it is so
        // an active filter is not lost on resume, unless onPause cancelled a request, which is
        // sent again with the current query.
        if(searchView==null || mReloadOnResume) {
            mReloadOnResume = false;
            if (mExServerManager != null) {
                loading = true;
                setEmptyListTextView();
                // The current query is passed on, so the new adapter re-applies the active filter.
                mRequestId = getRecordingsForType(false,searchView==null ? null : searchView.getQuery().toString());
            } else {
                setListAdapter(null);
            }
        }
    }

    /**
     * Calls the ExServerManager method for the current type, each with a fresh Handler, and
     * returns that call's request id. For any other type it shows a Toast and returns an empty
     * string instead of an id.
     */
    private String getRecordingsForType(boolean refresh,String query){
        switch (recordingType) {
            case CHANNEL_RECORDINGS:
                return   mExServerManager.getRecordingsForChannel(getHandler(refresh, query), eztvChannel.getId(), refresh);
            case RECORDING_SEGMENTS:
                return   mExServerManager.getSegmentsForRecording(getHandler(refresh, query), eztvRecording.getId(), refresh);
            case PVR: {
                return  mExServerManager.getPrivateRecordings(getHandler(refresh, query), refresh);
            }
            default:
                Toast.makeText(getContext(), "Something goes wrong", Toast.LENGTH_SHORT).show();
                break;
        }
        return "";
    }

    /**
     * Each call takes the next serial number. The Handler is created with only a callback, so it
     * uses the calling thread's Looper and updates the views on that thread.
     */
    private Handler getHandler(final boolean refresh, final String query) {
        final int serial = ++mRequestSerial;
        return new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                try {
                    loading = false;
                    setEmptyListTextView();
                    // msg.obj is cast to EZTVServerRecordingResponse; the error check below
                    // decides between the list path and the login path.
                    final EZTVServerRecordingResponse mServerRecordingResponse = (EZTVServerRecordingResponse) msg.obj;
                    if (mServerRecordingResponse.getEZTVErrorException() == null) {
                        mRecords = mServerRecordingResponse.getRecordings();

                        // Newest first: comparing o2 to o1 puts a recording that ends later before
                        // one that ends earlier.
                        Collections.sort(mRecords, new Comparator<EZTVRecording>() {
                            public int compare(EZTVRecording o1, EZTVRecording o2) {
                                return o2.getEnd().compareTo(o1.getEnd());
                            }
                        });

                        RecordingsListAdapter vodListAdapter = new RecordingsListAdapter(getActivity(), mRecords, recordingType,refresh);
                        // When a query was active, the filter is applied before the adapter is
                        // installed, so the list matches the search text. Filter.filter runs
                        // asynchronously.
                        if(query!= null){
                            vodListAdapter.getFilter().filter(query);
                            vodListAdapter.notifyDataSetChanged();
                        }
                        setListAdapter(vodListAdapter);
                        // Hides the list container when nothing came back and shows it again once
                        // records arrive.
                        if(mRecords.size() == 0){
                            swipeLayout.setVisibility(View.GONE);
                        }else{
                            swipeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // On a server error, LoginErrorHandler reloads the token and may open the
                        // login dialog. Under OKTA with no stored token, the app goes back to the
                        // live tab, and the list is cleared.
                        LoginErrorHandler();
                        if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null) {
                            ((MainActivity)getActivity()).onBackToLiveTab();
                        }
                        setListAdapter(null);
                    }
                } catch (InvalidArgumentException e) {
                    // InvalidArgumentException is only logged; the finally block still runs.
                    Log.e(TAG, " " + e.getMessage());
                } finally {
                    // Cleared on every outcome of the latest request so onPause and refresh do not
                    // cancel a request that has already finished.
                    if (serial == mRequestSerial) {
                        mRequestId = null;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Records whether a request was still open, so onResume sends it again even though
        // searchView already exists.
        mReloadOnResume = mRequestId != null;
        if (mRequestId != null) {
            mExServerManager.cancelRequestForRequestId(mRequestId);
        }
        mRequestId = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Subtracts header rows so the tapped row matches its entry in the (search-filtered) adapter.
        VideoPlayerActivityHelper.startVideoPlayer(getContext(), (EZTVRecording) getListAdapter().getItem(position - l.getHeaderViewsCount()), recordingType);
    }

    /**
     * Called when a request is sent and again when its response arrives. It shows the loading
     * string while loading, or a "No ..." text chosen by type.
     */
    private void setEmptyListTextView() {
        String text;
        if (loading) {
            mEmptyTextView.setText(R.string.vodAssetsLoading);
        } else {
            text = "";
            switch (recordingType) {
                case CHANNEL_RECORDINGS:
                    text = "No Recordings";
                    break;
                case RECORDING_SEGMENTS:
                    text = "No Segments";
                    break;
                case PVR:
                    text = "No Private Recordings";
                    break;
                default:
                    text = "No Recordings";
                    break;
            }
            mEmptyTextView.setText(text);
        }
    }

    /**
     * Clears and collapses the search so the reloaded list is unfiltered, matching the null query
     * below. It then checks the login state, clears the list, cancels any open request and sends a
     * request with refresh set to true.
     */
    public void refresh() {
        if(searchView!=null) {
            searchView.setQuery("",false);
            if(!searchView.isIconified())
                searchView.setIconified(true);
        }
        if (mExServerManager != null) {
            loading = true;
            setEmptyListTextView();
            LoginErrorHandler();
            if(mPreferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA && token == null) {
                ((MainActivity)getActivity()).onBackToLiveTab();
            }
            setListAdapter(null);
            if (mRequestId != null) {
                mExServerManager.cancelRequestForRequestId(mRequestId);
            }
            mRequestId = getRecordingsForType(true,null);
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Returns this so the factories can chain it straight after construction.
     */
    private RecordingListFragment setup(VideoType recordingType, String category, EZTVChannel eztvChannel, EZTVRecording eztvRecording) {
        this.category = category;
        this.recordingType = recordingType;
        this.eztvChannel = eztvChannel;
        this.eztvRecording = eztvRecording;
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only acts while the search is expanded. It reads the new screen width and applies the
        // same max-width formula in both orientations.
        if (searchView != null && !searchView.isIconified())
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                searchView.setMaxWidth(width-297);
            } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                searchView.setMaxWidth(width-297);
            }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the main menu, hides the about item and shows the search item; from here on
        // searchView is non-null.
        inflater.inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.menu_about).setVisible(false);
        menu.findItem(R.id.nav_search).setVisible(true);
        search = menu.findItem(R.id.nav_search);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setQueryHint("Search..");
        // Finds SearchView's internal close button and text field by their framework id names,
        // since those views are not exposed directly.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImageView = (ImageView) searchView.findViewById(id);
        closeButtonImageView.setImageResource(R.drawable.ic_close);
        int searchPlateId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) searchView.findViewById(searchPlateId);
        // Caps the query at 100 characters. onQueryTextChange shows a Toast when exactly 100 is
        // reached.
        searchPlate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                int search_close_btn_id = searchView.getContext()
                        .getResources()
                        .getIdentifier("android:id/search_close_btn", null, null);
                ImageView closeButtonImageView = (ImageView) searchView.findViewById(search_close_btn_id);
                closeButtonImageView.setImageResource(R.drawable.ic_close);
                // Tints the close icon with the separator colour while the query is empty, and
                // with the text colour otherwise.
                if(Objects.equals(query, "")) {
                    closeButtonImageView.setColorFilter(getContext().getResources().getColor(R.color.dramevexListViewSeperator));
                }else{
                    closeButtonImageView.setColorFilter(getContext().getResources().getColor(R.color.dramevexTextColor));
                }
                if(query.length() == 100){
                    Toast.makeText(getActivity(), "Max Length reached", Toast.LENGTH_SHORT).show();
                }
                // Each keystroke cancels the pending request and issues a new non-refresh request
                // whose id is kept, so it can be cancelled in onPause.
                if (mRequestId != null) {
                    mExServerManager.cancelRequestForRequestId(mRequestId);
                }
                mRequestId = getRecordingsForType(false,query);
                return false;
            }
        });
        // Expanding the search removes the logo custom view from the action bar to make room.
        // onClose puts it back through setTitleImage.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                searchView.setMaxWidth(width-297);
        }});
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitleImage();
                return false;
            }
        });
    }
}
