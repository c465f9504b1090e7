package com.samsung.dct.sta.ui.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.UiActivationTest;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.service.IStaService;
import com.samsung.dct.sta.storage.RMSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiSettingsTest {
    Application app;
    RMSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = RMSettings.getInstance(app);
    }

    private static void change(android.preference.PreferenceActivity a, String key, Object value) {
        Preference p = a.findPreference(key);
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
    }

    @Test
    public void adminSwitchesLandInTheDevicePolicyAndPreferences() {
        com.samsung.dct.sta.utils.Preference prefs = com.samsung.dct.sta.utils.Preference.getInstance(app);
        prefs.setRequirePasswordReset(false);
        android.app.enterprise.EnterpriseDeviceManager edm =
                com.samsung.dct.consumerretailagent.h.EnterpriseServiceShadow.edm();
        AdminSettingsActivity a = Robolectric.buildActivity(AdminSettingsActivity.class).setup().get();
        change(a, "disable_factory_data_reset", true);
        assertFalse(edm.getRestrictionPolicy().isFactoryResetAllowed());
        assertFalse(edm.getAdminRemovable());
        change(a, "disable_factory_data_reset", false);
        assertTrue(edm.getRestrictionPolicy().isFactoryResetAllowed());
        assertTrue(edm.getAdminRemovable());
        // The battery-stats switch is its own: it leaves the password-reset switch alone.
        change(a, "dump_battery_stats", true);
        assertTrue(prefs.dumpBatteryStats());
        assertFalse(prefs.requirePasswordReset());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.samsung.dct.sta.analytics.STATS_CLEAR".equals(i.getAction())));
    }

    @Test
    public void wifiOnlySwitchLandsInSettings() {
        UserSettingsActivity u = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        change(u, "data_transfer_over_wifi_only", true);
        assertTrue(settings.getSettingAsBoolean("send_data_over_wifi_only"));
        change(u, "data_transfer_over_wifi_only", false);
        assertFalse(settings.getSettingAsBoolean("send_data_over_wifi_only"));

    }

    @Test
    public void detailedSettingsSaveIntervalAndBrokers() throws Exception {
        final AtomicInteger resets = new AtomicInteger();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.samsung.dct.consumerretailagent.h", "com.samsung.dct.sta.service.StaService"),
                new IStaService.Stub() {
                    public void startComplianceMonitoring() { }
                    public void resetComplianceAlram() { resets.incrementAndGet(); }
                });
        settings.setSetting("selected_transport", "kinesis");
        DetailedSettingsActivity a = Robolectric.buildActivity(DetailedSettingsActivity.class).setup().get();
        UiActivationTest.settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mqtt_bootstrap_configuration_layout).getVisibility());

        ((EditText) a.findViewById(R.id.compliance_interval_hh_edit)).setText("x");
        a.findViewById(R.id.compliance_interval_set_btn).performClick();
        ((EditText) a.findViewById(R.id.compliance_interval_hh_edit)).setText("1");
        ((EditText) a.findViewById(R.id.compliance_interval_mm_edit)).setText("30");
        a.findViewById(R.id.compliance_interval_set_btn).performClick();
        assertEquals(90 * 60 * 1000, settings.getSettingAsInteger("compliance_interval"));
        assertEquals(1, resets.get());

        a.findViewById(R.id.using_mqtt_analytics).performClick();
        ((EditText) a.findViewById(R.id.mqtt_analytics_ip_edit)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.mqtt_analytics_port_edit)).setText("1883");
        ((EditText) a.findViewById(R.id.mqtt_analytics_topic_edit)).setText("T");
        a.findViewById(R.id.mqtt_analytics_set_button).performClick();
        assertEquals("127.0.0.1", MQTTConfigUtils.getA2AnalyticsBroker(app).getServer());
        a.findViewById(R.id.mqtt_analytics_remove_button).performClick();
        assertEquals(null, MQTTConfigUtils.getA2AnalyticsBroker(app));
    }
}
