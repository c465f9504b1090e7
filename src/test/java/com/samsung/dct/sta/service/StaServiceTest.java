package com.samsung.dct.sta.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.dct.sta.compliance.ComplianceIntentService;
import com.samsung.dct.sta.storage.RMSettings;

import java.util.List;

import com.samsung.dct.sta.analytics.AnalyticsHandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StaServiceTest {

    @Test
    public void complianceAlarmIsSetAndResetThroughTheBinder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RMSettings.getInstance(app).clearSetting(StaService.COMPLIANCE_INTERVAL);
        // The wearable receiver that the analytics session binds, as the platform would hand it over.
        com.samsung.dct.sta.reporting.model.WearableFileReceiver receiver =
                Robolectric.buildService(com.samsung.dct.sta.reporting.model.WearableFileReceiver.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, receiver.getClass()), receiver.onBind(new Intent()));
        org.robolectric.android.controller.ServiceController<StaService> controller = Robolectric.buildService(StaService.class).create();
        StaService service = controller.get();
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

        // The service runs the analytics collection session while it lives.
        for (int i = 0; i < 100 && !AnalyticsHandlerThread.isLogCollectionStarted(); i++) Thread.sleep(20);
        assertTrue(AnalyticsHandlerThread.isLogCollectionStarted());
        controller.destroy();
        for (int i = 0; i < 100 && AnalyticsHandlerThread.isLogCollectionStarted(); i++) Thread.sleep(20);
        assertFalse(AnalyticsHandlerThread.isLogCollectionStarted());
    }
}
