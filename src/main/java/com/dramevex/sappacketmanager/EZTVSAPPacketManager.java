package com.dramevex.sappacketmanager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Listens for SAP announcements (RFC 2974) on a port, joining the group where the address is a
 * multicast one, and keeps the list of announced sessions: an announcement adds its session or
 * refreshes its time, a deletion removes it, and a session not announced for an hour is dropped.
 * Listeners get a fresh copy of the list on the main thread after each change.
 */
public class EZTVSAPPacketManager {

    public static final String TAG = EZTVSAPPacketManager.class.getSimpleName();

    public interface OnSapPacketManagerPacketlistChanged {
        void sapPacketManagerPacketlistChanged(ArrayList<EZTVSAPPacket> sapAnnouncementList);
    }

    /**
     * RFC 2974: a session is timed out after ten announcement intervals or one hour, whichever is
     * longer.
     */
    private static final long SESSION_TIMEOUT_MS = 60 * 60 * 1000;
    private static final int RECEIVE_TIMEOUT_MS = 10 * 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final WifiManager.MulticastLock mMulticastLock;
    private final ArrayList<OnSapPacketManagerPacketlistChanged> mListeners = new ArrayList<>();
    /**
     * Sessions by originating source and message id hash.
     */
    private final LinkedHashMap<String, EZTVSAPPacket> mPackets = new LinkedHashMap<>();
    private InetAddress mAddress;
    private int mPort;
    private volatile Thread mListenerThread;
    private volatile MulticastSocket mSocket;

    public EZTVSAPPacketManager(Context context, InetAddress address, int port) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifiManager.createMulticastLock(TAG);
        mMulticastLock.setReferenceCounted(false);
        mAddress = address;
        mPort = port;
    }

    public void addOnSapPacketManagerPacketlistChangedListener(OnSapPacketManagerPacketlistChanged listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Starts listening unless it already does; also after pause, stop and close.
     */
    public synchronized void startListeningForAnnouncements() {
        if (mListenerThread != null) {
            return;
        }
        if (mAddress.isMulticastAddress()) {
            mMulticastLock.acquire();
        }
        mListenerThread = new Thread(this::listen, TAG);
        mListenerThread.start();
    }

    /**
     * Stops listening and keeps the list.
     */
    public synchronized void pauseListeningForAnnouncements() {
        mListenerThread = null;
        MulticastSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
        mMulticastLock.release();
    }

    /**
     * Stops listening and empties the list.
     */
    public synchronized void stopListeningForAnnouncements() {
        pauseListeningForAnnouncements();
        synchronized (mPackets) {
            if (!mPackets.isEmpty()) {
                mPackets.clear();
                notifyListeners();
            }
        }
    }

    /**
     * Stops listening and empties the list; start listens again.
     */
    public void close() {
        stopListeningForAnnouncements();
    }

    /**
     * Takes a new group or port; the sessions of the old one are dropped and a running listener
     * stops, to be started again.
     */
    public synchronized void setNetAddressAndPort(InetAddress address, int port) {
        if (!address.equals(mAddress) || port != mPort) {
            stopListeningForAnnouncements();
            mAddress = address;
            mPort = port;
        }
    }

    private void listen() {
        Thread thread = Thread.currentThread();
        InetAddress address;
        int port;
        synchronized (this) {
            address = mAddress;
            port = mPort;
        }
        try (MulticastSocket socket = new MulticastSocket(port)) {
            mSocket = socket;
            if (address.isMulticastAddress()) {
                socket.joinGroup(new InetSocketAddress(address, port), null);
            }
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            byte[] buffer = new byte[65535];
            while (mListenerThread == thread) {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(datagram);
                    handlePacket(Arrays.copyOf(datagram.getData(), datagram.getLength()));
                } catch (SocketTimeoutException e) {
                    // no packet: only age the sessions
                }
                removeAgedPackets();
            }
        } catch (IOException e) {
            synchronized (this) {
                if (mListenerThread == thread) {
                    Log.e(TAG, "SAP listener on " + address + ":" + port + " failed", e);
                    mListenerThread = null;
                    mMulticastLock.release();
                }
            }
        }
    }

    private void handlePacket(byte[] data) {
        EZTVSAPPacket packet;
        try {
            packet = new EZTVSAPPacket(data);
        } catch (EZTVSAPPacket.SAPPacketCreationException e) {
            Log.d(TAG, "Ignored SAP packet: " + e.getMessage());
            return;
        }
        String key = packet.getSourceAddress() + "/" + packet.getSapId();
        synchronized (mPackets) {
            EZTVSAPPacket known = mPackets.get(key);
            if (packet.getMessageType() == EZTVSAPPacket.MESSAGE_TYPE_DELETION) {
                if (known != null) {
                    mPackets.remove(key);
                    notifyListeners();
                }
            } else if (known != null) {
                known.setAnnouncementTime(packet.getAnnouncementTime());
            } else {
                mPackets.put(key, packet);
                notifyListeners();
            }
        }
    }

    private void removeAgedPackets() {
        long oldest = System.currentTimeMillis() - SESSION_TIMEOUT_MS;
        synchronized (mPackets) {
            boolean removed = false;
            for (Iterator<EZTVSAPPacket> it = mPackets.values().iterator(); it.hasNext(); ) {
                if (it.next().getAnnouncementTime() < oldest) {
                    it.remove();
                    removed = true;
                }
            }
            if (removed) {
                notifyListeners();
            }
        }
    }

    /**
     * Call with mPackets locked.
     */
    private void notifyListeners() {
        ArrayList<EZTVSAPPacket> list = new ArrayList<>(mPackets.values());
        mMainHandler.post(() -> {
            for (OnSapPacketManagerPacketlistChanged listener : mListeners) {
                listener.sapPacketManagerPacketlistChanged(new ArrayList<>(list));
            }
        });
    }
}
