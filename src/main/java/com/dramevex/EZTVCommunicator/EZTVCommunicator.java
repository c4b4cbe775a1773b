/*
 * Client for a media server's REST API that caches query results in memory and answers callers
 * through Android Handlers. Each request method returns a random UUID request id at once. When its
 * cache entry is fresh, it posts the answer straight away. Otherwise it registers a
 * CancelableRunnable in mRunningTasks and runs it on a cached thread pool. The task fetches JSON
 * through a SyncBytesLoaderInitializer, stores the result with a timestamp, and posts a response
 * object carrying the same id as message what 0. Login happens lazily when a loader finds no valid
 * token, and the server version read afterwards switches the page size, URL suffixes, DSS path and
 * reporting. The instance is also Parcelable, writing its settings and most caches in a fixed
 * order that the Parcel constructor reads back.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.enums.EZTVRecordingState;
import com.dramevex.EZTVCommunicator.enums.ReportActions;
import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;
import com.dramevex.EZTVCommunicator.report.Activity;
import com.dramevex.EZTVCommunicator.report.EZTVReport;
import com.dramevex.EZTVCommunicator.util.EZTVServerSettingsResponse;
import com.dramevex.EZTVCommunicator.util.TokenManager;
import com.dramevex.EZTVCommunicator.util.VersionUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances order by server address, compared without regard to case, so two communicators for the
 * same host spelled in different case compare as equal.
 */
public class EZTVCommunicator implements EZTVApi, Parcelable, Comparable<EZTVCommunicator> {

    public static final String TAG = "EZTVCommunicator";

    /**
     * Page size for paged collection requests, sent as the limit parameter and also used to spot
     * the last page. It starts at 50, and login() raises it to 500 once the server version is at
     * least 8.1.5.0.
     */
    protected int item_amount = 50;

    protected final String mEztvAddress;
    protected final boolean mUseHTTPS;
    protected final String mUsername;
    protected final String mPassword;
    /**
     * Cache lifetime in milliseconds. A cached entry older than this is fetched again even when
     * the caller does not force a refresh.
     */
    protected final long mRefreshIntervalMs;
    /**
     * Current server token, attached to every loader through setToken. It is replaced by the AD
     * login, by setEZTVServerLoginToken, or by the TokenManager observer registered in the OKTA
     * constructor.
     */
    protected EZTVServerLoginToken mEztvToken;
    /**
     * Stays null until getEZTVVersionFromServer parses a version. It gates reporting, the detailed
     * content-group suffix, the DSS settings path and the larger page size.
     */
    private String mEztvVersion;

    /**
     * Serialises login and the content-group and system-info refreshes. It must be reentrant: the
     * content-group tasks hold it while getEztvContentGroups may call login(), which locks it
     * again on the same thread.
     */
    protected final Lock lock = new ReentrantLock();


    /**
     * Recordings per channel id, with the time each was stored. Both maps are written together and
     * only after a fetch without error, so a key present here always has a timestamp.
     */
    protected Map<Integer, List<EZTVRecording>> mRecordingsMap = new HashMap<Integer, List<EZTVRecording>>();
    protected Map<Integer, Long> mLastUpdateRecordingsMap = new HashMap<Integer, Long>();

    /**
     * Recording segments per recording id, kept in step with their timestamps in the same way as
     * the channel recordings.
     */
    protected Map<Integer, List<EZTVRecording>> mSegmentsMap = new HashMap<Integer, List<EZTVRecording>>();
    protected Map<Integer, Long> mLastUpdateSegmentsMap = new HashMap<Integer, Long>();

    /**
     * All-recordings cache keyed by the filter map itself, compared with Map.equals and allowing a
     * null key. The single timestamp mLastRecordsUpdate is shared by every filter key, so storing
     * any filter renews the age of all of them.
     */
    protected Map<Map<String, String>, List<EZTVRecording>> mRecords = new HashMap<Map<String, String>, List<EZTVRecording>>();
    protected long mLastRecordsUpdate = 0;

    /**
     * One timestamp for both the live and the VOD group caches. A refresh of either resets the age
     * used to decide whether the other is stale.
     */
    protected long mLastUpdateCategories = 0;
    /**
     * Live content groups by name, filled by the group-list tasks. getChannelListForCategory
     * resolves a category name to its group id here, so a group list must be loaded before
     * channels can be fetched.
     */
    protected Map<String, EZTVContentGroup> mChannelGroupMap = new ConcurrentHashMap<String, EZTVContentGroup>();
    /**
     * Filter used for the last live group fetch. A request with a different filter bypasses the
     * cache.
     */
    protected Map<String, String> mChannelGroupMapFilter = new HashMap<String, String>();

    /**
     * VOD content groups by name, used by getAssetListForVODCategory to resolve a category to its
     * group id, and the filter of the last VOD group fetch.
     */
    protected Map<String, EZTVContentGroup> mChannelVODGroupMap = new ConcurrentHashMap<String, EZTVContentGroup>();
    protected Map<String, String> mChannelVODGroupMapFilter = new HashMap<String, String>();

    /**
     * Channel lists keyed by category name, with their fetch times.
     */
    protected Map<String, List<EZTVChannel>> mChannelsMap = new HashMap<String, List<EZTVChannel>>();
    /**
     * A single filter shared by all categories. A cached category is served only if the caller's
     * filter equals the filter of the most recent channel fetch for any category.
     */
    protected Map<String, String> mChannelMapFilter = new HashMap<String, String>();
    protected Map<String, Long> mLastUpdateChannelMap = new HashMap<String, Long>();

    /**
     * VOD asset lists keyed by category name, with one shared filter and per-category fetch times,
     * mirroring the channel cache.
     */
    protected Map<String, List<EZTVVODAsset>> mAssetsMap = new HashMap<String, List<EZTVVODAsset>>();
    protected Map<String, String> mAssetsMapFilter = new HashMap<String, String>();
    protected Map<String, Long> mLastUpdateAssetMap = new HashMap<String, Long>();

    /**
     * License, config and system-info result lists, each returned to callers as a copy on the
     * cache path.
     */
    protected ArrayList<EZTVLicense> mLicenses = new ArrayList<EZTVLicense>();
    protected ArrayList<EZTVConfig> mConfigures = new ArrayList<EZTVConfig>();
    protected ArrayList<EZTVSystemInfos> mSystemInfos = new ArrayList<EZTVSystemInfos>();

    /**
     * Shared by getLicenses and getEZTVConfig, which both set it, and also checked by
     * getEZTVSystemInfos. Refreshing one of them makes the others look fresh too.
     */
    protected long mLastUpdateLicenses = 0;

    /**
     * Cached pool that creates threads on demand, so concurrent requests do not queue behind each
     * other.
     */
    protected ExecutorService mThreadPool;
    /**
     * Running tasks keyed by request id. Hashtable is synchronized, which matters because worker
     * threads remove their own entries while callers add and cancel.
     */
    protected Hashtable<String, CancelableRunnable> mRunningTasks;

    private AUTH_TYPE mAuthType;
    @Override
    public AUTH_TYPE getAuthenticationType() {
        return mAuthType;
    }

    /**
     * Token handed to the OKTA constructor. okta_login copies it into mEztvToken when no token is
     * set yet.
     */
    private EZTVServerLoginToken token;
    @Override
    public EZTVServerLoginToken getEZTVServerLoginToken() {
        return mEztvToken;
    }

    @Override
    public String getEZTVVersion() {
        return mEztvVersion;
    }

    @Override
    public void setEZTVServerLoginToken(EZTVServerLoginToken token) {
        // Replaces the token; later loaders pick up the new value when they call setToken.
        this.mEztvToken=token;
    }

    /**
     * Uses a 10-minute refresh interval.
     */
    public EZTVCommunicator(String eztvAddress, boolean useHTTPS, String username, String password) {
        this(eztvAddress, useHTTPS, username, password, 10);
    }

