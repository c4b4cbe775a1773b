/*
 * Stores the app's settings in a single private SharedPreferences file, with one getter/setter
 * pair per key, and tells registered listeners about some of the changes. Every accessor fetches
 * the preferences again from the stored Context, and each setter commits its own editor. The
 * ex-server user, password, address and token are stored in one of two places, chosen by the
 * save-login flag (default true): the preferences file, or the temporary fields of this instance.
 * setExServerSaveLogin moves these values from one place to the other. Listener lists are created
 * when the first listener is added, and the SAP, ex-server, user-channel, standalone and NTP
 * setters loop over them after writing.
 */
package de.zenlaro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.util.TokenManager;

import de.zenlaro.androidstreamplayer.UserChannel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds only a Context, the temporary ex-server credentials and five listener lists;
 * all persistent state lives in the preferences file named by PREFS_NAME.
 */
public class SharedPreferencesAdapter {
	
	public static final String TAG = "SharedPreferencesAdapter";

	/**
	 * setPlayerProLicense calls the pro-license callback, setHasAcm and setHasVod call the config
	 * callback, and the six-argument setExServerSettings calls either the settings-change or the
	 * removed callback, depending on isExServerSet after its writes.
	 */
	public interface OnSharedPreferencesAdapterExServerSettingsChange {
		void onSharedPreferencesAdapterExServerProLicense(boolean isProLicensed);
		void onSharedPreferencesAdapterExServerConfig(boolean hasACM, boolean hasVOD);
		void onSharedPreferencesAdapterExServerSettingsChange(String user,
				String password, String ipAddress, String secondaryUser,
				String secondaryPassword, String secondaryIpAddress,
				boolean useSecureConnection, int updateInterval,
				EZTVServerLoginToken token);
		void onSharedPreferencesAdapterExServerRemovedSettings();
	}

	private static final String cKEYSTORE_ALIAS = "keyStoreAlias";	
	private static final String PREFS_NAME = "PrefsFile";
	/**
	 * The tag strings are the keys stored on the device, so changing one makes values saved under
	 * the old key unreadable and its getter falls back to the default.
	 */
	private static final String MULTICAST_ADDRESS_SAP_ANNOUNCEMENT_TAG = "multicastAddressSapAnnouncementTag";
	private static final String SAP_ANNOUNCEMENT_PORT_TAG = "sapAnnouncementPortTag";
	private static final String IS_PLAYER_PRO_TAG = "isPlayerPro";
	private static final String HAS_ACM_TAG = "hasACM";
	private static final String HAS_VOD_TAG = "hasVOD";
	private static final String ENABLE_DYNAMIC_CHANNELS_TAG = "enableDynamicChannelsTag";
	/**
	 * Used instead of preferences while save-login is false; the getters replace a null user,
	 * password or address with "" before returning it.
	 */
	private String mTemporaryExServerUser;
	private String mTemporaryExServerPw;
	private String mTemporaryExServerIpAddress;
	/**
	 * While save-login is false, getExServerToken returns this token and first replaces null with
	 * a token built from an empty JSONObject.
	 */
	private EZTVServerLoginToken mTemporaryExServerToken;
	private Context mContext;
	private static final String EX_SERVER_PW_TAG = "exServerPw";
	private static final String EX_SERVER_USER_TAG = "exServerUserTag";
	private static final String EX_SERVER_IP_ADDRESS_TAG = "exServerIpAddressTag";
	private static final String EX_SECONDARY_SERVER_IP_ADDRESS_TAG = "exSecondaryServerIpAddressTag";
	private static final String EX_SECONDARY_SERVER_USER_TAG = "esSecondaryServerUserTag";
	private static final String EX_SECONDARY_SERVER_PW_TAG = "exSecondaryServerPwTag";
	private static final String EX_SERVER_UPDATE_INTERVAL_TAG = "exServerUpdateInervalTag";
	private static final String DELTA_IP_ADDRESS_TAG = "deltaIpAddressTag";
	private static final String DELTA_PORT_TAG = "deltaPortTag";
	private static final String FAILOVER_TIMEOUT_TAG = "failoverTimeoutTag";
	private static final String PRIMARY_FMVMS_ADDRESS_TAG = "primaryFmvmsAddressTag";
	private static final String SECONDARY_FMVMS_ADDRESS_TAG = "secondaryFmvmsAddressTag";
	private static final String EX_SERVER_DISPLAY_CHANNELNUMBERS_TAG = "exServerDisplayChannelNumbersTag";
	private static final String EX_SERVER_USE_SECURE_CONNECTION_TAG = "exServerUseSecureConnectionTag";
	private static final String EX_SERVER_SAVE_LOGIN_TAG = "exServerSaveLoginTag";
	private static final String PLAYERBUFFER_MS_TAG = "playerbufferMsTag";
	private static final String USE_DEVICE_DECODER_IF_POSSIBLE_TAG = "useDeviceDecoderIfPossibleTag";
	private static final String DISPLAY_MULTICAST_CHANNELS_TAG = "displayMulticastChannelsTag";
	private static final String EX_SERVER_TOKEN_TAG = "exServerTokenTag";
	private static final String USER_CHANNEL_TAG = "userChannel";
	private static final String NTP_SERVER_TAG = "ntpServer";
	private static final String DID_PRESENT_MULTICAST_DIALOG_TAG = "didPresentMulticastDialogTag";
	private static final String ALLOW_CELLULAR_DATA_USE_TAG = "allowCellurlarDataUseTag";
	private static final String USE_SSL_ONLY_TAG = "useSslOnlyTag";
	private static final String EX_SERVER_AUTHENTICATION_MODE_TAG = "exServerAuthenticationModeTag";
	private static final String STANDALONE_OPERATION_MODE_TAG = "standaloneOperationMode";
	
