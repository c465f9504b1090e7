package com.samsung.dct.sta.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.dct.sta.compliance.ComplianceIntentService;
import com.samsung.dct.sta.storage.RMSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StaServiceTest {

    @Test
    public void complianceAlarmIsSetAndResetThroughTheBinder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RMSettings.getInstance(app).clearSetting(StaService.COMPLIANCE_INTERVAL);
        StaService service = Robolectric.buildService(StaService.class).create().get();
        IStaService sta = IStaService.Stub.asInterface(service.onBind(new Intent()));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // No stored interval (settings outlive a test in this process): the 6 h default, starting ComplianceIntentService for a compliance report.
        sta.startComplianceMonitoring();
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(StaService.DEFAULT_COMPLIANCE_INTERVAL, alarms.get(0).getIntervalMs());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(ComplianceIntentService.class.getName(), fired.getComponent().getClassName());
        assertEquals("compliance", fired.getStringExtra("extra_report_type"));

        // A new interval in the settings store takes the place of the old alarm.
        RMSettings.getInstance(app).setSetting(StaService.COMPLIANCE_INTERVAL, 2 * 60 * 60 * 1000);
        sta.resetComplianceAlram();
        alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(2 * 60 * 60 * 1000, alarms.get(0).getIntervalMs());
    }
}
