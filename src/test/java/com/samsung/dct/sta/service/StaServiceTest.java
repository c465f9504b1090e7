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

    private static org.robolectric.android.controller.ServiceController<StaService> create(Context app) {
        // The wearable receiver that the analytics session binds, as the platform would hand it over.
        com.samsung.dct.sta.reporting.model.WearableFileReceiver receiver =
                Robolectric.buildService(com.samsung.dct.sta.reporting.model.WearableFileReceiver.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, receiver.getClass()), receiver.onBind(new Intent()));
        return Robolectric.buildService(StaService.class).create();
    }

    @Test
    public void complianceAlarmIsSetAndResetThroughTheBinder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<StaService> controller = create(app);
        StaService service = controller.get();
        IStaService sta = IStaService.Stub.asInterface(service.onBind(new Intent()));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // No stored interval: the 6 h default, starting ComplianceIntentService for a compliance report.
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
        // Battery broadcasts and motion no longer reach the destroyed service's power optimizer.
        assertTrue(shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        assertFalse(shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));
    }

    /** Records what the installer writes to the contacts provider. */
    public static class ContactsRecorder extends android.content.ContentProvider {
        static final List<android.content.ContentValues> rows = new java.util.ArrayList<android.content.ContentValues>();
        @Override public boolean onCreate() { return true; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(values);
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private static void demoContent(Context app) throws Exception {
        java.io.File dir = new java.io.File(app.getFilesDir(), "appcontent");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "appcontent.xml").toPath(),
                "<appcontent><contacts><contact><name>Ann Lee</name><mobileNumber>5550101</mobileNumber></contact></contacts></appcontent>".getBytes("UTF-8"));
        Robolectric.buildContentProvider(ContactsRecorder.class).create(android.provider.ContactsContract.AUTHORITY);
    }

    /** Hands the service the jobs that the app started, as the platform would, and waits for them. */
    private static void deliver(android.app.Application app, org.robolectric.android.controller.ServiceController<StaService> controller) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (StaService.class.getName().equals(i.getComponent().getClassName())) controller.withIntent(i).startCommand(0, 1);
        }
        for (android.os.Looper l : org.robolectric.shadows.ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    @Test
    public void activationTakesTheBaselineThatTheBootRestores() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        demoContent(app);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("356938035643809");
        org.robolectric.android.controller.ServiceController<StaService> controller = create(app);
        Intent bind = new Intent().setClass(app, StaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));

        com.samsung.dct.sta.ConsumerActivationActivity a =
                Robolectric.buildActivity(com.samsung.dct.sta.ConsumerActivationActivity.class).setup().get();
        ((android.widget.EditText) a.findViewById(com.samsung.dct.retailagent.library.R.id.editText1)).setText("example-store-key");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));
        a.findViewById(com.samsung.dct.retailagent.library.R.id.button2).performClick();
        com.samsung.dct.sta.UiActivationTest.settle();
        deliver(app, controller);
        java.io.File baseline = new java.io.File(app.getFileStreamPath("sta"), "optimal_app.xml");
        assertTrue(baseline.exists());
        assertTrue(ContactsRecorder.rows.toString(), ContactsRecorder.rows.toString().contains("Ann Lee"));

        android.content.pm.PackageInfo added = new android.content.pm.PackageInfo();
        added.packageName = "com.example.added";
        added.applicationInfo = new android.content.pm.ApplicationInfo();
        added.applicationInfo.packageName = added.packageName;
        shadowOf(app.getPackageManager()).installPackage(added);
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "added.txt");
        assertTrue(file.createNewFile());
        java.io.File addedList = new java.io.File(app.getFileStreamPath("sta"), "added_file.xml");
        for (int i = 0; i < 100 && !addedList.exists(); i++) Thread.sleep(50);
        controller.destroy();

        // a reboot: the boot broadcast restores the baseline in a new service
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        deliver(app, create(app));
        android.app.enterprise.ApplicationPolicy policy =
                ((android.app.enterprise.EnterpriseDeviceManager) app.getSystemService("enterprise_policy")).getApplicationPolicy();
        assertFalse(policy.isApplicationInstalled(added.packageName));
        assertFalse(file.exists());
    }

    @Test
    public void demoContentIsInstalledBehindTheActiveAdmin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        demoContent(app);
        org.robolectric.android.controller.ServiceController<StaService> controller = create(app);
        StaService service = controller.get();
        android.app.enterprise.ApplicationPolicy policy =
                ((android.app.enterprise.EnterpriseDeviceManager) app.getSystemService("enterprise_policy")).getApplicationPolicy();

        // without the device admin nothing is touched
        service.runJob(new Intent(StaService.ACTION_INSTALL_CONTENT));
        assertTrue(ContactsRecorder.rows.isEmpty());
        assertTrue(policy.getWipedApplications().isEmpty());

        shadowOf((android.app.admin.DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new android.content.ComponentName(app, com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver.class));
        service.runJob(new Intent(StaService.ACTION_INSTALL_CONTENT));
        assertFalse(android.content.ContentResolver.getMasterSyncAutomatically());
        assertEquals("com.android.browser", policy.getWipedApplications().get(0));
        StringBuilder written = new StringBuilder();
        for (android.content.ContentValues v : ContactsRecorder.rows) written.append(v).append(' ');
        assertTrue(written.toString(), written.indexOf("Ann Lee") >= 0 && written.indexOf("5550101") >= 0);
        controller.destroy();
        for (int i = 0; i < 100 && AnalyticsHandlerThread.isLogCollectionStarted(); i++) Thread.sleep(20);
    }
}