	/**
	 * Each list stays null until its add method first runs.
	 */
	ArrayList<OnSharedPreferencesAdapterSapSettingsChange> mOnSapSettingsChangeListeners;
	ArrayList<OnSharedPreferencesAdapterExServerSettingsChange> mOnExServerSettingsListeners;
	ArrayList<OnSharedPreferencesAdapterUserChannelsChange> mOnUserChannelsChange;
	ArrayList<OnSharedPreferencesStandaloneModeChange> mOnStandaloneModeChange;
	ArrayList<OnSharedPreferencesNtpServerChange> mOnNtpServerChange;

	/**
	 * Only stores the context; nothing is read from preferences until an accessor is called.
	 */
	public SharedPreferencesAdapter(Context context){
		mContext = context;
	}
	
	public boolean setAllowCellularDataUse(boolean shallAllow){
		// commit() writes synchronously and returns whether the write succeeded.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ALLOW_CELLULAR_DATA_USE_TAG, shallAllow);
		return editor.commit();
	}
	
	public boolean getAllowCellularDataUse(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns false when the key has never been written.
		return settings.getBoolean(ALLOW_CELLULAR_DATA_USE_TAG, false);
	}
	
	/**
	 * Writes the address and the port in one commit, then passes the arguments themselves (not
	 * re-read values) to every SAP listener, even if the commit failed. The enabled flag sent is
	 * dynamic channels AND pro license: with dynamic channels on but no pro license, listeners get
	 * false.
	 */
	public boolean setSapMulticastAddressAndPort(String multicastAddressSapAnnouncements, int sapAnnouncementPort){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MULTICAST_ADDRESS_SAP_ANNOUNCEMENT_TAG, multicastAddressSapAnnouncements);
		editor.putInt(SAP_ANNOUNCEMENT_PORT_TAG, sapAnnouncementPort);
		boolean issuccessfull = editor.commit();
		
