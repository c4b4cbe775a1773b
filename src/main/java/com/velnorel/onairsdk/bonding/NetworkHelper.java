/*
 * Tracks three network slots (Ethernet, WiFi, mobile) and the IPv4 address currently held by each,
 * and tells a listener when the set of addresses may have changed. setNetworks marks each slot
 * supported and available from ConnectivityManager's network list. getIps then walks the local
 * interfaces, writes each address into a slot chosen by interface name, and commits a snapshot of
 * the slots that are supported, available and have an address. Both a system onAvailable callback
 * (registered through network requests in initialize) and onConnectivityChanged run this scan,
 * then address sequence and pass the new address list to the listener.
 */
package com.velnorel.onairsdk.bonding;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnorel.onairsdk.events.ZixiLogEvents;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

public class NetworkHelper {

    public interface INetworkHelperEvents
    {
        void onNetworkChanged(String []newIps);
    }


    /**
     * Forwards ConnectivityManager callbacks to the helper through a weak reference, so the
     * registered callback does not keep the helper alive; only onAvailable triggers a rescan.
     */
    private static class NetworkHandler extends ConnectivityManager.NetworkCallback {


        private WeakReference<NetworkHelper> mNetHelper;

        public NetworkHandler(NetworkHelper helper) {
            super ();
            mNetHelper = new WeakReference<NetworkHelper>(helper);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if ( mNetHelper != null && mNetHelper.get() != null ) {
                mNetHelper.get().onNetworkAvailable(network);
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // Losing or losing a network leaves the stored slots unchanged; they are updated only
            // on the next onAvailable or onConnectivityChanged.
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }


    }
    
    private static final String TAG = "NetworkHelper";


    /**
     * One slot per internal type. supported means the type has been seen, available means it was
     * connected or connecting at the last scan, and currIp holds the last IPv4 address recorded
     * for an interface mapped to it.
     */
    private static class InternalNetworkInfo {
        
        public InternalNetworkInfo(int type) {
            this(type,false,false);
        }
        
        public InternalNetworkInfo(int type,boolean supported, boolean available) {
            this.supported = supported;
            this.available = available;
            this.type = type;
        }
        
        boolean supported;
        boolean available;
        int type;
        String currIp;

        @Override
        public String toString() {
            return NetworkHelper.getInternalNameByType(type)+ " - " + (currIp!=null?currIp : " - no ip");
        }
    }

    /**
     * Holds the slot array indexed by type constant, plus the published snapshot mLast; mLast is
     * swapped and read under mLock, while the slot array is read and written without locking.
     */
    private static class RuntimeHolder
    {


        public RuntimeHolder() {
            mInternalNetworkInfo = new InternalNetworkInfo[NETWORK_TYPES];
            for ( int i = 0 ; i < NETWORK_TYPES ; i ++ )
            {
                // Slot i is created with type i, so index and type match unless initialized()
                // replaces the array.
                mInternalNetworkInfo[i]= new InternalNetworkInfo(i);
            }
        }

        private Object mLock = new Object();

        InternalNetworkInfo[] mLast;
        ArrayList<InternalNetworkInfo> mNowActive;
        InternalNetworkInfo[] mInternalNetworkInfo;

        public void initialized(InternalNetworkInfo[] networkinfo)
        {
            mInternalNetworkInfo = networkinfo;
        }

        public InternalNetworkInfo[] getActive() {
            synchronized (mLock) {
                return mLast;
            }
        }

        public boolean isSupported(int type)
        {
            return mInternalNetworkInfo[type].supported;
        }

        public boolean isAvailable(int type)
        {
            return mInternalNetworkInfo[type].available;
        }

        public void setAvailable(int type,boolean av)
        {
            mInternalNetworkInfo[type].available = av;
        }

        public void setSupported(int type,boolean sup)
        {
            mInternalNetworkInfo[type].supported = sup;
        }

