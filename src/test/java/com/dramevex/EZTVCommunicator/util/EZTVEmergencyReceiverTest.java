/*
 * Checks that an EZTVEmergencyReceiver built as a copy of another keeps that one's listener. It
 * receives UDP packets on a loopback port, skips a packet that is not JSON and hands the parsed
 * emergency to the listener. The receiver runs on its own thread until stopReceiver.
 */
package com.dramevex.EZTVCommunicator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EZTVEmergencyReceiverTest {
    @Test
    public void copiedReceiverCallsItsListenerForEachMessage() throws Exception {
        // A probe socket on port 0 finds a free loopback port and is closed at once so that the
        // receiver can bind it.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        List<EZTVEmergency> calls = new ArrayList<>();
        EZTVEmergencyReceiver first = new EZTVEmergencyReceiver();
        first.addOnEmergencyCallListerner(calls::add);
        // The listener is only added to first, so any call reaching calls must come through the
        // copy.
        EZTVEmergencyReceiver receiver = new EZTVEmergencyReceiver(first);
        receiver.setIp("127.0.0.1");
        receiver.setPort(port);
        Thread thread = new Thread(receiver);
        thread.start();

        byte[] bad = "not json".getBytes(StandardCharsets.UTF_8);
        byte[] on = ("{\"emergencyOn\":true,\"type\":\"UDP\",\"ip\":\"239.0.0.9\",\"port\":1234,\"encryptionType\":\"bit128\","
                + "\"encryptionKey\":\"00ff\",\"name\":\"Fire\",\"description\":\"Leave the building\"}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sends again every 50 ms, at most 100 times, until a call arrives, since the receiver
            // may not be bound yet. Each round sends the bad packet first, so the valid one only
            // counts if the receiver gets past invalid JSON.
            for (int i = 0; i < 100 && calls.isEmpty(); i++) {
                socket.send(new DatagramPacket(bad, bad.length, loopback, port));
                socket.send(new DatagramPacket(on, on.length, loopback, port));
                Thread.sleep(50);
                // Runs whatever is queued on the main looper, so that a listener call posted there
                // reaches calls.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        EZTVEmergency emergency = calls.get(0);
        assertTrue(emergency.isEmergencyOn());
        assertEquals(EZTVEmergency.EmergencyType.UDP, emergency.getType());
        assertEquals("239.0.0.9", emergency.getIp());
        assertEquals(1234, emergency.getPort());
        assertEquals(16, emergency.getEncryptionType().getValue());
        assertEquals("00ff", emergency.getEncryptionKey());
        assertEquals("Leave the building", emergency.getDescription());

        // After stopReceiver the thread must end within the 2-second join.
        receiver.stopReceiver();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
