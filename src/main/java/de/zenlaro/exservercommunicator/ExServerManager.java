/*
 * Routes channel, VOD, recording, settings and license requests to one of up to four server
 * communicators and passes each asynchronous answer on to the caller's Handler. setPrimaryAccount
 * must run first: it builds the primary communicator, plus two legacy ones when no login token is
 * given, and makes it current. It then starts the license, config and ACM checks, whose results go
 * into the shared preferences adapter. Most request methods wrap the caller's Handler in an
 * intermediate Handler that, on error, may switch the current communicator through toggleCurrent
 * and resend the request once. Content-group requests can instead fall back to the legacy
 * communicators. logOff drops every communicator, after which requests return null.
 */
package de.zenlaro.exservercommunicator;

import android.os.Handler;
import android.util.Log;

import com.dramevex.EZTVCommunicator.EZTVApi;
import com.dramevex.EZTVCommunicator.EZTVCommunicator;
import com.dramevex.EZTVCommunicator.EZTVCommunicatorOld;
import com.dramevex.EZTVCommunicator.EZTVConfig;
import com.dramevex.EZTVCommunicator.EZTVErrorException;
import com.dramevex.EZTVCommunicator.EZTVLicense;
import com.dramevex.EZTVCommunicator.EZTVServerAssetResponse;
import com.dramevex.EZTVCommunicator.EZTVServerChannelsResponse;
import com.dramevex.EZTVCommunicator.EZTVServerConfigResponse;
import com.dramevex.EZTVCommunicator.EZTVServerLicenseResponse;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.EZTVServerRecordingResponse;
import com.dramevex.EZTVCommunicator.EZTVServerResponse;
import com.dramevex.EZTVCommunicator.EZTVServerSystemInfosResponse;
import com.dramevex.EZTVCommunicator.EZTVSystemInfos;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.enums.FilterType;
import com.dramevex.EZTVCommunicator.report.EZTVReport;
import com.dramevex.EZTVCommunicator.util.EZTVServerSettingsResponse;
import com.dramevex.EZTVCommunicator.util.TokenManager;

