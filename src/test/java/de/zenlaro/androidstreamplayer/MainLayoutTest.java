package de.zenlaro.androidstreamplayer;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {
    @Test
    public void mainLayoutHasTheFiveTabs() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar);
        View root = LayoutInflater.from(context).inflate(R.layout.new_activity_main, null);
        BottomNavigationView navigation = root.findViewById(R.id.navigation);
        assertEquals(5, navigation.getMenu().size());
        assertEquals(R.id.navigation_liveChannels, navigation.getMenu().getItem(0).getItemId());
        assertEquals(R.id.navigation_settings, navigation.getMenu().getItem(4).getItemId());
    }
}
