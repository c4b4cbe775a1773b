/*
 * Implements EZTVApi by querying the server's geteztvdata.ashx endpoint over HTTP or HTTPS, with
 * the username and scrambled password as query parameters, and delivers parsed results to a
 * caller-supplied Handler as a message with what set to 0. Each downloading method makes a UUID
 * request id, wraps the work in a CancelableRunnableOld stored in mRunningTasks, runs it on a
 * cached thread pool and returns the id at once, so callers can cancel through
 * cancelRequestForRequestId or cancelAllRequests. Channels, assets and category lists are cached
 * in fields with a last-update time, and they are reused for mRefreshInterval seconds unless
 * forceUpdate is set. The content-group methods chain onto getAllChannels or getAllAssets through
 * an inner Handler and count items per category. Instances are Parcelable: settings and cached
 * lists travel, but timestamps, the debug flag and running tasks do not.
 */
package com.dramevex.EZTVCommunicator;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.report.EZTVReport;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances order by server address, compared case-insensitively, and can be passed between
 * Android components as Parcels.
 */
public class EZTVCommunicatorOld implements Parcelable, EZTVApi, Comparable<EZTVCommunicatorOld>
{
  private static final String TAG = "EZTVCommunicatorOld";
  private static final String VERSION = "1.0.1";
  
  private final String mEztvAddress;
  private final boolean mUseHTTPS;
  private final String mUsername;
  /**
   * Holds the scrambled form of the password, never the raw argument. It is not final because the
   * constructor assigns it in both the try and the catch, which Java's definite-assignment rules
   * forbid for a final field.
   */
  private String mPassword;
  /**
   * Stored in seconds, not minutes, because every cache check compares elapsed seconds against it.
   */
  private final int mRefreshInterval;
  private boolean mEnableDebug = false; 
  /**
   * Starts at the epoch, so the first request of each kind finds an elapsed time far above
   * mRefreshInterval and always fetches. Each of these timestamps is advanced only after a
   * response has been fully parsed.
   */
  private Date mLastUpdateCategoryListForVOD = new Date(0);
  /**
   * Shared VOD category cache. getCategoryListForVOD clears and refills this same list object
   * rather than replacing it.
   */
  private ArrayList<String> categoryListForVOD = new ArrayList<String>();
  private Date mLastUpdateAllAssets = new Date(0);
  /**
   * Shared asset cache, written by both getAllAssets and getAssetListForVODCategory under the one
   * timestamp mLastUpdateAllAssets. A refresh by either method serves the other from cache.
   */
  private ArrayList<EZTVVODAsset> allAssets = new ArrayList<EZTVVODAsset>();
  private Date mLastUpdateAllChannels = new Date(0); 
  /**
   * Shared channel cache, replaced wholesale by getAllChannels and getChannelListForCategory and
   * read by the content-group aggregation.
   */
  private ArrayList<EZTVChannel> allChannels = new ArrayList<EZTVChannel>();
  private Date mLastUpdateCategoryList = new Date(0); 
  /**
   * Channel category cache, cleared and refilled in place by getCategoryList.
   */
  private ArrayList<String> categoryList = new ArrayList<String>();
  /**
   * Maps each pending request id to its runnable. Hashtable methods are synchronized, which
   * matters because pool threads remove entries while callers add and cancel them. Each entry is
   * removed when its run ends or it is cancelled.
   */
  private Hashtable<String, CancelableRunnableOld> mRunningTasks;
  /**
   * A cached pool starts a new thread whenever no idle one is free, so concurrent requests run in
   * parallel without a fixed limit.
   */
  private ExecutorService mThreadPool;
  /**
   * Overwritten by the serverVersion field of every response that parses that far. It is parceled
   * with the rest of the state.
   */
  private String serverVersion;
  
  /**
   * Contructor for EZTVCommunicatorOld
   * @param eztvAddress
   * @param useHTTPS
   * @param username
   * @param password
   */
  public EZTVCommunicatorOld(String eztvAddress, boolean useHTTPS, String username, String password) 
  {
    // Delegates with a default refresh interval of 10 minutes.
    this(eztvAddress, useHTTPS, username, password, 10);
  }
  
