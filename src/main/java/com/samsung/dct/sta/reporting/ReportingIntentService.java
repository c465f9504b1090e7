package com.samsung.dct.sta.reporting;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.sea.mi.kinesis.KinesisClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the report services: fetches the location, builds the report that the subclass gives,
 * sends it over the selected transport and, once sent, lets the subclass dump it.
 */
public abstract class ReportingIntentService extends IntentService {

    private static final String LOG_TAG = "ReportingIntentService";

    public enum TRANSPORT_TYPES {
        TCP, KINESIS
    }

    protected Location mLocation;

    public ReportingIntentService(String name) {
        super(name);
    }

    public abstract String getRawReport(int sessionId);

    public abstract void dumpReport(String rawReport, String reportingLocation, int sessionId);

    @Override
    protected void onHandleIntent(Intent intent) {
        String reportType = intent.getStringExtra(ReportingConstants.EXTRA_REPORT_TYPE);
        int sessionId = intent.getIntExtra(ReportingConstants.EXTRA_SESSION_ID, -1);

        mLocation = fetchLocation();
        String rawReport = getRawReport(sessionId);
        if (rawReport == null) {
            Log.e(LOG_TAG, "No " + reportType + " report built");
            return;
        }

        String data = rawReport;
        if (FileUtils.getBoolFromPrefs(this, ReportingConstants.ENCODED)) {
            try {
                data = Base64.encodeToString(Encoder.compress(rawReport.getBytes("UTF-8")), Base64.NO_WRAP);
            } catch (IOException e) {
                FailureLoggingUtils.logCollectFailure(this, reportType, "Compression failed - " + e);
                return;
            }
        }

        if (send(reportType, data)) {
            dumpReport(rawReport, FileUtils.getStringFromPrefs(this, ReportingConstants.REPORT_PATH), sessionId);
        } else {
            FailureLoggingUtils.logUploadFailure(this, reportType, data.length(), "Sending failed");
        }
    }

    private boolean send(String reportType, String data) {
        if (ReportingUtils.getSelectedTransport(this) == TRANSPORT_TYPES.KINESIS) {
            KinesisClient client = KinesisClient.getInstance(this);
            return ReportingConstants.ReportType.COMPLIANCE.equals(reportType)
                    ? client.sendComplianceData(data) : client.sendAnalyticsData(data);
        }
        // Format of the stored server address is "ipaddress:port"
        String address = RMSettings.getInstance(this).getSetting("server_ip_port");
        String ip = null;
        String port = null;
        if (address != null && address.lastIndexOf(':') > 0) {
            ip = address.substring(0, address.lastIndexOf(':'));
            port = address.substring(address.lastIndexOf(':') + 1);
        }
        return new TCPClient(ip, port).send(data, true) == TCPClient.TCP_CLIENT_ERROR_NONE;
    }

    /**
     * Waits for the location fetcher, which answers by its own timeout (null when none is known).
     */
    private Location fetchLocation() {
        final Location[] result = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        new LegacyLocationFetcher().getLocation(this, new LocationFetcher.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                result[0] = location;
                latch.countDown();
            }
        });
        try {
            latch.await(2 * ReportingConstants.LOCATION_TIMEOUT
                    + RMSettings.getInstance(this).getSettingAsInteger("location_timeout"), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Location wait interrupted");
        }
        return result[0];
    }

    /**
     * Writes a report into a file: execute(data, fileName, directory).
     */
    public static class WriteReportIntoFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            FileUtils.writeFile(new File(params[2], params[1]), params[0]);
            return null;
        }
    }
}