import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExServerManager {

	public final static String TAG = ExServerManager.class.getSimpleName();
	private SharedPreferencesAdapter mSharedPrefrencesAdapter;
	/**
	 * Communicator every request goes through. It starts as the primary and can become the
	 * secondary through toggleCurrent, or a legacy communicator after a successful content-group
	 * fallback. It is null before setPrimaryAccount and after logOff.
	 */
	private EZTVApi mCurrentCommunicator;

	// new apis
	private EZTVCommunicator mPrimaryCommunicator;
	private EZTVCommunicator mSecondaryCommunicator;
	// old apis
	private EZTVCommunicatorOld mOldCommunicator;
	/**
	 * Legacy communicator built with sec forced to true. Both legacy communicators exist only
	 * after a credential login; a token login sets them to null, which disables the legacy
	 * fallback.
	 */
	private EZTVCommunicatorOld mOldCommunicatorSSL;

	/**
	 * Reads the year from characters 0 to 3, the month from 5 to 6 and the day from 8 to 9, and
	 * returns true unless today is after that date. A null, empty or "null" string returns true,
	 * and so does any parse or substring failure, so an unreadable expiry counts as not expired.
	 */
	private static boolean checkDate(String expirationDate) {
		if (expirationDate != null && !"".equals(expirationDate) && !"null".equals(expirationDate)) {
			try {

				int year = Integer.parseInt(expirationDate.substring(0, 4));
				int month = Integer.parseInt(expirationDate.substring(5, 7));
				int day = Integer.parseInt(expirationDate.substring(8, 10));
				// Calendar months are zero-based, so a text month of 03 becomes 2.
				month = month - 1;
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				Date licenseDate = cal.getTime();

				Date today = new Date();
				return !today.after(licenseDate);

			} catch (Exception e) {
				// probably format was not correct for conversion
				return true;
			}
		}
		return true;
	}

	/**
	 * Credential login without a token; the full overload builds both legacy communicators.
	 */
	public void setPrimaryAccount(String username, String password, String url, boolean sec, int updateInterval, SharedPreferencesAdapter sharedPrefrencesAdapter) {
		setPrimaryAccount(username, password, url, sec, updateInterval, sharedPrefrencesAdapter, null);
	}

	/**
	 * A null token builds the primary and both legacy communicators from the credentials. A token
	 * builds only the primary, clears the legacy ones and registers an observer. The three checks
	 * run asynchronously, so the preference flags they set are not yet updated when this method
	 * returns.
	 */
	public void setPrimaryAccount(String username, String password, String url, boolean sec, int updateInterval, SharedPreferencesAdapter sharedPrefrencesAdapter, EZTVServerLoginToken token) {
		mSharedPrefrencesAdapter = sharedPrefrencesAdapter;
		if (token == null) {
			mPrimaryCommunicator = new EZTVCommunicator(url, sec, username, password, updateInterval);
			mOldCommunicator = new EZTVCommunicatorOld(url, sec, username, password, updateInterval);
			mOldCommunicatorSSL = new EZTVCommunicatorOld(url, true, username, password, updateInterval);
		} else {
			mPrimaryCommunicator = new EZTVCommunicator(url, sec, token, updateInterval);
			mOldCommunicator = null;
			mOldCommunicatorSSL = null;
			// Each non-null token the TokenManager reports under "primary_account" is written to
			// preferences, so a refreshed token is kept.
			TokenManager.getInstance().addObserver("primary_account", (o, arg) -> {
				if (arg != null) {
					mSharedPrefrencesAdapter.setExServerToken((EZTVServerLoginToken) arg);
				}
			});
		}
		// Must be set before the checks below, because each check does nothing while
		// mCurrentCommunicator is null.
		mCurrentCommunicator = mPrimaryCommunicator;
		checkProLicense(true, sharedPrefrencesAdapter);
		checkEZTVConfig(true, sharedPrefrencesAdapter);
		checkIfACMEnabled(true, sharedPrefrencesAdapter);
	}

	/**
	 * Only builds the fallback communicator and leaves the current one unchanged. It is used only
	 * while the stored pro-license flag is true.
	 */
	public void setSecondaryAccount(String username, String password, String url, boolean sec, int updateInterval) {
		mSecondaryCommunicator = new EZTVCommunicator(url, sec, username, password, updateInterval);
	}

	/**
	 * Stores hasVod as true only when a config entry named VODEnabled has the value True, both
	 * compared case-insensitively. An error response stores false.
	 */
	private void checkEZTVConfig(boolean refresh, final SharedPreferencesAdapter sharedPrefrencesAdapter) {
		Log.d(TAG, "checkEZTVConfig refresh: " + refresh);
		if (mCurrentCommunicator != null) {
			mCurrentCommunicator.getEZTVConfig(new Handler(msg -> {
				EZTVServerConfigResponse res = (EZTVServerConfigResponse) msg.obj;
				EZTVErrorException exception = res.getEZTVErrorException();
				boolean exEnabled = false;
				if (exception == null) {
					List<EZTVConfig> configArray = res.getConfig();
					// A later matching entry can turn the flag on but never back off, so one True
					// value is enough.
					for (EZTVConfig eztvConfig : configArray) {
						Log.i(TAG, "found config: " + eztvConfig);
						if (eztvConfig.getName().equalsIgnoreCase("VODEnabled")) {
							if (eztvConfig.getValue().equalsIgnoreCase("True")) {
								exEnabled = true;
							}
						}
					}
				} else {
					Log.e(TAG, "Licenses call returned error setting to basic version");
				}
				if (exEnabled) Log.i(TAG, "Setting vod enabled as " + exEnabled);
				else Log.i(TAG, "Setting vod enabled as " + exEnabled);
				sharedPrefrencesAdapter.setHasVod(exEnabled);
				return true;
			}), refresh);
		}
	}

	/**
	 * Non-AD authentication stores false at once without a server call. Otherwise the system infos
	 * decide, and an error response stores false.
	 */
	private void checkIfACMEnabled(boolean refresh, final SharedPreferencesAdapter sharedPrefrencesAdapter) {
		if (mCurrentCommunicator != null) {
			if (mCurrentCommunicator.getAuthenticationType() != AUTH_TYPE.AD) {
				sharedPrefrencesAdapter.setHasAcm(false);
			} else {
				mCurrentCommunicator.getEZTVSystemInfos(new Handler(msg -> {
					EZTVServerSystemInfosResponse res = (EZTVServerSystemInfosResponse) msg.obj;
					EZTVErrorException exception = res.getEZTVErrorException();
					boolean acmEnabled = false;
					if (exception == null) {
						for (EZTVSystemInfos systemInfo : res.getSystemInfos()) {
							Log.d(TAG, "found SystemInfos: " + systemInfo);
							// The first entry named aCModule decides and ends the loop. For an
							// empty, missing or "anonymous" username the loop still breaks,
							// leaving the flag false whatever the license says.
							if (systemInfo.getName().equalsIgnoreCase("aCModule")) {
								String username = getUsername();
								if (username != null && !username.isEmpty() && !username.equals("anonymous")) {
									acmEnabled = systemInfo.isLicensed();
								}
								break;
							}
						}
					} else {
						Log.e(TAG, "system info call returned error setting acm disabled");
					}
					if (acmEnabled) Log.i(TAG, "Setting acm enabled as " + acmEnabled);
					else Log.i(TAG, "Setting acm enabled as " + acmEnabled);
					sharedPrefrencesAdapter.setHasAcm(acmEnabled);
					return true;
				}), refresh);
			}
		}
	}

	/**
	 * Stores whether a MobileProPlayer license exists and passes checkDate. An error response or
	 * no such license stores false.
	 */
	private void checkProLicense(boolean refresh, final SharedPreferencesAdapter sharedPrefrencesAdapter) {
		Log.d(TAG, "getLicenses refresh: " + refresh);
		if (mCurrentCommunicator != null) {
			mCurrentCommunicator.getLicenses(new Handler(msg -> {
				EZTVServerLicenseResponse res = (EZTVServerLicenseResponse) msg.obj;
				EZTVErrorException exception = res.getEZTVErrorException();
				boolean proEnabled = false;
				if (exception == null) {
					List<EZTVLicense> licenses = res.getLicenses();
					// Each matching license overwrites proEnabled, so with duplicates the last one
					// in the list decides.
					for (EZTVLicense license : licenses) {
						if (license.getName().equalsIgnoreCase("MobileProPlayer")) {
							proEnabled = checkDate(license.getExpiration());
							if (proEnabled) Log.i(TAG, "pro-License was found.");
							else Log.i(TAG, "pro-License expired!!");
						}
					}
				} else {
					Log.e(TAG, "Licenses call returned error setting to basic version");
				}
				if (proEnabled) Log.i(TAG, "Setting proLicense as " + proEnabled);
				else Log.i(TAG, "Setting proLicense as " + proEnabled);
				// This flag gates secondary failover in toggleCurrent and the content-group
				// methods, and it gates all three recording methods.
				sharedPrefrencesAdapter.setPlayerProLicense(proEnabled);
				return true;
			}), refresh);
		}
	}

	public String getChannelCategories(Handler initialHandler, boolean refresh) {
		return getChannelCategories(initialHandler, null, refresh);
	}

	/**
	 * Returns whatever String the current communicator returns for the request, or null when no
	 * communicator is set. On error the order is: secondary failover if a secondary exists and the
	 * pro flag is set; otherwise delivery as is; otherwise the SSL legacy communicator, then the
	 * plain one.
	 */
	public String getChannelCategories(final Handler initialHandler, Map<String, String> metaData, boolean refresh) {
		if (mCurrentCommunicator != null) {
			return mCurrentCommunicator.getEZTVContentGroupList(new Handler(msg -> {
				EZTVServerResponse res = (EZTVServerResponse) msg.obj;
				EZTVErrorException exception = res.getEZTVErrorException();
				// The retry goes straight to initialHandler, so a second failure reaches the
				// caller without another switch.
				if (exception != null && mSecondaryCommunicator != null && mSharedPrefrencesAdapter.getPlayerProLicense()) {
					toggleCurrent();
					mCurrentCommunicator.getEZTVContentGroupList(initialHandler, metaData, refresh);
				} else if (exception == null || mOldCommunicatorSSL == null || mOldCommunicator == null
						|| (exception.getCode(0) >= 400 && exception.getCode(0) <= 600)) {
					// Delivers the response unchanged when there is no error or no legacy
					// communicators, or when getCode(0) lies in 400 to 600 inclusive. For example,
					// 401 is delivered as is, while 0 or 700 leads to the legacy attempts.
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					// A success from the SSL legacy communicator makes it current, so later
					// requests go straight to it.
					mOldCommunicatorSSL.getEZTVContentGroupList(new Handler(msg1 -> {
						EZTVServerResponse res1 = (EZTVServerResponse) msg1.obj;
						if (res1.getEZTVErrorException() == null) {
							mCurrentCommunicator = mOldCommunicatorSSL;
							initialHandler.sendMessage(initialHandler.obtainMessage(0, res1));
						} else {
							mOldCommunicator.getEZTVContentGroupList(new Handler(msg2 -> {
								EZTVServerResponse res2 = (EZTVServerResponse) msg2.obj;
								if (res2.getEZTVErrorException() == null) {
									mCurrentCommunicator = mOldCommunicator;
									initialHandler.sendMessage(initialHandler.obtainMessage(0, res2));
								} else {
									// When both legacy attempts fail, the caller receives the
									// original error from the first communicator, not the legacy
									// errors.
									initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
								}
								return true;
							}), metaData, refresh);
						}
						return true;
					}), refresh);
				}
				return true;
			}), metaData, refresh);
		}
		return null;
	}

	public String getChannelListForCategory(String catId, Handler handler, boolean refresh) {
		return getChannelListForCategory(catId, handler, null, refresh);
	}

	/**
	 * On error, toggleCurrent runs and the request is resent once directly to initialHandler.
	 * Without the pro flag or a secondary, toggleCurrent changes nothing and the retry goes to the
	 * same communicator.
	 */
	public String getChannelListForCategory(String categoryId, Handler initialHandler, Map<String, String> metaData, boolean refresh) {
		if (mCurrentCommunicator != null) {
			return mCurrentCommunicator.getChannelListForCategory(categoryId, new Handler(msg -> {
				EZTVServerChannelsResponse res = (EZTVServerChannelsResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					mCurrentCommunicator.getChannelListForCategory(categoryId, initialHandler, metaData, refresh);
				}
				return true;
			}), metaData, refresh);
		}
		return null;
	}

	public String getCategoryListForVod(Handler initialHandler, boolean refresh) {
		return getCategoryListForVod(initialHandler, null, refresh);
	}

	/**
	 * Uses the same three-stage error handling as getChannelCategories, but for the VOD content
	 * groups.
	 */
	public String getCategoryListForVod(final Handler initialHandler, Map<String, String> metaData, boolean refresh) {
		if (mCurrentCommunicator != null) {
			return mCurrentCommunicator.getEZTVContentGroupListForVOD(new Handler(msg -> {
				EZTVServerResponse res = (EZTVServerResponse) msg.obj;
				EZTVErrorException exception = res.getEZTVErrorException();
				if (exception != null && mSecondaryCommunicator != null && mSharedPrefrencesAdapter.getPlayerProLicense()) {
					toggleCurrent();
					mCurrentCommunicator.getEZTVContentGroupListForVOD(initialHandler, metaData, refresh);
				} else if (exception == null || mOldCommunicatorSSL == null || mOldCommunicator == null
						|| (exception.getCode(0) >= 400 && exception.getCode(0) <= 600)) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					mOldCommunicatorSSL.getEZTVContentGroupListForVOD(new Handler(msg1 -> {
						EZTVServerResponse res1 = (EZTVServerResponse) msg1.obj;
						if (res1.getEZTVErrorException() == null) {
							mCurrentCommunicator = mOldCommunicatorSSL;
							initialHandler.sendMessage(initialHandler.obtainMessage(0, res1));
						} else {
							// The plain legacy VOD call is made without metaData, unlike the SSL
							// one before it.
							mOldCommunicator.getEZTVContentGroupListForVOD(new Handler(msg2 -> {
								EZTVServerResponse res2 = (EZTVServerResponse) msg2.obj;
								if (res2.getEZTVErrorException() == null) {
									mCurrentCommunicator = mOldCommunicator;
									initialHandler.sendMessage(initialHandler.obtainMessage(0, res2));
								} else {
									initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
								}
								return true;
							}), refresh);
						}
						return true;
					}), metaData, refresh);
				}
				return true;
			}), metaData, refresh);
		}
		return null;
	}

	public String getAssetListForVODCategory(String categoryId, Handler initialHandler, boolean refresh) {
		return getAssetListForVODCategory(categoryId, initialHandler, null, refresh);
	}

	/**
	 * Error handling is a single toggle and resend, the same as getChannelListForCategory.
	 */
	public String getAssetListForVODCategory(String categoryId, Handler initialHandler, Map<String, String> metaData, boolean refresh) {
		if (mCurrentCommunicator != null) {
			return mCurrentCommunicator.getAssetListForVODCategory(categoryId, new Handler(msg -> {
				EZTVServerAssetResponse res = (EZTVServerAssetResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					mCurrentCommunicator.getAssetListForVODCategory(categoryId, initialHandler, metaData, refresh);
				}
				return true;
			}), metaData, refresh);
		}
		return null;
	}

	/**
	 * Returns null without the stored pro flag. The filter asks for the current user's non-PVR
	 * recordings; the owner id is -1 when getUserId cannot read a token.
	 */
	public String getPrivateRecordings(Handler initialHandler, boolean refresh) {
		if (mCurrentCommunicator != null && mSharedPrefrencesAdapter.getPlayerProLicense()) {
			Map<String, String> map = new HashMap<>();
			map.put(FilterType.ownerUserId.toString(), String.valueOf(getUserId()));
			map.put(FilterType.isPVR.toString(), "false");
			return mCurrentCommunicator.getAllRecordings(new Handler(msg -> {
				EZTVServerRecordingResponse res = (EZTVServerRecordingResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					// The same filter map is reused for the retry, so both attempts query the same
					// recordings.
					mCurrentCommunicator.getAllRecordings(initialHandler, map, false, refresh);
				}
				return true;
			}), map, false, refresh);
		}
		return null;
	}

	/**
	 * Requires the pro flag, filters out PVR recordings and retries once after toggleCurrent.
	 */
	public String getRecordingsForChannel(Handler initialHandler, int channelId, boolean refresh) {
		if (mCurrentCommunicator != null && mSharedPrefrencesAdapter.getPlayerProLicense()) {
			Map<String, String> map = new HashMap<>();
			map.put(FilterType.isPVR.toString(), "false");
			return mCurrentCommunicator.getRecordingsForChannel(channelId, new Handler(msg -> {
				EZTVServerRecordingResponse res = (EZTVServerRecordingResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					mCurrentCommunicator.getRecordingsForChannel(channelId, initialHandler, map, false, refresh);
				}
				return true;
			}), map, false, refresh);
		}
		return null;
	}

	/**
	 * Requires the pro flag and asks only for finished, non-PVR segments of recording rid, with
	 * one retry after toggleCurrent.
	 */
	public String getSegmentsForRecording(Handler initialHandler, int rid, boolean refresh) {
		if (mCurrentCommunicator != null && mSharedPrefrencesAdapter.getPlayerProLicense()) {
			Map<String, String> map = new HashMap<>();
			map.put(FilterType.isPVR.toString(), "false");
			map.put(FilterType.isDone.toString(), "true");
			return mCurrentCommunicator.getSegmentsForRecording(rid, new Handler(msg -> {
				EZTVServerRecordingResponse res = (EZTVServerRecordingResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					mCurrentCommunicator.getSegmentsForRecording(rid, initialHandler, map, false, refresh);
				}
				return true;
			}), map, false, refresh);
		}
		return null;
	}

	/**
	 * Unlike the other requests, this one takes no refresh or metaData argument. An error triggers
	 * one toggle and a resend.
	 */
	public String getSettings(final Handler initialHandler) {
		if (mCurrentCommunicator != null) {
			return mCurrentCommunicator.getEZTVSettings(new Handler(msg -> {
				EZTVServerSettingsResponse res = (EZTVServerSettingsResponse) msg.obj;
				if (res.getEZTVErrorException() == null) {
					initialHandler.sendMessage(initialHandler.obtainMessage(0, res));
				} else {
					toggleCurrent();
					mCurrentCommunicator.getEZTVSettings(initialHandler);
				}
				return true;
			}));
		}
		return null;
	}

	/**
	 * Fire-and-forget: no Handler is given, and nothing is sent while no communicator is set.
	 */
	public void sendEZTVReport(EZTVReport report) {
		if (mCurrentCommunicator != null) {
			mCurrentCommunicator.sendReport(report);
		}
	}

	/**
	 * Returns -1 when no communicator is set or reading the token throws, for example when there
	 * is no token.
	 */
	public int getUserId() {
		try {
			if (mCurrentCommunicator != null) {
				return mCurrentCommunicator.getEZTVServerLoginToken().getUserId();
			}
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}
		return -1;
	}

	/**
	 * Checks the token for null first, so only an exception from the token itself reaches the
	 * catch. Every failure path returns an empty string.
	 */
	public String getUsername() {
		try {
			if (mCurrentCommunicator != null && mCurrentCommunicator.getEZTVServerLoginToken() != null) {
				return mCurrentCommunicator.getEZTVServerLoginToken().getUserName();
			}
		} catch (Exception e) {
			Log.d(TAG, "Could not get username (OKTA login?)", e);
			return "";
		}
		return "";
	}

	/**
	 * Returns an empty string when no communicator is set or reading the token fails.
	 */
	public String getEZTVToken() {
		try {
			if (mCurrentCommunicator != null) {
				return mCurrentCommunicator.getEZTVServerLoginToken().getToken();
			}
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}
		return "";
	}

	public String getEZTVVersion() {
		try {
			if (mCurrentCommunicator != null) {
				return mCurrentCommunicator.getEZTVVersion();
			}
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}
		return "";
	}

	/**
	 * From the primary it switches to the secondary. From the secondary or a legacy communicator
	 * it switches back to the primary. It does nothing without the pro flag or a secondary, so
	 * callers that retry after it may hit the same communicator.
	 */
	private void toggleCurrent() {
		if (mSharedPrefrencesAdapter.getPlayerProLicense() && mSecondaryCommunicator != null) {
			mCurrentCommunicator = mCurrentCommunicator != mPrimaryCommunicator ? mPrimaryCommunicator : mSecondaryCommunicator;
		}
	}

	/**
	 * The id is passed to every communicator that exists, because failover can move a request from
	 * one communicator to another.
	 */
	public void cancelRequestForRequestId(String requestId) {
		if (mPrimaryCommunicator != null) {
			mPrimaryCommunicator.cancelRequestForRequestId(requestId);
		}
		if (mSecondaryCommunicator != null) {
			mSecondaryCommunicator.cancelRequestForRequestId(requestId);
		}
		if (mOldCommunicator != null) {
			mOldCommunicator.cancelRequestForRequestId(requestId);
		}
		if (mOldCommunicatorSSL != null) {
			mOldCommunicatorSSL.cancelRequestForRequestId(requestId);
		}
	}

	/**
	 * Only clears the communicators; the flags stored in the preferences adapter stay as they
	 * were.
	 */
	public void logOff() {
		mPrimaryCommunicator = null;
		mSecondaryCommunicator = null;
		mOldCommunicator = null;
		mOldCommunicatorSSL = null;
		mCurrentCommunicator = null;
	}

	public boolean primaryEZTVIsSet() {
		return mPrimaryCommunicator != null;
	}

	public boolean secondaryEZTVIsSet() {
		return mSecondaryCommunicator != null;
	}
}