  /**
   * Contructor for EZTVCommunicatorOld
   * @param eztvAddress
   * @param useHTTPS
   * @param username
   * @param password
   * @param refreshIntervalMinutes data refresh interval (default: 10 Minutes)
   */
  public EZTVCommunicatorOld(String eztvAddress, boolean useHTTPS, String username, String password, int refreshIntervalMinutes) 
  {
    Log.i(TAG, "EZTVCommunicatorVersion: " + VERSION);
    mEztvAddress = eztvAddress;
    mUseHTTPS = useHTTPS;
    mUsername = username;
    // Minutes become seconds here; for example, the default of 10 yields 600.
    mRefreshInterval = refreshIntervalMinutes*60;
    try 
    {
      // The scrambled value is what the URL builders and the Parcel carry. Any exception from
      // scrambling is only printed, and the field then falls back to an empty value.
      mPassword = EncKey.scramble(password, true);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      mPassword = "";
    }
    
    this.mRunningTasks = new Hashtable<String, CancelableRunnableOld>();
    // Each instance owns its own task map and thread pool, so cancelling requests affects only
    // this communicator.
    mThreadPool = Executors.newCachedThreadPool();
   }

  /**
   * Fields must be read in exactly the order writeToParcel writes them. The timestamps are not
   * restored and stay at the epoch, so the first request after unparceling fetches again even
   * though cached lists came across. mEnableDebug also returns to false.
   */
  protected EZTVCommunicatorOld(Parcel in) 
  {
    mEztvAddress = in.readString();
    // The boolean travels as one byte: any non-zero value reads back as true.
    mUseHTTPS = in.readByte() != 0;
    mUsername = in.readString();
    // The already-scrambled value is read back as-is; it is not passed through the scrambler a
    // second time.
    mPassword = in.readString();
    mRefreshInterval = in.readInt();
    categoryListForVOD = in.createStringArrayList();
    allAssets = in.createTypedArrayList(EZTVVODAsset.CREATOR);
    allChannels = in.createTypedArrayList(EZTVChannel.CREATOR);
    categoryList = in.createStringArrayList();
    serverVersion = in.readString();
    this.mRunningTasks = new Hashtable<String, CancelableRunnableOld>();
    mThreadPool = Executors.newCachedThreadPool();
  }

  /**
   * Write order here defines the read order in the Parcel constructor; changing one without the
   * other corrupts every field after the change.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) 
  {
    dest.writeString(mEztvAddress);
    dest.writeByte((byte) (mUseHTTPS ? 1 : 0));
    dest.writeString(mUsername);
    // The scrambled form is written, matching what the Parcel constructor stores directly.
    dest.writeString(mPassword);
    dest.writeInt(mRefreshInterval);
    dest.writeStringList(categoryListForVOD);
    dest.writeTypedList(allAssets);
    dest.writeTypedList(allChannels);
    dest.writeStringList(categoryList);
    dest.writeString(serverVersion);
  }

  
  @Override
  public int compareTo(EZTVCommunicatorOld another) {
    // Ignores case, so communicators for "Server" and "server" compare as 0.
    return String.CASE_INSENSITIVE_ORDER.compare(this.mEztvAddress, another.mEztvAddress);   
  }

  /**
   * There is no matching call to turn it off. When set, full request URLs (password masked) and
   * raw response bodies go to the log.
   */
  public void enableDebug() {
    mEnableDebug = true;
  }

  /**
   * Sends nothing; callers get an empty string in place of a request id, and no message reaches
   * any handler.
   */
  @Override
  public String sendReport(EZTVReport report) {
    return "";
  }

  /**
   * The token is dropped, and getEZTVServerLoginToken returns null whatever was set.
   */
  @Override
  public void setEZTVServerLoginToken(EZTVServerLoginToken token) {

  }

  @Override
  public EZTVServerLoginToken getEZTVServerLoginToken() {
    return null;
  }

  @Override
  public AUTH_TYPE getAuthenticationType() {
    // The same value is returned for every instance, whatever the connection settings.
    return AUTH_TYPE.AD;
  }

  /**
   * Returns null without starting a request, so the handler never receives a message.
   */
  @Override
  public String getEZTVSystemInfos(final Handler callbackHandler, boolean forceUpdate) {
    return null;
  }

  @Override
  public String getEZTVVersion() {
    return null;
  }

  @Override
  public String getEZTVSettings(Handler callbackHandler) {
    return null;
  }