		for (OnSharedPreferencesAdapterSapSettingsChange lsnr : mOnSapSettingsChangeListeners ) {
			lsnr.onSapSettingsChange(getEnableDynamicChannels() && getPlayerProLicense(), multicastAddressSapAnnouncements, sapAnnouncementPort);	
		}
		return issuccessfull;
	}
	
	public String getMulticastAddressSapAnnouncements(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Default returned when no address has been stored yet.
		return settings.getString(MULTICAST_ADDRESS_SAP_ANNOUNCEMENT_TAG, "224.2.127.254");
	}
	
	public int getSapAnnouncementPort(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Default port when none has been stored.
		return settings.getInt(SAP_ANNOUNCEMENT_PORT_TAG, 9875);
	}
	
	public boolean setUseSslOnly(boolean useSsl){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(USE_SSL_ONLY_TAG, useSsl);
		return editor.commit();
	}
	
	public boolean getUseSslOnly(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(USE_SSL_ONLY_TAG, false);
	}
	
	/**
	 * Mode 0 is the same value as Context.MODE_PRIVATE, so this reads and writes the same file as
	 * every other accessor.
	 */
	public boolean setPlayerProLicense(boolean isProLicense){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_PLAYER_PRO_TAG, isProLicense);
		// Revoking the license also turns off multicast channel display, in the same commit, so
		// getShallDisplayMulticastChannels returns false after a downgrade.
		if (!isProLicense) {
			editor.putBoolean(DISPLAY_MULTICAST_CHANNELS_TAG, false);
		}
		
		boolean returncode = editor.commit();
		if (mOnExServerSettingsListeners != null) {
			for (OnSharedPreferencesAdapterExServerSettingsChange lsnr : mOnExServerSettingsListeners) {
				lsnr.onSharedPreferencesAdapterExServerProLicense(isProLicense);
			}
		}
		
		// These getters run after the commit, so they see the new license. For example, after
		// setPlayerProLicense(false) every SAP listener gets false, whatever the dynamic-channel
		// setting is.
		for (OnSharedPreferencesAdapterSapSettingsChange lsnr : mOnSapSettingsChangeListeners ) {
			lsnr.onSapSettingsChange(getEnableDynamicChannels() && getPlayerProLicense(), getMulticastAddressSapAnnouncements(), getSapAnnouncementPort());	
		}
		
		return returncode;
	}
	
	public boolean getPlayerProLicense(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean(IS_PLAYER_PRO_TAG, false);
	}
	
	/**
	 * The listeners run before commit(), so they get hasAcm from the argument and VOD from
	 * storage. A listener that calls getHasAcm itself still sees the old value. The return value
	 * is the result of the commit.
	 */
	public boolean setHasAcm(boolean hasAcm){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HAS_ACM_TAG, hasAcm);
		if (mOnExServerSettingsListeners != null) {
			for (OnSharedPreferencesAdapterExServerSettingsChange lsnr : mOnExServerSettingsListeners) {
				lsnr.onSharedPreferencesAdapterExServerConfig(hasAcm, getHasVod());
			}
		}
		return editor.commit();
	}
	
	public boolean getHasAcm(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(HAS_ACM_TAG, false);
	}
	
	/**
	 * Mirrors setHasAcm: listeners get the stored ACM flag and the new VOD argument before the
	 * commit happens.
	 */
	public boolean setHasVod(boolean hasVod){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HAS_VOD_TAG, hasVod);
		if (mOnExServerSettingsListeners != null) {
			for (OnSharedPreferencesAdapterExServerSettingsChange lsnr : mOnExServerSettingsListeners) {
				lsnr.onSharedPreferencesAdapterExServerConfig(getHasAcm(), hasVod);
			}
		}
		return editor.commit();
	}
	
	public boolean getHasVod(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(HAS_VOD_TAG, false);
	}

	public boolean setEnableDynamicChannels(boolean enableDynamicChannels){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ENABLE_DYNAMIC_CHANNELS_TAG, enableDynamicChannels);
		boolean isSuccess = editor.commit();
		
		for (OnSharedPreferencesAdapterSapSettingsChange lsnr : mOnSapSettingsChangeListeners ) {
			// Uses the argument for the dynamic-channel half and the stored value for the license
			// half, so enabling dynamic channels without a pro license still sends false.
			lsnr.onSapSettingsChange(enableDynamicChannels && getPlayerProLicense(), getMulticastAddressSapAnnouncements(), getSapAnnouncementPort());	
		}
		
		return isSuccess;
	}
	
	public boolean getEnableDynamicChannels(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(ENABLE_DYNAMIC_CHANNELS_TAG, false);
	}
	
	/**
	 * Stores the enum as its toString() text; a null authType throws a NullPointerException before
	 * anything is written.
	 */
	public boolean setAuthenticationMode(AUTH_TYPE authType){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EX_SERVER_AUTHENTICATION_MODE_TAG, authType.toString());
		boolean isSuccess = editor.commit();
		return isSuccess;
	}
	
	public AUTH_TYPE getAuthenticationMode(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reads the text back through AUTH_TYPE.toEnum, with AD's text as the default when nothing
		// is stored.
		return AUTH_TYPE.toEnum(settings.getString(EX_SERVER_AUTHENTICATION_MODE_TAG, AUTH_TYPE.AD.toString()));
	}
	
	/**
	 * Token-based login: passes null for user and password. With save-login off, that sends
	 * control into the temporary-field branch of the main overload.
	 */
	public boolean setExServerSettings(
			EZTVServerLoginToken token, 
			String ipAddress,
			boolean useSecureConnection,
			int updateInterval){
		return setExServerSettings(null, null, ipAddress, useSecureConnection, updateInterval, token);
	}
	
	/**
	 * Credential-based login: passes a null token, so the main overload removes the stored token
	 * and cancels token refresh.
	 */
	public boolean setExServerSettings(String user,String passwd,String ipAddress,
									   boolean useSecureConnection, 
									   int updateInterval){
		return setExServerSettings(user, passwd, ipAddress, useSecureConnection, updateInterval, null);
	}
	
	/**
	 * useSecureConnection is not stored here; it is only passed on to listeners. The interval goes
	 * into this method's own editor, while user, password, token and address are written through
	 * their setters, each of which commits separately.
	 */
	public boolean setExServerSettings(String user, String passwd,
									   String ipAddress, boolean useSecureConnection, int updateInterval,
									   EZTVServerLoginToken token) {
		boolean returncode = false;
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt(EX_SERVER_UPDATE_INTERVAL_TAG, updateInterval);
		// The secondary values are read before any writes, so listeners get them exactly as they
		// were stored when the call began.
		String tempUser = getSecondaryExServerUser();
		String tempPasswd = getSecondaryExServerPassword();
		String tempIpAddress = getSecondaryExServerIpAddress();
		
		// This branch runs only when save-login is off and either credential is null or empty. The
		// setters then write to the temporary fields, and the lines below overwrite those fields
		// with the raw arguments, which may be null. setExServerToken does nothing here because it
		// needs save-login on.
		if (!getExServerSaveLogin() && (user==null || passwd==null || user.isEmpty() || passwd.isEmpty())) {
			// only clear the username and password if "save login" is not set and the infos are meaningless.
			setExServerUser("");
			setExServerPassword("");
			setExServerToken(new EZTVServerLoginToken(new JSONObject()));
			this.mTemporaryExServerUser = user;
			this.mTemporaryExServerPw = passwd;
			this.mTemporaryExServerIpAddress = ipAddress;
			this.mTemporaryExServerToken = token;
		} else {
			// Runs when save-login is on, or when both user and password are non-empty. The values
			// go through the setters, and then the temporary user, password and address are set to
			// "". Under save-login, a null user or password passed to putString removes that key,
			// so its getter returns "".
			setExServerUser(user);
			setExServerPassword(passwd);
			setExServerToken(token);
			this.mTemporaryExServerUser = "";
			this.mTemporaryExServerPw = "";
			this.mTemporaryExServerIpAddress = "";	
			
		}
		
		// removeExServerToken only clears a persisted token. While save-login is off, it leaves
		// the temporary token set above as it is.
		if (token == null) {
			removeExServerToken();
			// Stop the token refresh timer.
			TokenManager.getInstance().cancelRefreshToken();
		}

		// The address is written after either branch, so it replaces the "" that the else branch
		// put in the temporary address. It also decides the isExServerSet check below.
		setExServerIpAddress(ipAddress);
		
		// This commit persists only the update interval, so the returned result says nothing about
		// the credential writes made earlier.
		returncode = editor.commit();
		// isExServerSet reads the address just written. For example, removeServerSettings passes
		// "", which selects the removed callback, while any non-empty address sends all nine
		// values to the listeners.
		if (mOnExServerSettingsListeners != null && isExServerSet()) {
			for (OnSharedPreferencesAdapterExServerSettingsChange lsnr : mOnExServerSettingsListeners) {
				lsnr.onSharedPreferencesAdapterExServerSettingsChange(
							user,
							passwd, ipAddress, 
							tempUser, tempPasswd, tempIpAddress, useSecureConnection, updateInterval, token);
			}
		} else if (mOnExServerSettingsListeners != null){
			for (OnSharedPreferencesAdapterExServerSettingsChange lsnr : mOnExServerSettingsListeners) {
				lsnr.onSharedPreferencesAdapterExServerRemovedSettings();
			}
		}
		return returncode;
	}
	
	public boolean removeServerSettings(){
		// Clears through the credential overload: empty values, secure connection off, interval 10
		// and a null token. The stored token is therefore removed, refresh is cancelled, and
		// listeners get the removed callback.
		return setExServerSettings("", "", "", false, 10);
	}
	
	/**
	 * Does nothing and returns false while save-login is off.
	 */
	public boolean removeExServerToken() {
		boolean isSuccess = false;
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(EX_SERVER_TOKEN_TAG);
			isSuccess = editor.commit();
		}
		return isSuccess;
	}
	
	public boolean setExServerToken(EZTVServerLoginToken token) {
		boolean isSuccess = false;
		// Persists the token's JSON only when save-login is on and the token is non-null; in every
		// other case it returns false and leaves the temporary token untouched.
		if (getExServerSaveLogin() && token != null) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(EX_SERVER_TOKEN_TAG,token.toJSON());
			isSuccess = editor.commit();
		}
		return isSuccess;
	}
	
	/**
	 * Under save-login, this returns null when no token text is stored, and throws JSONException
	 * if the stored text does not parse. Otherwise it returns the temporary token, which is never
	 * null.
	 */
	public EZTVServerLoginToken getExServerToken() throws JSONException {
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			
			String tokenstr = settings.getString(EX_SERVER_TOKEN_TAG, "");
			if (tokenstr == null || tokenstr.isEmpty()) return null;
			EZTVServerLoginToken token = new EZTVServerLoginToken(new JSONObject(tokenstr));
			return token;
		} else {
			if (mTemporaryExServerToken == null) mTemporaryExServerToken = new EZTVServerLoginToken(new JSONObject());
			return mTemporaryExServerToken;
		}
	}

	/**
	 * Always returns true in temporary mode, because nothing is committed there.
	 */
	public boolean setExServerUser(String userStr){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(EX_SERVER_USER_TAG, userStr);
			return editor.commit();
		} else {
			mTemporaryExServerUser = userStr;
		}
		return true;
	}
	
	/**
	 * Both sources give "" instead of null: the preferences through the default value, the
	 * temporary field by replacing null.
	 */
	public String getExServerUser(){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(EX_SERVER_USER_TAG, "");
		} 
		if (mTemporaryExServerUser == null) mTemporaryExServerUser = "";
		return mTemporaryExServerUser;
	}
	
	/**
	 * Routed the same way as setExServerUser: committed under save-login, otherwise kept in memory
	 * and reported as true.
	 */
	public boolean setExServerPassword(String pwStr){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(EX_SERVER_PW_TAG, pwStr);
			return editor.commit();
		} else {
			mTemporaryExServerPw = pwStr;
		}
		return true;
	}
	
	public String getExServerPassword(){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(EX_SERVER_PW_TAG, "");
		}
		if (mTemporaryExServerPw == null) mTemporaryExServerPw = "";
		return mTemporaryExServerPw;
	}
	/**
	 * Same routing as the user and password setters; this value decides isExServerSet.
	 */
	public boolean setExServerIpAddress(String ip){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(EX_SERVER_IP_ADDRESS_TAG, ip);
			return editor.commit();
		} else {
			mTemporaryExServerIpAddress = ip;
		}
		return true;
	}
	
	public String getExServerIpAddress(){
		if (getExServerSaveLogin()) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(EX_SERVER_IP_ADDRESS_TAG, "");
		}
		if (mTemporaryExServerIpAddress == null) mTemporaryExServerIpAddress = "";
		return mTemporaryExServerIpAddress;
	}
	
	/**
	 * The secondary server settings are always persisted, whatever the save-login flag says.
	 */
	public boolean setSecondaryExServerIpAddress(String ip){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EX_SECONDARY_SERVER_IP_ADDRESS_TAG, ip);
		return editor.commit();
	}
	
	public String getSecondaryExServerIpAddress(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(EX_SECONDARY_SERVER_IP_ADDRESS_TAG, "");
	}
	
	public boolean setSecondaryServerUser(String user){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EX_SECONDARY_SERVER_USER_TAG, user);
		return editor.commit();
	}
	
	public String getSecondaryExServerUser(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(EX_SECONDARY_SERVER_USER_TAG, "");
	}
	
	public boolean setSecondaryPassword(String password){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EX_SECONDARY_SERVER_PW_TAG, password);
		return editor.commit();
	}
	
	public String getSecondaryExServerPassword(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(EX_SECONDARY_SERVER_PW_TAG, "");
	}
	
	/**
	 * Only the address counts; a stored secondary user or password without an address still gives
	 * false.
	 */
	public boolean isSecondaryExServerSet(){
		return !ModStringUtil.isNullOrEmpty(this.getSecondaryExServerIpAddress()) ;
	}
	
	/**
	 * Writes the same key that setExServerSettings writes from its updateInterval argument.
	 */
	public boolean setExServerUpdateInterval(int minutes){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(EX_SERVER_UPDATE_INTERVAL_TAG, minutes);
		return editor.commit();
	}
	
	/**
	 * The value is in minutes, as the communicators read it, and defaults to 10.
	 */
	public int getExServerUpdateInterval(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(EX_SERVER_UPDATE_INTERVAL_TAG, 10);
	}
	
	/**
	 * Reads through getExServerIpAddress, so it checks the temporary address while save-login is
	 * off and the stored one otherwise.
	 */
	public boolean isExServerSet(){
		return !ModStringUtil.isNullOrEmpty(this.getExServerIpAddress()) ;
	}
	
	public boolean setPrimaryFmvmsAddress(String ip){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIMARY_FMVMS_ADDRESS_TAG, ip);
		return editor.commit();
	}
	
	public String getPrimaryFmvmsAddress(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PRIMARY_FMVMS_ADDRESS_TAG, "");
	}
	
	/**
	 * Stores the address under the secondary FMVMS key read by getSecondaryFmvmsAddress.
	 */
	public boolean setSecondaaryFmvmsAddress(String ip){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SECONDARY_FMVMS_ADDRESS_TAG, ip);
		return editor.commit();
	}
	
	public String getSecondaryFmvmsAddress(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(SECONDARY_FMVMS_ADDRESS_TAG, "");
	}
	
	/**
	 * Stored as an int; getDeltaIpAddress returns 0 when it has never been written.
	 */
	public boolean setDeltaIpAddress(int ip){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DELTA_IP_ADDRESS_TAG, ip);
		return editor.commit();
	}
	
	public int getDeltaIpAddress(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(DELTA_IP_ADDRESS_TAG, 0);
	}
	
	public boolean setDeltaPort(int port){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DELTA_PORT_TAG, port);
		return editor.commit();
	}
	
	public int getDeltaPort(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(DELTA_PORT_TAG, 0);
	}
	
	public boolean setFailoverTimeout(int timeout){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(FAILOVER_TIMEOUT_TAG, timeout);
		return editor.commit();
	}
	
	public int getFailoverTimeout(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 30 when no timeout has been stored.
		return settings.getInt(FAILOVER_TIMEOUT_TAG, 30);
	}
	
	/**
	 * The && operator stops at the first false, so if committing the address fails, the password
	 * and user are left as they are. Unlike removeServerSettings, this leaves the token in place
	 * and notifies no listeners.
	 */
	public boolean removeExServerSettings(){
		return (	setExServerIpAddress("") &&
					setExServerPassword("") &&
					setExServerUser("") );
	}
	
	public boolean setExServerDisplayChannelnumber(boolean isDisplayed){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(EX_SERVER_DISPLAY_CHANNELNUMBERS_TAG, isDisplayed);
		return editor.commit();
	}

	public boolean getExServerDisplayChannelnumber(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Channel numbers are shown by default; only an explicit false hides them.
		return settings.getBoolean(EX_SERVER_DISPLAY_CHANNELNUMBERS_TAG, true);
	}
	
	public boolean setExServerUseSecureConnection(boolean useSecureConnection){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(EX_SERVER_USE_SECURE_CONNECTION_TAG, useSecureConnection);
		return editor.commit();
	}

	public boolean getExServerUseSecureConnection(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// setExServerSaveLogin(false) also sets this back to false.
		return settings.getBoolean(EX_SERVER_USE_SECURE_CONNECTION_TAG, false);
	}
	
	/**
	 * The order of steps depends on the flag, because every credential setter and getter checks
	 * it. When enabling, the flag is committed first, so the setters that follow copy the
	 * temporary values into preferences, and then the temporary fields are set to null. When
	 * disabling, the stored values are read and blanked while the flag is still true, and only
	 * after that is the flag cleared. A JSONException from reading the token stops the call before
	 * any value is cleared.
	 */
	public boolean setExServerSaveLogin(boolean isExServerSaveLogin) throws JSONException {
		boolean isSuccess = true;
		
		if (isExServerSaveLogin) {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(EX_SERVER_SAVE_LOGIN_TAG, isExServerSaveLogin);
			isSuccess = editor.commit();
			
			// A null temporary address, password or user removes that key through putString(null).
			// A null temporary token is skipped by the null check in setExServerToken.
			setExServerIpAddress(this.mTemporaryExServerIpAddress);
			setExServerPassword(this.mTemporaryExServerPw);
			setExServerUser(this.mTemporaryExServerUser);
			setExServerToken(this.mTemporaryExServerToken);
			
			this.mTemporaryExServerUser = null;
			this.mTemporaryExServerPw = null;
			this.mTemporaryExServerIpAddress = null;
			this.mTemporaryExServerToken = null;
			

		} else {
			// These getters still read preferences here, because the flag has not been cleared
			// yet.
			this.mTemporaryExServerUser = getExServerUser();
			this.mTemporaryExServerPw = getExServerPassword();
			this.mTemporaryExServerIpAddress = getExServerIpAddress();
			this.mTemporaryExServerToken = getExServerToken();
			
			setExServerIpAddress("");
			setExServerPassword("");
			setExServerUser("");
			// The flag is still true here, so this stores the text of an empty-JSON token rather
			// than removing the key.
			setExServerToken(new EZTVServerLoginToken(new JSONObject()));
			setExServerUseSecureConnection(false);
			
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(EX_SERVER_SAVE_LOGIN_TAG, isExServerSaveLogin);
			isSuccess = editor.commit();
		}
		
		return isSuccess;
	}
	
	public boolean getExServerSaveLogin(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so on a fresh install credentials are persisted until someone turns
		// the flag off.
		return settings.getBoolean(EX_SERVER_SAVE_LOGIN_TAG, true);
	}
	
	
	/**
	 * Writes only the in-memory fields, whatever the flag says, and ignores isSecureConnection.
	 * With save-login on, the getters do not read these fields, but setExServerSaveLogin(true)
	 * would copy them into preferences.
	 */
	public void setTemporaryExServer(String user, String password, String ipaddress, boolean isSecureConnection){
		this.mTemporaryExServerUser = user;
		this.mTemporaryExServerPw = password;
		this.mTemporaryExServerIpAddress = ipaddress;
	}
	

	public int getPlayerbufferMs(){
		// Returns 400 when no buffer size has been stored.
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PLAYERBUFFER_MS_TAG, 400);
	}
	
	public boolean setPlayerBufferMs(int playerbufferMs){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAYERBUFFER_MS_TAG, playerbufferMs);
		return editor.commit();
	}

	public boolean getShallUseDeviceDecoderIfPossible(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(USE_DEVICE_DECODER_IF_POSSIBLE_TAG, false);		
	}
	
	public boolean setShallUseDeviceDecoderIfPossible(boolean useDeviceDecoderIfPossible){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(USE_DEVICE_DECODER_IF_POSSIBLE_TAG, useDeviceDecoderIfPossible);
		return editor.commit();		
	}
	
	public boolean getShallDisplayMulticastChannels(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// setPlayerProLicense(false) forces this back to false.
		return settings.getBoolean(DISPLAY_MULTICAST_CHANNELS_TAG, false);
	}

	public boolean setShallDisplayMulticastChannels(boolean shallDisplayMulticastChannels){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DISPLAY_MULTICAST_CHANNELS_TAG, shallDisplayMulticastChannels);
		return editor.commit();		
	}
	
	public boolean getDidPresentMulticastDialog(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(DID_PRESENT_MULTICAST_DIALOG_TAG, false);
	}

	public boolean setDidPresentMulticastDialog(boolean didPresentMulticastDialog){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DID_PRESENT_MULTICAST_DIALOG_TAG, didPresentMulticastDialog);
		return editor.commit();				
	}
	
	public boolean getStandaloneMode(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(STANDALONE_OPERATION_MODE_TAG, false);
	}

	public boolean setStandaloneMode(boolean isStandaloneMode){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(STANDALONE_OPERATION_MODE_TAG, isStandaloneMode);
		boolean issuccessfull = editor.commit();
		// Unlike the SAP setters, this notifies listeners only after a successful commit.
		if (issuccessfull) {
			for (OnSharedPreferencesStandaloneModeChange listener : mOnStandaloneModeChange) {
				listener.onSharedPreferencesAdapterStandaloneModeChange(isStandaloneMode);
			}
		}
		return issuccessfull;
	}

	/**
	 * Each channel slot has its own key, for example index 3 gives "userChannel3".
	 */
	private String getUserChannelTag(int index){
		return USER_CHANNEL_TAG+String.valueOf(index);
	}
	
	/**
	 * The default value is a fresh UserChannel(index) serialised to JSON. Any exception while
	 * parsing the stored text is swallowed and the same fresh channel is returned instead, so this
	 * never returns null.
	 */
	public UserChannel getUserChannel(int index){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String savedUserchannel = settings.getString(this.getUserChannelTag(index), new UserChannel(index).toJSON().toString());
		
		try {
			return new UserChannel( new JSONObject(savedUserchannel) );
		} catch (Exception e) {
		}
		
		return new UserChannel(index);
	}
	
	/**
	 * Only slots 0 to 4 are scanned. An enabled slot is read and parsed twice, and the list gets
	 * the object from the second read.
	 */
	public ArrayList<UserChannel> getAllEnabledUserChannels(){
		ArrayList<UserChannel> userChannelList = new ArrayList<UserChannel>(5);
		for (int i = 0; i < 5; i++) {
			if ( getUserChannel(i).isEnabled() ) {
				userChannelList.add(getUserChannel(i));
			}
		}
		
		return userChannelList;
	}
	
	/**
	 * Returns the first disabled slot in index order, or null when all five slots are enabled.
	 */
	public UserChannel getADisabledUserChannel(){
		ArrayList<UserChannel> userChannelList = new ArrayList<UserChannel>(5);
		for (int i = 0; i < 5; i++) {
			UserChannel channel = getUserChannel(i);
			if ( channel.isEnabled() == false) {
				return channel;
			}
		}
		
		return null;
	}
	
	/**
	 * The key comes from userChannel.getIndex() without any range check, so a channel stored with
	 * index 7 is written but never returned by the two scanning methods. Listeners get the enabled
	 * list read back after the commit, whether or not the commit succeeded.
	 */
	public boolean setUserChannel(UserChannel userChannel){
		JSONObject jsonChannel = userChannel.toJSON();
		String tag = getUserChannelTag(userChannel.getIndex());
		
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(tag, jsonChannel.toString());
		boolean issuccessfull = editor.commit();
		
		ArrayList<UserChannel> userchannellists = getAllEnabledUserChannels();
		for (OnSharedPreferencesAdapterUserChannelsChange lsnr : mOnUserChannelsChange) {
			lsnr.onSharedPreferencesAdapterUserChannelsChange(userchannellists);
		}
		
		return issuccessfull;
	}

	public String getNtpServer(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Default host used when no NTP server has been stored.
		return settings.getString(NTP_SERVER_TAG, "time.cloudflare.com");
	}

	public boolean setNtpServer(String ntpServer){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String currentNtpSever = getNtpServer();
		// Returns false both when the value is unchanged and when the commit fails, so callers
		// cannot tell these apart. A null argument throws a NullPointerException from equals().
		if (ntpServer.equals(currentNtpSever)) return false;

		editor.putString(NTP_SERVER_TAG, ntpServer);
		boolean issuccessfull = editor.commit();
		
		if (issuccessfull) {
			for (OnSharedPreferencesNtpServerChange lsnr : mOnNtpServerChange) {
				lsnr.onSharedPreferencesNtpServerChange(ntpServer);
			}
		}
		
		return issuccessfull;
	}

	
	/**
	 * There is no duplicate check, so a listener added twice is called twice per change until
	 * removed twice; ArrayList.remove removes one occurrence per call.
	 */
	public void addOnSharedPreferencesAdapterSapSettingsChange(OnSharedPreferencesAdapterSapSettingsChange lsnr){
		if (mOnSapSettingsChangeListeners == null ) {
			mOnSapSettingsChangeListeners = new ArrayList<OnSharedPreferencesAdapterSapSettingsChange>();
		}
		
		mOnSapSettingsChangeListeners.add(lsnr);
	}
	
	public void removeOnSharedPreferencesAdapterSapSettingsChange(OnSharedPreferencesAdapterSapSettingsChange lsnr){
		if (mOnSapSettingsChangeListeners != null) {
			mOnSapSettingsChangeListeners.remove(lsnr);
		}
	}
	
	/**
	 * Same as the SAP registration: duplicates are allowed and are called once per copy.
	 */
	public void addOnSharedPreferencesAdapterExServerSettingsChange(OnSharedPreferencesAdapterExServerSettingsChange lsnr){
		if (mOnExServerSettingsListeners == null ) {
			mOnExServerSettingsListeners = new ArrayList<OnSharedPreferencesAdapterExServerSettingsChange>();
		}
		
		mOnExServerSettingsListeners.add(lsnr);
	}
	
	public void removeOnSharedPreferencesAdapterExServerSettingsChange(OnSharedPreferencesAdapterExServerSettingsChange lsnr){
		if (mOnExServerSettingsListeners != null) {
			mOnExServerSettingsListeners.remove(lsnr);
		}
	}
	
	/**
	 * Three separate commits whose results are ignored; the primary settings are untouched and no
	 * listener is notified.
	 */
	public void removeSecondaryServerSettings(){
		this.setSecondaryServerUser("");
		this.setSecondaryPassword("");
		this.setSecondaryExServerIpAddress("");
	}
	
	/**
	 * isDynamicChannelsEnabled is always sent as dynamic channels AND pro license, never the raw
	 * dynamic-channel flag.
	 */
	public static interface OnSharedPreferencesAdapterSapSettingsChange {
		void onSapSettingsChange(boolean isDynamicChannelsEnabled, String mulicastAddress, int port);
	}
	
	/**
	 * Receives only the enabled channels among slots 0 to 4, read again after each setUserChannel.
	 */
	public static interface OnSharedPreferencesAdapterUserChannelsChange {
		public void onSharedPreferencesAdapterUserChannelsChange(ArrayList<UserChannel> lists);
	}
	
	public void addOnSharedPreferencesAdapterUserChannelsChange(OnSharedPreferencesAdapterUserChannelsChange lsnr){
		if (mOnUserChannelsChange == null) {
			mOnUserChannelsChange = new ArrayList<SharedPreferencesAdapter.OnSharedPreferencesAdapterUserChannelsChange>();
		}
		
		// indexOf compares with equals(), so registering the same listener again does nothing,
		// unlike the SAP and ex-server add methods.
		if (mOnUserChannelsChange.indexOf(lsnr) < 0) {
			mOnUserChannelsChange.add(lsnr);
		}
	}
	
	public void removeOnSharedPreferencesAdapterUserChannelsChange(OnSharedPreferencesAdapterUserChannelsChange lsnr){
		if (mOnUserChannelsChange != null) {
			mOnUserChannelsChange.remove(lsnr);
		}
	}
	
	public static interface OnSharedPreferencesStandaloneModeChange {
		void onSharedPreferencesAdapterStandaloneModeChange(boolean isStandaloneModeEnabled);
	}
	
	public void addOnSharedPreferencesAdapterStandaloneModeChange(OnSharedPreferencesStandaloneModeChange lsnr){
		if (mOnStandaloneModeChange == null) {
			mOnStandaloneModeChange = new ArrayList<SharedPreferencesAdapter.OnSharedPreferencesStandaloneModeChange>();
		}
		
		// Same duplicate check as the user-channel registration.
		if (mOnStandaloneModeChange.indexOf(lsnr) < 0) {
			mOnStandaloneModeChange.add(lsnr);
		}
	}
	
	public void removeOnSharedPreferencesAdapterStandaloneModeChange(OnSharedPreferencesStandaloneModeChange lsnr){
		if (mOnStandaloneModeChange != null) {
			mOnStandaloneModeChange.remove(lsnr);
		}
	}
	
	public static interface OnSharedPreferencesNtpServerChange {
		public void onSharedPreferencesNtpServerChange(String ntpServer);
	}
	
	public void addOnSharedPreferencesAdapterNtpServerChange(OnSharedPreferencesNtpServerChange lsnr){
		if (mOnNtpServerChange == null) {
			mOnNtpServerChange = new ArrayList<SharedPreferencesAdapter.OnSharedPreferencesNtpServerChange>();
		}
		
		// Duplicate-checked, so setNtpServer calls each distinct listener once.
		if (mOnNtpServerChange.indexOf(lsnr) < 0) {
			mOnNtpServerChange.add(lsnr);
		}
	}
	
	public void removeOnSharedPreferencesNtpServerChange(OnSharedPreferencesNtpServerChange lsnr){
		if (mOnNtpServerChange != null) {
			mOnNtpServerChange.remove(lsnr);
		}
	}
	
}
