/*
 * Runs analytics reporting as an intent service built on ReportingIntentService.
 * startAnalyticsReporting sends an intent tagged "analytics", with an optional session id.
 * onHandleIntent passes it to the base class only when the type matches and session records exist.
 * The overrides supply the JSON report for a session and, on dump, write it to a file, delete
 * reported session rows and failures, and refresh report settings.
 */
package com.samsung.dct.sta.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.samsung.dct.sta.model.AnalyticsReport;
import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.sta.utils.ReportingUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AnalyticsIntentService extends ReportingIntentService {

    private static final String LOG_TAG = "AnalyticsIntentService";


    public AnalyticsIntentService() {
        super("AnalyticsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "Analytics - Intent received");
        final String reportType = intent.getStringExtra("extra_report_type");
        boolean reportValid = true;
        // A missing extra gives null, which fails this equals check instead of throwing.
        if (!"analytics".equals(reportType)) {
            Log.e(LOG_TAG, "Invalid report type");
            reportValid = false;
        } else if (ReportingUtils.getSessionRecords(this) == 0) {
            Log.e(LOG_TAG, "No session records to send");
            reportValid = false;
        }

        if (reportValid) {
            // Both checks must pass; otherwise the intent is dropped after logging.
            super.onHandleIntent(intent);
        }

    }

    /**
     * With -1 the where clause stays null and every session row is deleted. With 42 it becomes
     * "_id<=42", removing that session and all earlier ones.
     */
    private void analyticsSessionCleanUp(int sessionID) {
        String where = null;
        if (sessionID != -1) {
            where = "_id<=" + sessionID;
        }
        // Failure logs are cleared regardless of the session id.
        FailureLoggingUtils.cleanUpAllFailures(getApplicationContext());

        ContentResolver cr = getContentResolver();
        int count = cr.delete(ReportingProvider.CONTENT_URI, where, null);
        Log.d(LOG_TAG, "Previous session records removed from device after successful reporting: #" + count);
        // Clears the flag that UpdateActivity sets, so existing apps are reported only once.
        if (Preference.getInstance(this).isReportExistingApps()) {
            Preference.getInstance(this).setReportExistingApps(false);
        }
        FileUtils.putLongInPrefs(this, "pref_last_report_time", System.currentTimeMillis());
        // Records the report time and resets the reboot counter after a successful cleanup.
        FileUtils.putIntInPrefs(this, "pref_reboots", 0);
    }

    public void dumpAnalyticsReport(String data, String reportingLocation, int session_id) {
        // A null or empty location skips the file. Otherwise session 7 is written to
        // "analytics7.txt" in that location.
        if (reportingLocation != null && !reportingLocation.isEmpty()) {
            final String file = "analytics" + session_id + ".txt";
            ReportingIntentService.WriteReportIntoFileTask writeReportTask = new ReportingIntentService.WriteReportIntoFileTask();
            // The write is asynchronous, so it may complete after the session cleanup that follows
            // in dumpReport.
            writeReportTask.execute(data, file, reportingLocation); // Use this task to write analytics report into file asynchronously
        }
    }

    @Override
    public String getRawReport(int session_id) {
        String rawData = null;
        try {
            // On IOException rawData stays null and a collect failure is logged.
            rawData = AnalyticsReport.build(this, mLocation, session_id).toJSONString();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error building analytics report");
            FailureLoggingUtils.logCollectFailure(getApplicationContext(), "analytics",
                    "Error building analytics report - " + e.toString());
            e.printStackTrace();
        }

        // Only create rawReport.txt file if logging at level 4 is enabled
        if (Log.canLog(4)) {
            BufferedWriter bw = null;
            File file = new File(this.getFilesDir(), "rawReport.txt");
            // The old file is deleted so createNewFile returns true and the write happens.
            if (file.exists()) {
                file.delete();
            }

            if (rawData == null) {
                // This substitution only happens at log level 4. In that case the method returns
                // "Empty" instead of null.
                rawData = "Empty";
            }

            try {
                boolean res = file.createNewFile();
                if (res) {
                    try {
                        bw = new BufferedWriter(new FileWriter(file));
                        bw.write(rawData);
                    } finally {
                        if (bw != null) {
                            bw.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return rawData;
    }

    @Override
    public void dumpReport(String rawReport, String reportingLocation, int session_id) {
        // The report is dumped before session rows are deleted and settings are updated.
        dumpAnalyticsReport(rawReport, reportingLocation, session_id);
        analyticsSessionCleanUp(session_id);
        AnalyticsReport.updateSettings(this);
    }


    public static void startAnalyticsReporting(Context context) {
        // -1 leaves out the session id extra.
        startAnalyticsReporting(context, -1);
    }

    public static void startAnalyticsReporting(Context context, int sessionID) {
        final Intent analyticsIntent = new Intent(context, AnalyticsIntentService.class);
        analyticsIntent.putExtra("extra_report_type", "analytics");
        // Session id 0 is attached; only negative ids are omitted.
        if (sessionID >= 0) {
            analyticsIntent.putExtra("extra_session_id", sessionID);
        }
        context.startService(analyticsIntent);
    }
}
