/*
 * Process-wide owner of the player's network services. onCreate builds the server manager, report
 * manager, preferences adapter and SNTP runner once, and later work is driven by preference
 * callbacks, connectivity broadcasts and activity resume/pause. Resume and pause go through
 * setApplicationForeground, which registers or drops the connectivity receiver and starts or tears
 * down the SAP announcement listener, server login and SNTP thread. The SAP manager exists only
 * while its gates hold and is closed and nulled otherwise, so the start paths test it for null
 * first. Packet lists from it are cached and passed on to listeners registered here, and a delayed
 * timer task fetches server settings on the main thread to start or restart the emergency receiver
 * thread.
 */
package de.zenlaro.androidstreamplayer;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.EZTVSettings;
import com.dramevex.EZTVCommunicator.enums.ReportActions;
import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;
import com.dramevex.EZTVCommunicator.report.EZTVReport;
import com.dramevex.EZTVCommunicator.util.EZTVEmergencyReceiver;
import com.dramevex.EZTVCommunicator.util.EZTVServerSettingsResponse;
import com.dramevex.sappacketmanager.EZTVSAPPacket;
import com.dramevex.sappacketmanager.EZTVSAPPacketManager;
import com.dramevex.sappacketmanager.EZTVSAPPacketManager.OnSapPacketManagerPacketlistChanged;

