/*
 * Stand-in for the device's stored settings at the app's first start, under Robolectric (registered
 * in robolectric.properties): the NTP server setting points at this machine instead of the public
 * default, so no run or test reaches outside it. Everything else is the app's own Application.
 */
package standin;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;

public class HostApplication extends AndroidStreamPlayerApplication {
    @Override
    public void onCreate() {
        // the file and key that SharedPreferencesAdapter keeps the NTP server under
        getSharedPreferences("PrefsFile", MODE_PRIVATE).edit().putString("ntpServer", "127.0.0.1").commit();
        super.onCreate();
    }
}
