/*
 * Runs EZTVCommunicator's jobs against a StandInServer. The login, group and VOD tests use the
 * server held by the StandInRule, while each recording test starts its own server on a temporary
 * JSON file so it can choose the server version and the recordings. Each job gets handler(ref),
 * and the test reads the result back through answer(ref). The parcel and old-API tests build
 * EZTVVODAsset and EZTVServerLoginToken straight from JSON and need no server.
 */
package com.dramevex.EZTVCommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandInRule.answer;
import static standin.StandInRule.handler;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;
import standin.StandInServer;

/** The communicator's new-API jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EZTVCommunicatorTest {
    /**
     * Gives each test a running server with an address; the login test also reads the reports this
     * server has recorded.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Returns the response that the handler stored in the reference.
     */
    private EZTVServerContentGroupsResponse contentGroups(EZTVCommunicator communicator) throws InterruptedException {
        AtomicReference<EZTVServerContentGroupsResponse> answer = new AtomicReference<>();
        communicator.getEZTVContentGroupList(handler(answer), true);
        return answer(answer);
    }

    @Test
    public void loginListsTheGroupsWithChannelsAndReportsTheLogin() throws InterruptedException {
        // "viewer" with "viewer-pass" is a login the rule's server accepts, and user id 7 is what
        // the assertion below expects for it.
        EZTVCommunicator communicator = new EZTVCommunicator(standIn.address(), true, "viewer", "viewer-pass");
        EZTVServerContentGroupsResponse response = contentGroups(communicator);

        assertNull(response.getEZTVErrorException());
        List<String> names = new ArrayList<>();
        for (EZTVContentGroup group : response.getContentGroups()) names.add(group.getName());
        // Sorting with null uses the natural String order, so the check does not depend on the
        // order in which the server lists the groups.
        names.sort(null);
        assertEquals("[Dynamic Channels, News, Sports]", names.toString()); // Training Videos has no channels
        assertEquals(7, communicator.getEZTVServerLoginToken().getUserId());
        // The login report reaches the server apart from the group response, so the test polls
        // until one is recorded before it checks that the first report names "Login".
        StandInRule.await(() -> !standIn.server.getReports().isEmpty());
        assertTrue(standIn.server.getReports().get(0).contains("\"Login\""));
    }

    @Test
    public void wrongPasswordGives401() throws InterruptedException {
        EZTVServerContentGroupsResponse response = contentGroups(new EZTVCommunicator(standIn.address(), true, "viewer", "wrong"));

        // A rejected login still yields a response: its first error code is 401 and its group list
        // is empty, not null.
        assertEquals(401, response.getEZTVErrorException().getCode(0));
        assertTrue(response.getContentGroups().isEmpty());
    }

    @Test
    public void vodAssetsOfAGroupCarryTheirMetadata() throws InterruptedException {
        EZTVCommunicator communicator = new EZTVCommunicator(standIn.address(), true, "viewer", "viewer-pass");
        AtomicReference<EZTVServerContentGroupsResponse> groups = new AtomicReference<>();
        // The VOD group list is fetched and awaited before the assets of "Training Videos" are
        // asked for, and the test keeps that order.
        communicator.getEZTVContentGroupListForVOD(handler(groups), true);
        answer(groups);
        AtomicReference<EZTVServerAssetResponse> assets = new AtomicReference<>();
        communicator.getAssetListForVODCategory("Training Videos", handler(assets), true);

        Set<String> names = new HashSet<>();
        for (EZTVVODAsset asset : answer(assets).getAssets()) names.add(asset.getName());
        // A set comparison ignores the order of the assets.
        assertEquals(Set.of("Safety Induction", "Camera Setup", "Election Night Special"), names);
    }

    @Test
    public void recordingsArePagedAndFiltered() throws Exception {
        // 240 recordings, 60 of them owned by user 7 and not PVR: two pages of 50 below 8.1.5.0
        StringBuilder recordings = new StringBuilder();
        // Even ids belong to user 7 and ids divisible by 4 are PVR, so only ids with id % 4 == 2
        // pass the filter. For example, 6 is kept, 8 is dropped as PVR and 3 is dropped as user
        // 8's; that leaves 60 of the 240.
        for (int i = 0; i < 240; i++) {
            recordings.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"name\":\"r").append(i)
                    .append("\",\"ownerUserId\":\"").append(i % 2 == 0 ? 7 : 8).append("\",\"isPVR\":").append(i % 4 == 0)
                    .append(",\"state\":\"DONE\",\"isDone\":true}");
        }
        Path data = Files.createTempFile("standin", ".json");
        // The data holds one user, "u" with password "p" and id 7, and declares no modules.
        Files.writeString(data, "{\"version\":\"8.1.0.0\",\"tokenSeconds\":600,\"modules\":{},"
                + "\"users\":[{\"id\":7,\"userName\":\"u\",\"password\":\"p\",\"roles\":[]}],\"recordings\":[" + recordings + "]}");
        // Port 0 lets the system pick a free port, which getPort reports for the communicator's
        // "host:port" address.
        StandInServer server = StandInServer.start(0, data);
        try {
            EZTVCommunicator communicator = new EZTVCommunicator("127.0.0.1:" + server.getPort(), true, "u", "p");
            Map<String, String> filter = new HashMap<>();
            // The filter values are strings, matching the ownerUserId text the recordings carry.
            filter.put("ownerUserId", "7");
            filter.put("isPVR", "false");
            AtomicReference<EZTVServerRecordingResponse> answer = new AtomicReference<>();
            communicator.getAllRecordings(handler(answer), filter, false, true);

            List<EZTVRecording> found = answer(answer).getRecordings();
            Set<Integer> ids = new HashSet<>();
            for (EZTVRecording recording : found) {
                assertEquals("7", recording.getOwnerUserId());
                assertTrue(recording.getId() % 4 == 2);
                ids.add(recording.getId());
            }
            // Exactly 60 results with 60 distinct ids means every matching recording came back
            // once across the pages, with none repeated or lost.
            assertEquals(60, found.size());
            assertEquals(60, ids.size());
        } finally {
            // Stops the server and deletes the data file even when an assertion fails.
            server.stop();
            Files.delete(data);
        }
    }

    @Test
    public void recordingsWithoutAKnownStateAreLeftOut() throws Exception {
        Path data = Files.createTempFile("standin", ".json");
        // Recording 2 has no state field, and the test expects only recording 1, which is DONE, in
        // the answer.
        Files.writeString(data, "{\"version\":\"8.3.0.0\",\"tokenSeconds\":600,\"modules\":{},"
                + "\"users\":[{\"id\":7,\"userName\":\"u\",\"password\":\"p\",\"roles\":[]}],\"recordings\":["
                + "{\"id\":1,\"name\":\"done\",\"state\":\"DONE\",\"isDone\":true},{\"id\":2,\"name\":\"no state\"}]}");
        StandInServer server = StandInServer.start(0, data);
        try {
            EZTVCommunicator communicator = new EZTVCommunicator("127.0.0.1:" + server.getPort(), true, "u", "p");
            AtomicReference<EZTVServerRecordingResponse> answer = new AtomicReference<>();
            communicator.getAllRecordings(handler(answer), new HashMap<>(), false, true);

            List<EZTVRecording> found = answer(answer).getRecordings();
            assertEquals(1, found.size());
            assertEquals(1, found.get(0).getId());
        } finally {
            server.stop();
            Files.delete(data);
        }
    }

    @Test
    public void parcelsKeepTheAssetAndTokenFields() throws Exception {
        // an asset whose metadata has no name keeps no categories; the size goes through the parcel
        EZTVVODAsset asset = new EZTVVODAsset(new JSONObject("{\"id\":3,\"metadata\":{\"size\":2048}}"), "v1");
        // Unlike the asset above, this metadata has a name, so the size of 2048 is expected to
        // come back from the parcel.
        EZTVVODAsset sized = new EZTVVODAsset(new JSONObject("{\"id\":4,\"metadata\":{\"name\":\"a\",\"description\":\"\","
                + "\"url\":\"\",\"creationTime\":\"\",\"duration\":1,\"startDateAvailabilty\":\"\",\"endDateAvailabilty\":\"\","
                + "\"accessRight\":\"\",\"size\":2048}}"), "v1");
        assertTrue(EZTVVODAsset.CREATOR.createFromParcel(parcel(asset)).getCategories().isEmpty());
        assertEquals(2048, EZTVVODAsset.CREATOR.createFromParcel(parcel(sized)).getSize());

        EZTVServerLoginToken token = new EZTVServerLoginToken(new JSONObject("{\"token\":\"t\",\"userID\":7,\"userName\":\"viewer\"}"));
        assertEquals("viewer", EZTVServerLoginToken.CREATOR.createFromParcel(parcel(token)).getUserName());
    }

    /**
     * Writes the item and rewinds the parcel to position 0 so that CREATOR.createFromParcel reads
     * from the start; otherwise reading would begin after the written data.
     */
    private static Parcel parcel(Parcelable item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void oldApiAssetsKeepTheirIdAndGiveAnRtspAddress() throws Exception {
        // Built with the one-argument constructor. The RTSP address keeps the host, port and path
        // and swaps the https scheme for rtsp, and without an assetUrl it is null.
        EZTVVODAsset asset = new EZTVVODAsset(new JSONObject("{\"id\":101,\"assetUrl\":\"https://host:8443/media/a.ts\"}"));
        assertEquals(101, asset.getId());
        assertEquals("rtsp://host:8443/media/a.ts", asset.getAssetUrlRTSP());
        assertNull(new EZTVVODAsset(new JSONObject("{}")).getAssetUrlRTSP());
    }
}
