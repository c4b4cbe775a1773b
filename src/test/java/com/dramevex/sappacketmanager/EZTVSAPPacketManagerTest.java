/*
 * Tests the SAP packet manager end to end over loopback UDP. Hand-built SAP announcements and
 * deletions go to a free port, and the main looper is run so that the manager's list-changed
 * listener delivers its list. The test then compares the channel names in that list. The single
 * test walks one fixed sequence: announce, refresh, ignored RTP, ageing out, deletion, close and
 * restart, and a session-level connection line. Each step depends on the list that the step before
 * it left.
 */
package com.dramevex.sappacketmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EZTVSAPPacketManagerTest {
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Replaced, not changed in place, whenever the manager reports a change, so sendUntil always
     * reads the list delivered last.
     */
    private ArrayList<EZTVSAPPacket> list = new ArrayList<>();

    private static byte[] sap(boolean delete, int id, String payloadType, String name, String protocol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x20 puts 1 in the three-bit version field, and 0x04 sets the message-type bit that
        // marks a deletion rather than an announcement.
        out.write(0x20 | (delete ? 0x04 : 0));
        out.write(0);
        // write keeps only the low 8 bits, so id >> 8 and then id give the high and low bytes of
        // the hash.
        out.write(id >> 8);
        out.write(id);
        out.writeBytes(new byte[]{127, 0, 0, 1});
        // An empty payloadType writes nothing, so the SDP text follows the origin directly; the
        // test expects such packets to be read as SDP.
        out.writeBytes(payloadType.getBytes(StandardCharsets.US_ASCII));
        // The protocol parameter fills the m= line, which lets the test send an RTP/AVP
        // description that the manager should skip. The c= line puts the id into the multicast
        // address, with a TTL of 16.
        out.writeBytes(("v=0\r\no=anna 1 1 IN IP4 127.0.0.1\r\ns=" + name + "\r\nt=0 0\r\nm=video 5004 " + protocol
                + " 33\r\nc=IN IP4 239.1.1." + id + "/16\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /** Sends the packet every 50 ms until the list holds the names, at most 5 s. */
    private void sendUntil(DatagramSocket socket, int port, byte[] data, String... names) throws Exception {
        List<String> got = new ArrayList<>();
        // The packet is resent each round because the manager's socket may not be bound yet. The
        // loop ends as soon as the names match, or after 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !got.equals(List.of(names)); i++) {
            socket.send(new DatagramPacket(data, data.length, loopback, port));
            Thread.sleep(50);
            // The listener's callback is posted to the main looper, so the looper must idle before
            // list holds the new state.
            shadowOf(Looper.getMainLooper()).idle();
            got.clear();
            list.forEach(p -> got.add(p.getChannelName()));
        }
        assertEquals(List.of(names), got);
    }

    @Test
    public void buildsTheListFromAnnouncementsAndDeletions() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, and closing the socket frees it for
        // the manager to bind.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        EZTVSAPPacketManager manager = new EZTVSAPPacketManager(RuntimeEnvironment.getApplication(), loopback, port);
        manager.addOnSapPacketManagerPacketlistChangedListener(l -> list = l);
        manager.startListeningForAnnouncements();
        try (DatagramSocket socket = new DatagramSocket()) {
            sendUntil(socket, port, sap(false, 1, "application/sdp\0", "A", "UDP"), "A");
            EZTVSAPPacket a = list.get(0);
            assertEquals("239.1.1.1", a.getStreamAddress());
            assertEquals(5004, a.getStreamPort());
            assertEquals("anna", a.getOriginator());

            // a refresh keeps A from ageing out; no payload type is taken as SDP; RTP is ignored
            a.setAnnouncementTime(0);
            byte[] refresh = sap(false, 1, "application/sdp\0", "A", "UDP");
            socket.send(new DatagramPacket(refresh, refresh.length, loopback, port));
            byte[] rtp = sap(false, 3, "", "R", "RTP/AVP");
            socket.send(new DatagramPacket(rtp, rtp.length, loopback, port));
            sendUntil(socket, port, sap(false, 2, "", "B", "UDP"), "A", "B");

            // B, announced last an hour ago, ages out when the next packet comes
            list.get(1).setAnnouncementTime(System.currentTimeMillis() - 3600_001);
            sendUntil(socket, port, sap(false, 4, "", "C", "UDP"), "A", "C");
            // The deletion carries id 1 and an empty session name, so A is matched by the id hash
            // in the header, not by its name.
            sendUntil(socket, port, sap(true, 1, "", "", "UDP"), "C");

            // close must empty the list, and restarting afterwards on the same manager must work.
            manager.close();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, list.size());
            manager.startListeningForAnnouncements();
            sendUntil(socket, port, sap(false, 5, "", "D", "UDP"), "D");

            // the connection line at session level serves a media description without its own
            ByteArrayOutputStream sessionLevel = new ByteArrayOutputStream();
            sessionLevel.writeBytes(new byte[]{0x20, 0, 0, 6, 127, 0, 0, 1});
            sessionLevel.writeBytes(("v=0\r\no=anna 1 1 IN IP4 127.0.0.1\r\ns=E\r\nc=IN IP4 239.1.1.6/16\r\nt=0 0\r\n"
                    + "m=video 5004 UDP 33\r\n").getBytes(StandardCharsets.US_ASCII));
            sendUntil(socket, port, sessionLevel.toByteArray(), "D", "E");
            assertEquals("239.1.1.6", list.get(1).getStreamAddress());
        } finally {
            // Runs even when an assertion fails, so the manager's socket never outlives the test.
            manager.close();
        }
    }
}
