package de.zenlaro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Finds the network interface of the device's Wi-Fi or Ethernet connection, leaving out cellular,
 * VPN, USB and loopback interfaces.
 */
public class NetUtil {

	private final ConnectivityManager mConnectivityManager;

	public NetUtil(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * @return the first interface that is up and carries a Wi-Fi or Ethernet network, or null
	 */
	public NetworkInterface getFirstWifiOrEthernetInterface() {
		for (Network network : mConnectivityManager.getAllNetworks()) {
			NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
			LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
			if (capabilities == null || linkProperties == null || linkProperties.getInterfaceName() == null
					|| !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
				continue;
			}
			try {
				NetworkInterface networkInterface = NetworkInterface.getByName(linkProperties.getInterfaceName());
				if (networkInterface != null && networkInterface.isUp()) {
					return networkInterface;
				}
			} catch (SocketException e) {
				// the interface went away meanwhile; try the next network
			}
		}
		return null;
	}
}
