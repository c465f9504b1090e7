package com.samsung.dct.sta.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.samsung.dct.sta.model.AnalyticsReport;
import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.sea.mi.kinesis.AWSKinesis;
import com.samsung.sea.mi.kinesis.KinesisClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Collection sessions stored as session records, then sent as one analytics report and removed. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportingTest {

    private Application app;
    private AnalyticsIntentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.example.dialer");
        Settings.System.putString(app.getContentResolver(), "air_cmd_apps_and_functions", "a;b;c;d");
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "com.example.browser");
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        RMSettings.getInstance(app).setSetting("location_timeout", "100");
        RMSettings.getInstance(app).clearSetting("server_ip_port");
        RMSettings.getInstance(app).clearSetting("selected_transport");
        FailureLoggingUtils.cleanUpAllFailures(app);
        app.getContentResolver().delete(ReportingProvider.CONTENT_URI, null, null);
        service = Robolectric.buildService(AnalyticsIntentService.class).create().get();
    }

    private void resolve(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent analytics() {
        return new Intent().putExtra("extra_report_type", "analytics");
    }

    @Test
    public void sessionIsRecordedReportedOverTcpAndRemoved() throws Exception {
        AnalyticsHandlerThread collector = new AnalyticsHandlerThread(app);
        collector.start();
        collector.getHandler().sendEmptyMessage(AnalyticsHandlerThread.START_LOG_COLLECTION);
        shadowOf(collector.getLooper()).idle();
        assertTrue(AnalyticsHandlerThread.isLogCollectionStarted());
        collector.getHandler().sendEmptyMessage(AnalyticsHandlerThread.STOP_LOG_COLLECTION);
        shadowOf(collector.getLooper()).idle();
        collector.quit();
        assertFalse(AnalyticsHandlerThread.isLogCollectionStarted());
        assertEquals(1, ReportingUtils.getSessionRecords(app));
        FileUtils.putIntInPrefs(app, "pref_reboots", 3);

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RMSettings.getInstance(app).setSetting("server_ip_port", "127.0.0.1:" + server.getLocalPort());
            Future<String> received = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString("UTF-8");
                }
            });

            service.onHandleIntent(analytics());

            JSONObject report = new JSONObject(received.get(20, TimeUnit.SECONDS));
            assertEquals("analytics", report.getString("reportType"));
            assertEquals(1, report.getJSONArray("sessions").length());
            assertTrue(report.getJSONArray("sessions").getJSONObject(0).has("endTime"));
            assertEquals(3, report.getJSONObject("diagnostics").getInt("reboots"));
            assertEquals("com.example.dialer", report.getJSONObject("diagnostics").getString("default_dialer"));
        }
        assertEquals(0, ReportingUtils.getSessionRecords(app));
        assertEquals(0, FileUtils.getIntFromPrefs(app, "pref_reboots"));
    }

    @Test
    public void withoutSessionRecordsNothingIsSent() {
        service.onHandleIntent(analytics());
        assertEquals(0, FailureLoggingUtils.getUploadFailures(app).length);
    }

    @Test
    public void kinesisTransportHandsTheReportToTheRecorder() throws Exception {
        for (Class<?> c : new Class<?>[] { AWSKinesis.class, KinesisClient.class }) {
            Field f = c.getDeclaredField("gObj");
            f.setAccessible(true);
            f.set(null, null);
        }
        app.getContentResolver().insert(ReportingProvider.CONTENT_URI, new ContentValues());
        ReportingUtils.setSelectedTransport(app, ReportingIntentService.TRANSPORT_TYPES.KINESIS);

        service.onHandleIntent(analytics());

        File stream = new File(app.getDir("kinesis", 0), "submitted/retailDeviceStream");
        for (int i = 0; i < 100 && (stream.list() == null || stream.list().length == 0); i++) {
            Thread.sleep(100);
        }
        String record = new String(Files.readAllBytes(stream.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record.endsWith("<END>"));
        assertEquals("analytics", new JSONObject(record.substring(0, record.length() - 5)).getString("reportType"));
        assertEquals(0, ReportingUtils.getSessionRecords(app));
    }

    @Test
    public void reportIsBuiltWithoutHomeLauncherAndAirCommandSetting() throws Exception {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        Settings.System.putString(app.getContentResolver(), "air_cmd_apps_and_functions", null);

        AnalyticsReport report = AnalyticsReport.build(app, null, -1);

        assertNotNull(report.getDiagnostics());
        assertNull(report.getDiagnostics().getDefault_launcher());
        assertTrue(report.getDiagnostics().getAirCmdApps().isEmpty());
    }
}
