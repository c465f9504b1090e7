package com.samsung.dct.sta.reporting.malmanager;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.samsung.dct.sta.utils.ExtInstallationUtils;
import com.samsung.dct.sta.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MALManagerFlowTest {

    private static final String MAL = MALManagerHandlerThread.MAL_SERVICE_PACKAGE_NAME;
    private static final String STORAGE_MEMORY = "\"storage\",\"memory\"";

    private MALService service;
    private MALManagerHandlerThread manager;

    /** A MalConfig profile is stored, run by the MAL service, its samples kept and copied into a report. */
    @Test
    public void profileRunsAndItsDataEndsInAReport() throws Exception {
        ContentResolver cr = startCore();
        manager.getHandler().obtainMessage(MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND,
                config(profile("storage-check", cmdTime(4000), STORAGE_MEMORY))).sendToTarget();

        String report = waitUntil(() -> report(cr, "collected_info", "storage-check"));
        assertTrue(report, report.startsWith("{\"profile\":\"storage-check\""));
        assertTrue(report, report.contains("\"storage\":") && report.contains("\"memory\":"));
        // the finished profile leaves no command behind
        waitUntil(() -> count(cr, MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI) == 0);

        // a profile whose schedule is already over is not started and is removed
        manager.getHandler().obtainMessage(MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND,
                config(profile("too-late", cmdTime(-60000), STORAGE_MEMORY))).sendToTarget();
        waitUntil(() -> report(cr, "event_info", "\"too-late\",\"status\":\"profiling_not_started\""));
        waitUntil(() -> count(cr, MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI) == 0);
        manager.quit();
        service.onDestroy();
    }

    /** Two profiles of one MalConfig, one of them reading the network, both collect their data into reports. */
    @Test
    public void twoProfilesBothCollect() throws Exception {
        ContentResolver cr = startCore();
        String end = cmdTime(4000);
        manager.getHandler().obtainMessage(MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, config(
                profile("sm", end, STORAGE_MEMORY), profile("bn", end, "\"battery\",\"network\""))).sendToTarget();

        assertTrue(waitUntil(() -> report(cr, "collected_info", "{\"profile\":\"sm\"")).contains("\"memory\":"));
        assertTrue(waitUntil(() -> report(cr, "collected_info", "{\"profile\":\"bn\"")).contains("\"network\":"));
        waitUntil(() -> count(cr, MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI) == 0);
        // the service destroyed while a profile runs stops it
        manager.getHandler().obtainMessage(MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND,
                config(profile("long", cmdTime(600000), STORAGE_MEMORY))).sendToTarget();
        waitUntil(() -> report(cr, "event_info", "\"long\",\"status\":\"profiling_started\""));
        manager.quit();
        service.onDestroy();
    }

    /** Deleting a whole table counts every row removed. */
    @Test
    public void deletingAllReportsCountsEachRow() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.delete(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, null, null);
        ContentValues cv = new ContentValues();
        cv.put("_type", "event_info");
        assertNotNull(cr.insert(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv));
        assertNotNull(cr.insert(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv));
        assertEquals(2, cr.delete(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, null, null));
    }

    /** The MAL package installed, its service bound and the manager's core started; the app's resolver. */
    private ContentResolver startCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo mal = new PackageInfo();
        mal.packageName = MAL;
        shadowOf(app.getPackageManager()).installPackage(mal);
        ExtInstallationUtils.setInstalledAssetPackagesList(app, Arrays.asList(MAL));
        service = Robolectric.buildService(MALService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MALService.class),
                new ComponentName(app, MALService.class), service.onBind(null));
        manager = new MALManagerHandlerThread("MALManager", app);
        manager.start();
        manager.getHandler().sendEmptyMessage(MALManagerHandlerThread.CMD_START_CORE);
        waitUntil(() -> service.getMALServiceHandler() != null && shadowOf(app).getBoundServiceConnections().size() > 0);
        return app.getContentResolver();
    }

    /** A command time that many ms from now. */
    private static String cmdTime(long fromNow) {
        return new SimpleDateFormat("MMMM d, yyyy h:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis() + fromNow));
    }

    private static String config(String... profiles) {
        return "{\"malConfig\":[" + String.join(",", profiles) + "]}";
    }

    private static String profile(String name, String endTime, String dataPoints) {
        return "{\"profile\":{\"name\":\"" + name + "\",\"schedule\":{\"startTime\":\"\",\"endTime\":\""
                + endTime + "\",\"reportingInterval\":60},\"data_points\":[" + dataPoints + "]}}";
    }

    /** The first stored report of the type whose content holds the text. */
    private static String report(ContentResolver cr, String type, String text) throws Exception {
        Cursor c = cr.query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, new String[] { "_id" },
                "_type=?", new String[] { type }, null);
        try {
            while (c.moveToNext()) {
                String content = FileUtils.convertStreamToString(cr.openInputStream(
                        Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, c.getString(0))));
                if (content.contains(text)) {
                    return content;
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    private static int count(ContentResolver cr, Uri uri) {
        Cursor c = cr.query(uri, new String[] { "_id" }, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    private static <T> T waitUntil(Probe<T> probe) throws Exception {
        for (int i = 0; i < 150; i++) {
            // the analytics core schedules on uptime, which Robolectric moves with the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = probe.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