        /**
         * Chooses a slot by interface name prefix: "eth0" maps to Ethernet and "wlan0" to WiFi;
         * any other name, for example "rmnet0", maps to 2, the mobile slot, except tunnel ("tun")
         * and peer-to-peer ("p2p") names, which return -1.
         */
        private static int androidNetTypeToInfern(String name) {
            if ( name.startsWith("eth")) {
                return NETWORK_TYPE_ETHERNET;
            }
            if ( name.startsWith("wlan")) {
                return NETWORK_TYPE_WIFI;
            }
            if ( name.startsWith("tun") || name.startsWith("p2p")) {
                return -1;
            }
            return 2;
        }
        
        public void setIp(NetworkInterface networkInterface,String ip) {
            int internalInternalType = androidNetTypeToInfern(networkInterface.getName());
            if ( internalInternalType != -1 ) {
                setIp(internalInternalType, ip);
            }
        }

        public void removeNet(NetworkInterface networkInterface) {
            int internalInternalType = androidNetTypeToInfern(networkInterface.getName());
            if ( internalInternalType != -1 ) {
                if ( mInternalNetworkInfo[internalInternalType]!= null && mInternalNetworkInfo[internalInternalType].supported) {
                    mInternalNetworkInfo[internalInternalType].available = false;
                    mInternalNetworkInfo[internalInternalType].currIp = null;
                    Log.e(TAG, "network " + NetworkHelper.getInternalNameByType(internalInternalType) + " marked unused");
                }
            }
        }

        /**
         * Records the address and marks the slot supported if it was not, but leaves availability
         * alone; an address reaches the snapshot only if setNetworks has marked that type
         * available.
         */
        public void setIp(int type,String ip)
        {
            mInternalNetworkInfo[type].currIp = new String(ip);
            if ( mInternalNetworkInfo[type] != null && !mInternalNetworkInfo[type].supported ) {
                mInternalNetworkInfo[type].supported = true;
                Log.e(TAG, "network " + NetworkHelper.getInternalNameByType(type) + " marked as unsupported, got ip");
            }
        }

        public String getIp(int type) {
            return mInternalNetworkInfo[type].supported ? mInternalNetworkInfo[type].currIp : null;
        }

        /**
         * Linear scan that returns the type of the first slot whose address equals ip; it returns
         * -1 when nothing matches, including when ip is null.
         */
        public int getTypeByIp(String ip)
        {
            int retVal = -1;
            if ( mInternalNetworkInfo != null )
            {
                for ( int i = 0 ; i < mInternalNetworkInfo.length ; i++ )
                {
                    if ( mInternalNetworkInfo[i].currIp != null )
                    {
                       if ( mInternalNetworkInfo[i].currIp.equals(ip) )
                       {
                           retVal = mInternalNetworkInfo[i].type;
                           break;
                       }
                    }
                }
            }
            return retVal;
        }

        /**
         * Callers pass the slot type as the index; bitrate is always -1 here.
         */
        public static NetworkDescription descriptionFromInfo(int index, InternalNetworkInfo rt)
        {
            NetworkDescription retVal = new NetworkDescription(index);
            retVal.type = rt.type;
            retVal.bitrate = -1;
            retVal.ip = rt.currIp;
            return retVal;
        }

        /**
         * Filters the committed snapshot again by current availability, so a type that a later
         * setNetworks marked unavailable is dropped before the next commit. It returns null when
         * the snapshot is null or empty, but can return an empty array when every entry is
         * filtered out.
         */
        public NetworkDescription[] getActiveDescription()
        {
            InternalNetworkInfo[] activeNetworks = getActive();

            if ( activeNetworks != null && activeNetworks.length > 0 )
            {
                ArrayList<NetworkDescription> netList = new ArrayList<NetworkDescription>();
                for ( int i = 0 ; i < activeNetworks.length ; i++)
                {
                    int type = activeNetworks[i].type;
                    if ( isAvailable(type) && activeNetworks[i] != null)
                    {
                        netList.add(descriptionFromInfo(type,activeNetworks[i]));
                    }
                }
                NetworkDescription[] retVal = new NetworkDescription[netList.size()];
                netList.toArray(retVal);
                return retVal;
            }
            return null;
        }

