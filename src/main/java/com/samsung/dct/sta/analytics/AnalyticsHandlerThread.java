package com.samsung.dct.sta.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.Gson;
import com.samsung.dct.sta.reporting.ReportingConstants;
import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.reporting.model.SessionInfo;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs the log collection sessions: between START and STOP it records the app log (logcat),
 * downloads, S Pen events and wearable files; on STOP the session is stored as a record of
 * ReportingProvider for the next analytics report.
 */
public class AnalyticsHandlerThread extends HandlerThread {

    private static final String TAG = "AnalyticsHandlerThread";
    public static final int START_LOG_COLLECTION = 1;
    public static final int STOP_LOG_COLLECTION = 2;

    private static volatile boolean sLogCollectionStarted = false;

    private final Context mContext;
    private Handler mHandler;
    private DownloadObserver mDownloadObserver;
    private SpenObserver mSpenObserver;
    private WearableAnalyticsThread mWearableThread;
    private Process mLogcat;
    private File mLogFile;
    private String mSessionStart;

    public static boolean isLogCollectionStarted() {
        return sLogCollectionStarted;
    }

    public AnalyticsHandlerThread(Context context) {
        super(TAG);
        mContext = context.getApplicationContext();
    }

    @Override
    public synchronized void start() {
        super.start();
        mDownloadObserver = new DownloadObserver(mContext);
        mSpenObserver = new SpenObserver(mContext);
        mWearableThread = new WearableAnalyticsThread(WearableAnalyticsThread.class.getSimpleName(), mContext, mContext);
        mWearableThread.start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == START_LOG_COLLECTION) {
                    startCollection();
                } else if (msg.what == STOP_LOG_COLLECTION) {
                    stopCollection();
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void startCollection() {
        if (sLogCollectionStarted) {
            return;
        }
        Log.d(TAG, "Log collection started");
        mSessionStart = DeviceUtils.getCurrentTime();
        mDownloadObserver.start();
        mSpenObserver.start();
        mWearableThread.getHandler().sendEmptyMessage(WearableAnalyticsThread.START_ANALYTICS_COLLECTION);
        mLogFile = new File(mContext.getFilesDir(), ReportingConstants.APP_LOG_FILE);
        mLogFile.delete();
        try {
            mLogcat = new ProcessBuilder(new LogCat.builder().addTag("ActivityManager:I").build().command().split(" "))
                    .redirectOutput(mLogFile).start();
        } catch (IOException e) {
            mLogcat = null;
            FailureLoggingUtils.logCollectFailure(mContext, ReportingConstants.ReportType.ANALYTICS, "App log not collected - " + e);
        }
        sLogCollectionStarted = true;
    }

    private void stopCollection() {
        if (!sLogCollectionStarted) {
            return;
        }
        Log.d(TAG, "Log collection stopped");
        mDownloadObserver.stop();
        mSpenObserver.stop();
        mWearableThread.getHandler().sendEmptyMessage(WearableAnalyticsThread.STOP_ANALYTICS_COLLECTION);
        if (mLogcat != null) {
            mLogcat.destroy();
        }
        sLogCollectionStarted = false;

        String end = DeviceUtils.getCurrentTime();
        SessionInfo session = new SessionInfo(mSessionStart);
        session.setEndTime(end);
        if (mLogFile.exists()) {
            session.setAppLog(FileUtils.readFile(mLogFile));
        }
        session.setDownloads(mDownloadObserver.getDownloadInfo());
        session.setSpenUsage(SpenObserver.getSpenInfo());
        String data = new Gson().toJson(session);

        ContentValues values = new ContentValues();
        values.put(ReportingProvider.KEY_STARTTIME, mSessionStart);
        values.put(ReportingProvider.KEY_ENDTIME, end);
        Uri uri = mContext.getContentResolver().insert(ReportingProvider.CONTENT_URI, values);
        if (uri == null) {
            FailureLoggingUtils.logStorageFailure(mContext, ReportingConstants.ReportType.ANALYTICS, data.length(), "No session record");
            return;
        }
        try {
            OutputStream out = mContext.getContentResolver().openOutputStream(uri, "w");
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            FailureLoggingUtils.logStorageFailure(mContext, ReportingConstants.ReportType.ANALYTICS, data.length(), "Session not written - " + e);
        }
    }
}