    /**
     * AD-style setup: the credentials are kept so that login() can post them whenever the token is
     * missing or invalid.
     */
    public EZTVCommunicator(String eztvAddress, boolean useHTTPS, String username, String password, int refreshIntervalMin) {
        Log.i(TAG, "AD communicator constructor called");
        mEztvAddress = eztvAddress;
        mUseHTTPS = useHTTPS;
        mUsername = username;
        // The multiplication by a long literal makes the result long. For example, 10 minutes
        // becomes 10 * 60 * 1000 = 600000 ms.
        mRefreshIntervalMs = refreshIntervalMin * 60 * 1000L;
        mPassword = password;
        mAuthType = AUTH_TYPE.AD;

        // Both the task table and the pool are created per instance; the Parcel constructor
        // creates them anew as well.
        mRunningTasks = new Hashtable<String, CancelableRunnable>();
        mThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * OKTA-style setup with no username or password. The token comes from the caller and from
     * later TokenManager notifications.
     */
    public EZTVCommunicator(String eztvAddress, boolean useHTTPS, EZTVServerLoginToken eztvToken, int refreshIntervalMin){
        Log.i(TAG, "Okta communicator constructor called");
        mEztvAddress = eztvAddress;
        mUseHTTPS = useHTTPS;
        mUsername = null;
        mRefreshIntervalMs = refreshIntervalMin * 60 * 1000L;
        mPassword = null;
        this.token = eztvToken;
        mAuthType = AUTH_TYPE.OKTA;

        // TokenManager is a process-wide singleton. It is given this server address and initial
        // token, and this communicator registers with it under the key eztv_communicator.
        TokenManager tokenManager = TokenManager.getInstance();
        tokenManager.setUrl(eztvAddress);
        tokenManager.setToken(eztvToken);
        tokenManager.addObserver("eztv_communicator", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The test is on the constructor token field, not on arg. The pushed token is
                // adopted only when a non-null token was given at construction.
                if(null!=token){
                    mEztvToken = (EZTVServerLoginToken) arg;
                }
            }
        });

        mRunningTasks = new Hashtable<String, CancelableRunnable>();
        mThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added must go in
     * at the same position in both. mEztvVersion is not in the parcel, so a restored instance has
     * a null version until getEZTVVersionFromServer runs again.
     */
    protected EZTVCommunicator(Parcel in) {
        mEztvAddress = in.readString();
        mUseHTTPS = in.readByte() != 0;
        mUsername = in.readString();
        mPassword = in.readString();
        mRefreshIntervalMs = in.readLong();
        mEztvToken = in.readParcelable(EZTVServerLoginToken.class.getClassLoader());
        mLastUpdateCategories = in.readLong();
        mChannelGroupMap = in.readHashMap(ConcurrentHashMap.class.getClassLoader());
        mChannelGroupMapFilter = in.readHashMap(ConcurrentHashMap.class.getClassLoader());
        mChannelVODGroupMap = in.readHashMap(ConcurrentHashMap.class.getClassLoader());
        mChannelVODGroupMapFilter = in.readHashMap(ConcurrentHashMap.class.getClassLoader());
        mChannelsMap = in.readHashMap(HashMap.class.getClassLoader());
        mChannelMapFilter = in.readHashMap(HashMap.class.getClassLoader());
        mLastUpdateChannelMap = in.readHashMap(HashMap.class.getClassLoader());
        mAssetsMap = in.readHashMap(HashMap.class.getClassLoader());
        mAssetsMapFilter = in.readHashMap(HashMap.class.getClassLoader());
        mLastUpdateAssetMap = in.readHashMap(HashMap.class.getClassLoader());
        mLicenses = in.readArrayList(ArrayList.class.getClassLoader());
        mLastUpdateLicenses = in.readLong();
        mRecordingsMap = in.readHashMap(HashMap.class.getClassLoader());
        mLastUpdateRecordingsMap = in.readHashMap(HashMap.class.getClassLoader());
        mSegmentsMap = in.readHashMap(HashMap.class.getClassLoader());
        mLastUpdateSegmentsMap = in.readHashMap(HashMap.class.getClassLoader());
        mRecords = in.readHashMap(HashMap.class.getClassLoader());
        mLastRecordsUpdate = in.readLong();
        // A byte of 1 means AUTH_TYPE.OKTA; any other value means AUTH_TYPE.AD.
        mAuthType = (in.readByte()==1?AUTH_TYPE.OKTA:AUTH_TYPE.AD);
        mRunningTasks = new Hashtable<String, CancelableRunnable>();
        mThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * Chooses the login path by mAuthType. Callers reach this whenever mEztvToken is null or
     * invalid.
     */
    private boolean login() throws EZTVErrorException {
        if(mAuthType == AUTH_TYPE.AD){
            Log.i(TAG,"AuthType AD");
            return login(mUsername, mPassword);
        }else{
            Log.i(TAG,"AuthType OKTA");
        return okta_login();}

    }

    /**
     * Makes no request to a login endpoint. On the first call it adopts the constructor token and
     * fetches the server version with it. It returns true whether or not the token is valid.
     */
    private boolean okta_login() throws EZTVErrorException{
            if(mEztvToken==null){
                mEztvToken = token;
                mEztvVersion = getEZTVVersionFromServer();
            }
            if((null!=mEztvToken)&&(mEztvToken.isValid())) {
                Log.v(TAG, "No Login --> token is valid");
            }
        return true;
    }

    /**
     * Exchanges the stored credentials for a token. It returns true on success or when the token
     * is already valid, returns false for a malformed address, and otherwise throws
     * EZTVErrorException.
     */
    private boolean login(String username, String password) throws EZTVErrorException {

        Log.d(TAG, "login");
        try {
            // The lock makes concurrent tasks that all found a stale token run this one after
            // another.
            lock.lock();

            // Checked again under the lock: a task that waited while another thread logged in
            // returns here without posting the credentials a second time.
            if ((mEztvToken != null) && mEztvToken.isValid()) {
                Log.d(TAG, "No Login --> token is valid");
                return true;
            }

            // The URL always uses https plus the configured address, and the credentials go as a
            // JSON object with username and password keys.
            URL url = new URL("https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/login");
            JSONObject credentials = new JSONObject();
            credentials.put("username", username);
            credentials.put("password", password);
            String postData = credentials.toString();

            // Passing post data selects a request with a body; execute() blocks this thread until
            // the bytes arrive.
            SyncBytesLoader loader = new SyncBytesLoader(url, postData);
            byte[] data = loader.execute();
            String content = new String(data, "UTF-8");

            JSONObject jsonObject = new JSONObject(content);
            String loginMessage = null;
            // A message key in the reply signals a failed login. Its id field becomes the error
            // code, and the catch of EZTVErrorException below rethrows it unchanged.
            if (jsonObject.has("message")) {
                loginMessage = jsonObject.getString("message");
            }

            if (loginMessage != null) {
                Log.i(TAG, "error: "+loginMessage);
                throw new EZTVErrorException(jsonObject.getInt("id"), loginMessage);
            }

            // The token is set first, so the version request that follows is sent with it.
            mEztvToken = new EZTVServerLoginToken(jsonObject);
            mEztvVersion = getEZTVVersionFromServer();
            Log.i(TAG, "EZ TV version = " + mEztvVersion);
            // Reporting needs version 8.1.0 or later. sendReport runs on the pool, so the login
            // does not wait for it.
            if(isReportingActive()) {
                EZTVReport report = new EZTVReport(mEztvToken.getUserId());
                report.addActivity(new Activity(ReportActions.Login, ReportAssetTypes.Login, ""));
                sendReport(report);
            }

            if (VersionUtils.versionCompare(mEztvVersion,"8.1.5.0") >= 0)
                item_amount = 500;
        } catch (MalformedURLException mue) {
            // Only this failure returns false; every other failure throws.
            Log.e(TAG, "Invalid url", mue);
            return false;
        } catch (JSONException je) {
            Log.e(TAG, "Failed to parse json from server", je);
            // An unparsable reply maps to code 101.
            throw new EZTVErrorException(101,"Server Response Unexpected.");
        } catch (EZTVErrorException ee) {
            throw ee;
        } catch (Exception e) {
            Log.e(TAG, "Failed login to server: " + mEztvAddress, e);
            // Network or other unexpected failures map to code 100.
            throw new EZTVErrorException(100, "An unknown Network Error occurred.");
        } finally {
            // Runs on every exit, including the early return for a valid token, so the lock is
            // never left held.
            lock.unlock();
        }

        return true;
    }

    /**
     * Fetches the live content groups and answers with the names of those that have at least one
     * channel. The server is asked when forced, when the group cache is older than the refresh
     * interval, or when it is empty.
     */
    @Override
    @Deprecated
    public String getCategoryList(final Handler callbackHandler, boolean refreshFromServer) {

        // The id is returned before any work is done. The same id keys mRunningTasks and is
        // carried in the response, so the caller can match the answer or cancel it.
        final String requestId = UUID.randomUUID().toString();

        // For example, with a 600000 ms interval and a last update 700000 ms ago, the age exceeds
        // the interval and a new fetch is started.
        if (refreshFromServer || ((System.currentTimeMillis() - mLastUpdateCategories) > mRefreshIntervalMs) || mChannelGroupMap.isEmpty()) {
            CancelableRunnable categoriesRunnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVContentGroup> allGroupsFromServer = new LinkedList<EZTVContentGroup>();

                    try {
                        // Runs without the lock. On failure the list stays empty and the error is
                        // kept for the response.
                        allGroupsFromServer = getEztvContentGroups(mSyncBytesLoaderInitializer);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // The result is collected before the cancel check passes, so a cancelled
                        // task leaves the cache as it was.
                        ArrayList<String> categories = new ArrayList<String>(allGroupsFromServer.size());

                        lock.lock();
                        try {
                            // The map is rebuilt under the lock. On a failed fetch it ends up
                            // empty, so the next call refetches because of the isEmpty test.
                            mChannelGroupMap.clear();
                            for(EZTVContentGroup group:allGroupsFromServer){
                                mChannelGroupMap.put(group.getName(), group);
                                // Groups with no channels are cached but left out of the returned
                                // names.
                                if(group.getChannelsCount()>0) categories.add(group.getName());
                            }


                        } finally {
                            lock.unlock();
                        }

                        // Only a fetch without error advances the timestamp, so a failure does not
                        // make the cache look fresh.
                        if (error == null) {
                            mLastUpdateCategories = System.currentTimeMillis();
                        }

                        //create response and send it to callbackHandler
                        EZTVServerCategoriesResponse response = new EZTVServerCategoriesResponse(requestId, categories, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        // obtainMessage sets what to 0 and obj to the response, and the handler
                        // runs on its own looper thread, not on this worker.
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            // The task is registered before it is handed to the pool, so its own removal at the
            // end of run always comes after this put.
            mRunningTasks.put(requestId, categoriesRunnable);
            mThreadPool.execute(categoriesRunnable);

        } else {  //return categories from cache
            // The cache path answers on the caller's thread before returning; the message is still
            // delivered through the handler's queue.
            ArrayList<String> categories = new ArrayList<String>(mChannelGroupMap.size());
            for (EZTVContentGroup group : mChannelGroupMap.values()) {
                if(group.getChannelsCount()>0) categories.add(group.getName());
            }
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerCategoriesResponse(requestId, categories, null)));
        }
        return requestId;
    }

    @Override
    public String getEZTVContentGroupList(Handler callbackHandler, boolean refreshFromServer) {
        return getEZTVContentGroupList(callbackHandler, null, refreshFromServer);
    }


    /**
     * Like getCategoryList, but it returns the group objects and also refetches when the filter
     * differs from the filter of the last fetch. Here the network call happens while holding the
     * lock, and cancellation is only checked before the fetch starts.
     */
    @Override
    public String getEZTVContentGroupList(final Handler callbackHandler, final Map<String, String> filter, boolean refreshFromServer) {

        final String requestId = UUID.randomUUID().toString();

        // compareFilter treats two nulls, or two equal maps, as the same filter. A null filter
        // against an empty map counts as different.
        if (refreshFromServer || ((System.currentTimeMillis() - mLastUpdateCategories) > mRefreshIntervalMs) || mChannelGroupMap.isEmpty() || (!compareFilter(mChannelGroupMapFilter, filter))) {
            CancelableRunnable categoriesRunnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVContentGroup> allGroupsFromServer;

                    //check if request was canceled
                    if (!isCanceled) {
                        List<EZTVContentGroup> contentGroups = new LinkedList<EZTVContentGroup>();

                        // Holding the lock across the fetch keeps other group refreshes from
                        // clearing the map while it is being refilled.
                        lock.lock();
                        try {
                            mChannelGroupMap.clear();
                            // The filter is recorded before the fetch, so after a failure the
                            // empty cache is tagged with the new filter.
                            mChannelGroupMapFilter = filter;
                            // A token check or login can happen inside this call; it relocks the
                            // held ReentrantLock without blocking.
                            allGroupsFromServer = getEztvContentGroups(mSyncBytesLoaderInitializer,filter);
                            for(EZTVContentGroup group:allGroupsFromServer){
                                mChannelGroupMap.put(group.getName(), group);
                                if(group.getChannelsCount()>0) contentGroups.add(group);
                            }

                            // Skipped when the fetch throws, so a failed refresh does not count as
                            // fresh.
                            mLastUpdateCategories = System.currentTimeMillis();
                        } catch (EZTVErrorException ee) {
                            error = ee;
                        } finally {
                            lock.unlock();
                        }


                        //create response and send it to callbackHandler
                        EZTVServerContentGroupsResponse response = new EZTVServerContentGroupsResponse(requestId, contentGroups, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, categoriesRunnable);
            mThreadPool.execute(categoriesRunnable);

        } else {  //return content groups from cache

            List<EZTVContentGroup> contentGroups = new LinkedList<EZTVContentGroup>();
            for (EZTVContentGroup group : mChannelGroupMap.values()) {
                if(group.getChannelsCount()>0) contentGroups.add(group);
            }
            // Groups without channels are filtered out here as in the task path, so both paths
            // return the same selection.
            EZTVServerContentGroupsResponse response = new EZTVServerContentGroupsResponse(requestId, contentGroups, null);
            Log.d(TAG, "send responce to callbackHandler");
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));
        }
        return requestId;
    }