  /**
   * Runs getAllChannels with an inner Handler, then groups the channels by category and sends one
   * content-groups response to callbackHandler. The inner Handler is created with the constructor
   * that binds to the calling thread's Looper, so this must be called from a thread that has one,
   * and the grouping runs on that thread. The returned id is the channel download's id, and
   * cancelling it also suppresses the grouped response, because a cancelled download never posts
   * to the inner handler.
   */
  @Override
  public String getEZTVContentGroupList(final Handler callbackHandler, boolean forceUpdate)
  {    
    return getAllChannels(new Handler(new Callback() 
    {      
      @Override
      public boolean handleMessage(Message msg) 
      {
        // getAllChannels always posts an EZTVServerChannelsResponse, so this cast holds.
        EZTVServerChannelsResponse channelsResponse = (EZTVServerChannelsResponse) msg.obj;
        
        EZTVErrorException errorMessage = channelsResponse.getEZTVErrorException();
        Map<String, EZTVContentGroup> contentGroupsMap = new LinkedHashMap<String, EZTVContentGroup>();
        
        if(errorMessage == null)
        {
          // Reads the shared field, which the download has either just replaced or left as the
          // cached list, not the list inside the response.
          for(EZTVChannel eztvChannel : allChannels)
          {
            // A channel listed under several categories counts once in each; a channel in News and
            // Sport adds 1 to both groups.
            for(String categoryName : eztvChannel.getCategories())
            {
              if(!contentGroupsMap.containsKey(categoryName))
              {
                EZTVContentGroup contentGroup = new EZTVContentGroup();
                contentGroup.setName(categoryName);
                contentGroupsMap.put(categoryName, contentGroup);
              }
              EZTVContentGroup contentGroup = contentGroupsMap.get(categoryName);
              contentGroup.setChannelsCount(contentGroup.getChannelsCount() + 1);
              // This prefix check is case-sensitive, unlike the asset check in the VOD variant, so
              // a URL starting with HTTPS is not counted here.
              if(eztvChannel.getUrl().startsWith("https"))
              {
                contentGroup.setHttpsChannelsCount(contentGroup.getHttpsChannelsCount() + 1);
              }
              // Counts channels whose IP falls in the IPv4 multicast range, with a first octet
              // from 224 to 239.
              if(validateIpv4Multicast(eztvChannel.getIp()))
              {
                contentGroup.setMulticastChannelsCount(contentGroup.getMulticastChannelsCount() + 1);
              }
              // Every type other than exactly udp counts as mobile, so rtsp, urlvideo and mobile
              // channels all raise this count.
              if(!eztvChannel.getType().equals("udp"))
              {
                contentGroup.setMobileChannelsCount(contentGroup.getMobileChannelsCount() + 1);
              }                
            }
          }
        }
        
        // Building the list from a LinkedHashMap keeps groups in first-seen order. On error the
        // list is empty and the error is passed through.
        EZTVServerContentGroupsResponse eztvServerContentGroupsResponse = new EZTVServerContentGroupsResponse(
            channelsResponse.getDownloadId(),
            new ArrayList<EZTVContentGroup>(contentGroupsMap.values()),
            errorMessage);
        
        if(mEnableDebug)
          Log.d(TAG, "send response to callbackHandler");
        // Uses what 0, the same code every response in this class uses.
        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerContentGroupsResponse));
        
        
        return true;
      }
    }), forceUpdate);
  }
    
  /**
   * Chains onto getAllAssets in the same way as the channel variant, including the Looper
   * requirement. It counts VOD files per category and counts https asset URLs in the https
   * channels counter.
   */
  @Override
  public String getEZTVContentGroupListForVOD(final Handler callbackHandler, boolean forceUpdate) 
  {
    return getAllAssets(new Handler(new Callback() 
    {      
      @Override
      public boolean handleMessage(Message msg) 
      {
        EZTVServerAssetResponse assetResponse = (EZTVServerAssetResponse) msg.obj;
        
        EZTVErrorException errorMessage = assetResponse.getEZTVErrorException();
        Map<String, EZTVContentGroup> contentGroupsMap = new LinkedHashMap<String, EZTVContentGroup>();
        
        if(errorMessage == null)
        {          
          for(EZTVVODAsset eztvAsset : allAssets)
          {
            for(String categoryName : eztvAsset.getCategories())
            {
              if(!contentGroupsMap.containsKey(categoryName))
              {
                EZTVContentGroup contentGroup = new EZTVContentGroup();
                contentGroup.setName(categoryName);
                contentGroupsMap.put(categoryName, contentGroup);
              }
              EZTVContentGroup contentGroup = contentGroupsMap.get(categoryName);
              contentGroup.setVODFilesCount(contentGroup.getVODFilesCount() + 1);
              // Lower-cases before the prefix check, so both HTTPS and https URLs are counted.
              if(eztvAsset.getAssetUrl().toLowerCase().startsWith("https"))
              {
                contentGroup.setHttpsChannelsCount(contentGroup.getHttpsChannelsCount() + 1);
              }
            }
          }
        }
        
        EZTVServerContentGroupsResponse eztvServerContentGroupsResponse = new EZTVServerContentGroupsResponse(
            assetResponse.getDownloadId(),
            new ArrayList<EZTVContentGroup>(contentGroupsMap.values()),
            errorMessage);
        
        if(mEnableDebug)
          Log.d(TAG, "send response to callbackHandler");
        callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerContentGroupsResponse));
        
        return true;
      }
    }), forceUpdate);
  }

  /**
   * Fetches the same files data as getAllAssets but keeps only the distinct category names. It
   * neither touches allAssets nor uses the assets timestamp; it has its own cache timestamp.
   */
  @Override
  public String getCategoryListForVOD(final Handler callbackHandler, final boolean forceUpdate)
  {
    // The random id is returned to the caller before any work runs, and it is the key used to
    // cancel this request.
    final String downloadId = UUID.randomUUID().toString();
    
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      // Kept so that cancelRunnable can abort a load in progress. It stays null until run reaches
      // the load, in which case cancelling only sets the flag.
      private SyncBytesLoader mLoader;
      // volatile so that a flag set on the cancelling thread is seen by the pool thread when it
      // checks before delivering.
      private volatile boolean isCanceled = false;
      
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        // toSeconds truncates the elapsed time. With a 600-second interval and a last update 300.9
        // seconds ago, elapsed is 300 and the cache is used; the log reports 300 seconds until the
        // next update.
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateCategoryListForVOD.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use categoryListForVOD from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateCategoryListForVOD.getTime())) + " sec");
        }
        else
        {
          // Cleared before fetching, so a failed fetch leaves only what was added before the
          // failure. Because the timestamp is not advanced, the next call fetches again.
          categoryListForVOD.clear();
          
          try 
          {
            // Requests the files data as JSON for the android device. Username and password are
            // appended verbatim.
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=files&npvr=mRecords&access=both&type=all&username=" + mUsername + "&password=" + mPassword + "&format=json&device=android");
            // The mask replaces the exact &password= segment, so the scrambled value never appears
            // in the debug log.
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } 
          catch (MalformedURLException e) 
          {
            e.printStackTrace();
            // Removing the entry here means the request can no longer be cancelled by id, and run
            // still goes on into the next block.
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            // Blocks this pool thread until the whole body has arrived or the loader is cancelled.
            byte[] response = mLoader.execute();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
            
            JSONObject reader = new JSONObject(jsonString);
            
            // getString throws JSONException when the key is missing, which ends parsing and
            // yields error 101.
            serverVersion = reader.getString("serverVersion");
            
            JSONArray result = reader.getJSONArray("result");
            
            // Server messages are gathered into one exception, but parsing continues. The response
            // can therefore carry both data and errors, and the timestamp still advances.
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            // Each entry is parsed as a full asset only to read its categories. contains keeps
            // first-seen order and drops duplicates: [A, B] then [B, C] gives [A, B, C].
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject assetObj = result.getJSONObject(i);
              for(String categoryName : new EZTVVODAsset(assetObj).getCategories())
              {
                if(!categoryListForVOD.contains(categoryName))
                {
                  categoryListForVOD.add(categoryName);
                }
              }
            }
            
            // Reached only when every step above succeeded, so partial or failed fetches are
            // retried on the next call.
            mLastUpdateCategoryListForVOD = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            // Code 101 covers any malformed or incomplete JSON, including missing keys.
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            // Code 100 covers everything else, such as I/O failures from the loader.
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
        }

        // A cancelled request still updates the cache above; only the delivery to the handler is
        // skipped.
        if(!isCanceled)
        {
          EZTVServerCategoriesResponse eztvServerCategoriesResponse = new EZTVServerCategoriesResponse(downloadId, categoryListForVOD, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send responce to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerCategoriesResponse));
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        }
        
        // Runs on both paths; removing an id that cancelRunnable already removed does nothing.
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    // Registered before execute, so the id can be cancelled even while the task waits for a
    // thread.
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Downloads every channel, drops devices-less dynamic and type 5 entries, replaces the shared
   * channel cache, and posts the kept channels to callbackHandler.
   */
  @Override
  public String getAllChannels(final Handler callbackHandler, final boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
        
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      private SyncBytesLoader mLoader;
      private volatile boolean isCanceled = false;
        
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllChannels.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use getAllChannels from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllChannels.getTime())) + " sec");
        }
        else
        {
          // This local shadows the field. On the fetch path the response carries this new list; on
          // the cache path, where the local does not exist, the response below carries the field.
          ArrayList<EZTVChannel> allChannels = new ArrayList<EZTVChannel>();
          
          try 
          {
            // Requests channels of types urlvideo, udp, rtsp and mobile for all devices, with
            // mobile multicast enabled.
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=channels&mobilemulticast=true&type=urlvideo,udp,rtsp,mobile&username=" + mUsername + "&password=" + mPassword + "&format=json&device=all");
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } 
          catch (MalformedURLException e) 
          {
            e.printStackTrace();
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            byte[] response = mLoader.execute();
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
                           
            JSONObject reader = new JSONObject(jsonString);
            
            JSONArray result = reader.getJSONArray("result");

            serverVersion = reader.getString("serverVersion");
            
            // As with VOD categories, message entries become one error that is sent together with
            // whatever result was parsed.
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject channelObj = result.getJSONObject(i);
              EZTVChannel eztvChannel = new EZTVChannel(channelObj);
              
              // dynamic or type 5 channels without a device are skipped
              if((eztvChannel.getType().equals("dynamic") && eztvChannel.getDevice().equals("")) ||
                 (eztvChannel.getType().equals("5") && eztvChannel.getDevice().equals("")))
              {
                if(mEnableDebug)
                  Log.d(TAG, "filter out: " + eztvChannel);
              }
              else 
              {
                allChannels.add(eztvChannel);
              }
            }
            
            // Not reached when parsing throws, so the next call fetches again.
            mLastUpdateAllChannels = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
          // Runs after the catches too, so a failed fetch still replaces the cache with the new,
          // possibly empty or partial list while the timestamp stays unchanged.
          EZTVCommunicatorOld.this.allChannels = allChannels;
        }

        if(!isCanceled)
        {
          // Here allChannels is the local list after a fetch and the shared field on the cache
          // path.
          EZTVServerChannelsResponse eztvServerChannelsResponse = new EZTVServerChannelsResponse(downloadId, allChannels, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send responce to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerChannelsResponse));
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        }      
        
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Uses the same channel request as getAllChannels but applies no device filter, so categories of
   * channels that getAllChannels drops still appear here.
   */
  @Override
  public String getCategoryList(final Handler callbackHandler, final boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
    
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      private SyncBytesLoader mLoader;
      private volatile boolean isCanceled = false;
      
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateCategoryList.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use getCategoryList from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateCategoryList.getTime())) + " sec");
        }
        else
        {
          // Cleared in place before the fetch; after a failure the list holds only entries added
          // before the error.
          categoryList.clear();
          
          try 
          {
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=channels&mobilemulticast=true&type=urlvideo,udp,rtsp,mobile&username=" + mUsername + "&password=" + mPassword + "&format=json&device=all");
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } catch (MalformedURLException e) {
            e.printStackTrace();
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            byte[] response = mLoader.execute();
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
                           
            JSONObject reader = new JSONObject(jsonString);
            
            JSONArray result = reader.getJSONArray("result");            
            serverVersion = reader.getString("serverVersion");
            
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject channelObj = result.getJSONObject(i);
              // Each entry is parsed only to read its categories; first-seen order is kept and
              // duplicates are skipped.
              for(String categoryName : new EZTVChannel(channelObj).getCategories())
              {
                if(!categoryList.contains(categoryName))
                {
                  categoryList.add(categoryName);
                }
              }
            }
            
            // Advanced only on a full parse, so failures are retried on the next call.
            mLastUpdateCategoryList = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
        }

        if(!isCanceled)
        {
          EZTVServerCategoriesResponse eztvServerCategoriesResponse = new EZTVServerCategoriesResponse(downloadId, categoryList, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send response to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerCategoriesResponse));          
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        }
        
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Downloads every asset with no filtering, replaces the shared asset cache, and posts the assets
   * to callbackHandler.
   */
  @Override
  public String getAllAssets(final Handler callbackHandler, final boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
        
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      private SyncBytesLoader mLoader;
      private volatile boolean isCanceled = false;
      
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllAssets.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use getAllAssets from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllAssets.getTime())) + " sec");
        }
        else
        {
          // Shadows the field, as in getAllChannels: the fetch path delivers this list, while the
          // cache path delivers the field.
          ArrayList<EZTVVODAsset> allAssets = new ArrayList<EZTVVODAsset>();
          
          try 
          {
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=files&npvr=mRecords&access=both&type=all&username=" + mUsername + "&password=" + mPassword + "&format=json&device=android");
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } catch (MalformedURLException e) {
            e.printStackTrace();
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            byte[] response = mLoader.execute();
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
            
            JSONObject reader = new JSONObject(jsonString);
            
            JSONArray result = reader.getJSONArray("result");
            
            serverVersion = reader.getString("serverVersion");
            
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject assetObj = result.getJSONObject(i);
              EZTVVODAsset eztvAsset = new EZTVVODAsset(assetObj);
              // Every entry is kept; unlike channels, assets are not filtered.
              allAssets.add(eztvAsset);
            }
            
            mLastUpdateAllAssets = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
          // Also runs after a failure, replacing the cache with the partial list while
          // mLastUpdateAllAssets keeps its older value.
          EZTVCommunicatorOld.this.allAssets = allAssets;
        }

        if(!isCanceled)
        {
          EZTVServerAssetResponse eztvServerAssetResponse = new EZTVServerAssetResponse(downloadId, allAssets, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send responce to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerAssetResponse));
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        } 
        
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Returns null without starting a request, and the handler receives nothing.
   */
  @Override
  public String getAllRecordings(Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate, boolean groupedBySubscriptionId) {
    return null;
  }

  /**
   * Returns null without contacting the server or the handler.
   */
  @Override
  public String getRecordingsForChannel(int channelId, Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate, boolean groupedBySubscriptionId) {
    return null;
  }

  /**
   * Returns null without contacting the server or the handler.
   */
  @Override
  public String getSegmentsForRecording(int recordingId, Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate, boolean groupedBySubscriptionId) {
    return null;
  }

  /**
   * Returns null without starting a request.
   */
  @Override
  public String getEZTVConfig(Handler callbackHandler, boolean forceUpdate) {
    return null;
  }

  /**
   * requestParameter is ignored; the call goes to the three-argument overload.
   */
  @Override
  public String getAssetListForVODCategory(String categoryName, Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate) {
    return getAssetListForVODCategory(categoryName, callbackHandler, forceUpdate);
  }

  /**
   * requestParameter is ignored; the call goes to the three-argument overload.
   */
  @Override
  public String getChannelListForCategory(String categoryName, Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate) {
    return getChannelListForCategory(categoryName, callbackHandler, forceUpdate);
  }

  /**
   * requestParameter is ignored; the call goes to the two-argument variant.
   */
  @Override
  public String getEZTVContentGroupList(Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate) {
    return getEZTVContentGroupList(callbackHandler, forceUpdate);
  }

  /**
   * requestParameter is ignored; the call goes to the two-argument variant.
   */
  @Override
  public String getEZTVContentGroupListForVOD(Handler callbackHandler, Map<String, String> requestParameter, boolean forceUpdate) {
    return getEZTVContentGroupListForVOD(callbackHandler, forceUpdate);
  }

  /**
   * Refreshes or reuses the shared asset cache exactly as getAllAssets does, then sends only the
   * assets tagged with categoryName. The shared timestamp means a recent getAllAssets call lets
   * this one skip the network entirely.
   */
  @Override
  public String getAssetListForVODCategory(final String categoryName, final Handler callbackHandler, final boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
    
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      private SyncBytesLoader mLoader;
      private volatile boolean isCanceled = false;
      
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllAssets.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use getAssetListForVODCategory from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllAssets.getTime())) + " sec");
        }
        else
        {
          ArrayList<EZTVVODAsset> allAssets = new ArrayList<EZTVVODAsset>();
          
          try 
          {
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=files&npvr=mRecords&access=both&type=all&username=" + mUsername + "&password=" + mPassword + "&format=json&device=android");
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } 
          catch (MalformedURLException e) 
          {
            e.printStackTrace();
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            byte[] response = mLoader.execute();
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
            
            JSONObject reader = new JSONObject(jsonString);
            
            JSONArray result = reader.getJSONArray("result");
            
            serverVersion = reader.getString("serverVersion");
            
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject assetObj = result.getJSONObject(i);
              EZTVVODAsset eztvAsset = new EZTVVODAsset(assetObj);
              allAssets.add(eztvAsset);
            }
            
            mLastUpdateAllAssets = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
          EZTVCommunicatorOld.this.allAssets = allAssets;
        }

        if(!isCanceled)
        {
          // Filtering runs only for requests that are not cancelled. It uses the local list after
          // a fetch and the shared field when cached.
          ArrayList<EZTVVODAsset> assetListForVODCategory = new ArrayList<EZTVVODAsset>();
          
          for(EZTVVODAsset eztvVODAsset : allAssets)
          {
            // Matches exact names through List.contains. For assets tagged [Movies], [Movies,
            // Kids] and [News], the name Movies selects the first two.
            if(eztvVODAsset.getCategories().contains(categoryName))
            {
              assetListForVODCategory.add(eztvVODAsset);
            }
          }
          
          EZTVServerAssetResponse eztvServerAssetResponse = new EZTVServerAssetResponse(downloadId, assetListForVODCategory, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send responce to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerAssetResponse));
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        } 
        
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Refreshes or reuses the shared channel cache with the same device filter as getAllChannels,
   * then sends only the channels whose categories include categoryName.
   */
  @Override
  public String getChannelListForCategory(final String categoryName, final Handler callbackHandler, final boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
    
    CancelableRunnableOld downloader = new CancelableRunnableOld() 
    {
      private SyncBytesLoader mLoader;
      private volatile boolean isCanceled = false;
      
      @Override
      public void run() 
      {   
        URL url = null;
        EZTVErrorException errorMessage = null;
        if(!forceUpdate && (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllChannels.getTime()) <= mRefreshInterval))
        {
          Log.d(TAG, "use getChannelListForCategory from cache. next update in " + (mRefreshInterval - TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mLastUpdateAllChannels.getTime())) + " sec");
        }
        else
        {
          ArrayList<EZTVChannel> allChannels = new ArrayList<EZTVChannel>();
          
          try 
          {
            url = new URL((mUseHTTPS ? "https://" : "http://") + mEztvAddress + "/eztv/admin/geteztvdata.ashx?data=channels&mobilemulticast=true&type=urlvideo,udp,rtsp,mobile&username=" + mUsername + "&password=" + mPassword + "&format=json&device=all");
            if(mEnableDebug)
              Log.d(TAG, "url: " + url.toString().replace("&password=" + mPassword, "&password=***"));
          } 
          catch (MalformedURLException e) 
          {
            e.printStackTrace();
            mRunningTasks.remove(downloadId);
          }
          
          try 
          {
            mLoader = new SyncBytesLoader(url);
            byte[] response = mLoader.execute();
            String jsonString = new String(response);
            if(mEnableDebug)
              Log.d(TAG, "responce: " + jsonString);
                           
            JSONObject reader = new JSONObject(jsonString);
            
            serverVersion = reader.getString("serverVersion");

            JSONArray result = reader.getJSONArray("result");
            
            JSONArray messageList = reader.getJSONArray("messages");
            if(messageList.length() > 0)
            {              
              errorMessage = new EZTVErrorException();
              for(int m=0; m<messageList.length(); m++)
              {
                errorMessage.addError(messageList.getJSONObject(m).getInt("id"), messageList.getJSONObject(m).getString("message"));
                if(mEnableDebug)
                  Log.d(TAG, "error: " + messageList.getJSONObject(m).getString("message"));
              }
            }
            
            for (int i = 0; i < result.length(); i++)
            {
              JSONObject channelObj = result.getJSONObject(i);
              EZTVChannel eztvChannel = new EZTVChannel(channelObj);
              
              // dynamic or type 5 channels without a device are skipped
              if((eztvChannel.getType().equals("dynamic") && eztvChannel.getDevice().equals("")) ||
                 (eztvChannel.getType().equals("5") && eztvChannel.getDevice().equals("")))
              {
                if(mEnableDebug)
                  Log.d(TAG, "filer out: " + eztvChannel);
              }
              else 
              {
                allChannels.add(eztvChannel);
              }
            }
            
            mLastUpdateAllChannels = new Date();
          } 
          catch (EZTVErrorException e1) 
          {
            e1.printStackTrace();
            errorMessage = e1;
          } 
          catch (JSONException e2) 
          {
            e2.printStackTrace();
            errorMessage = new EZTVErrorException(101, "Network Error: Server Response Unexpected.");
          } 
          catch (Exception e3) 
          {
            e3.printStackTrace();
            errorMessage = new EZTVErrorException(100, "Network Error: An unkown Network Error occured.");
          }        
          EZTVCommunicatorOld.this.allChannels = allChannels;
        }

        if(!isCanceled)
        {
          ArrayList<EZTVChannel> channelListForCategory = new ArrayList<EZTVChannel>();
          // Uses the local list after a fetch and the shared field on the cache path.
          for(EZTVChannel eztvChannel : allChannels)
          {
            // Exact, case-sensitive name match; an empty category list never matches.
            if(eztvChannel.getCategories().contains(categoryName))
            {
              channelListForCategory.add(eztvChannel);
            }
          }
          
          EZTVServerChannelsResponse eztvServerChannelsResponse = new EZTVServerChannelsResponse(downloadId, channelListForCategory, errorMessage);
          
          if(mEnableDebug)
            Log.d(TAG, "send responce to callbackHandler");
          callbackHandler.sendMessage(callbackHandler.obtainMessage(0, eztvServerChannelsResponse));
        }
        else 
        {
          Log.d(TAG, "request was canceled");
        }
        
        mRunningTasks.remove(downloadId);
      }

      @Override
      public void cancelRunnable() 
      {
        Log.d(TAG, "cancel request");
        isCanceled = true;
        if(mLoader != null)
          mLoader.cancelBytesLoader();
        mRunningTasks.remove(downloadId);
      }
    };
    mRunningTasks.put(downloadId, downloader);
    if(mEnableDebug)
      Log.d(TAG, "execute request");
    mThreadPool.execute(downloader);
    return downloadId;
  }

  /**
   * Answers at once, without a thread, with error 501 and an empty asset list. The message is
   * queued on the handler before the id is returned, and the id is never registered, so cancelling
   * it has no effect.
   */
  @Override
  public String getLicenses(final Handler callbackHandler, boolean forceUpdate)
  {
    final String downloadId = UUID.randomUUID().toString();
    
    EZTVErrorException notImplemented = new EZTVErrorException(501, "Not implemented in old API.");
    
    callbackHandler.sendMessage(callbackHandler.obtainMessage(0, new EZTVServerAssetResponse(downloadId, new ArrayList<EZTVVODAsset>(), notImplemented)));
    
    return downloadId;
  }

  /**
   * Ids that are unknown or already finished are ignored. cancelRunnable already removes the
   * entry, so the remove that follows it is a no-op.
   */
  @Override
  public void cancelRequestForRequestId(String currentRequestId) 
  {
    if(mRunningTasks.containsKey(currentRequestId))
    {
      CancelableRunnableOld runnable = mRunningTasks.get(currentRequestId);
      runnable.cancelRunnable();
      mRunningTasks.remove(currentRequestId);
    }
  }

  @Override
  public void cancelAllRequests() 
  {
    // iterate over a copy, cancelRunnable removes the task from mRunningTasks
    for(String downloadId : new ArrayList<String>(mRunningTasks.keySet()))
    {
      // get may return null because a task can finish and remove itself between taking the key
      // snapshot and this lookup.
      CancelableRunnableOld runnable = mRunningTasks.get(downloadId);
      if(runnable != null)
        runnable.cancelRunnable();
    }
  }

  private static final String IPv4MULTICASTADDRESS_PATTERN = "^(22[4-9]|23\\d)\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
  
  /**
   * The pattern is recompiled on every call. matches requires the whole string to fit, so trailing
   * text such as a port makes it fail.
   */
  private static boolean validateIpv4Multicast(String ip) 
  {
    Pattern pattern = Pattern.compile(IPv4MULTICASTADDRESS_PATTERN);
    Matcher matcher = pattern.matcher(ip);
    return matcher.matches();
  }
  
  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  /**
   * Android finds this field by reflection to rebuild instances; it delegates to the Parcel
   * constructor, which starts a new task map and thread pool.
   */
  public static final Parcelable.Creator<EZTVCommunicatorOld> CREATOR = new Parcelable.Creator<EZTVCommunicatorOld>() 
  {
    @Override
    public EZTVCommunicatorOld createFromParcel(Parcel in) 
    {
      return new EZTVCommunicatorOld(in);
    }

    @Override
    public EZTVCommunicatorOld[] newArray(int size) 
    {
      return new EZTVCommunicatorOld[size];
    }
  };
}