        /**
         * Rebuilds the snapshot from slots that are supported, available and have an address,
         * copying each into a new object so that later slot updates do not change what was
         * published. Example: WiFi supported, available and holding an address, with mobile
         * supported but unavailable, gives an mLast of one WiFi entry.
         */
        public void commitIpChanges() {
            if ( mNowActive != null ) {
                mNowActive.clear();
            }
            else
            {
                mNowActive = new ArrayList<InternalNetworkInfo>();
            }


            for (int i = 0 ; i < NETWORK_TYPES ; i ++ )
            {
                if ( !mInternalNetworkInfo[i].supported)
                {
                    continue;
                }
                if ( !mInternalNetworkInfo[i].available ) {
                    continue;
                }

                if ( mInternalNetworkInfo[i].currIp == null)
                {
                    continue;
                }
                mNowActive.add(new InternalNetworkInfo(i,true,true));
                mNowActive.get(mNowActive.size()-1).currIp = mInternalNetworkInfo[i].currIp;
            }
            // The whole new array is assigned under the lock, so getActive never sees a
            // half-filled snapshot.
            synchronized (mLock) {
                mLast = new InternalNetworkInfo[mNowActive.size()];
                for (int i = 0 ; i < mNowActive.size(); i ++ ) {
                    mLast[i] = mNowActive.get(i);
                }
            }
            printIntern();
        }



        private void printIntern() {
            StringBuilder output = new StringBuilder();

            if ( mLast == null ) {
                output.append( "Have nothing");
            }
            else
            {
                output.append("Have " + mLast.length + " ips");
                for (int i = 0 ; i < mLast.length ; i++ )
                {
                    output.append("\t" + mLast[i].toString());
                }
            }
        }
    }

    /**
     * These constants index the slot array; NETWORK_TYPES is its length, and mobile is the last
     * index.
     */
    private static final int NETWORK_TYPE_ETHERNET    = 0;
    private static final int NETWORK_TYPE_WIFI        = 1;
    private static final int NETWORK_TYPE_MOBILE      = 2;
    private static final int NETWORK_TYPES = 3;



    private WeakReference<Context> mContext;
    private NetworkRequest mCellRequest;
    private NetworkRequest mWifiRequest;
    private NetworkHandler mHandler;
    private NetworkHandler mCellHandler;
    private final WeakReference<INetworkHelperEvents> mEventsHandler;
    /**
     * Set when no usable SIM is found; it keeps the mobile slot unsupported and skips the cellular
     * network request.
     */
    private boolean mForceNoCell;



    private WeakReference<ZixiLogEvents> mLogEvents;

    private void logMessage(int level,String msg)
    {
        if ( mLogEvents != null && mLogEvents.get() != null )
        {
            mLogEvents.get().logMessage(level,TAG,msg);
        }
    }

    // Private ctor
    private NetworkHelper(Context context,INetworkHelperEvents networkHandler) {
        mContext = new WeakReference<>(context);
        mHandler = new NetworkHandler(this);
        mEventsHandler =new WeakReference<>(networkHandler);
        mRuntimeHolder = new RuntimeHolder();
    }

    private RuntimeHolder mRuntimeHolder;

    public int getTypeByIp(String ip) {
        return mRuntimeHolder!=null?mRuntimeHolder.getTypeByIp(ip) : -1 ;
    }




