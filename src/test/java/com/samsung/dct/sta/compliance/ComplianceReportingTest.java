package com.samsung.dct.sta.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.samsung.dct.sta.model.ComplianceReport;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The compliance report: built from the device, sent over TCP, dumped once sent. */
@RunWith(RobolectricTestRunner.class)
public class ComplianceReportingTest {

    private Application app;
    private ComplianceIntentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        RMSettings.getInstance(app).setSetting("location_timeout", "100");
        FailureLoggingUtils.cleanUpAllFailures(app);
        service = Robolectric.buildService(ComplianceIntentService.class).create().get();
    }

    private static Intent compliance() {
        return new Intent().putExtra("extra_report_type", "compliance");
    }

    static String receive(ServerSocket server) throws Exception {
        try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void reportWithLocationGoesToTheTcpServerAndIsCounted() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.25);
        fix.setLongitude(127.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RMSettings.getInstance(app).setSetting("server_ip_port", "127.0.0.1:" + server.getLocalPort());
            Future<String> received = Executors.newSingleThreadExecutor().submit(() -> receive(server));

            service.onHandleIntent(compliance());

            JSONObject report = new JSONObject(received.get(20, TimeUnit.SECONDS));
            assertEquals("compliance", report.getString("reportType"));
            assertEquals(37.25, report.getJSONObject("position").getDouble("latitude"), 0);
            assertTrue(report.getJSONObject("complianceInfo").getJSONObject("settings").has("deviceAdmin"));
            assertEquals(1, FileUtils.getIntFromPrefs(app, "compliance_report_count"));
        }
    }

    @Test
    public void demoLoopFlagFollowsTheForegroundTask() {
        assertFalse(ComplianceReport.build(app, null).getComplianceInfo().getSettingsInfo().getDemoLoopRunning());
        ActivityManager.RunningTaskInfo demo = new ActivityManager.RunningTaskInfo();
        demo.topActivity = new ComponentName("com.samsung.retailexperience.h", "com.samsung.retailexperience.h.Loop");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(demo));
        assertTrue(ComplianceReport.build(app, null).getComplianceInfo().getSettingsInfo().getDemoLoopRunning());
    }

    @Test
    public void otherReportTypesAndUnreachableServersSendNothing() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RMSettings.getInstance(app).setSetting("server_ip_port", "127.0.0.1:" + port);

        service.onHandleIntent(new Intent().putExtra("extra_report_type", "analytics"));
        assertEquals(0, FailureLoggingUtils.getUploadFailures(app).length);

        service.onHandleIntent(compliance());
        assertEquals(1, FailureLoggingUtils.getUploadFailures(app).length);
        assertTrue(FailureLoggingUtils.getUploadFailures(app)[0].getReportSize() > 0);
        assertEquals(0, FileUtils.getIntFromPrefs(app, "compliance_report_count"));
    }
}
