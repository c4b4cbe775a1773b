/*
 * Runs SntpRunner on its own thread against a local UDP responder that answers every request with
 * a clock 5 s fast. The test feeds the runner a sequence of server updates and reads each result
 * from a queue. It checks the measured offset after every step and finally that stop lets the
 * thread end. stratum is shared between the test thread and the responder thread.
 */
package de.zenlaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SntpRunnerTest {
    /**
     * volatile because the test thread changes it while the responder thread reads it for each
     * answer.
     */
    private volatile int stratum = 2;

    /** Answers each request with a clock 5 s ahead, until the socket closes. */
    private void respond(DatagramSocket server) {
        try {
            // The 200 ms receive timeout lets the loop recheck isClosed. Closing the socket makes
            // receive throw, which ends the loop in the outer catch.
            while (!server.isClosed()) {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                try {
                    server.receive(request);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                ByteBuffer answer = ByteBuffer.allocate(48);
                answer.put(0, (byte) 0x24).put(1, (byte) stratum);
                // Copies the client's transmit timestamp (bytes 40..47) into the originate field
                // (bytes 24..31).
                answer.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
                long now = System.currentTimeMillis() + 5000;
                // Adds the 2208988800 s between the NTP epoch of 1900 and the Unix epoch. The
                // milliseconds become a 32-bit fraction: 500 ms gives 500 × 2³² / 1000 = 2³¹, half
                // a second.
                long ntp = (now / 1000 + 2208988800L) << 32 | ((now % 1000) << 32) / 1000;
                // Receive and transmit timestamps are equal, as if the server answered instantly.
                answer.putLong(32, ntp).putLong(40, ntp);
                server.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    @Test
    public void syncsWithTheServerAndTakesUpdates() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(200);
            new Thread(() -> respond(server)).start();
            String address = "127.0.0.1:" + server.getLocalPort();
            SntpRunner runner = new SntpRunner(address);
            LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
            // Registered before the thread starts, so the first run uses this server.
            runner.updateNtpServer(address, results::add);
            Thread thread = new Thread(runner);
            thread.start();
            assertTrue(results.poll(10, TimeUnit.SECONDS));
            // Tolerance of 500 ms around the 5000 ms offset the responder adds.
            assertEquals(5000, runner.getOffsetMs(), 500);

            // a kiss-o'-death answer (stratum 0) fails and keeps the offset
            stratum = 0;
            runner.updateNtpServer(address, results::add);
            thread.interrupt();
            assertFalse(results.poll(10, TimeUnit.SECONDS));
            assertEquals(5000, runner.getOffsetMs(), 500);

            // An empty address must report success and reset the offset to exactly 0.
            runner.updateNtpServer("", results::add);
            thread.interrupt();
            assertTrue(results.poll(10, TimeUnit.SECONDS));
            assertEquals(0, runner.getOffsetMs());

            runner.stop();
            thread.interrupt();
            // Waits up to 2 s for the run loop to end after stop.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }
}
