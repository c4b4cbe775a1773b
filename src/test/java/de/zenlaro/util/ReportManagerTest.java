/*
 * Logs in through ExServerManager against the server that StandInRule provides, then sends a play
 * report through ReportManager. It waits until the server has received a report carrying the user
 * id and the asset name. The first wait, for the login report, must finish before the report is
 * added.
 */
package de.zenlaro.util;

import com.dramevex.EZTVCommunicator.enums.ReportActions;
import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;
import com.dramevex.EZTVCommunicator.report.Activity;
import com.dramevex.EZTVCommunicator.report.EZTVReport;

import de.zenlaro.exservercommunicator.ExServerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportManagerTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void reportOfTheLoggedInUserReachesTheServer() throws Exception {
        SharedPreferencesAdapter prefs = new SharedPreferencesAdapter(RuntimeEnvironment.getApplication());
        // A no-op listener is registered before the adapter is passed to setPrimaryAccount.
        prefs.addOnSharedPreferencesAdapterSapSettingsChange((enabled, address, port) -> { });
        ExServerManager manager = new ExServerManager();
        // The address comes from the rule, so the manager talks only to the rule's server.
        manager.setPrimaryAccount("viewer", "viewer-pass", standIn.address(), true, 10, prefs);
        ReportManager reportManager = new ReportManager(manager);
        // reports go out once the server's version is known, which the login report shows
        StandInRule.await(() -> !standIn.server.getReports().isEmpty());

        EZTVReport report = reportManager.getEZTVReport();
        report.addActivity(new Activity(ReportActions.Play, ReportAssetTypes.Channel, "City Cam"));
        reportManager.addReport(report);

        // Reports arrive as JSON strings; the check matches the user id and the asset name as
        // plain substrings.
        StandInRule.await(() -> standIn.server.getReports().stream()
                .anyMatch(r -> r.contains("\"userId\":7") && r.contains("\"assetName\":\"City Cam\"")));
    }
}
