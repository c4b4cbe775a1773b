package com.dramevex.EZTVCommunicator;

import android.os.Handler;

import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.report.EZTVReport;

import java.util.Map;

/**
 * Request methods that take a Handler return a request id string; that id is what
 * cancelRequestForRequestId accepts, and results are delivered through the given Handler rather
 * than the return value.
 */
public interface EZTVApi {

  /**
   * cancel all requests from the communicator
   */
  public void cancelAllRequests();

  /**
   * cancel request for request id
   *
   * @param requestHandlerId
   */
  public void cancelRequestForRequestId(String requestHandlerId);

  /**
   * request list of all channels
   *
   * @param handler
   * @param secure         enables both http and https requests
   * @return
   */
  @Deprecated
  public String getAllChannels(Handler handler, boolean secure);

  /**
   * request list of all categories
   *
   * @param handler
   * @param secure  enables both http and https requests
   * @return
   */
  @Deprecated
  public String getCategoryList(Handler handler, boolean secure);

  /**
   * request list of all channels for channel group
   *
   * @param channelGroupId
   * @param handler
   * @param secure         enables both http and https requests
   * @return
   */
  public String getChannelListForCategory(String channelGroupId, Handler handler, boolean secure);

  /**
   * request list of channels for channel group and data
   *
   * @param channelGroupId
   * @param handler
   * @param data
   * @param secure         enables both http and https requests
   * @return
   */
  public String getChannelListForCategory(String channelGroupId, Handler handler, Map<String, String> data, boolean secure);

  /**
   * request list of recordings for channel id
   *
   * @param channelId
   * @param handler
   * @param secure    enables both http and https requests
   * @return
   */
  public String getRecordingsForChannel(int channelId, Handler handler, Map<String, String> data, boolean forceUpdate, boolean secure);

  /**
   * request list of recordings segments for recording
   *
   * @param recordingId
   * @param handler
   * @param secure      enables both http and https requests
   * @return
   */
  public String getSegmentsForRecording(int recordingId, Handler handler, Map<String, String> data, boolean forceUpdate, boolean secure);

  /**
   * set eztv server login token
   *
   * @param eztvServerLoginToken
   */
  public void setEZTVServerLoginToken(EZTVServerLoginToken eztvServerLoginToken);

  /**
   * get configured eztv server login token
   */
  public EZTVServerLoginToken getEZTVServerLoginToken();

  /**
   * get eztv version
   *
   * @return
   */
  public String getEZTVVersion();

  /**
   * get eztv config
   *
   * @param handler
   * @param secure
   * @return
   */
  public String getEZTVConfig(Handler handler, boolean secure);

  /**
   * get eztv settings
   *
   * @param handler
   * @return
   */
  public String getEZTVSettings(Handler handler);

  /**
   * post report to eztv service
   *
   * @param eztvReport
   * @return
   */
  public String sendReport(EZTVReport eztvReport);

  /**
   * getEZTVSystemInfos
   *
   * @param showalltraces
   * @return
   */
  public String getEZTVSystemInfos(Handler handler, boolean showalltraces);

  /**
   * get all eztv licenses features
   *
   * @return
   */
  public String getLicenses(Handler handler, boolean secure);

  /**
   * request list of all assets
   *
   * @param handler
   * @param secure  enables both http and https requests
   * @return
   */
  @Deprecated
  public String getAllAssets(Handler handler, boolean secure);

  /**
   * request list of categories for vod assets
   *
   * @param handler
   * @param secure  enables both http and https requests
   * @return
   */
  @Deprecated
  public String getCategoryListForVOD(Handler handler, boolean secure);

  /**
   * request list of assets for category
   *
   * @param categoryId
   * @param handler
   * @param secure     enables both http and https requests
   * @return
   */
  public String getAssetListForVODCategory(String categoryId, Handler handler, boolean secure);

  /**
   * request list of all recordings
   *
   * @param handler
   * @param secure    enables both http and https requests
   * @return
   */
  public String getAllRecordings(Handler handler, Map<String, String> data, boolean forceUpdate, boolean secure);

  /**
   * request list of assets for category
   *
   * @param categoryId
   * @param handler
   * @param data
   * @param forceUpdate
   * @return
   */
  public String getAssetListForVODCategory(String categoryId, Handler handler, Map<String, String> data, boolean forceUpdate);

  /**
   * request list of all content groups
   *
   * @param handler
   * @param secure    enables both http and https requests
   * @return
   */
  public String getEZTVContentGroupList(Handler handler, boolean secure);

  /**
   * Same content group request with extra request data; forceUpdate asks for fresh data instead of
   * a previously kept result, and there is no secure flag in this form.
   */
  public String getEZTVContentGroupList(Handler handler, Map<String, String> data, boolean forceUpdate);

  /**
   * request list of vod contents groups
   *
   * @param handler
   * @param secure
   * @return
   */
  public String getEZTVContentGroupListForVOD(Handler handler, boolean secure);

  /**
   * VOD variant of the request above, taking the same extra data and forceUpdate meaning.
   */
  public String getEZTVContentGroupListForVOD(Handler handler, Map<String, String> data, boolean forceUpdate);

  /**
   * get authentication type
   *
   * @return
   */
  public AUTH_TYPE getAuthenticationType();
}
