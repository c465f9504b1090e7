package com.samsung.dct.sta.expansion;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StaDownloaderServiceTest {

    private static int status(Context app) throws InterruptedException {
        SharedPreferences prefs = app.getSharedPreferences(DownloaderService.PREFS, 0);
        for (int i = 0; i < 50 && !prefs.contains(DownloaderService.PREF_STATUS); i++) Thread.sleep(50);
        return prefs.getInt(DownloaderService.PREF_STATUS, -1);
    }

    @Test
    public void staServiceStartsTheDownloadWhichTheLicenceServerRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(com.samsung.dct.sta.service.StaService.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StaDownloaderService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(StaDownloaderService.class, started).create().startCommand(0, 1);
        assertEquals(DownloaderService.STATUS_UNLICENSED, status(app));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(am).getNextScheduledAlarm());

        // Once the expansion file is in place no download is required.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main." + app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).versionCode + "." + app.getPackageName() + ".obb");
        assertTrue(obb.getParentFile().mkdirs() | obb.createNewFile());
        new DownloadAlarmReceiver().onReceive(app, new Intent());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(StaDownloaderService.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void withoutNetworkTheRetryGoesToTheAlarmReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(StaDownloaderService.class).create().startCommand(0, 1);
        assertEquals(DownloaderService.STATUS_WAITING_FOR_NETWORK, status(app));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent retry = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(DownloadAlarmReceiver.class.getName(), retry.getComponent().getClassName());
    }
}
