/*
 * Hosts the app's bottom-tab screen and swaps one fragment at a time into the flContainer layout.
 * Each tab click runs the selection listener, which sets the screen orientation and either loads a
 * fragment directly or calls setLiveChannelView or setVODView. Those two methods render whichever
 * level their small state machine (live_channel_view, vod_view) currently holds, and onBackPressed
 * walks those levels back up before falling back to the fragment back stack. Preference-change and
 * emergency callbacks registered in onCreate and removed in onDestroy refresh the current list,
 * re-shape the tabs, swap the title image or start and stop the emergency player. Tab, categories,
 * view levels and the selected channel and recording survive recreation through
 * onSaveInstanceState and the restore block in onCreate.
 */
package de.zenlaro.androidstreamplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.util.EZTVEmergency;
import com.dramevex.EZTVCommunicator.util.EZTVEmergencyReceiver;
import com.dramevex.EZTVCommunicator.util.TokenManager;

import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.fragments.AssetCategoriesListFragment;
import de.zenlaro.fragments.AssetsListFragment;
import de.zenlaro.fragments.DynamicChannelsListFragment;
import de.zenlaro.fragments.LiveChannelCategoriesListFragment;
import de.zenlaro.fragments.LiveChannelsListFragment;
import de.zenlaro.fragments.OktaAuthFragment;
import de.zenlaro.fragments.PreferencesFragment;
import de.zenlaro.fragments.RecordingListFragment;
import de.zenlaro.fragments.RefreshableListFragment;
import de.zenlaro.fragments.UserChannelEditFragment;
import de.zenlaro.fragments.UserChannelsListFragment;
import de.zenlaro.fragments.VirtualRemoteFragment;
import de.zenlaro.fragments.VodOptionFragment;
import de.zenlaro.libEZTVPlayerPro.EZTVPlayerPro;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * Acts as its own listener for three interfaces: server-settings changes, standalone-mode changes
 * and emergency calls. The registrations happen in onCreate and are undone in onDestroy.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferencesAdapter.OnSharedPreferencesAdapterExServerSettingsChange, SharedPreferencesAdapter.OnSharedPreferencesStandaloneModeChange, EZTVEmergencyReceiver.OnEmergencyCall {

    //--------------------------- MEMBERS --------------------------------
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 5;
    /**
     * Double-press-to-exit flag: onBackPressed sets it on the first press with an empty back
     * stack, and a posted runnable clears it 2000 ms later.
     */
    private boolean mPressedBack = false;
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Chooses between the standalone tab set (user channels only) and the server-connected tab set
     * in adjustMenu, and decides what the shared user-channels/virtual-remote tab loads.
     */
    private boolean mIsStandalone = false;
    /**
     * When not standalone, the shared tab is shown as the virtual remote only while this is true.
     */
    private boolean mHasAcm = false;
    /**
     * When not standalone, the VOD tab is visible only while this is true.
     */
    private boolean mHasVod = false;
    /**
     * Set by didOpenDetailSettingsView and cleared by didReturnToPreferenceFragment; onBackPressed
     * reads it to pop the settings detail fragment on the settings tab.
     */
    private boolean mDidOpenSettingsDetailView;

    /**
     * Assigned in onCreate right after setContentView; every method that touches it relies on that
     * having happened.
     */
    private BottomNavigationView mNavigationView;

    /**
     * Only onBackToLiveTab assigns this field.
     */
    private Fragment mCurrentFragment;
    /**
     * Target of the refresh menu item and of the delayed server-settings refreshes. Tabs whose
     * fragment is not a refreshable list set it to null, so refresh does nothing there.
     */
    private RefreshableListFragment mCurrentRefreshableListFragment;
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    /**
     * Bundle key for the selected tab id; the two keys below store the selected channel and asset
     * category names.
     */
    public static final String cSelectedNavItemIdKey = "selectedNavItemIdKey";
    public static final String cSelectedChannelCategoryKey = "selectedChannelCategoryKey";
    public static final String cSelectedAssetCategoryKey = "selectedAssetCategoryKey";

    /**
     * Zero means no tab has been chosen yet, which makes onResume pick a default tab and load its
     * first fragment.
     */
    private int mSelectedNavItemId;
    private String mSelectedChannelCategory;
    private String mSelectedAssetCategory;

    //INNER CLASS
    public class ReceiveMessages extends BroadcastReceiver {
        //Constructor
        public ReceiveMessages() {
        }

        /**
         * Only logs the receipt; the intent contents are not read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Did receive something");
        }
    }

    /**
     * VOD tab levels: MENU is the root, PVR and CHANNEL_CATEGORIES are reached from it, and
     * CHANNEL is reached from CHANNEL_CATEGORIES.
     */
    enum VOD_View {MENU, PVR, CHANNEL_CATEGORIES, CHANNEL}

    /**
     * Live tab levels, entered in order CATEGORIES, CHANNELS, RECORDINGS, SEGMENTS; onBackPressed
     * steps back one level at a time.
     */
    enum Live_Channel_View {CATEGORIES, CHANNELS, RECORDINGS, SEGMENTS}

    /**
     * Both machines start at their root level; setLiveChannelViewToRoot and the restore block in
     * onCreate are the other ways they are reset or loaded.
     */
    private VOD_View vod_view = VOD_View.MENU;
    private Live_Channel_View live_channel_view = Live_Channel_View.CATEGORIES;

    /**
     * Channel and recording picked in the live tab, passed to RecordingListFragment at the
     * RECORDINGS and SEGMENTS levels and stored as parcelables across recreation.
     */
    private EZTVChannel live_channel_channel;
    private EZTVRecording live_channel_recording;

    // -------------------------------------------------------------------
    //--------------------------- ON ACTIVITY LIFECYCLE EVENTS
    // ------------------------------------------------------------------

    private BottomNavigationView.OnNavigationItemReselectedListener mOnNavigationItemReselectedListener
            = new BottomNavigationView.OnNavigationItemReselectedListener() {

        // Reselecting the current tab only logs, so the tab's fragment and level are not rebuilt.
        @Override
        public void onNavigationItemReselected(@NonNull MenuItem item) {
            Log.d(TAG, "onNavigationItemReselected");
        }
    };

    /** This method will be invoked when a tab button is clicked. */
    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener = new BottomNavigationView
            .OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Stored before the fragment is built so onCreateOptionsMenu and onResume see the tab
            // that is now active.
            mSelectedNavItemId = item.getItemId();

            // Pops the back stack through the entry named root_fragment, inclusive, so history
            // above that entry does not carry over into the new tab.
            getSupportFragmentManager().popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Handle menu item selection
            // selecting different menu items
            int itemId = item.getItemId();
            // The live tab renders whatever live_channel_view level was last shown, so switching
            // away and back returns to the same depth instead of the categories root.
            if (itemId == R.id.navigation_liveChannels) {
                setLiveChannelView();
                return true;
            } else if (itemId == R.id.navigation_dynamicChannels) {
                // Each tab unlocks rotation to follow the sensor in every direction.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                DynamicChannelsListFragment fragDynamic = new DynamicChannelsListFragment();
                // No refreshable list on this tab, so the refresh menu item returns false while it
                // is shown.
                mCurrentRefreshableListFragment = null;
                loadFragment(fragDynamic);
                hideBackButton();
                return true;
            } else if (itemId == R.id.navigation_vodAssets) {
                setVODView();
                return true;
            } else if (itemId == R.id.navigation_userChannels_virtualRemote) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                mCurrentRefreshableListFragment = null;
                // If standalone mode show user channels
                if (mIsStandalone) {
                    UserChannelsListFragment fragUserChannels = new UserChannelsListFragment();
                    loadFragment(fragUserChannels);
                } else {
                    VirtualRemoteFragment fragVirtualRemoteChannels = new VirtualRemoteFragment();
                    loadFragment(fragVirtualRemoteChannels);
                }
                hideBackButton();
                return true;
            } else if (itemId == R.id.navigation_settings) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                PreferencesFragment fragSettings = new PreferencesFragment();
                mCurrentRefreshableListFragment = null;
                loadFragment(fragSettings);
                hideBackButton();
                return true;
            }

            // Returning false for an unknown item id tells the navigation view not to mark the
            // item as selected.
            return false;
        }

    };


    /**
     * Builds a two-state tint: the first entry matches items that are not checked (the negated
     * state_checked) and gets white, the checked item gets blue. The same list colours both icons
     * and labels.
     */
    private void navigationTabsColor() {

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };

        int[] colors = new int[]{
                Color.parseColor("#ffffff"),
                Color.parseColor("#0b80d0")
        };

        ColorStateList myList = new ColorStateList(states, colors);

        mNavigationView.setItemIconTintList(myList);
        mNavigationView.setItemTextColor(myList);

    }


    /**
     * The order matters: login check and token observer first, then state restore, then
     * setContentView, which must precede every findViewById, then listener registration, tab
     * shaping and toolbar setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "Main Activity on create called");

        final AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
        final SharedPreferencesAdapter preferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();

        // get token JSON that may be stored
        EZTVServerLoginToken serverLoginToken = null;
        // A stored token that fails to parse is logged and treated as no token, so no login dialog
        // is shown.
        try {
            serverLoginToken = preferencesAdapter.getExServerToken();
        } catch (JSONException e) {
            Log.e(TAG, " " + e.getMessage());
        }

        // if auth necessary create dialog
        if(serverLoginToken != null && !serverLoginToken.isValid()) {
            Log.v(TAG, "Token is not null and is invalid");
            FragmentManager fm = getSupportFragmentManager();
            // The login fragment reports its result through this Handler, with the token, or null
            // on failure, carried in msg.obj.
            OktaAuthFragment oktaAuthFragment = OktaAuthFragment.newInstance(preferencesAdapter.getExServerIpAddress(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    EZTVServerLoginToken token = null;
                    token = (EZTVServerLoginToken) msg.obj;
                    // On failure the server settings are written back with a null token, keeping
                    // the stored address, secure-connection flag and update interval.
                    if(null == token) {
                        preferencesAdapter.setExServerSettings(null,
                                preferencesAdapter.getExServerIpAddress(),
                                preferencesAdapter.getExServerUseSecureConnection(),
                                preferencesAdapter.getExServerUpdateInterval());
                    } else {
                        // On success the new token is stored together with the same unchanged
                        // server settings.
                        Toast.makeText(getApplicationContext(), "Logged in successfully", Toast.LENGTH_SHORT).show();
                        preferencesAdapter.setExServerSettings(token,
                                preferencesAdapter.getExServerIpAddress(),
                                preferencesAdapter.getExServerUseSecureConnection(),
                                preferencesAdapter.getExServerUpdateInterval());
                    }

                    return true;
                }
            }));

            Log.v(TAG, "showing dialog fragment");
            // SHOW THE ALERT DIALOG
            oktaAuthFragment.show(fm, "okta_auth_fragment");
        }


        // Registered under the key main_activity. Each refreshed token is written to the settings
        // through a Handler on the main looper, so the write runs on the main thread whatever
        // thread calls update.
        TokenManager.getInstance().addObserver("main_activity", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                EZTVServerLoginToken token = null;
                Log.v(TAG, "Okta token refresh");
                token = (EZTVServerLoginToken) arg;
                // A null token from the manager is ignored and the stored token stays as it is.
                if(token != null) {
                    Handler mLiveHandler = new Handler(getApplicationContext().getMainLooper());
                    final EZTVServerLoginToken finalToken = token;
                    mLiveHandler.post(new Runnable() {
                        public void run() {
                            preferencesAdapter.setExServerSettings(finalToken,
                                    preferencesAdapter.getExServerIpAddress(),
                                    preferencesAdapter.getExServerUseSecureConnection(),
                                    preferencesAdapter.getExServerUpdateInterval());
                        }
                    });
                }
            }
        });

        // Restores only what onSaveInstanceState wrote. Missing view strings or parcelables keep
        // the field defaults, and valueOf gets back the enum names that toString stored.
        if (savedInstanceState != null) {
            mSelectedNavItemId = savedInstanceState.getInt(cSelectedNavItemIdKey);
            mSelectedAssetCategory = savedInstanceState.getString(cSelectedAssetCategoryKey);
            mSelectedChannelCategory = savedInstanceState.getString(cSelectedChannelCategoryKey);
            vod_view = savedInstanceState.getString("vod_view") != null ? VOD_View.valueOf((savedInstanceState.getString("vod_view"))) : vod_view;
            live_channel_view = savedInstanceState.getString("live_channel_view") != null ? Live_Channel_View.valueOf((savedInstanceState.getString("live_channel_view"))) : live_channel_view;
            live_channel_channel = savedInstanceState.getParcelable("live_channel_channel") != null ? (EZTVChannel) savedInstanceState.getParcelable("live_channel_channel") : live_channel_channel;
            live_channel_recording = savedInstanceState.getParcelable("live_channel_recording") != null ? (EZTVRecording) savedInstanceState.getParcelable("live_channel_recording") : live_channel_recording;
            // The fragment manager re-creates the container's fragment itself, so the refresh
            // target is pointed at that restored instance instead of a new one.
            Fragment restoredFragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
            if (restoredFragment instanceof RefreshableListFragment) {
                mCurrentRefreshableListFragment = (RefreshableListFragment) restoredFragment;
            }
        }

        // Must run before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.new_activity_main);

        mNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        mNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        mNavigationView.setOnNavigationItemReselectedListener(mOnNavigationItemReselectedListener);
        // Set the color transition
        int uiModeType = getApplicationContext().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_TYPE_MASK;
        // Tab menu coloring is applied on all devices except TVs
        if (uiModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            // Dynamic color transition
            navigationTabsColor();
        }

        // Listener for i.e. emergency messages
        androidStreamPlayerApplication.getEztvEmergencyReceiver().addOnEmergencyCallListerner(this);
        // register as listener to preference change
        preferencesAdapter.addOnSharedPreferencesAdapterExServerSettingsChange(this);
        // register as listener to standalone mode change
        preferencesAdapter.addOnSharedPreferencesAdapterStandaloneModeChange(this);

        // The three flags must be read before adjustMenu, which decides tab visibility from them.
        mIsStandalone = preferencesAdapter.getStandaloneMode();
        mHasAcm = preferencesAdapter.getHasAcm();
        mHasVod = preferencesAdapter.getHasVod();
        adjustMenu();

        // Looked up by tag; a non-null result means the server-login detail fragment is currently
        // attached.
        Fragment fragmentExServerSettings = getSupportFragmentManager().findFragmentByTag("ExServerLoginInformationFragment");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Setting display options replaces all flags, so only the up arrow and the custom view
        // (the title image) are enabled and the plain title text is not shown.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);


        // The back arrow stays visible only when the settings tab is selected and the server-login
        // detail fragment is present; in every other case it starts hidden.
        if ((mSelectedNavItemId != R.id.navigation_settings) || (fragmentExServerSettings == null)) {
            hideBackButton();
        }

        toolbar.setBackgroundResource(R.drawable.navigationbar_bg);

        // Needs the action bar set up just above, since it installs a custom view on it.
        setTitleImage();

    }

    /**
     * Resets both machines to their roots without loading a fragment; the next setLiveChannelView
     * or setVODView call then shows the root level.
     */
    public void setLiveChannelViewToRoot(){
        this.live_channel_view = Live_Channel_View.CATEGORIES;
        this.vod_view = VOD_View.MENU;
    }

    private void hideBackButton() {
        // Guards against an activity that has no support action bar installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    private void showBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // check multicast availability
        EZTVPlayerPro.MulticastAvailability multicastAvailability = EZTVPlayerPro.isMulticastAvailable();
        // The multicast result is only logged here; presentMulticastDialogIfNeeded queries it
        // again before deciding on a dialog.
        switch (multicastAvailability) {
            case MulticastAvailability_probablyAvailable:
                Log.d(TAG, "MulticastAvailability_probablyAvailable");
                break;
            case MulticastAvailability_probablyUnavailable:
                Log.d(TAG, "MulticastAvailability_probablyUnavailable");
                break;
            case MulticastAvailability_availabilityUnknown:
                Log.d(TAG, "MulticastAvailability_availabilityUnknown");
                break;
        }
        // Three outcomes: permission granted, where the multicast check runs now; not granted with
        // no rationale needed, where the permission is requested and the check runs in
        // onRequestPermissionsResult; not granted with a rationale due, where neither happens on
        // this start.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission only if no explanation should be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // show a dialog if multicast might be unavailable
            presentMulticastDialogIfNeeded();
        }
    }

    /**
     * Tab visibility is re-applied each time the activity comes to the foreground, using the
     * current standalone, ACM and VOD flags.
     */
    @Override
    public void onResume() {
        super.onResume();

        adjustMenu();

        // A known tab id, from a restore or an earlier selection, is re-selected. If the tab is
        // already selected, only the reselect listener runs, which just logs.
        if (mSelectedNavItemId != 0) {
            mNavigationView.setSelectedItemId(mSelectedNavItemId);
            // Restores the back arrow when the live or VOD tab is below its root level, for
            // example live_channel_view CHANNELS or vod_view PVR.
            if ((mSelectedNavItemId == R.id.navigation_liveChannels && live_channel_view != Live_Channel_View.CATEGORIES) ||
                    (mSelectedNavItemId == R.id.navigation_vodAssets && vod_view != VOD_View.MENU)) {
                showBackButton();
            }
        } else {
            // First start: standalone mode opens the user-channels tab, otherwise the live tab at
            // its categories list, which also becomes the refresh target.
            if (mIsStandalone) {
                mNavigationView.setSelectedItemId(R.id.navigation_userChannels_virtualRemote);
                mSelectedNavItemId = R.id.navigation_userChannels_virtualRemote;
                UserChannelsListFragment fragUserChannels = new UserChannelsListFragment();
                mCurrentRefreshableListFragment = null;
                loadFragment(fragUserChannels);
            } else {
                mNavigationView.setSelectedItemId(R.id.navigation_liveChannels);
                mSelectedNavItemId = R.id.navigation_liveChannels;
                mCurrentRefreshableListFragment = new LiveChannelCategoriesListFragment();
                loadFragment(mCurrentRefreshableListFragment);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dialog check runs whatever the user answered, granted or denied.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                presentMulticastDialogIfNeeded();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The preferences adapter and the emergency receiver come from the application object, so
     * removing this activity's listeners keeps them from calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
        SharedPreferencesAdapter preferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();
        preferencesAdapter.removeOnSharedPreferencesAdapterExServerSettingsChange(this);
        preferencesAdapter.removeOnSharedPreferencesAdapterStandaloneModeChange(this);
        androidStreamPlayerApplication.getEztvEmergencyReceiver().removeOnEmergencyCallListerner(this);

        // Clearing the listeners keeps the navigation view from calling back into this activity
        // after destruction.
        mNavigationView.setOnNavigationItemReselectedListener(null);
        mNavigationView.setOnNavigationItemSelectedListener(null);
    }

    /**
     * Loads the preferences fragment unless another tab is selected and vod_view is
     * CHANNEL_CATEGORIES. Example: settings tab selected with vod_view MENU gives true, so
     * PreferencesFragment is loaded and the back arrow hidden.
     */
    public void onBackToLiveTab() {
        if (mNavigationView.getSelectedItemId() == R.id.navigation_vodAssets || this.vod_view == VOD_View.MENU || this.vod_view == VOD_View.PVR || this.vod_view == VOD_View.CHANNEL)
        {
            mCurrentFragment = new PreferencesFragment();
            loadFragment(mCurrentFragment);
            hideBackButton();
        }
    }

    /**
     * Checked in priority order: a live tab below its root steps up one level, then a VOD tab
     * below MENU, then an open settings detail view pops the fragment stack, and otherwise the
     * back stack or double-press exit applies.
     */
    @Override
    public void onBackPressed() {

        if(mNavigationView.getSelectedItemId()==R.id.navigation_liveChannels && live_channel_view != Live_Channel_View.CATEGORIES) {
            switch (live_channel_view) {
                case CATEGORIES: break;
                // Leaving the channels list also re-installs the title image before the categories
                // level is shown.
                case CHANNELS: setTitleImage(); live_channel_view = Live_Channel_View.CATEGORIES; break;
                case RECORDINGS: live_channel_view = Live_Channel_View.CHANNELS; break;
                case SEGMENTS: live_channel_view = Live_Channel_View.RECORDINGS; break;
            }
            // Rebuilds the fragment for the level just chosen; setLiveChannelView also hides or
            // shows the back arrow for it.
            setLiveChannelView();
        } else if(mNavigationView.getSelectedItemId()==R.id.navigation_vodAssets && vod_view != VOD_View.MENU){
            switch (vod_view) {
                case MENU: break;
                case CHANNEL_CATEGORIES: vod_view = VOD_View.MENU; break;
                case PVR: vod_view = VOD_View.MENU; break;
                // Going from an asset list back to the category list forgets the chosen category.
                case CHANNEL: mSelectedAssetCategory = null; vod_view = VOD_View.CHANNEL_CATEGORIES; break;
            }
            setVODView();
        } else if(mNavigationView.getSelectedItemId()==R.id.navigation_settings && mDidOpenSettingsDetailView == true) {
            hideBackButton();
            super.onBackPressed();
        } else {
                // A count of 1 means this press pops the last entry, so the arrow is hidden ahead
                // of time.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count == 1) hideBackButton();

                // Example: back at t=0 s with an empty stack shows the toast and sets the flag;
                // another back at t=1.5 s finishes the activity, while one at t=2.5 s finds the
                // flag cleared and shows the toast again.
                if (mPressedBack == true) {
                    finish();
                } else {
                    if (count == 0) {
                        // close app on back pressed
                        Toast.makeText(this, getString(R.string.pressBackAgain), Toast.LENGTH_SHORT).show();
                        mPressedBack = true;
                        // Handler() binds to the current thread's looper, which is the main thread
                        // for this callback, so the reset runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPressedBack = false;
                            }
                        }, 2000);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch below that handles an item returns true; refresh returns false when there
        // is no list to refresh, without passing to super.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.menu_refresh) {
            if (mCurrentRefreshableListFragment != null) {
                mCurrentRefreshableListFragment.refresh();
                return true;
            } else {
                return false;
            }
        }
        else if (id == R.id.menu_about) {
            Intent aboutIntent = new Intent(this, AboutDialogActivity.class);
            // RESULT_OK is -1, and a negative request code starts the activity without any result
            // being delivered back.
            startActivityForResult(aboutIntent, RESULT_OK);
            return true;
        }
        else if (id == android.R.id.home) {
            Log.d(TAG, "android.R.id.home");

            // The toolbar up arrow behaves exactly like the system back key, including the level
            // stepping in onBackPressed.
            onBackPressed();
            return true;
        }
        else if (id == R.id.menu_add_user_channel) {
            final AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
            SharedPreferencesAdapter sharedPreferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();
            // Enabled channels are collected so deriveTakenChannels can tell the editor which
            // channels the reused disabled slot cannot take.
            ArrayList<UserChannel> userChannels = sharedPreferencesAdapter.getAllEnabledUserChannels();
            UserChannel disabledUserChannel = sharedPreferencesAdapter.getADisabledUserChannel();
            if (null != disabledUserChannel) {
                UserChannelEditFragment userChannelEditFragment = UserChannelEditFragment.newinstance(disabledUserChannel, disabledUserChannel.deriveTakenChannels(userChannels));
                // Uses the framework fragment manager from getFragmentManager, not the support one
                // used by loadFragment.
                userChannelEditFragment.show(getFragmentManager(), "userChannelEditFragment");
            } else {
                // can't add another one, too many user channels are enabled already
                Toast toast = Toast.makeText(androidStreamPlayerApplication.getApplicationContext(), R.string.addUserChannelFull, Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The tab id is read from the navigation view rather than mSelectedNavItemId, so the saved
        // value is whatever tab the view shows.
        super.onSaveInstanceState(savedInstanceState);

        // save the selected tab id
        savedInstanceState.putInt(cSelectedNavItemIdKey, mNavigationView.getSelectedItemId());
        // save the selected channel categroy
        savedInstanceState.putString(cSelectedChannelCategoryKey, mSelectedChannelCategory);
        // save the selected asset category
        savedInstanceState.putString(cSelectedAssetCategoryKey, mSelectedAssetCategory);
        // save the view
        savedInstanceState.putString("vod_view", vod_view.toString());
        // Enums are stored by name so onCreate can turn them back into values with valueOf.
        savedInstanceState.putString("live_channel_view", live_channel_view.toString());
        // A null channel or recording is stored as null and skipped on restore, leaving the field
        // default.
        savedInstanceState.putParcelable("live_channel_channel", live_channel_channel);
        savedInstanceState.putParcelable("live_channel_recording", live_channel_recording);


    }

    /**
     * Method which replaces current fragment provided from parameters in the Activity
     * Relative Layout.
     */
    private void loadFragment(Fragment fragment) {
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces without adding to the back stack, so tab and level changes leave no back-stack
        // entries; back navigation inside a tab comes from the level state machines.
        transaction.replace(R.id.flContainer, fragment);
        transaction.commit();
    }

    // ---------------------------------------------------------------
    //--------------------------- ON MENU CREATE
    // ---------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // The add-user-channel item appears only in standalone mode while the user-channels tab is
        // the selected one.
        if (mIsStandalone == true
                && mSelectedNavItemId == R.id.navigation_userChannels_virtualRemote) {
            MenuItem addChannelMenuItem = menu.findItem(R.id.menu_add_user_channel);
            addChannelMenuItem.setVisible(true);
        }

        return true;
    }

    // ---------------------------------------------------------------------------
    //--------------------------- ON SELF DEFINED EVENTS
    // ----------------------------------------------------------------------------

    private void setTitleImage() {
        // Picks one of two drawables by the stored license flag and installs it as the action
        // bar's custom view.
        final AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
        SharedPreferencesAdapter sharedPreferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();
        ImageView image = new ImageView(this);
        if (sharedPreferencesAdapter.getPlayerProLicense()) {
            image.setImageResource(R.drawable.ez_tv_player_pro);
        }
        else {
            image.setImageResource(R.drawable.ez_tv_player_logowo_pro);
        }

        // Width 200dp in pixel
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                200.0f,
                getResources().getDisplayMetrics());

        //Height : WRAP_CONTENT = -2
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(width,
                ActionBar.LayoutParams.WRAP_CONTENT);

        // The old custom view is cleared first, then the new ImageView, created fresh on each
        // call, is installed with the computed size.
        getSupportActionBar().setCustomView(null);
        getSupportActionBar().setCustomView(image, params);

    }

    /**
     * Renders the level held in live_channel_view and makes that list the refresh target. Every
     * level except CATEGORIES ends by showing the back arrow.
     */
    private void setLiveChannelView(){

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        switch(live_channel_view){
            case CHANNELS: {
                // The channel list is filtered by the category chosen in didSelectChannelCategory.
                mCurrentRefreshableListFragment = LiveChannelsListFragment.newinstance(mSelectedChannelCategory);
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
            case RECORDINGS: {
                // The recordings list gets the selected channel and a null recording; the segments
                // list below gets both.
                mCurrentRefreshableListFragment = RecordingListFragment.newinstance(VideoPlayerActivityHelper.VideoType.CHANNEL_RECORDINGS, mSelectedChannelCategory, live_channel_channel, null);
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
            case SEGMENTS: {
                mCurrentRefreshableListFragment = RecordingListFragment.newinstance(VideoPlayerActivityHelper.VideoType.RECORDING_SEGMENTS, mSelectedChannelCategory, live_channel_channel, live_channel_recording);
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
            // The root level hides the back arrow and returns early, skipping the showBackButton
            // call at the end.
            case CATEGORIES: {
                mCurrentRefreshableListFragment = new LiveChannelCategoriesListFragment();
                loadFragment(mCurrentRefreshableListFragment);
                hideBackButton();
                return;
            }
        }
        showBackButton();
    }

    /**
     * Renders the level held in vod_view; every level except MENU becomes the refresh target and
     * shows the back arrow.
     */
    private void setVODView() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        switch (vod_view) {
            // The option menu is not a refreshable list, so mCurrentRefreshableListFragment is not
            // assigned for this level.
            case MENU: {
                loadFragment(new VodOptionFragment());
                hideBackButton();
                return;
            }
            case CHANNEL_CATEGORIES: {
                mCurrentRefreshableListFragment = new AssetCategoriesListFragment();
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
            case PVR: {
                mCurrentRefreshableListFragment = RecordingListFragment.newinstance(VideoPlayerActivityHelper.VideoType.PVR);
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
            case CHANNEL: {
                // Loads the assets of the category chosen in didSelectAssetCategory.
                mCurrentRefreshableListFragment = AssetsListFragment.newinstance(mSelectedAssetCategory);
                loadFragment(mCurrentRefreshableListFragment);
                break;
            }
        }
        showBackButton();
    }

    // --------------------------------------------------------------------
    //--------------------------- ON SHARED PREFERENCES ADAPTER LISTENERS
    // --------------------------------------------------------------------

    @Override
    public void onSharedPreferencesAdapterExServerSettingsChange(String user, String password, String ipAddress, String secondaryUser, String secondaryPassword, String secondaryIpAddress, boolean useSecureConnection, int updateInterval, EZTVServerLoginToken token) {
        // The refresh is posted to the main looper 2000 ms after the settings change, and then
        // refreshes whichever list is current at that moment.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "onSharedPreferencesAdapterExServerSettingsChange");
                if (mCurrentRefreshableListFragment != null) {
                    mCurrentRefreshableListFragment.refresh();
                }
            }
        }, 2000);
    }

    @Override
    public void onSharedPreferencesAdapterExServerRemovedSettings() {
        // Removing the server settings triggers the same delayed refresh of the current list.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "onSharedPreferencesAdapterExServerSettingsChange");
                if (mCurrentRefreshableListFragment != null) {
                    mCurrentRefreshableListFragment.refresh();
                }
            }
        }, 2000);
    }

    @Override
    public void onSharedPreferencesAdapterExServerProLicense(boolean playerProLicense) {
        // A license change only swaps the title drawable chosen in setTitleImage.
        setTitleImage();
    }

    @Override
    public void onSharedPreferencesAdapterExServerConfig(boolean hasAcm, boolean hasVod) {
        // The server's feature flags take effect on the VOD and virtual-remote tabs through
        // adjustMenu at once.
        mHasAcm = hasAcm;
        mHasVod = hasVod;
        adjustMenu();
    }

    // ---------------------------------------------------------------------------
    //--------------------------- LIVE CHANNEL CATEGORIES LIST FRAGMENT LISTENERS
    // ----------------------------------------------------------------------------

    public void didSelectChannelCategory(String categoryName) {
        // Called when a category is picked: the live tab moves to the CHANNELS level for that
        // category.
        mSelectedChannelCategory = categoryName;
        live_channel_view = Live_Channel_View.CHANNELS;
        setLiveChannelView();
    }

    // ---------------------------------------------------------------------------
    //--------------------------- VOD ASSET CATEGORIES FRAGMENT LISTENERS
    // ----------------------------------------------------------------------------

    public void didSelectAssetCategory(String categoryName) {
        // Called when an asset category is picked: the VOD tab moves to the CHANNEL level for it.
        mSelectedAssetCategory = categoryName;
        vod_view = VOD_View.CHANNEL;
        setVODView();
    }

    // ---------------------------------------------------------------------------
    //--------------------------- VOD OPTION FRAGMENT LISTENERS
    // ----------------------------------------------------------------------------

    public void didSelectVodOption(int optionIndex) {
        // Index 0 opens the asset categories and 1 opens PVR recordings; any other index leaves
        // vod_view unchanged and only re-renders the current level.
        switch (optionIndex) {
            case 0: {
                vod_view = VOD_View.CHANNEL_CATEGORIES;
                break;
            }
            case 1: {
                vod_view = VOD_View.PVR;
                break;
            }
        }
        setVODView();
    }

    // ---------------------------------------------------------------------------
    //--------------------------- HELPERS
    // ----------------------------------------------------------------------------

    private void adjustMenu() {

        // Standalone hides dynamic, live and VOD tabs and shows the shared tab as user channels.
        // Otherwise dynamic and live are always shown, VOD follows mHasVod, and the shared tab
        // appears as the virtual remote only with mHasAcm. The settings tab is never touched here.
        if (mIsStandalone) {
            mNavigationView.getMenu().findItem(R.id.navigation_dynamicChannels).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.navigation_liveChannels).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.navigation_vodAssets).setVisible(false);
            MenuItem channelsTab = mNavigationView.getMenu().findItem(R.id.navigation_userChannels_virtualRemote);
            channelsTab.setVisible(true);
            channelsTab.setTitle("User Channels");
            channelsTab.setIcon(R.drawable.recordings_icon02);
        } else {
            mNavigationView.getMenu().findItem(R.id.navigation_dynamicChannels).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.navigation_liveChannels).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.navigation_liveChannels).setTitle("Live Channels");

            if (mHasVod) {
                mNavigationView.getMenu().findItem(R.id.navigation_vodAssets).setVisible(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.navigation_vodAssets).setVisible(false);
            }

            MenuItem channelsTab = mNavigationView.getMenu().findItem(R.id.navigation_userChannels_virtualRemote);
            if (mHasAcm) {
                channelsTab.setVisible(true);

                channelsTab.setIcon(R.drawable.virtual_remote);
                channelsTab.setTitle("Virtual Remote");
            } else {
                channelsTab.setVisible(false);
            }
        }
    }

    /**
     * Shows the dialog only when multicast is probably unavailable and the dialog has not been
     * answered before. Either button records that it was answered; dismissing it without a button
     * does not, so it can reappear on the next start.
     */
    private void presentMulticastDialogIfNeeded() {
        // check multicast availability
        EZTVPlayerPro.MulticastAvailability multicastAvailability = EZTVPlayerPro.isMulticastAvailable();

        final AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
        SharedPreferencesAdapter preferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();

        // show a dialog if multicast might be unavailable
        if (!preferencesAdapter.getDidPresentMulticastDialog() && multicastAvailability == EZTVPlayerPro.MulticastAvailability.MulticastAvailability_probablyUnavailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            // Chain together various setter methods to set the dialog characteristics
            builder.setMessage(R.string.multicastDialogMessage).setTitle(R.string.multicastDialogTitle);
            builder.setPositiveButton(R.string.multicastOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
                    SharedPreferencesAdapter preferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();
                    // Accepting turns off multicast channel display as well as marking the dialog
                    // as presented.
                    preferencesAdapter.setShallDisplayMulticastChannels(false);
                    preferencesAdapter.setDidPresentMulticastDialog(true);
                }
            });

            builder.setNegativeButton(R.string.multicastIgnore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();
                    SharedPreferencesAdapter preferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();
                    preferencesAdapter.setDidPresentMulticastDialog(true);
                }
            });

            // Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void didSelectRecording(EZTVChannel channel){
        live_channel_view = Live_Channel_View.RECORDINGS;
        this.live_channel_channel = channel;
        setLiveChannelView();
    }

    public void didSelectSegmentFromAdapter(EZTVRecording recording) {
        live_channel_view = Live_Channel_View.SEGMENTS;
        this.live_channel_recording = recording;
        setLiveChannelView();
    }

    /**
     * True while the emergency player started by newEZTVEmergencyMessage is considered running.
     */
    private boolean emergencyRunning;

    @Override
    public void newEZTVEmergencyMessage(EZTVEmergency emergency) {
        Log.d(TAG, "Get Emergency: " + emergency.toString());

        // Case by case: no player running and emergency on starts the player; any other message,
        // emergency off or emergency on while already running, finishes the player and clears the
        // flag.
        if (emergencyRunning == false && emergency.isEmergencyOn() == true) {

            emergencyRunning = true;

            final AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) getApplication();

            Intent mediaPlayerActivityHelperIntent = new Intent(this,
                    VideoPlayerActivity.class);

            String streamInfo = null;

            switch (emergency.getType()) {
                case UDP:
                case RTP: {
                    // encryption
                    String initVectorString = "abcdefghijklmnop";
                    // A missing key is sent as an empty password string.
                    String cryptPassword = (emergency.getEncryptionKey() != null) ? emergency.getEncryptionKey() : "";
                    mediaPlayerActivityHelperIntent.putExtra("encryptionInitializationVectorString", initVectorString);
                    mediaPlayerActivityHelperIntent.putExtra("encryptionPasswordString", cryptPassword);
                    // The encryption type travels as its int value, not as the enum.
                    mediaPlayerActivityHelperIntent.putExtra("encryptionTypeInt", emergency.getEncryptionType().getValue());

                    // failover timeout in milliseconds
                    mediaPlayerActivityHelperIntent.putExtra("failoverTimeout", androidStreamPlayerApplication.getSharedPreferencesAdapter().getFailoverTimeout() * 1000);
                    streamInfo = "udp://" + emergency.getIp() + ":" + emergency.getPort();
                    break;
                }
                default:
                    streamInfo = emergency.getUrl();
                    break;
            }

            // pass stream infos to activity
            mediaPlayerActivityHelperIntent.putExtra("sourceUrlString", streamInfo);
            mediaPlayerActivityHelperIntent.putExtra("sourceName", "Emergency Channel");
            mediaPlayerActivityHelperIntent.putExtra("sourceID", 0);

            // pass emergency information
            String emergencyString = emergency.getName() + "\n" + emergency.getDescription();
            mediaPlayerActivityHelperIntent.putExtra("emergencyString", emergencyString);

            // Request code 15 lets finishActivity(15) close this player when the emergency ends.
            this.startActivityForResult(mediaPlayerActivityHelperIntent, 15);

        } else {
            finishActivity(15);
            emergencyRunning = false;
        }

    }

    @Override
    public void onSharedPreferencesAdapterStandaloneModeChange(boolean standaloneMode) {
        // Store the new mode before adjustMenu, which reads it to choose the tab set.
        mIsStandalone = standaloneMode;
        adjustMenu();
    }

    /**
     * Called when a settings detail view opens, so back on the settings tab pops it instead of
     * exiting.
     */
    public void didOpenDetailSettingsView() {
        mDidOpenSettingsDetailView = true;
    }

    public void didReturnToPreferenceFragment() {
        mDidOpenSettingsDetailView = false;
    }

}
