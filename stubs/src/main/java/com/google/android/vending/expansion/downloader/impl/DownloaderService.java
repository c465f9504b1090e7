// Stand-in for the Google Play APK-expansion downloader library's DownloaderService, which is not
// on Maven Central. It asks the licensing stand-in first (which always refuses), so no download
// starts; without a network it schedules a retry through the subclass's alarm receiver.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
    public static final String PREFS = "DownloaderService";
    public static final String PREF_STATUS = "status";
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_UNLICENSED = 403;
    private static final long RETRY_DELAY = 60 * 1000;

    private HandlerThread mThread;
    private Handler mHandler;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    protected abstract boolean shouldStop();

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("DownloaderService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
                if (shouldStop()) {
                    stopSelf(startId);
                }
            }
        });
        return START_REDELIVER_INTENT;
    }

    protected void handleIntent(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            scheduleRetry();
            setStatus(STATUS_WAITING_FOR_NETWORK);
            return;
        }
        // The expansion file URLs come only with a granted licence reply.
        if (new LicenseChecker(this, getPublicKey()).checkAccess() != LicenseChecker.LICENSED) {
            setStatus(STATUS_UNLICENSED);
        }
    }

    private void scheduleRetry() {
        Intent alarm = new Intent().setClassName(getPackageName(), getAlarmReceiverClassName());
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_DELAY, pi);
    }

    private void setStatus(int status) {
        getSharedPreferences(PREFS, 0).edit().putInt(PREF_STATUS, status).commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        super.onDestroy();
    }
}