    /**
     * Fetches every content group with no filter.
     */
    @Deprecated
    private List<EZTVContentGroup> getEztvContentGroups(EZTVCommunicator.SyncBytesLoaderInitializer syncBytesLoaderInitializer) throws EZTVErrorException {
        return getEztvContentGroups(syncBytesLoaderInitializer, null, -1);
    }

    private List<EZTVContentGroup> getEztvContentGroups(EZTVCommunicator.SyncBytesLoaderInitializer syncBytesLoaderInitializer, Map<String, String> filter) throws EZTVErrorException {
        return getEztvContentGroups(syncBytesLoaderInitializer, filter, -1);
    }

    /**
     * A contentGroupId of -1 requests all groups; any other value requests that one group. Both
     * paths return a list parsed from the items array.
     */
    private List<EZTVContentGroup> getEztvContentGroups(EZTVCommunicator.SyncBytesLoaderInitializer syncBytesLoaderInitializer, Map<String, String> filter,int contentGroupId) throws EZTVErrorException {
        String suffixUrl = "";

        try{
            //before using the contentgroups API
            // make sure we check for version and construct the URL
            if((mEztvToken == null) || !mEztvToken.isValid()) {
                // A login failure thrown here is caught by the outer catch below, which only
                // resets the suffix. getCollection then checks the token again and reports its own
                // error.
                try {
                    if (mEztvToken == null) {
                        Log.d(TAG, "token null");
                    }
                    login();
                } catch (EZTVErrorException ee) {
                    ee.printStackTrace();
                    throw ee;
                }
            }
            if(mEztvVersion != null && (VersionUtils.versionCompare(mEztvVersion, "8.1.0.381") >= 0)) {
                suffixUrl = "/detailed";
            }
        } catch (Exception e) {
            // Any failure while deciding falls back to the plain path.
            suffixUrl = "";
        }

        // For example, id 7 on a detailed-capable server gives contentgroups/7/detailed under the
        // API base; -1 gives contentgroups/detailed.
        String url = (contentGroupId==-1? "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/contentgroups" +suffixUrl:
            "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/contentgroups/"+contentGroupId + suffixUrl);
        // The default initializer pages through the items array using offset and limit.
        return syncBytesLoaderInitializer.getCollection(url, getFilterString(filter), EZTVContentGroup.class);
    }

