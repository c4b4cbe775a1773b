package de.zenlaro.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * SNTP client (RFC 4330) run on its own thread: it asks the NTP server for the time every 15
 * minutes (every minute after a failure) and keeps the offset of the server's clock to the
 * device's. An interrupt wakes it early, for instance after updateNtpServer. An empty server name
 * turns synchronisation off with an offset of 0. The server may be given as host:port.
 */
public class SntpRunner implements Runnable {

	public static final String TAG = "SntpRunner";

	public interface OnNtpServerUpdate {
		void onNtpServerUpdate(boolean success);
	}

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int TIMEOUT_MS = 5000;
	private static final long SYNC_INTERVAL_MS = 15 * 60 * 1000;
	private static final long RETRY_INTERVAL_MS = 60 * 1000;
	/**
	 * Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
	 */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private String mServer;
	private OnNtpServerUpdate mUpdateCallback;
	private volatile long mOffsetMs;
	/**
	 * Counts of run() calls and stop() calls: every run loops until its matching stop.
	 */
	private int mRuns;
	private int mStops;

	public SntpRunner(String server) {
		mServer = server;
	}

	/**
	 * @return milliseconds to add to the device's clock to get the server's time
	 */
	public long getOffsetMs() {
		return mOffsetMs;
	}

	/**
	 * Takes the new server at the next synchronisation, which tells the callback whether it
	 * succeeded. Interrupt the running thread to have it at once.
	 */
	public synchronized void updateNtpServer(String server, OnNtpServerUpdate callback) {
		mServer = server;
		mUpdateCallback = callback;
	}

	/**
	 * Ends the loop of the running thread once it wakes up.
	 */
	public synchronized void stop() {
		mStops++;
	}

	@Override
	public void run() {
		int run;
		synchronized (this) {
			run = mRuns++;
		}
		while (true) {
			String server;
			OnNtpServerUpdate callback;
			synchronized (this) {
				if (mStops > run) {
					return;
				}
				server = mServer;
				callback = mUpdateCallback;
				mUpdateCallback = null;
			}
			boolean success = true;
			if (server == null || server.isEmpty()) {
				mOffsetMs = 0;
			} else {
				success = sync(server);
			}
			if (callback != null) {
				callback.onNtpServerUpdate(success);
			}
			try {
				Thread.sleep(success ? SYNC_INTERVAL_MS : RETRY_INTERVAL_MS);
			} catch (InterruptedException e) {
				// woken for a new server or to stop
			}
		}
	}

	private boolean sync(String server) {
		try (DatagramSocket socket = new DatagramSocket()) {
			String host = server;
			int port = NTP_PORT;
			int colon = server.indexOf(':');
			if (colon > 0 && colon == server.lastIndexOf(':')) {
				host = server.substring(0, colon);
				port = Integer.parseInt(server.substring(colon + 1));
			}
			socket.setSoTimeout(TIMEOUT_MS);
			ByteBuffer request = ByteBuffer.allocate(NTP_PACKET_SIZE);
			// LI 0 (no warning), version 4, mode 3 (client)
			request.put(0, (byte) 0x23);
			long requestTime = System.currentTimeMillis();
			writeTimestamp(request, 40, requestTime);
			socket.send(new DatagramPacket(request.array(), NTP_PACKET_SIZE, InetAddress.getByName(host), port));

			DatagramPacket packet = new DatagramPacket(new byte[NTP_PACKET_SIZE], NTP_PACKET_SIZE);
			socket.receive(packet);
			long responseTime = System.currentTimeMillis();
			ByteBuffer response = ByteBuffer.wrap(packet.getData());
			int mode = response.get(0) & 0x07;
			int stratum = response.get(1) & 0xFF;
			// A server answer (mode 4, or 5 for broadcast) to this very request (its originate
			// timestamp is our transmit timestamp) from a synchronised server (stratum 0 is a
			// kiss-o'-death message).
			if (packet.getLength() < NTP_PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15
					|| response.getLong(24) != request.getLong(40)) {
				Log.w(TAG, "Invalid answer from " + server);
				return false;
			}
			long receiveTime = readTimestamp(response, 32);
			long transmitTime = readTimestamp(response, 40);
			mOffsetMs = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			Log.d(TAG, "Offset to " + server + ": " + mOffsetMs + " ms");
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to get the time from " + server + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reads a 64-bit NTP timestamp (seconds since 1900, 32-bit fraction) as Unix milliseconds.
	 */
	private static long readTimestamp(ByteBuffer buffer, int offset) {
		long seconds = buffer.getInt(offset) & 0xFFFFFFFFL;
		long fraction = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
		// With the top bit clear the time lies after the 2036 wrap (RFC 4330, section 3).
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
	}

	private static void writeTimestamp(ByteBuffer buffer, int offset, long timeMs) {
		long seconds = timeMs / 1000 + SECONDS_1900_TO_1970;
		long fraction = (timeMs % 1000 << 32) / 1000;
		buffer.putInt(offset, (int) seconds);
		buffer.putInt(offset + 4, (int) fraction);
	}
}
