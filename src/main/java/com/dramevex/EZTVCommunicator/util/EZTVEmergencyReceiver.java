package com.dramevex.EZTVCommunicator.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the server's emergency messages, one JSON object (see EZTVEmergency) per UDP datagram,
 * on the port of the server's DSS settings, joining their group where the address is a multicast
 * one. Each message goes to the listeners on the main thread. A Thread runs it once; the copy
 * constructor makes the next one with the same listeners.
 */
public class EZTVEmergencyReceiver implements Runnable {

    public static final String TAG = EZTVEmergencyReceiver.class.getSimpleName();

    public interface OnEmergencyCall {
        void newEZTVEmergencyMessage(EZTVEmergency emergency);
    }

    private final ArrayList<OnEmergencyCall> mListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mIp;
    private int mPort = -1;
    private volatile boolean mRunning = true;
    private volatile MulticastSocket mSocket;

    public EZTVEmergencyReceiver() {
        mListeners = new ArrayList<>();
    }

    public EZTVEmergencyReceiver(EZTVEmergencyReceiver receiver) {
        mListeners = new ArrayList<>(receiver.mListeners);
        mIp = receiver.mIp;
        mPort = receiver.mPort;
    }

    /**
     * Call on the main thread; a listener is added once.
     */
    public void addOnEmergencyCallListerner(OnEmergencyCall listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnEmergencyCallListerner(OnEmergencyCall listener) {
        mListeners.remove(listener);
    }

    @Override
    public void run() {
        try (MulticastSocket socket = new MulticastSocket(mPort)) {
            mSocket = socket;
            InetAddress address = InetAddress.getByName(mIp);
            if (address.isMulticastAddress()) {
                socket.joinGroup(new InetSocketAddress(address, mPort), null);
            }
            byte[] buffer = new byte[65535];
            while (mRunning) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                try {
                    EZTVEmergency emergency = new EZTVEmergency(new JSONObject(
                            new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                    mMainHandler.post(() -> {
                        for (OnEmergencyCall listener : mListeners) {
                            listener.newEZTVEmergencyMessage(emergency);
                        }
                    });
                } catch (JSONException e) {
                    Log.w(TAG, "Invalid emergency message: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            if (mRunning) {
                Log.e(TAG, "Emergency receiver on " + mIp + ":" + mPort + " failed", e);
            }
        }
    }

    /**
     * Ends run(), also while it waits for a message.
     */
    public void stopReceiver() {
        mRunning = false;
        MulticastSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }
}