    /**
     * VOD counterpart of getCategoryList: it uses the same group endpoint but keeps its own map
     * and selects groups that have VOD files. It shares mLastUpdateCategories with the live
     * caches.
     */
    @Override
    public String getCategoryListForVOD(final Handler callbackHandler, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // The staleness test uses the shared timestamp, so a recent live refresh can keep a VOD
        // cache from refreshing while it is not empty.
        if (refreshFromServer || ((System.currentTimeMillis() - mLastUpdateCategories) > mRefreshIntervalMs) || mChannelVODGroupMap.isEmpty()) {
            CancelableRunnable categoriesRunnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVContentGroup> categoryGroupsFromServer = new LinkedList<EZTVContentGroup>();

                    //check if request was canceled
                    if (!isCanceled) {
                        ArrayList<String> categories = new ArrayList<String>(mChannelVODGroupMap.size());

                        lock.lock();
                        try {
                            mChannelVODGroupMap.clear();
                            // The fetch runs under the lock. On failure the cleared map stays
                            // empty and the error goes into the response.
                            categoryGroupsFromServer = getEztvContentGroups(mSyncBytesLoaderInitializer);
                            for(EZTVContentGroup group: categoryGroupsFromServer){
                                mChannelVODGroupMap.put(group.getName(), group);
                                // Groups without VOD files stay in the map but are not listed.
                                if(group.getVODFilesCount()>0) categories.add(group.getName());
                            }

                            // Reached only when the fetch does not throw.
                            mLastUpdateCategories = System.currentTimeMillis();
                        } catch (EZTVErrorException ee) {
                            error = ee;
                        } finally {
                            lock.unlock();
                        }


                        //create response and send it to callbackHandler
                        EZTVServerCategoriesResponse response = new EZTVServerCategoriesResponse(requestId, categories, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, categoriesRunnable);
            mThreadPool.execute(categoriesRunnable);

        } else {  //return categories from cache
            ArrayList<String> categories = new ArrayList<String>(mChannelVODGroupMap.size());
            for (EZTVContentGroup group : mChannelVODGroupMap.values()) {
                if(group.getVODFilesCount()>0) categories.add(group.getName());
            }
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerCategoriesResponse(requestId, categories, null)));
        }
        return requestId;
    }

    @Override
    public String getEZTVContentGroupListForVOD(Handler callbackHandler, boolean refreshFromServer) {
        return getEZTVContentGroupListForVOD(callbackHandler, null, refreshFromServer);
    }

    /**
     * VOD counterpart of the filtered group list. It caches all returned groups by name and
     * answers with the groups that have VOD files.
     */
    @Override
    public String getEZTVContentGroupListForVOD(final Handler callbackHandler, final Map<String, String> filter, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // A changed filter alone forces a new fetch, even when the cache is fresh.
        if (refreshFromServer || ((System.currentTimeMillis() - mLastUpdateCategories) > mRefreshIntervalMs) || mChannelVODGroupMap.isEmpty() || (!compareFilter(mChannelVODGroupMapFilter, filter))) {
            CancelableRunnable categoriesRunnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVContentGroup> allGroupsFromServer;

                    //check if request was canceled
                    if (!isCanceled) {
                        List<EZTVContentGroup> contentGroups = new ArrayList<EZTVContentGroup>(mChannelVODGroupMap.size());

                        lock.lock();
                        try {
                            mChannelVODGroupMap.clear();
                            // Stored before the fetch, the same way as the live group filter.
                            mChannelVODGroupMapFilter = filter;
                            allGroupsFromServer = getEztvContentGroups(mSyncBytesLoaderInitializer, filter);
                            for(EZTVContentGroup group: allGroupsFromServer){
                                mChannelVODGroupMap.put(group.getName(), group);
                                if(group.getVODFilesCount()>0) contentGroups.add(group);
                            }

                            mLastUpdateCategories = System.currentTimeMillis();
                        } catch (EZTVErrorException ee) {
                            error = ee;
                            Log.e(TAG, "exception caught " + ee.getMessage());
                        } finally {
                            lock.unlock();
                        }


                        //create response and send it to callbackHandler
                        EZTVServerContentGroupsResponse response = new EZTVServerContentGroupsResponse(requestId, contentGroups, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, categoriesRunnable);
            mThreadPool.execute(categoriesRunnable);

        } else {  //return content groups from cache
            List<EZTVContentGroup> contentGroups = new ArrayList<EZTVContentGroup>(mChannelVODGroupMap.size());
            for (EZTVContentGroup group : mChannelVODGroupMap.values()) {
                if(group.getVODFilesCount()>0) contentGroups.add(group);
            }
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerContentGroupsResponse(requestId, contentGroups, null)));
        }
        return requestId;
    }

    @Override
    public String getChannelListForCategory(final String category, final Handler callbackHandler, boolean refreshFromServer) {
        return getChannelListForCategory(category, callbackHandler, null, refreshFromServer);
    }

    /**
     * Answers with the channels of one live group, looked up by name. A cache hit needs no forced
     * refresh, a stored entry younger than the interval, and the same filter as the last channel
     * fetch.
     */
    @Override
    public String getChannelListForCategory(final String category, final Handler callbackHandler, final Map<String, String> filter, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // containsKey is tested first, and the channel and timestamp maps are written together, so
        // the get on the timestamp map finds a value here.
        if (!refreshFromServer && mChannelsMap.containsKey(category) && ((System.currentTimeMillis() - mLastUpdateChannelMap.get(category)) <= mRefreshIntervalMs) && (compareFilter(mChannelMapFilter,filter))) {
            //return channels from cache
            ArrayList<EZTVChannel> channels = new ArrayList<EZTVChannel>(mChannelsMap.get(category));
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerChannelsResponse(requestId, channels, null)));

        } else {  //fill the cache

            // On a miss the task resolves the group id, fetches its channels page by page, and
            // caches them only if no error occurred.
            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVChannel> channels = new LinkedList<EZTVChannel>();

                    try {
                        // The shared filter is updated before the fetch, even if the fetch then
                        // fails.
                        mChannelMapFilter = filter;
                        // The group must already be in mChannelGroupMap from a group-list call.
                        // Otherwise the request fails with COULDNOTFINDGROUPERRORCODE.
                        EZTVContentGroup channelGroup = mChannelGroupMap.get(category);

                        if(null==channelGroup){
                            throw new EZTVErrorException(EZTVErrorException.COULDNOTFINDGROUPERRORCODE, "Group does not exist");
                        }

                        // For example, group id 12 gives contentgroups/12/channels under the API
                        // base.
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/contentgroups/" + channelGroup.getContentGroupId() + "/channels";
                        channels = mSyncBytesLoaderInitializer.getCollection(urlStr, getFilterString(filter), EZTVChannel.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                        Log.e(TAG, "exception caught " + ee.getMessage());
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // On error the channel list is the empty list created above, and the
                        // response carries the error.
                        ArrayList<EZTVChannel> channelList = new ArrayList<EZTVChannel>(channels);
                        // Failed fetches do not touch the cache, so an older entry for the
                        // category stays as it was.
                        if (error == null) {
                            mChannelsMap.put(category, channelList);
                            mLastUpdateChannelMap.put(category, System.currentTimeMillis());
                        }

                        //create response and send it to callbackHandler
                        EZTVServerChannelsResponse response = new EZTVServerChannelsResponse(requestId, channelList, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        return requestId;
    }



    /**
     * Returns a "|" separated List of the given Filter
     * example:
     * filter: {"key1" : "value1", "key2" : "value2"}
     * filterString: "key1::value1|key2::value2"
     *
     * @param filter Map<String, String> to filter
     * @return filterSting. A String from the Filter Map. Empty String if the filter parameter is null
     */
    private String getFilterString(Map<String, String> filter) {
        StringBuilder filterValueBuilder = new StringBuilder();

        if (null != filter) {
            for (String key : filter.keySet()) {
                // The separator is written only before the second and later pairs. Pairs follow
                // the map's key iteration order, which a HashMap does not fix, and a null value is
                // appended as the text null.
                filterValueBuilder.append(filterValueBuilder.length() == 0 ? "" : "|").append(key).append("::").append(filter.get(key));
            }
        }

        return filterValueBuilder.toString();
    }

    /**
     * Answers with all recordings matching a filter. The cache key is the filter map alone:
     * withoutEncKey is not part of the key, so a hit returns whatever selection the filling call
     * made.
     */
    @Override
    public String getAllRecordings(final Handler callbackHandler, final Map<String, String> filter, final boolean withoutEncKey, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // A null filter works as a key because HashMap allows one null key. The age check uses the
        // shared mLastRecordsUpdate, not a per-filter time.
        if (!refreshFromServer && mRecords.containsKey(filter) && ((System.currentTimeMillis() - mLastRecordsUpdate) <= mRefreshIntervalMs)) {
            //return recordings from cache
            ArrayList<EZTVRecording> recs = new ArrayList<EZTVRecording>(mRecords.get(filter));
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerRecordingResponse(requestId, recs, null)));

        } else {  //fill the cache

            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVRecording> recordings = new LinkedList<EZTVRecording>();

                    try {
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/recordings";
                        // Fetched in pages of item_amount from the recordings endpoint, with the
                        // filter string as a query parameter.
                        recordings = mSyncBytesLoaderInitializer.getCollection(urlStr, getFilterString(filter), EZTVRecording.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {
                        // withoutOwned is false here, so recordings that have an owner are kept;
                        // only state and, if requested, encryption are filtered.
                        ArrayList<EZTVRecording> recs = getEztvRecordings(recordings, withoutEncKey,false);
                        if (error == null) {
                            // The filtered list is what gets cached, keyed by the caller's own map
                            // instance.
                            mRecords.put(filter, recs);
                            mLastRecordsUpdate = System.currentTimeMillis();
                        }

                        //create response and send it to callbackHandler
                        EZTVServerRecordingResponse response = new EZTVServerRecordingResponse(requestId, recs, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        return requestId;
    }


    /**
     * Answers with the recordings of one channel, dropping owned ones. The cache is keyed by
     * channel id only, so a different filter for the same channel still hits the cache while it is
     * fresh.
     */
    @Override
    public String getRecordingsForChannel(final int channelId, final Handler callbackHandler, final Map<String, String> filter, final boolean withoutEncKey, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // The timestamp get follows the containsKey check, and both maps are written together, so
        // the Long found here is not null.
        if (!refreshFromServer && mRecordingsMap.containsKey(channelId) && ((System.currentTimeMillis() - mLastUpdateRecordingsMap.get(channelId)) <= mRefreshIntervalMs)) {
            //return recordings from cache
            ArrayList<EZTVRecording> recs = new ArrayList<EZTVRecording>(mRecordingsMap.get(channelId));
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerRecordingResponse(requestId, recs, null)));

        } else {  //fill the cache

            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVRecording> recordings = new LinkedList<EZTVRecording>();

                    try {
                        // For example, channel 5 gives channels/5/recordings under the API base.
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/channels/" + channelId + "/recordings";
                        recordings = mSyncBytesLoaderInitializer.getCollection(urlStr, getFilterString(filter), EZTVRecording.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // withoutOwned is true: recordings with a non-empty owner user id are
                        // dropped along with those not DONE or RUNNING.
                        ArrayList<EZTVRecording> recs = getEztvRecordings(recordings, withoutEncKey, true);
                        if (error == null) {
                            mRecordingsMap.put(channelId, recs);
                            mLastUpdateRecordingsMap.put(channelId, System.currentTimeMillis());
                        }

                        //create response and send it to callbackHandler
                        EZTVServerRecordingResponse response = new EZTVServerRecordingResponse(requestId, recs, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        return requestId;
    }


    /**
     * Answers with the segments of one recording, using the same filtering as the channel
     * recordings. The cache is keyed by recording id only, and the filter is ignored for cache
     * hits.
     */
    @Override
    public String getSegmentsForRecording(final int recordingId, final Handler callbackHandler, final Map<String, String> filter, final boolean withoutEncKey, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        if (!refreshFromServer && mSegmentsMap.containsKey(recordingId) && ((System.currentTimeMillis() - mLastUpdateSegmentsMap.get(recordingId)) <= mRefreshIntervalMs)) {
            //return segments from cache
            ArrayList<EZTVRecording> segs = new ArrayList<EZTVRecording>(mSegmentsMap.get(recordingId));
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerRecordingResponse(requestId, segs, null)));

        } else {  //fill the cache

            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    List<EZTVRecording> segments = new LinkedList<EZTVRecording>();

                    try {
                        // For example, recording 9 gives recordings/9/recordingssegments under the
                        // API base.
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/recordings/" + recordingId + "/recordingssegments";
                        segments = mSyncBytesLoaderInitializer.getCollection(urlStr, getFilterString(filter), EZTVRecording.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // Segments are parsed as EZTVRecording objects and filtered by the same
                        // state, encryption and owner rules.
                        ArrayList<EZTVRecording> segs = getEztvRecordings(segments, withoutEncKey, true);
                        if (error == null) {
                            mSegmentsMap.put(recordingId, segs);
                            mLastUpdateSegmentsMap.put(recordingId, System.currentTimeMillis());
                        }

                        //create response and send it to callbackHandler
                        EZTVServerRecordingResponse response = new EZTVServerRecordingResponse(requestId, segs, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        return requestId;
    }

    /**
     * Keeps a recording only if its state is DONE or RUNNING. With withoutEncKey it also drops
     * recordings that carry an encryption key of non-zero length, and with withoutOwned it drops
     * recordings with a non-empty owner id. The order of the input list is kept.
     */
    private ArrayList<EZTVRecording> getEztvRecordings(List<EZTVRecording> recordings, boolean withoutEncKey, boolean withoutOwned) {
        ArrayList<EZTVRecording> recs = new ArrayList<EZTVRecording>();
        for (EZTVRecording rec : recordings) {
            //skip encrypted
            if (withoutEncKey && (null != rec.getEncryptionKey() && rec.getEncryptionKey().length() != 0)) continue;
            //skip recordings that are neither done nor running
            if (rec.getState() != EZTVRecordingState.DONE && rec.getState() != EZTVRecordingState.RUNNING) continue;
            //skip owned recording
            if (withoutOwned && null != rec.getOwnerUserId() && !rec.getOwnerUserId().isEmpty()) continue;
            recs.add(rec);
        }
        return recs;
    }

    @Override
    public String getAssetListForVODCategory(final String category, final Handler callbackHandler, boolean refreshFromServer) {
        return getAssetListForVODCategory(category, callbackHandler, null, refreshFromServer);
    }

    /**
     * Answers with the VOD files of one category. Like channels, it needs the group to be known
     * from a VOD group-list call, and it shares one filter across categories.
     */
    @Override
    public String getAssetListForVODCategory(final String category, final Handler callbackHandler, final Map<String, String> filter, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // Cache hits follow the same four conditions as the channel cache, using the VOD
        // timestamps and mAssetsMapFilter.
        if (!refreshFromServer && mAssetsMap.containsKey(category) && ((System.currentTimeMillis() - mLastUpdateAssetMap.get(category)) <= mRefreshIntervalMs) && (compareFilter(mAssetsMapFilter, filter))) {
            //return assets from cache
            ArrayList<EZTVVODAsset> assets = new ArrayList<EZTVVODAsset>(mAssetsMap.get(category));
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerAssetResponse(requestId, assets, null)));

        } else {  //fill the cache

            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
                @Override
                public void run() {
                    List<EZTVVODAsset> assets = new LinkedList<EZTVVODAsset>();

                    try {
                        // Recorded before the fetch, so the next comparison uses this filter even
                        // if the fetch fails.
                        mAssetsMapFilter = filter;
                        // The lookup uses the VOD group map, not the live one; an unknown name
                        // fails with code 1.
                        EZTVContentGroup channelGroup = mChannelVODGroupMap.get(category);

                        if (null == channelGroup) {
                            throw new EZTVErrorException(1, "Group does not exist");
                        }

                        // For example, group id 3 gives contentgroups/3/files under the API base.
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/contentgroups/" + channelGroup.getContentGroupId() + "/files";
                        assets = mSyncBytesLoaderInitializer.getCollection(urlStr, getFilterString(filter), EZTVVODAsset.class);
                    } catch (EZTVErrorException ee) {
                        Log.e(TAG, "exception caught " + ee.getMessage());
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // The list from the task replaces the category's entry and its time
                        // together, so the pair stays in step.
                        ArrayList<EZTVVODAsset> newAssets = new ArrayList<EZTVVODAsset>(assets);
                        mAssetsMap.put(category, newAssets);
                        mLastUpdateAssetMap.put(category, System.currentTimeMillis());

                        //create response and send it to callbackHandler
                        EZTVServerAssetResponse response = new EZTVServerAssetResponse(requestId, newAssets, null);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    //remove request id from running tasks
                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        return requestId;
    }

    /**
     * Reads the system info endpoint directly with its own SyncBytesLoader, under the lock and
     * with the current token. It answers with one EZTVSystemInfos per top-level JSON object in the
     * reply.
     */
    @Override
    public String getEZTVSystemInfos(final Handler callbackHandler, boolean forceRefresh) {
        final String requestId = UUID.randomUUID().toString();

        // Staleness is judged by the license timestamp, which getLicenses and getEZTVConfig
        // advance.
        if (forceRefresh || ((System.currentTimeMillis() - mLastUpdateLicenses) > mRefreshIntervalMs) || mSystemInfos.isEmpty()) {
            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(null, true), mRunningTasks, requestId) {
                @Override
                public void run() {
                    EZTVErrorException error = null;
                    ArrayList<EZTVSystemInfos> newSystemInfos = new ArrayList<EZTVSystemInfos>();

                    //check if request was canceled
                    if (!isCanceled) {

                        lock.lock();
                        try {
                            // This is the same endpoint that getEZTVVersionFromServer reads for
                            // the version.
                            String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/system/info";

                            URL url = new URL(urlStr);
                            SyncBytesLoader loader = new SyncBytesLoader(url, null);

                            // No login is attempted on this path, so it relies on a token already
                            // set by an earlier request.
                            loader.setToken(mEztvToken);
                            byte[] data = loader.execute(); // this is the http call for syncbytesloader
                            String content = new String(data, "UTF-8");

                            JSONObject jsonObject = new JSONObject(content);

                            // The keys come from the reply, in whatever order the JSON object
                            // gives them.
                            Iterator<?> keys = jsonObject.keys();

                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                // Only object values become entries. For example, a reply with an
                                // eztv object and a plain number at top level yields one entry,
                                // keyed eztv.
                                if ( jsonObject.get(key) instanceof JSONObject ){
                                    newSystemInfos.add(new EZTVSystemInfos(key, (JSONObject) jsonObject.get(key)));
                                }
                            }
                        } catch (EZTVErrorException ee) {
                            // Loader errors are passed on in the response.
                            error = ee;
                        } catch (Exception e) {
                            // Other failures are only logged, and whatever entries were parsed
                            // before the failure are still sent with no error.
                            Log.e(TAG, "Invalid EZTVSystemInfos reqeuest or data ", e);
                        } finally {
                            lock.unlock();
                        }

                        //create response and send it to callbackHandler
                        EZTVServerSystemInfosResponse response = new EZTVServerSystemInfosResponse(requestId, newSystemInfos, error);
                        Log.d(TAG, "send SystemInfos responce to callbackHandler");
                        // Sent only if the task was not cancelled during the request.
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        }
        else {  //return system infos from cache
            ArrayList<EZTVSystemInfos> newSystemInfos = new ArrayList<EZTVSystemInfos>(mSystemInfos);
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerSystemInfosResponse(requestId, newSystemInfos, null)));
        }
        return requestId;
    }
    /**
     * Reads configuration items from a path outside the versioned API base, paging through the
     * items array. Its staleness test and its refresh both use mLastUpdateLicenses.
     */
    @Override
    public String getEZTVConfig(final Handler callbackHandler, boolean forceRefresh) {
        final String requestId = UUID.randomUUID().toString();

        // A recent license fetch can make this cache look fresh, as long as mConfigures is not
        // empty.
        if (forceRefresh || ((System.currentTimeMillis() - mLastUpdateLicenses) > mRefreshIntervalMs) || mConfigures.isEmpty()) {
            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer("items",true), mRunningTasks, requestId) {
                @Override
                public void run() {
                    List<EZTVConfig> configures = new LinkedList<EZTVConfig>();
                    EZTVErrorException error = null;

                    try {
                        // Unlike most paths here, this one sits under /eztv/api rather than the
                        // versioned API base.
                        String urlStr = "https://" + mEztvAddress + "/eztv/api/config";
                        configures = mSyncBytesLoaderInitializer.getCollection(urlStr, EZTVConfig.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // This advances the timestamp shared with licenses and system infos.
                        mLastUpdateLicenses = System.currentTimeMillis();
                        // The new list replaces the cached one, and that same list object goes
                        // into the response.
                        mConfigures = new ArrayList<EZTVConfig>(configures);

                        //create response and send it to callbackHandler
                        EZTVServerConfigResponse response = new EZTVServerConfigResponse(requestId, mConfigures, error);
                        Log.d(TAG, "send config responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        } else {  //return configs from cache
            ArrayList<EZTVConfig> configures = new ArrayList<EZTVConfig>(mConfigures);
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerConfigResponse(requestId, configures, null)));
        }
        return requestId;
    }

    /**
     * Fetches the license list from the features array in a single request without paging, and
     * caches it with the shared license timestamp.
     */
    @Override
    public String getLicenses(final Handler callbackHandler, boolean refreshFromServer) {
        final String requestId = UUID.randomUUID().toString();

        // Forced, stale or empty: any one of these starts a fetch.
        if (refreshFromServer || ((System.currentTimeMillis() - mLastUpdateLicenses) > mRefreshIntervalMs) || mLicenses.isEmpty()) {
            // inParts is false, so getCollection makes one request with no offset or limit.
            CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer("features",false), mRunningTasks, requestId) {
                @Override
                public void run() {
                    List<EZTVLicense> licenses = new LinkedList<EZTVLicense>();
                    EZTVErrorException error = null;

                    try {
                        String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/license";
                        // The two-argument getCollection sends no filter.
                        licenses = mSyncBytesLoaderInitializer.getCollection(urlStr, EZTVLicense.class);
                    } catch (EZTVErrorException ee) {
                        error = ee;
                    }

                    //check if request was canceled
                    if (!isCanceled) {

                        // Set after the cancel check, so a cancelled request leaves the cache and
                        // timestamp untouched.
                        mLastUpdateLicenses = System.currentTimeMillis();
                        mLicenses = new ArrayList<EZTVLicense>(licenses);

                        //create response and send it to callbackHandler
                        EZTVServerLicenseResponse response = new EZTVServerLicenseResponse(requestId, mLicenses, error);
                        Log.d(TAG, "send responce to callbackHandler");
                        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                    } else {
                        Log.d(TAG, "request was canceled");
                    }

                    mRunningTasks.remove(requestId);
                }
            };
            mRunningTasks.put(requestId, runnable);
            mThreadPool.execute(runnable);
        } else {  //return licences from cache
            ArrayList<EZTVLicense> licenses = new ArrayList<EZTVLicense>(mLicenses);
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerLicenseResponse(requestId, licenses, null)));
        }
        return requestId;

    }

    /**
     * Posts an empty channel list with error code 299 at once on the caller's thread. Nothing is
     * registered in mRunningTasks, so the returned id cannot be cancelled.
     */
    @Override
    @Deprecated
    public String getAllChannels(Handler handler, boolean forceRefresh) {
        String requestId = UUID.randomUUID().toString();
        // 299 is the code used by both deprecated methods.
        EZTVErrorException ee = new EZTVErrorException(299, "This method is deprecated");
        handler.sendMessage(handler.obtainMessage(0,new EZTVServerChannelsResponse(requestId,new ArrayList<EZTVChannel>(),ee)));
        return requestId;
    }

    /**
     * Same immediate error response as getAllChannels, for VOD assets.
     */
    @Override
    @Deprecated
    public String getAllAssets(Handler handler, boolean forceRefresh) {
        String requestId = UUID.randomUUID().toString();
        EZTVErrorException ee = new EZTVErrorException(299, "This method is deprecated");
        handler.sendMessage(handler.obtainMessage(0,new EZTVServerAssetResponse(requestId,new ArrayList<EZTVVODAsset>(),ee)));
        return requestId;
    }

    /**
     * Fetches the current EPG entries of one channel from the programs array in a single request.
     * The result is not cached and goes straight into the response.
     */
    public String getCurrentEpgForChannel(final int channelId, final Handler callbackHandler, boolean forceRefresh) {
        final String requestId = UUID.randomUUID().toString();

        // A new initializer per request keeps its loader and cancel flag separate from other
        // tasks.
        CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer("programs",false), mRunningTasks, requestId) {
            @Override
            public void run() {
                List<EZTVEPGProgram> allEpgs = new ArrayList<EZTVEPGProgram>();
                EZTVErrorException error = null;

                try {
                    // For example, channel 4 gives channels/4/epg/current under the API base.
                    String urlStr = "https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/channels/" + channelId + "/epg/current";
                    allEpgs = mSyncBytesLoaderInitializer.getCollection(urlStr, EZTVEPGProgram.class);
                } catch (EZTVErrorException ee) {
                    error = ee;
                }

                //check if request was canceled
                if (!isCanceled) {

                    ArrayList<EZTVEPGProgram> allEpgPrograms = new ArrayList<EZTVEPGProgram>(allEpgs);
                    //create response and send it to callbackHandler
                    EZTVServerEpgResponse response = new EZTVServerEpgResponse(requestId, allEpgPrograms, error);
                    Log.d(TAG, "send responce to callbackHandler");
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                } else {
                    Log.d(TAG, "request was canceled");
                }

                mRunningTasks.remove(requestId);
            }
        };
        mRunningTasks.put(requestId, runnable);
        mThreadPool.execute(runnable);
        return requestId;
    }

    /**
     * True for server version 8.1.0 or later. Unlike use811DSSPath, it passes mEztvVersion to
     * VersionUtils without a null test.
     */
    public boolean isReportingActive() {
        return VersionUtils.versionCompare(mEztvVersion,"8.1.0")>=0;
    }

    /**
     * Chooses the newer DSS settings path for version 8.1.1 or later; a null version selects the
     * older path.
     */
    public boolean use811DSSPath() {
        return mEztvVersion != null && VersionUtils.versionCompare(mEztvVersion, "8.1.1") >= 0;
    }

    /**
     * Fetches the DSS settings and decodes them with Gson into EZTVSettings. The response holds
     * either the settings or a generic error.
     */
    @Override
    public String getEZTVSettings(final Handler callbackHandler) {
        final String requestId = UUID.randomUUID().toString();
        CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer("programs",false), mRunningTasks, requestId) {
            @Override
            public void run() {
                EZTVErrorException error;
                EZTVSettings eztvSettings = null;

                try {
                    // A failed login here is only logged, and the request still goes out with
                    // whatever token is present.
                    if((mEztvToken == null) || !mEztvToken.isValid()) {
                        try {
                            if (mEztvToken == null) {
                                Log.d(TAG, "token null");
                            }
                            login();
                        } catch (EZTVErrorException ee) {
                            // The login error itself is not put in the response; a later request
                            // failure produces the generic error below.
                            Log.e(TAG, "", ee);
                        }
                    }
                    // The version decides between the two endpoints, so version detection needs to
                    // have run for the newer path to be used.
                    URL url = use811DSSPath() ?
                            new URL("https://" + mEztvAddress + "/eztv/api/dsssettings") :
                            new URL("https://" + mEztvAddress + "/DSS/api/v1/eztv/dss/settings");

                    SyncBytesLoader loader = new SyncBytesLoader(url, null);

                    loader.setToken(mEztvToken);
                    byte[] data = loader.execute(); // this is the http call for syncbytesloader
                    String content = new String(data, "UTF-8");


                    Gson gson = new Gson();
                    // Fields are matched by Gson from the JSON names to EZTVSettings fields.
                    eztvSettings = gson.fromJson(content, EZTVSettings.class);
                    error = null;

                } catch (Exception e) {
                    // Any failure, including a bad URL or unparsable JSON, yields a generic
                    // EZTVErrorException and null settings.
                    error = new EZTVErrorException();
                }
                //check if request was canceled
                if (!isCanceled) {
                    //create response and send it to callbackHandler
                    EZTVServerSettingsResponse response = new EZTVServerSettingsResponse(requestId, eztvSettings, error);
                    Log.d(TAG, "send responce to callbackHandler");
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(0, response));

                } else {
                    Log.d(TAG, "request was canceled");
                }

                mRunningTasks.remove(requestId);
            }
        };
        mRunningTasks.put(requestId, runnable);
        mThreadPool.execute(runnable);
        return requestId;
    }

    /**
     * Reads eztv.version from the system info endpoint with the current token and stores it in
     * mEztvVersion as a side effect. On any failure the previous value, possibly null, is kept and
     * returned.
     */
    private String getEZTVVersionFromServer() {

        try {
            URL url = new URL("https://" + mEztvAddress + "/EZTVWebAPI/api/v1/eztv/system/info");
            SyncBytesLoader loader = new SyncBytesLoader(url,null);
            loader.setToken(mEztvToken);

            byte[] data = loader.execute();
            String content = new String(data, "UTF-8");

            JSONObject jsonObject = new JSONObject(content);
            // A missing eztv object throws JSONException, which is silently ignored, leaving the
            // version unchanged.
            JSONObject jsonEZTV = jsonObject.getJSONObject("eztv");

            mEztvVersion =  jsonEZTV.getString("version");
        } catch (JSONException je) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the field, so callers also get the old value when this lookup failed.
        return mEztvVersion;
    }

    /**
     * Posts a report without a callback: no response is sent, and failures are only logged. The id
     * still lets the caller cancel it while it is queued or running.
     */
    @Override
    public String sendReport(final EZTVReport eztvReport) {
        final String requestId = UUID.randomUUID().toString();
        CancelableRunnable runnable = new CancelableRunnable(new SyncBytesLoaderInitializer(), mRunningTasks, requestId) {
            @Override
            public void run() {

                try {
                    // Checked again when the task runs, since the version can change between
                    // queueing and running.
                    if(isReportingActive()) {
                        Gson gson = new Gson();
                        // Gson writes the report's fields as JSON, and the JSON is logged at debug
                        // level before sending.
                        String postData = gson.toJson(eztvReport);
                        Log.d(TAG, "report JSON: " + postData);
                        // Reports go to the clientreports path under /eztv/api with the current
                        // token.
                        URL url = new URL("https://" + mEztvAddress + "/eztv/api/clientreports");
                        SyncBytesLoader loader = new SyncBytesLoader(url, postData);
                        loader.setToken(mEztvToken);
                        loader.execute();
                    } else {
                        Log.i(TAG,"EZTV version is "+mEztvVersion+"!\nNo reporting!");
                    }
                } catch (MalformedURLException mue) {
                    Log.e(TAG, "Invalid url", mue);
                } catch (Exception e) {
                    Log.e(TAG, "Something goes wrong with server: " + mEztvAddress, e);
                } finally {
                    // In finally, so the task leaves mRunningTasks on success and on every
                    // failure.
                    mRunningTasks.remove(requestId);
                }
            }
        };
        mRunningTasks.put(requestId, runnable);
        mThreadPool.execute(runnable);
        return requestId;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<EZTVCommunicator> CREATOR = new Creator<EZTVCommunicator>() {
        @Override
        public EZTVCommunicator createFromParcel(Parcel in) {
            return new EZTVCommunicator(in);
        }

        @Override
        public EZTVCommunicator[] newArray(int size) {
            return new EZTVCommunicator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. The version, page size,
     * configs, system infos and the OKTA constructor token are not written, so a restored instance
     * starts without them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEztvAddress);
        dest.writeByte((byte) (mUseHTTPS ? 1 : 0));
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeLong(mRefreshIntervalMs);
        // The token is written as a nested Parcelable and read back with its class's loader.
        dest.writeParcelable(mEztvToken, flags);
        dest.writeLong(mLastUpdateCategories);
        dest.writeMap(mChannelGroupMap);
        dest.writeMap(mChannelGroupMapFilter);
        dest.writeMap(mChannelVODGroupMap);
        dest.writeMap(mChannelVODGroupMapFilter);
        dest.writeMap(mChannelsMap);
        dest.writeMap(mChannelMapFilter);
        dest.writeMap(mLastUpdateChannelMap);
        dest.writeMap(mAssetsMap);
        dest.writeMap(mAssetsMapFilter);
        dest.writeMap(mLastUpdateAssetMap);
        dest.writeList(mLicenses);
        dest.writeLong(mLastUpdateLicenses);
        dest.writeMap(mRecordingsMap);
        dest.writeMap(mLastUpdateRecordingsMap);
        dest.writeMap(mSegmentsMap);
        dest.writeMap(mLastUpdateSegmentsMap);
        dest.writeMap(mRecords);
        dest.writeLong(mLastRecordsUpdate);
        // Written last as 1 for OKTA and 0 for AD, matching the final read in the Parcel
        // constructor.
        dest.writeByte((byte)(mAuthType==AUTH_TYPE.OKTA?1:0));
    }

    /**
     * Cancels one task if it is still registered. Tasks check isCanceled before posting, and an
     * unknown or finished id is ignored.
     */
    @Override
    public void cancelRequestForRequestId(String requestId) {
        if (mRunningTasks.containsKey(requestId)) {
            mRunningTasks.get(requestId).cancelRunnable();
            // The task's own removal at the end of run then finds no entry, which Hashtable.remove
            // tolerates.
            mRunningTasks.remove(requestId);
        }
    }
    /**
     * Marks every registered task cancelled but leaves the entries in place; each task removes its
     * own entry when run ends.
     */
    @Override
    public void cancelAllRequests() {
        for (String requestId : mRunningTasks.keySet()) {
            mRunningTasks.get(requestId).cancelRunnable();
        }
    }

    /**
     * For example, ABC and abc compare as 0, so sorting places them side by side.
     */
    @Override
    public int compareTo(EZTVCommunicator another) {
        return String.CASE_INSENSITIVE_ORDER.compare(mEztvAddress, another.mEztvAddress);
    }

    /**
     * Decides whether a cached result fetched with filter1 can serve a request with filter2.
     */
    private Boolean compareFilter(Map<String, String> filter1, Map<String, String> filter2) {
        // Same reference, including both null, counts as equal.
        if(filter1 == filter2) {
            return true;
        } else if(filter1 != null && filter1.equals(filter2)) {
            return true;
        } else if(filter2 != null && filter2.equals(filter1)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * One instance per task. It holds the response field name and paging mode, plus the loader in
     * flight and a cancel flag. As an inner class, it reads the outer token, page size and login.
     */
    public final class SyncBytesLoaderInitializer {
        private final String fieldName;
        private final boolean inParts;
        /**
         * The default reads the items array and pages through it.
         */
        private SyncBytesLoaderInitializer() {
            this("items", true);
        }
        /**
         * fieldName names the JSON array in each reply; inParts switches offset and limit paging
         * on.
         */
        private SyncBytesLoaderInitializer(String fieldName, boolean inParts) {
            this.fieldName = fieldName;
            this.inParts = inParts;
        }

        /**
         * Loader of the request in flight, kept so that cancel() can stop it.
         */
        private SyncBytesLoader mLoader;
        /**
         * Once set, getCollection returns after the current request and does not parse its bytes.
         */
        private boolean mCancel = false;

        /* This function does network requests
         */
        private <T> List<T> getCollection(String url, Class<T> clazz) throws EZTVErrorException {
            // Sends no filter parameter.
            return getCollection(url, null, clazz);
        }

        /**
         * Logs in first if needed, then requests pages until a short or empty page, cancellation,
         * or one pass when not paged. Each array item becomes an instance of clazz. It returns
         * everything gathered.
         */
        private <T> List<T> getCollection(String url, String filter, Class<T> clazz) throws EZTVErrorException {
            // i is the offset sent to the server; size starts non-zero so the loop condition
            // cannot stop before a page is read.
            int i = 0, size = 50;
            List<T> ret = new LinkedList<T>();

            try {
                // Login failures are rethrown, so no request is sent without a token attempt.
                if ((mEztvToken == null) || !mEztvToken.isValid()) {
                    try {
                        if (mEztvToken == null) {
                            Log.d(TAG, "token null");
                        }
                        login();
                    } catch (EZTVErrorException ee) {
                        ee.printStackTrace();
                        throw ee;
                    }
                }

                ret.clear();
                do {
                    // Paged example with item_amount 50:
                    // url?offset=0&limit=50&withoutThumbnails=true&withoutQRCode=true&targetuseragent=Mobile,
                    // plus &filter=... only when the filter string is not empty.
                    URL tmpUrl = new URL(url + (inParts ? "?" + "offset=" + i + "&" + "limit=" + item_amount + "&" : "?") + "withoutThumbnails=true&withoutQRCode=true&targetuseragent=Mobile" + (filter != null && filter.length() > 0 ? "&filter=" + filter : ""));

                    // A new loader per page, stored in mLoader so cancel() reaches the one
                    // currently blocking.
                    mLoader = new SyncBytesLoader(tmpUrl);
                    mLoader.setToken(mEztvToken);

                    byte[] bytes = mLoader.execute();

                    // Checked after each response, so pages already parsed are returned and the
                    // bytes of this one are dropped.
                    if (mCancel) {
                        //return what was collected so far
                        return ret;
                    }

                    // Each reply must be a JSON object holding the fieldName array; otherwise the
                    // catch below maps the JSONException to a parse error.
                    JSONObject jsonObject = new JSONObject(new String(bytes, "UTF-8"));
                    Log.e(TAG, "result for " + tmpUrl);
                    Log.e(TAG, "result json: " + jsonObject.toString());

                    // getJSONArray throws JSONException when the key is missing or is not an
                    // array.
                    JSONArray jsonItems = jsonObject.getJSONArray(fieldName);
                    if (jsonItems == null) break;

                    // The item count of this page becomes the step added to the offset.
                    size = jsonItems.length();
                    for (int j = 0; j < jsonItems.length(); j++) {
                        JSONObject jsonItem = jsonItems.getJSONObject(j);
                        // The class needs a constructor taking (JSONObject, String), which
                        // receives each item together with the text v1. Reflection failures are
                        // caught below.
                        ret.add(clazz.getConstructor(JSONObject.class, String.class).newInstance(jsonItem, "v1"));
                    }

                    // A page shorter than the limit is the last one. For example, with limit 50
                    // and 120 items, the pages hold 50, 50 and then 20, and the 20 ends the loop.
                    if (inParts && (jsonItems.length() < item_amount)) {
                        break;
                    }
                    // When the item count is an exact multiple of the limit, one more request
                    // returns 0 items, and that short page ends the loop.
                    i += size;
                } while ((i < Integer.MAX_VALUE) && (size > 0) && !mCancel && inParts);

            } catch (MalformedURLException mue) {
                // Both failures here use code 1, differing only in the message.
                mue.printStackTrace();
                throw new EZTVErrorException(1, "Invalid EZTV address.");
            } catch (JSONException e) {
                e.printStackTrace();
                // Covers invalid JSON and a missing or non-array field.
                throw new EZTVErrorException(1, "Failed to parse server response.");
            } catch (UnsupportedEncodingException | InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // These are only logged, so the caller gets the items parsed before the failure
                // and no error.
                e.printStackTrace();
            }
            // May be partial after a cancel or a reflection failure.
            return ret;
        }

        /* This function is to cancel ongoing network requests
         */
        void cancel() {
            // The flag stops the loop, and cancelling the loader lets a blocked execute() return
            // early.
            mCancel = true;
            //if request for events is running then call method cancel on SyncBytesLoader object
            if (null != mLoader) mLoader.cancelBytesLoader();
        }
    }


}
