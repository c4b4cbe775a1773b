/*
 * Robolectric tests of the Settings tab and the login, secondary-server, tech-mode and About
 * screens reached from it. The @Before step fakes a connected Wi-Fi network on the loopback
 * interface through ConnectivityManager shadows, so the device-IP rows show 127.0.0.1.
 * start(withServer) can store server settings for StandInRule's address, then launches
 * MainActivity and opens Settings; the view and tap helpers read from that activity. tap and type
 * both idle the main looper, so listeners and posted work have run before each check.
 * Licence-gated options are checked for refusal, with the box staying unchecked and the only_pro
 * toast shown. Screens beyond the gate are opened directly through fragment transactions.
 */
package de.zenlaro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;
import com.dramevex.EZTVCommunicator.util.TokenManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import de.zenlaro.androidstreamplayer.AboutDialogActivity;
import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.LibsVersionsActivity;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivity;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.OktaSignInHandler;
import standin.StandInRule;

/** Settings jobs, driven from MainActivity's Settings tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule public StandInRule standIn = new StandInRule();

    private SharedPreferencesAdapter prefs;
    private MainActivity activity;

    /** The device: on Wi-Fi, whose interface is this machine's loopback. */
    @Before
    public void device() {
        prefs = ((AndroidStreamPlayerApplication) RuntimeEnvironment.getApplication()).getSharedPreferencesAdapter();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as active, so network checks in the app treat the
        // device as online on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow returns a Network for the active network info. The capabilities and link
        // properties below are keyed to it.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        // With "lo" as the interface, the IP lookup resolves to the loopback address that the
        // info-row tests expect.
        link.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(network, link);
    }

    private void start(boolean withServer) {
        // Without a server, no address is stored, and the AD login test checks that the address is
        // still empty after a refused login.
        if (withServer) {
            prefs.setExServerSettings("viewer", "viewer-pass", standIn.address(), true, 10);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.navigation_settings);
    }

    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static void tap(View view) {
        // Unlike performClick, checkedPerformClick fails when the view is not shown or not
        // enabled, so a tap on a locked control fails the test.
        shadowOf(view).checkedPerformClick();
        idle();
    }

    private void tap(int id) {
        tap(view(id));
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    private boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) view(id)).getError();
    }

    /** The next activity started from the given one (the permission request aside). */
    private static Intent started(android.app.Activity from) {
        // Intents without a component, such as the permission request, are skipped until an
        // explicit activity intent comes up.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    @Test
    public void operationModeSwitchesTheServerSettingsAndTabs() {
        start(true);
        // Standalone mode hides the server settings and the live tab, and renames the fourth tab
        // to "User Channels".
        tap(R.id.radioStandalone);
        BottomNavigationView navigation = view(R.id.navigation);
        assertTrue(prefs.getStandaloneMode());
        assertEquals(View.GONE, view(R.id.ezTvServerSettings).getVisibility());
        assertFalse(navigation.getMenu().findItem(R.id.navigation_liveChannels).isVisible());
        assertEquals("User Channels", navigation.getMenu().findItem(R.id.navigation_userChannels_virtualRemote).getTitle().toString());

        tap(R.id.radioUseExServer);
        assertFalse(prefs.getStandaloneMode());
        assertEquals(View.VISIBLE, view(R.id.ezTvServerSettings).getVisibility());
        assertTrue(navigation.getMenu().findItem(R.id.navigation_liveChannels).isVisible());
    }

    @Test
    public void dynamicChannelsAreRefusedWithoutPro() {
        start(true);
        // Without Pro, the box unchecks itself, nothing is stored, and the only_pro toast appears.
        tap(R.id.displayDynamicChannelsCheckBox);
        assertFalse(checked(R.id.displayDynamicChannelsCheckBox));
        assertFalse(prefs.getEnableDynamicChannels());
        assertEquals(activity.getString(R.string.only_pro), ShadowToast.getTextOfLatestToast());

        // under SSL-only the box cannot be touched at all
        prefs.setUseSslOnly(true);
        // Leaving and re-entering Settings rebuilds the screen from the preferences changed behind
        // it.
        tab(R.id.navigation_liveChannels);
        tab(R.id.navigation_settings);
        assertFalse(view(R.id.displayDynamicChannelsCheckBox).isEnabled());
    }

    @Test
    public void sapAddressAndPortAreValidatedAndTheDefaultIsStored() {
        prefs.setSapMulticastAddressAndPort("239.1.1.1", 5000);
        start(true);
        // without dynamic channels the SAP fields are locked
        assertEquals("239.1.1.1", ((EditText) view(R.id.sapMulticastAddressEditText)).getText().toString());
        // The SAP fields stay locked while dynamic channels are off.
        assertFalse(view(R.id.sapMulticastAddressEditText).isEnabled());
        assertFalse(view(R.id.useDefaultAddressAndPortButton).isEnabled());

        // dynamic channels as an earlier Pro licence left them switched on (the licence flag stays unset)
        prefs.setEnableDynamicChannels(true);
        tab(R.id.navigation_liveChannels);
        tab(R.id.navigation_settings);
        type(R.id.sapMulticastAddressEditText, "240.0.0.1");
        assertEquals(activity.getString(R.string.multicastError), error(R.id.sapMulticastInputLayout).toString());
        // 65536 is one more than the highest port number, 65535.
        type(R.id.sapPortEditText, "65536");
        assertEquals(activity.getString(R.string.validPort), error(R.id.sapPortInputLayout).toString());
        type(R.id.sapMulticastAddressEditText, "239.255.0.1");
        type(R.id.sapPortEditText, "65535");
        assertNull(error(R.id.sapMulticastInputLayout));
        assertNull(error(R.id.sapPortInputLayout));
        // a custom pair is applied only with the dynamic channels box checked, which needs Pro
        assertFalse(view(R.id.applyCustomSapSettingsButton).isEnabled());

        // Stores the well-known SAP announcement address and port, and writes the port back into
        // the field.
        tap(R.id.useDefaultAddressAndPortButton);
        assertEquals("224.2.127.254", prefs.getMulticastAddressSapAnnouncements());
        assertEquals(9875, prefs.getSapAnnouncementPort());
        assertEquals("9875", ((EditText) view(R.id.sapPortEditText)).getText().toString());
    }

    @Test
    public void togglesAreStored() {
        // Emptied first, so the later check proves the value is stored only when the screen is
        // left.
        prefs.setNtpServer("");
        start(true);
        tap(R.id.useCellurlarDataCheckBox);
        assertTrue(prefs.getAllowCellularDataUse());
        tap(R.id.useDeviceDecoderCheckBox);
        assertTrue(prefs.getShallUseDeviceDecoderIfPossible());
        type(R.id.playerbufferMsEditText, "800");
        // "8x" does not parse, so the stored buffer stays 800.
        type(R.id.playerbufferMsEditText, "8x");
        assertEquals(800, prefs.getPlayerbufferMs());

        // Multicast channels are refused without Pro, just like dynamic channels.
        tap(R.id.displayMulticastChannelsCheckBox);
        assertFalse(checked(R.id.displayMulticastChannelsCheckBox));
        assertFalse(prefs.getShallDisplayMulticastChannels());
        assertEquals(activity.getString(R.string.only_pro), ShadowToast.getTextOfLatestToast());

        // the NTP server is stored when the screen is left
        type(R.id.ntpServerEditText, "127.0.0.1");
        assertEquals("", prefs.getNtpServer());
        tab(R.id.navigation_liveChannels);
        assertEquals("127.0.0.1", prefs.getNtpServer());
    }

    @Test
    public void infoRowsShowTheDeviceIpAndAppVersion() throws Exception {
        start(true);
        assertEquals("8.3.0.9", ((TextView) view(R.id.appVersionTextView)).getText().toString());
        TextView deviceInfo = view(R.id.deviceInfoTextView);
        // The device-info row is filled asynchronously, so the test polls until it begins with the
        // loopback address.
        StandInRule.await(() -> deviceInfo.getText().toString().startsWith("127.0.0.1 / "));
    }

    @Test
    public void editLoginOpensTheLoginScreen() {
        start(true);
        tap(R.id.editLoginButton);
        // The login screen opens pre-filled with the stored user and address.
        assertTrue(shown() instanceof ExServerLoginInformationFragment);
        assertEquals("viewer", ((EditText) view(R.id.userEditText)).getText().toString());
        assertEquals(standIn.address(), ((EditText) view(R.id.addressEditText)).getText().toString());
        // Back returns to the Settings screen.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof PreferencesFragment);

        // a login in Okta mode drops the stored AD user and password
        tap(R.id.editLoginButton);
        // Logging in with Okta selected clears the stored AD user and password.
        tap(R.id.radioAuthOkta);
        tap(R.id.loginButton);
        assertTrue(shown() instanceof PreferencesFragment);
        assertEquals("", prefs.getExServerUser());
        assertEquals("", prefs.getExServerPassword());
    }

    @Test
    public void adLoginStoresTheServerAndTheLiveTabListsItsGroups() throws Exception {
        start(false);
        tap(R.id.editLoginButton);
        // Each field is invalid: the user name contains a space, the address is not a host, and
        // the interval is 0. All three errors show, and nothing is stored.
        type(R.id.userEditText, "view er");
        type(R.id.addressEditText, "no server");
        type(R.id.updateIntervalEditText, "0");
        tap(R.id.loginButton);
        assertEquals(activity.getString(R.string.user), error(R.id.userInputLayout).toString());
        assertEquals(activity.getString(R.string.serverAddressError), error(R.id.addressInputLayout).toString());
        assertEquals(activity.getString(R.string.updateIntervalError), error(R.id.updateintervalInputLayout).toString());
        assertTrue(shown() instanceof ExServerLoginInformationFragment);
        assertEquals("", prefs.getExServerIpAddress());

        type(R.id.userEditText, "viewer");
        type(R.id.passwordEditText, "viewer-pass");
        type(R.id.addressEditText, standIn.address());
        type(R.id.updateIntervalEditText, "5");
        // With valid input, the login stores every field, sets AD as the mode, and returns to
        // Settings.
        tap(R.id.loginButton);
        assertTrue(shown() instanceof PreferencesFragment);
        assertEquals("viewer", prefs.getExServerUser());
        assertEquals("viewer-pass", prefs.getExServerPassword());
        assertEquals(standIn.address(), prefs.getExServerIpAddress());
        assertEquals(5, prefs.getExServerUpdateInterval());
        assertEquals(AUTH_TYPE.AD, prefs.getAuthenticationMode());

        tab(R.id.navigation_liveChannels);
        ListFragment list = (ListFragment) shown();
        // The live tab's groups come from the server asynchronously, so the test waits for two
        // entries.
        StandInRule.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        assertTrue(list.getListAdapter().getItem(0).toString().contains("'News'"));
        assertTrue(list.getListAdapter().getItem(1).toString().contains("'Sports'"));
    }

    private WebView signInPage() {
        OktaAuthFragment dialog = (OktaAuthFragment) activity.getSupportFragmentManager().findFragmentByTag("okta_auth_fragment");
        // The sign-in page is the first child of the dialog's authContainer.
        return (WebView) ((android.view.ViewGroup) dialog.getView().findViewById(R.id.authContainer)).getChildAt(0);
    }

    @Test
    public void oktaLoginStoresTheTokenAndLogoutClearsItAndCancelsTheRefresh() throws Exception {
        start(false);
        tap(R.id.editLoginButton);
        tap(R.id.radioAuthOkta);
        type(R.id.addressEditText, standIn.address());
        tap(R.id.oktaSigninButton);
        // The sign-in page is requested on the server's Okta path, with the app's redirect URI
        // URL-encoded.
        assertEquals("https://" + standIn.address() + OktaSignInHandler.PATH + "?redirect_uri=eztvokta%3A%2F%2Fsignin",
                shadowOf(signInPage()).getLastLoadedUrl());
        type(R.id.updateIntervalEditText, "");   // an empty interval keeps the stored one
        // Completes the sign-in in the WebView as user "viewer".
        standIn.signIn(signInPage(), "viewer");
        idle();
        EZTVServerLoginToken token = prefs.getExServerToken();
        assertTrue(token.isValid());
        // The empty interval kept the stored value of 10.
        assertEquals(10, prefs.getExServerUpdateInterval());
        // The user id comes from the token the server issued for "viewer".
        assertEquals(7, token.getUserId());
        assertEquals(AUTH_TYPE.OKTA, prefs.getAuthenticationMode());
        assertEquals(activity.getString(R.string.logoutFromOkta), ((TextView) view(R.id.oktaSigninButton)).getText().toString());

        // While signed in, the same button logs out, clears the token, and switches its label
        // back.
        tap(R.id.oktaSigninButton);
        assertNull(prefs.getExServerToken());
        assertEquals(activity.getString(R.string.signinWithOkta), ((TextView) view(R.id.oktaSigninButton)).getText().toString());
        // the refresh that was scheduled for the token does not run
        List<Object> renewed = new ArrayList<>();
        java.util.Observer observer = (o, arg) -> renewed.add(arg);
        TokenManager.getInstance().addObserver("test", observer);
        // Runs the renewal that was scheduled for the old token. The observer records nothing, so
        // no renewal is published after logout.
        TokenManager.getInstance().new RenewToken(token).run();
        TokenManager.getInstance().deleteObserver(observer);
        assertTrue(renewed.isEmpty());
    }

    @Test
    public void theSignInDialogSurvivesARotation() throws Exception {
        prefs.setExServerIpAddress(standIn.address());
        // A stored token with expirationUTC 1 is not valid, so launching MainActivity brings up
        // the sign-in dialog.
        prefs.setExServerToken(new EZTVServerLoginToken(new JSONObject("{\"token\":\"old\",\"expirationUTC\":1}")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() rebuilds the activity as a rotation does. signInPage then has to find the
        // dialog again by tag in the new activity.
        controller.recreate();
        activity = controller.get();
        idle();
        standIn.signIn(signInPage(), "viewer");
        idle();
        assertTrue(prefs.getExServerToken().isValid());
    }

    @Test
    public void secondaryServerNeedsProAndItsScreenSavesAccountAndFailover() {
        start(true);
        // Without Pro, the secondary-server box stays unchecked and its edit button stays
        // disabled.
        tap(R.id.useSecondaryExServerCheckBox);
        assertFalse(checked(R.id.useSecondaryExServerCheckBox));
        assertFalse(view(R.id.editSecondaryLoginButton).isEnabled());
        assertEquals(activity.getString(R.string.only_pro), ShadowToast.getTextOfLatestToast());

        // below the check: the secondary server screen itself
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer,
                ExSecondaryServerLoginInformationFragment.newInstance()).addToBackStack("root_fragment").commit();
        idle();
        type(R.id.userEditText, "operator");
        type(R.id.passwordEditText, "operator-pass");
        type(R.id.addressEditText, standIn.address());
        type(R.id.primaryFmvmsAddressEditText, "127.0.0.1");
        // 256 is not a valid octet, so the secondary address is flagged and nothing is stored.
        type(R.id.secondaryFmvmsAddressEditText, "127.0.0.256");
        type(R.id.failoverTimeountEditText, "7");
        tap(R.id.loginButton);
        assertEquals(activity.getString(R.string.ipAddresError), error(R.id.secFmvmsAddressInputLayout).toString());
        assertEquals("", prefs.getSecondaryExServerIpAddress());

        type(R.id.secondaryFmvmsAddressEditText, "127.0.0.1");
        // An empty port delta is refused. The screen stays open and nothing is stored.
        type(R.id.deltaToPortEditText, "");   // an empty delta is refused without storing anything
        tap(R.id.loginButton);
        assertEquals("", prefs.getSecondaryExServerIpAddress());
        assertTrue(shown() instanceof ExSecondaryServerLoginInformationFragment);

        // With every field valid, the account, address, failover timeout and delta are stored, and
        // Settings returns.
        type(R.id.deltaToPortEditText, "2");
        tap(R.id.loginButton);
        assertEquals("operator", prefs.getSecondaryExServerUser());
        assertEquals(standIn.address(), prefs.getSecondaryExServerIpAddress());
        assertEquals(7, prefs.getFailoverTimeout());
        assertEquals(2, prefs.getDeltaPort());
        assertTrue(shown() instanceof PreferencesFragment);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (1, 1), and the event goes straight to the
        // view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void techModeAfterAFiveSecondHoldPlaysTheBuiltSource() throws Exception {
        start(true);
        TextView deviceInfo = view(R.id.deviceInfoTextView);
        touch(deviceInfo, MotionEvent.ACTION_DOWN);
        // A down followed at once by an up is too short, so nothing opens.
        touch(deviceInfo, MotionEvent.ACTION_UP);   // a short tap opens nothing
        touch(deviceInfo, MotionEvent.ACTION_DOWN);
        // The second down is never released. The test polls until the held press opens the
        // password screen, which adds one back-stack entry.
        StandInRule.await(() -> shown() instanceof TechModePasswordFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        type(R.id.techmodePasswordEditText, "<TECH_MODE_PASSWORD>");
        tap(R.id.techModeOKButton);
        View techMode = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        Spinner type = techMode.findViewById(R.id.streamingTypeSpinner);
        // setSelection alone does not notify the listener before layout, so the selection callback
        // is called by hand for position 4.
        type.setSelection(4);   // SRT, reported as the spinner does after its layout pass
        type.getOnItemSelectedListener().onItemSelected(type, type.getSelectedView(), 4, 4);
        type(R.id.ipAddressEditText, "127.0.0.1");
        type(R.id.portEditText, "9161");
        tap(techMode.findViewById(R.id.techModeOKButton));
        Intent play = started(activity);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("srt://127.0.0.1:9161", play.getStringExtra("sourceUrlString"));
    }

    @Test
    public void aboutShowsVersionAndIpAndOpensTheLibraryVersions() throws Exception {
        start(true);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The About menu item starts AboutDialogActivity, which is then built from that intent.
        Intent about = started(activity);
        AboutDialogActivity dialog = Robolectric.buildActivity(AboutDialogActivity.class, about).setup().get();
        TextView text = dialog.findViewById(R.id.textView);
        // The IP line is filled asynchronously, so the test polls until it shows the loopback
        // address on Wi-Fi.
        StandInRule.await(() -> text.getText().toString().contains("IP address: 127.0.0.1 / Wi-Fi"));
        assertTrue(text.getText().toString().startsWith("Software version 8.3.0\n"));

        Spanned spanned = (Spanned) text.getText();
        // The clickable span at the start of the text opens LibsVersionsActivity.
        spanned.getSpans(0, 1, ClickableSpan.class)[0].onClick(text);
        Intent libs = started(dialog);
        assertEquals(LibsVersionsActivity.class.getName(), libs.getComponent().getClassName());
        LibsVersionsActivity versions = Robolectric.buildActivity(LibsVersionsActivity.class, libs).setup().get();
        assertTrue(((TextView) versions.findViewById(R.id.textView2)).getText().toString().contains("EZTVPlayerPro 8.3.0.9"));
    }

    @Test
    public void aboutClosedWhileItsIpLookupEndsStaysClosed() {
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected here instead of being run, so the test controls when the IP
        // lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<AboutDialogActivity> about = Robolectric.buildActivity(AboutDialogActivity.class).setup();
        // Running the lookups queues their results on the main looper. The activity is destroyed
        // before those results are delivered.
        lookups.forEach(Runnable::run);   // the lookup's answer is queued as the user closes the dialog
        about.pause().stop().destroy();
        // Delivers the queued result to the destroyed activity. There is no assertion: the test
        // passes when this throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
