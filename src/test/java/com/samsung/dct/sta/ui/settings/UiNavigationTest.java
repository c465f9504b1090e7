package com.samsung.dct.sta.ui.settings;

import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.sta.LicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiNavigationTest {

    @Test
    public void settingsScreensOpenTheirChildrenAndUpLeadsToTheMainScreen() {
        GeneralSettingsActivity g = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        Preference row = g.findPreference(GeneralSettingsActivity.PREF_KEY_NOTIFICATION_SETTINGS);
        assertTrue(g.onPreferenceTreeClick(g.getPreferenceScreen(), row));
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), next.getComponent().getClassName());

        NotificationSettingsActivity n = Robolectric.buildActivity(NotificationSettingsActivity.class, next).setup().get();
        assertTrue(n.findPreference("pref_ringtone") != null);

        DeveloperSettingsActivity d = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        assertTrue(d.onPreferenceClick(d.findPreference("device_info")));
        next = shadowOf(d).getNextStartedActivity();
        assertEquals("com.samsung.dct.sta.DeviceInfoActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("param_advanced", false));

        LicenseActivity l = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(l.onOptionsItemSelected(home));
        assertEquals("com.samsung.dct.sta.DcaMainActivity", NavUtils.getParentActivityName(l));
        assertTrue(l.isFinishing());
    }
}