    /**
     * Rescans the slots and then calls getIps, which also commits a new snapshot, before the
     * listener gets the address list.
     */
    private void onNetworkAvailable(Network network) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            ConnectivityManager connectionManager;
            connectionManager = (ConnectivityManager) mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectionManager != null) {

                if (connectionManager.getNetworkInfo(network) != null) {
                    logMessage(Log.INFO,"onNetworkAvailable " +connectionManager.getNetworkInfo(network).toString());
                }
                setNetworks(connectionManager);
                // any network up, check for ip changes
                INetworkHelperEvents events = mEventsHandler != null ? mEventsHandler.get() : null;
                if ( events != null ) {
                    events.onNetworkChanged(getIps());
                }
            }
        }
    }
    /**
     * Returns null when initialize fails (the context is gone or there is no ConnectivityManager),
     * after clearing the listener reference so the discarded helper cannot notify it.
     */
    public static NetworkHelper create(Context context,INetworkHelperEvents networkHandler) {
        NetworkHelper retVal = new NetworkHelper (context,networkHandler);
        if ( !retVal.initialize()) {
            retVal.mEventsHandler.clear();
            retVal = null;
        }
        return retVal;
    }


    public boolean haveWifi() {
        return mRuntimeHolder.isSupported(NETWORK_TYPE_WIFI);
    }

    public boolean connectedToWifi() {
        return mRuntimeHolder.isAvailable(NETWORK_TYPE_WIFI);
    }

    public boolean haveEthernet() {
        return mRuntimeHolder.isSupported(NETWORK_TYPE_ETHERNET);
    }

    public boolean connectedToEthernet() {
        return mRuntimeHolder.isAvailable(NETWORK_TYPE_ETHERNET);
    }

    public boolean haveCell() {
        return mRuntimeHolder.isSupported(NETWORK_TYPE_MOBILE);
    }

    public boolean connectedToCell() {
        return mRuntimeHolder.isAvailable(NETWORK_TYPE_MOBILE);
    }

    public void terminate() {
        Context context = mContext != null?mContext.get():null;
        if ( context != null ) {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectionManager.unregisterNetworkCallback(mHandler);
            if ( mCellHandler != null ) {
                connectionManager.unregisterNetworkCallback(mCellHandler);
                mCellHandler = null;
            }
            mWifiRequest = null;
            mCellRequest = null;
        }

        if ( mEventsHandler != null ) {
            mEventsHandler.clear();
        }

    }

    /**
     * Treats a missing TelephonyManager, or an absent or unknown SIM state, as no cellular
     * support; every other SIM state counts as support.
     */
    private boolean haveCellSupport() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.get().getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager == null )
        {
            return false;
        }
        int simState = telephonyManager.getSimState();
        if ( simState == TelephonyManager.SIM_STATE_ABSENT  || simState == TelephonyManager.SIM_STATE_UNKNOWN ) {
            return false;
        }
        return true;
    }

    private boolean initialize() {
        boolean retVal = false;
        Context context = mContext != null?mContext.get():null;
        if ( context != null ) {
            // Must be decided before setNetworks, which reads it for mobile networks.
            mForceNoCell = !haveCellSupport();

            ConnectivityManager connectionManager;
            connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( connectionManager != null ) {
                // The initial scan runs before the requests are registered, so the slots are
                // filled before any callback arrives.
                setNetworks(connectionManager);
                if ( !mForceNoCell ) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    mCellRequest = builder.build();
                    // Asks the system for a cellular network with internet capability, reported
                    // through mCellHandler; it stays registered until terminate unregisters that
                    // handler.
                    mCellHandler = new NetworkHandler(this);
                    connectionManager.requestNetwork(mCellRequest, mCellHandler);
                }
                else
                {
                    mCellRequest = null;
                }

                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                mWifiRequest = builder.build();

                connectionManager.requestNetwork(mWifiRequest, mHandler);


                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Every setNetworks sets this; getNetworkDescriptions returns the caller's array unchanged
     * only while it is false.
     */
    private boolean mChangedSinceLastPoll = true;
    /**
     * The number of networks in the last scan whose type slot was available afterwards.
     */
    private int mNowActive = 0 ;
    /**
     * Updates slots only for types present in getAllNetworks; a type missing from the list keeps
     * its earlier supported value and is marked unavailable. The counter counts networks, not types, so two
     * connected WiFi networks add 2.
     */
    private void setNetworks(ConnectivityManager connectivityManager) {

        Network []networks = connectivityManager.getAllNetworks();
        for ( int t = 0 ; t < NETWORK_TYPES ; t ++ ) {
            mRuntimeHolder.setAvailable(t,false);
        }
        int counter = 0;
        for ( int i = 0 ; i < networks.length ; i ++ ) {
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(networks[i]);
            if ( netInfo == null ) {
                continue;
            }
            int type = androidToInternalType(netInfo.getType());
            // With no usable SIM, a mobile network forces its slot off. Other types are always
            // marked supported. Mobile with a SIM takes its availability from
            // isConnectedOrConnecting.
            if ( type == NETWORK_TYPE_MOBILE && mForceNoCell )
            {
                mRuntimeHolder.setAvailable(NETWORK_TYPE_MOBILE,false);
                mRuntimeHolder.setSupported(NETWORK_TYPE_MOBILE,false);
            }
            else if ( type != NETWORK_TYPE_MOBILE )
            {
                mRuntimeHolder.setSupported(type,true);
                mRuntimeHolder.setAvailable(type,netInfo.isConnectedOrConnecting());
            }
            else if ( type== NETWORK_TYPE_MOBILE && !mForceNoCell )
            {
                mRuntimeHolder.setAvailable(type,netInfo.isConnectedOrConnecting());
                mRuntimeHolder.setSupported(NETWORK_TYPE_MOBILE,true);
            }

            // Checked on the slot after the update, so a mobile network never counts while
            // mForceNoCell is set.
            if ( mRuntimeHolder.isAvailable(type) )
            {
                counter ++;
            }
        }

        mChangedSinceLastPoll = true;
        mNowActive = counter;
    }

    public NetworkDescription[] getNetworkDescriptions(NetworkDescription[] in) {
        if(!mChangedSinceLastPoll) {
            return in;
        }

        return mRuntimeHolder.getActiveDescription();

    }

    /**
     * Collects every non-loopback IPv4 address and writes each into its slot; a later address for
     * the same slot replaces an earlier one, and a stale address is not cleared here. A
     * SocketException ends the walk, but whatever was already collected is still committed.
     * Returns null when nothing was found.
     */
    public String[] getIps() {
        ArrayList<String> ipList = new ArrayList<String>();
        try {

            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        if ( addr instanceof Inet4Address ) {
                            ipList.add(addr.getHostAddress());
                            mRuntimeHolder.setIp(intf,addr.getHostAddress());
                        }
                    }
                }
            }
        }
        catch(SocketException ignore)

        {


        }

        // Commits on every call, so the snapshot combines the addresses found now with
        // availability from the last setNetworks.
        mRuntimeHolder.commitIpChanges();

        String [] retVal = null;
        if ( ipList.size() > 0 ) {
            retVal = new String[ipList.size()];
            ipList.toArray(retVal);
        }

        return retVal;
    }

    /**
     * Runs the same rescan and notification as onNetworkAvailable; the intent's contents are not
     * read.
     */
    public void onConnectivityChanged(Intent intent) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if ( mContext != null && mContext.get()!= null ) {
                ConnectivityManager connectionManager = (ConnectivityManager) mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                setNetworks(connectionManager);
                INetworkHelperEvents events = mEventsHandler != null ? mEventsHandler.get() : null;
                if ( events != null ) {
                    events.onNetworkChanged(getIps());
                }
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("NetworkHelper: (").append(0).append("/").append(0).append(")\n\t");
        for (int i = 0 ; i < NETWORK_TYPES ; i ++ ) {
            buf.append(getInternalNameByType(i));
            if ( mRuntimeHolder.isSupported(i) ) {
                buf.append(" Supported [").append(mRuntimeHolder.isAvailable(i) ? "Active]" : "Inactive]");
            }
            else {
                buf.append(" Unsupported");
            }
            // A separator goes after every type except mobile, the last index, so the string has
            // no trailing tab.
            if ( i != NETWORK_TYPE_MOBILE ) {
                buf.append("\n\t");
            }
        }
        return buf.toString();
    }

    /**
     * Maps the legacy ConnectivityManager type constants; any other type, such as TYPE_VPN or
     * TYPE_BLUETOOTH, falls back to the mobile slot.
     */
    private static int androidToInternalType(int t) {
        if ( t == ConnectivityManager.TYPE_MOBILE ) {
            return NETWORK_TYPE_MOBILE;
        }
        if ( t == ConnectivityManager.TYPE_ETHERNET ) {
            return NETWORK_TYPE_ETHERNET;
        }
        if ( t == ConnectivityManager.TYPE_WIFI ) {
            return NETWORK_TYPE_WIFI;
        }
        return NETWORK_TYPE_MOBILE;



    }


    static String getInternalNameByType(int idx) {
        if ( idx == NETWORK_TYPE_MOBILE ) {
            return "Mobile";
        }
        if ( idx == NETWORK_TYPE_ETHERNET ) {
            return "Ethernet";
        }
        if ( idx == NETWORK_TYPE_WIFI ) {
            return "WiFi";
        }
        return "Unknown";
    }
}