import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.LogcatListener;
import de.zenlaro.util.ReportManager;
import de.zenlaro.util.SharedPreferencesAdapter;
import de.zenlaro.util.SntpRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class AndroidStreamPlayerApplication extends Application
        implements SharedPreferencesAdapter.OnSharedPreferencesAdapterSapSettingsChange,
        SharedPreferencesAdapter.OnSharedPreferencesAdapterExServerSettingsChange,
        SharedPreferencesAdapter.OnSharedPreferencesStandaloneModeChange,
        SharedPreferencesAdapter.OnSharedPreferencesNtpServerChange,
        EZTVSAPPacketManager.OnSapPacketManagerPacketlistChanged{

    public final static String TAG = AndroidStreamPlayerApplication.class.getSimpleName();
    
    private SharedPreferencesAdapter mSharedPreferencesAdapter;
    private EZTVSAPPacketManager mSAPPacketManager;
    /**
     * Last known connectivity; setNetworkIsConnected acts only when a report differs from this
     * flag.
     */
    private boolean mNetworkConnected;
    /**
     * Last list delivered by the SAP manager, null until the first callback.
     */
    private ArrayList<EZTVSAPPacket> mPacketSet;
    /**
     * Created on first registration, so it stays null until then and readers check for null.
     */
    private ArrayList<OnSapPacketManagerPacketlistChanged> mSapPacketChangeListeners;
    private ExServerManager mExServerManager;
    private ReportManager mReportManager;
    private SntpRunner mSntpRunner;
    /**
     * Non-null only between startSntpRunner and stopSntpRunner; getNtpTimeOffset and the NTP
     * server change handler treat it as the running flag.
     */
    private Thread mSntpRunnerThread;
    private boolean mApplicationForeground;
    /**
     * Replaced by a new instance each time startEmergencyTask restarts the receiver.
     */
    private EZTVEmergencyReceiver eztvEmergencyReceiver = new EZTVEmergencyReceiver();
    /**
     * Thread running eztvEmergencyReceiver; null until the first successful settings response.
     */
    private Thread emergencyThread;

    /**
     * Registered only while in the foreground; a null active network is treated as disconnected.
     */
    private final BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive in mNetworkConnectivityReceiver");
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null)
            {
                setNetworkIsConnected(networkInfo.isConnectedOrConnecting());
            } else
            {
                setNetworkIsConnected(false);
            }
        }
    };

    /**
     * A Timer runs its tasks on one background thread; each startEmergencyTask call queues another
     * one-shot task, so several calls give several settings fetches.
     */
    private final Timer emergencyWaitTimer = new Timer("Emergency Wait Timer");
    /**
     * The timer task posts to this main-looper handler, so the settings request and
     * emergency-thread handling run on the main thread rather than the timer thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        LogcatListener logcatListener = new LogcatListener(getApplicationContext());
        logcatListener.setLevel(LogcatListener.LogcatLevel.SILENT);

        // The null checks keep these fields from being rebuilt; the server manager has to exist
        // before the ReportManager that receives it.
        if (mExServerManager == null) {
            mExServerManager = new ExServerManager();
        }

        if (mReportManager == null) {
            mReportManager = new ReportManager(mExServerManager);
        }

        Log.d(TAG, "Application onCreate");

        if (mSharedPreferencesAdapter == null) {
            mSharedPreferencesAdapter = new SharedPreferencesAdapter(this);
            mSharedPreferencesAdapter.addOnSharedPreferencesAdapterSapSettingsChange(this);
            mSharedPreferencesAdapter.addOnSharedPreferencesAdapterExServerSettingsChange(this);
            mSharedPreferencesAdapter.addOnSharedPreferencesAdapterStandaloneModeChange(this);
            mSharedPreferencesAdapter.addOnSharedPreferencesAdapterNtpServerChange(this);
        }

        if (mSntpRunner == null){
            // Built with the NTP server stored at startup but not started here; startSntpRunner
            // runs on the first foreground transition, and later server changes arrive through
            // onSharedPreferencesNtpServerChange.
            mSntpRunner = new SntpRunner(mSharedPreferencesAdapter.getNtpServer());
        }

        // Only resume and pause are used. When one activity replaces another, the old one pauses
        // before the new one resumes, so the switch tears the services down and starts them again.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                setApplicationForeground(true);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                setApplicationForeground(false);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Does nothing when no server manager exists; otherwise it sends a report holding a single
     * Logout activity for the current user id and then logs off.
     */
    public void sendLogOut() {
        if (mExServerManager != null) {
            EZTVReport report = new EZTVReport(mExServerManager.getUserId());
            com.dramevex.EZTVCommunicator.report.Activity activity =
                    new com.dramevex.EZTVCommunicator.report.Activity(ReportActions.Logout, ReportAssetTypes.Login, "");
            report.addActivity(activity);
            mExServerManager.sendEZTVReport(report);
            mExServerManager.logOff();
        }
    }

    @Override
    public void onSapSettingsChange(boolean enabled, String address, int port) {
        if (enabled)
        {
            if (mSAPPacketManager == null)
            {
                Log.d(TAG, "Starting SAP Listener");
                InetAddress sapAddress = null;
                try
                {
                    // A failed lookup or constructor call lands in the catch and leaves
                    // mSAPPacketManager null, so the next enable tries creation again.
                    sapAddress = InetAddress.getByName(address);

                    this.mSAPPacketManager = new EZTVSAPPacketManager(this, sapAddress, port);
                    // The listener is attached before listening starts so the first announcement
                    // list already reaches sapPacketManagerPacketlistChanged.
                    this.mSAPPacketManager.addOnSapPacketManagerPacketlistChangedListener(this);
                    this.mSAPPacketManager.startListeningForAnnouncements();
                }
                catch (Exception e)
                {
                   Log.e(TAG, "Failed to start SAP listener", e);
                }
            } else
            {
                Log.d(TAG, "Resume SAP Listener");
                try
                {
                    InetAddress sapAddress = InetAddress.getByName(address);
                    this.mSAPPacketManager.setNetAddressAndPort(sapAddress, port);
                    this.mSAPPacketManager.startListeningForAnnouncements();
                }
                catch (Exception e)
                {
                   Log.e(TAG, "Failed to resume SAP listener", e);
                }
            }
        } else
        {
            if (mSAPPacketManager != null)
            {
                Log.d(TAG, "Stop SAP Listener");
                this.mSAPPacketManager.stopListeningForAnnouncements();
            }
        }
    }

    @Override
    public void onSharedPreferencesAdapterExServerSettingsChange(String user, String password,
                                                                 String ipAddress, String secondaryUser, String secondaryPassword,
                                                                 String secondaryIpAddress,
                                                                 boolean useSecureConnection,
                                                                 int updateInterval, EZTVServerLoginToken eztvServerLoginToken) {
        // The primary account is always set from the new values. The secondary is set only when
        // its address, user and password are all non-empty; a partly filled secondary leaves
        // whatever the manager held before. The emergency-settings fetch is then scheduled.
        if (mExServerManager == null)
        {
            mExServerManager = new ExServerManager();
        }
        mExServerManager.setPrimaryAccount(user, password, ipAddress, useSecureConnection, updateInterval,
                mSharedPreferencesAdapter,eztvServerLoginToken);
        if (!(secondaryIpAddress.isEmpty()) && !(secondaryUser.isEmpty()) && !(secondaryPassword.isEmpty())) {
            mExServerManager.setSecondaryAccount(secondaryUser, secondaryPassword, secondaryIpAddress,
                    useSecureConnection, updateInterval);
        }
        startEmergencyTask();
    }

    @Override
    public void onSharedPreferencesAdapterExServerConfig(boolean hasACM, boolean hasVOD) {
        
    }

    @Override
    public void onSharedPreferencesAdapterExServerProLicense(boolean isProLicensed) {

    }

    /**
     * Removing the server settings logs the user out through sendLogOut.
     */
    @Override
    public void onSharedPreferencesAdapterExServerRemovedSettings() {
        sendLogOut();
    }

    /**
     * A listener already in the list is not added again. It receives the next list change, not the
     * cached mPacketSet.
     */
    public void registerSapPacketChangeListener(OnSapPacketManagerPacketlistChanged listener)
    {
        if (this.mSapPacketChangeListeners == null)
        {
            this.mSapPacketChangeListeners = new ArrayList<EZTVSAPPacketManager.OnSapPacketManagerPacketlistChanged>();
        }

        if (!this.mSapPacketChangeListeners.contains(listener))
        {
            this.mSapPacketChangeListeners.add(listener);
        }
    }

    /**
     * Does nothing before the first registration has created the list.
     */
    public void removeSapPacketChangeListener(OnSapPacketManagerPacketlistChanged listener)
    {
        if (this.mSapPacketChangeListeners != null)
        {
            this.mSapPacketChangeListeners.remove(listener);
        }
    }

    private void startSAPPacketManagerIfNeeded()
    {
        // All four gates must hold: dynamic channels on, pro licence, network up and not
        // standalone. With the network down the method returns without creating anything, and
        // setNetworkIsConnected calls it again once connectivity returns.
        if (mSharedPreferencesAdapter.getEnableDynamicChannels() && mSharedPreferencesAdapter.getPlayerProLicense() && mNetworkConnected && !mSharedPreferencesAdapter.getStandaloneMode())
        {
            if (mSAPPacketManager == null)
            {
                Log.d(TAG, "Starting SAP Listener");
                String multicastAddress = mSharedPreferencesAdapter.getMulticastAddressSapAnnouncements();
                int port = mSharedPreferencesAdapter.getSapAnnouncementPort();
                InetAddress address;
                try {
                    // Address and port come from the stored preferences here, not from callback
                    // arguments.
                    address = InetAddress.getByName(multicastAddress);
                    mSAPPacketManager = new EZTVSAPPacketManager(this, address, port);
                    mSAPPacketManager.addOnSapPacketManagerPacketlistChangedListener(this);
                    mSAPPacketManager.startListeningForAnnouncements();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to start SAP listener", e);
                }
            }
            else
            {
                Log.d(TAG, "Resume SAP Listener");
                // The existing manager is restarted as is, keeping its current address and port.
                mSAPPacketManager.startListeningForAnnouncements();
            }
        }
    }

    /**
     * Acts only on transitions. Losing the network pauses, closes and drops the SAP manager, and
     * regaining it reruns startSAPPacketManagerIfNeeded. For example, after two true reports in a
     * row, the first sets the flag and starts the listener and the second matches the flag and
     * does nothing.
     */
    private void setNetworkIsConnected(boolean isConnected)
    {
        Log.d(TAG, "network state changed to: "+isConnected);
        if (mNetworkConnected && !isConnected)
        {
            mNetworkConnected = false;
            if (mSAPPacketManager != null)
            {
                Log.d(TAG, "Stopping SAP Listener");
                mSAPPacketManager.pauseListeningForAnnouncements();
                mSAPPacketManager.close();
                mSAPPacketManager = null;
            }
        }
        else if (!mNetworkConnected && isConnected)
        {
            mNetworkConnected = true;
            startSAPPacketManagerIfNeeded();
        }
    }

    public void setApplicationForeground(boolean foreground)
    {
        // Connectivity is refreshed first so the start calls below see the current
        // mNetworkConnected; while in the background the receiver is unregistered, so this read is
        // how changes made meanwhile are picked up.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        
        if (networkInfo != null)
        {
            setNetworkIsConnected(networkInfo.isConnectedOrConnecting());
        }
        else
        {
            setNetworkIsConnected(false);
        }
        // Only transitions matter. Foreground to background unregisters the receiver, closes the
        // SAP manager and stops SNTP, and background to foreground registers the receiver and
        // starts SAP, server login and SNTP. Equal old and new values do nothing beyond the
        // connectivity refresh. Unregistering depends on the receiver having been registered by
        // the opposite transition earlier.
        if (mApplicationForeground && !foreground)
        {
            //unregister from broadcasts regarding network connectivity
            unregisterReceiver(mNetworkConnectivityReceiver);
            if (mSAPPacketManager != null)
            {
                Log.d(TAG, "Stopping SAP Listener");
                mSAPPacketManager.pauseListeningForAnnouncements();
                // As in the network-loss path the closed manager is set to null, so a later
                // start builds a new one.
                mSAPPacketManager.close();
                mSAPPacketManager = null;
            }

            stopSntpRunner();

        }
        else if (!mApplicationForeground && foreground)
        {
            //register as broadcast receiver for connectivity
            IntentFilter intent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkConnectivityReceiver, intent);

            //resume or start SAP listener
            startSAPPacketManagerIfNeeded();
            startExServerManagerIfNeeded();
            startSntpRunner();

        }

        // Stored last so the comparisons above see the previous state.
        mApplicationForeground = foreground;

    }
    /**
     * The primary login is set up only when the server is configured, the network is up, the
     * manager has no primary account and standalone mode is off. A token that exists but is
     * invalid returns from the whole method, skipping the secondary account and the emergency
     * task. A token that fails to parse is logged and treated as null, so setup continues without
     * one.
     */
    private void startExServerManagerIfNeeded()
    {
        if (mSharedPreferencesAdapter.isExServerSet() && mNetworkConnected)
        {
            if (!mExServerManager.primaryEZTVIsSet() && !mSharedPreferencesAdapter.getStandaloneMode()) {
                String user = mSharedPreferencesAdapter.getExServerUser();
                String password = mSharedPreferencesAdapter.getExServerPassword();
                String address = mSharedPreferencesAdapter.getExServerIpAddress();
                EZTVServerLoginToken eztvServerLoginToken = null;
                try
                {
                    eztvServerLoginToken = mSharedPreferencesAdapter.getExServerToken();
                }
                catch (JSONException e)
                {
                    Log.e(TAG, " "+e.getMessage());
                }

                if (eztvServerLoginToken != null && !eztvServerLoginToken.isValid()) return;


                boolean useSecureConnection = mSharedPreferencesAdapter.getExServerUseSecureConnection();
                int updateInterval = mSharedPreferencesAdapter.getExServerUpdateInterval();
                mExServerManager.setPrimaryAccount(user, password, address, useSecureConnection, updateInterval,
                        mSharedPreferencesAdapter,eztvServerLoginToken);
            }
        }

        if (mSharedPreferencesAdapter.isSecondaryExServerSet() && mNetworkConnected)
        {
            if (!mExServerManager.secondaryEZTVIsSet()) {
                String secondaryUser = mSharedPreferencesAdapter.getSecondaryExServerUser();
                String secondaryPassword = mSharedPreferencesAdapter.getSecondaryExServerPassword();
                String secondaryAddress = mSharedPreferencesAdapter.getSecondaryExServerIpAddress();
                // The secondary account reuses the primary's secure-connection and update-interval
                // preferences.
                boolean secondaryUseSecureConnection = mSharedPreferencesAdapter.getExServerUseSecureConnection();
                int secondaryUpdateInterval = mSharedPreferencesAdapter.getExServerUpdateInterval();
                mExServerManager.setSecondaryAccount(secondaryUser, secondaryPassword, secondaryAddress, secondaryUseSecureConnection, secondaryUpdateInterval);
            }
        }

        // Scheduled even when neither account was set up in this call.
        startEmergencyTask();
    }

    /**
     * Queues a one-shot task five seconds later that only posts to the main handler, which
     * requests the server settings. On a response without an error, the receiver is restarted when
     * no thread exists, the thread has ended, the listener port is zero or less, the IP is null,
     * or IP or port differ from the receiver's. Returning false from the Handler callback lets the
     * Handler's own handleMessage run as well.
     */
    private void startEmergencyTask(){
        emergencyWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    mExServerManager.getSettings(new Handler(msg -> {
                        EZTVServerSettingsResponse eztvServerSettingsResponse = (EZTVServerSettingsResponse) msg.obj;
                        if (eztvServerSettingsResponse.getEZTVErrorException() == null) {
                            EZTVSettings eztvSettings = eztvServerSettingsResponse.getEztvSettings();
                            // restart the emergency receiver unless it is running with the current listener settings
                            if (emergencyThread == null ||
                                    (!emergencyThread.isAlive()) ||
                                    eztvSettings.getePListenerPort() <= 0 ||
                                    eztvSettings.getePListenerIP() == null ||
                                    !eztvEmergencyReceiver.getIp().equals(eztvSettings.getePListenerIP()) ||
                                    eztvEmergencyReceiver.getPort() != eztvSettings.getePListenerPort()) {

                                if (emergencyThread != null && emergencyThread.isAlive())
                                    eztvEmergencyReceiver.stopReceiver();
                                // The new receiver is built from the previous instance, and the
                                // field is replaced before the thread starts, so
                                // getEztvEmergencyReceiver returns the one being run.
                                eztvEmergencyReceiver = new EZTVEmergencyReceiver(eztvEmergencyReceiver);
                                eztvEmergencyReceiver.setIp(eztvSettings.getePListenerIP());
                                eztvEmergencyReceiver.setPort(eztvSettings.getePListenerPort());
                                emergencyThread = new Thread(eztvEmergencyReceiver);
                                emergencyThread.start();
                            }
                        }
                        return false;
                    }));
                });
            }
        }, 5000);
    }


    /**
     * Each call starts a new thread on the same runner object; starts and stops alternate because
     * setApplicationForeground calls them only on opposite transitions.
     */
    private void startSntpRunner()
    {
        mSntpRunnerThread = new Thread(mSntpRunner);
        mSntpRunnerThread.start();
    }

    /**
     * Clearing the reference makes getNtpTimeOffset return zero and the NTP server change handler
     * do nothing until the next start.
     */
    private void stopSntpRunner()
    {
        if (mSntpRunnerThread != null)
        {
            mSntpRunner.stop();
            mSntpRunnerThread.interrupt();
            mSntpRunnerThread = null;
        }
    }

    /**
     * Returns zero unless the SNTP thread is alive; for example, while in the background the
     * thread is null and the result is 0.
     */
    public long getNtpTimeOffset()
    {
        long timeOffset = 0;
        if (mSntpRunnerThread != null && mSntpRunnerThread.isAlive())
        {
            timeOffset = mSntpRunner.getOffsetMs();
        }
        return timeOffset;
    }

    @Override
    public void sapPacketManagerPacketlistChanged(ArrayList<EZTVSAPPacket> sapAnnouncementList) {

        // Replaces the cached list with the new reference and hands it to each registered listener
        // in registration order, on the thread that delivered the callback.
        mPacketSet = sapAnnouncementList;
        if (mSapPacketChangeListeners != null)
        {
            for (OnSapPacketManagerPacketlistChanged listener : mSapPacketChangeListeners)
            {
                listener.sapPacketManagerPacketlistChanged(mPacketSet);
            }
        }


    }

    @Override
    public void onSharedPreferencesAdapterStandaloneModeChange(boolean standAlone) {

        if (standAlone)
        {
            // Standalone mode - logoff and disable listener
            if (mExServerManager != null)
            {
                mExServerManager.logOff();
            }

            if (this.mSAPPacketManager != null)
            {
                // Closed and set to null; leaving standalone mode later builds a new manager
                // in startSAPPacketManagerIfNeeded.
                mSAPPacketManager.close();
                mSAPPacketManager = null;
            }
        }
        else
        {
            startExServerManagerIfNeeded();
            startSAPPacketManagerIfNeeded();
        }

    }

    @Override
    public void onSharedPreferencesNtpServerChange(String server) {
        // Only acts while the SNTP thread exists; otherwise the new server does not reach the
        // runner here.
        if (mSntpRunner != null && mSntpRunnerThread != null)
        {
            mSntpRunner.updateNtpServer(server, success -> {
                // The toast is posted to a main-looper handler, so it is shown on the main thread
                // whatever thread reports the result; an empty server string picks the disabling
                // message.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (server.length() > 0) {
                        Toast.makeText(getApplicationContext(), "New NTP Server Sync " + (!success ? "failed" : "succeeded"), Toast.LENGTH_SHORT).show();
                    }

                    else {
                        Toast.makeText(getApplicationContext(), "Disabling NTP Server " + (!success ? "failed" : "succeeded"), Toast.LENGTH_SHORT).show();

                    }

                });
            });

            mSntpRunnerThread.interrupt();
        }

    }

    public ExServerManager getExServerManager()
    {
        return mExServerManager;
    }

    /**
     * Returns the current instance; startEmergencyTask replaces it, so an older reference held by
     * a caller may be a stopped receiver.
     */
    public EZTVEmergencyReceiver getEztvEmergencyReceiver() {
        return eztvEmergencyReceiver;
    }

    public ReportManager getReportManager()
    {
        return mReportManager;
    }

    /**
     * Null until the first announcement list arrives; returns the cached list itself.
     */
    public ArrayList<EZTVSAPPacket> getSAPPacketSet()
    {
        return mPacketSet;
    }

    /**
     * Null while the listener is torn down by network loss, background or standalone mode, or
     * after a failed start.
     */
    public EZTVSAPPacketManager getSapPacketManager()
    {
        return mSAPPacketManager;
    }

    public SharedPreferencesAdapter getSharedPreferencesAdapter()
    {
        return mSharedPreferencesAdapter;
    }
}
