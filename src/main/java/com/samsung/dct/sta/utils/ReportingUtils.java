package com.samsung.dct.sta.utils;

import android.content.Context;

import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.reporting.ReportingIntentService.TRANSPORT_TYPES;
import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.storage.RMSettings;

/**
 * Reporting specific utilities
 */
public class ReportingUtils {
    private static final String TAG = "ReportingUtils";

    /**
     * Get the number of session records currently stored
     * 
     * @param ctx Context to use for database access
     * @return the number of records
     */
    public static int getSessionRecords(Context ctx) {
        return StorageUtils.getSessionRecords(ctx, ReportingProvider.CONTENT_URI);
    }

    /**
     * Get the selected transport
     * 
     * @param ctx Context to use for retrieving the setting
     * @return the selected transport
     */
    public static TRANSPORT_TYPES getSelectedTransport(Context ctx) {
        RMSettings settings = RMSettings.getInstance(ctx);
        String transport = settings.getSetting("selected_transport");
        TRANSPORT_TYPES ret = TRANSPORT_TYPES.TCP;
        if ((transport != null) && transport.toLowerCase().equals(ReportingIntentService.TRANSPORT_TYPES.KINESIS.toString().toLowerCase())) {
            ret = TRANSPORT_TYPES.KINESIS;
        }
        Log.d(TAG, "Selected transport get " + ret);
        return ret;
    }

    /**
     * Set the selected transport
     * 
     * @param ctx Context to use for setting the setting value
     * @param transport the transport setting
     * @return the success of the operation
     */
    public static boolean setSelectedTransport(Context ctx, TRANSPORT_TYPES transport) {
        RMSettings settings = RMSettings.getInstance(ctx);
        boolean ret = settings.setSetting("selected_transport", transport.toString().toLowerCase());
        Log.d(TAG, "Selected transport set " + ret);
        return ret;
    }
}
