/*
 * Drives ExServerManager against the server run by StandInRule and checks what it writes into a
 * SharedPreferencesAdapter built on the Robolectric application. setUp gives each test a fresh
 * adapter and registers an empty SAP listener before any account is set. One test lets
 * setPrimaryAccount run and polls the licence, VOD and ACM flags. One test round-trips a login
 * token through the preferences. One test points the manager at a port with nothing listening and
 * checks that both category requests still get an error answer.
 */
package de.zenlaro.exservercommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static standin.StandInRule.answer;
import static standin.StandInRule.handler;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.EZTVServerResponse;

import de.zenlaro.util.SharedPreferencesAdapter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInRule;

/** The account set-up checks, the stored token and the old-API fallback against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExServerManagerTest {
    /**
     * Supplies the server address, its login answers and the handler and answer helpers used to
     * collect the asynchronous replies below.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    private SharedPreferencesAdapter prefs;

    @Before
    public void setUp() {
        prefs = new SharedPreferencesAdapter(RuntimeEnvironment.getApplication());
        // the Application registers itself as SAP listener before any account is set
        prefs.addOnSharedPreferencesAdapterSapSettingsChange((enabled, address, port) -> { });
    }

    @Test
    public void primaryAccountTakesLicenceConfigAndAcmFromTheServer() throws InterruptedException {
        // The flags are first set to the opposite of what the server should leave, so each change
        // can only come from the account set-up.
        prefs.setPlayerProLicense(true);
        prefs.setHasVod(false);
        prefs.setHasAcm(true);

        // The server's answers arrive asynchronously, so the three flags are polled with
        // StandInRule.await instead of being read at once.
        new ExServerManager().setPrimaryAccount("viewer", "viewer-pass", standIn.address(), true, 10, prefs);

        // licence refused -> not Pro; VODEnabled=True -> VOD; aCModule unlicensed -> no ACM
        StandInRule.await(() -> !prefs.getPlayerProLicense() && prefs.getHasVod() && !prefs.getHasAcm());
    }

    @Test
    public void storedTokenKeepsTheUserId() throws Exception {
        // The server's login answer for the viewer is turned into a token, stored and read back,
        // and the user id 7 must survive the round trip.
        prefs.setExServerToken(new EZTVServerLoginToken(new JSONObject(standIn.server.loginAnswer("viewer"))));

        assertEquals(7, prefs.getExServerToken().getUserId());
    }

    @Test
    public void unreachableServerFallsBackToTheOldApiAndStillAnswers() throws Exception {
        // Binding port 0 on loopback picks a free port, and closing the socket right away leaves a
        // port where connections are refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        ExServerManager manager = new ExServerManager();
        manager.setPrimaryAccount("viewer", "viewer-pass", "127.0.0.1:" + port, true, 10, prefs);

        AtomicReference<EZTVServerResponse> live = new AtomicReference<>();
        AtomicReference<EZTVServerResponse> vod = new AtomicReference<>();
        manager.getChannelCategories(handler(live), true);
        manager.getCategoryListForVod(handler(vod), true);

        // new API, old API over SSL and old API over plain HTTP all fail: the first error is answered
        assertEquals(-1, answer(live).getEZTVErrorException().getCode(0));
        assertNotNull(answer(vod).getEZTVErrorException());
        // Neither failed request may switch VOD on.
        assertFalse(prefs.getHasVod());
    }
}
