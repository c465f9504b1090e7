/*
 * Shared helpers for processors that report back: one shows a notification with a fixed icon and
 * title and a caller-supplied body, the other hands a response to the special-report path tagged
 * as a client response, passing along the caller's handler.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.retailagent.reporting.library.R;
import com.samsung.dct.sta.micommand.MICommandUtils;
import com.samsung.dct.sta.micommand.model.responses.MIClientResponse;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageDefs;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NotificationUtils;

public abstract class MICommandReportingProcessor extends MICommandProcessor {
    private static final String LOG_TAG = MICommandReportingProcessor.class.getSimpleName();

    /*
     * displayNotification()
     */
    public static void displayNotification( Context appContext, String str ) {
        Log.d( LOG_TAG, "displayNotification: message="+str );
        // The title is read from the notification_title resource through appContext, so the
        // context must not be null.
        NotificationUtils.displayNotification( appContext, R.drawable.mobilemetrix,
                                               appContext.getResources().getString( R.string.notification_title ),
                                               str, null, true );
    }
    
    /*
     * sendResponse()
     */
    public static void sendResponse( Context appContext, MIClientResponse rsp, Handler a2MQTTReportHandler ) {
        Log.d( LOG_TAG, "sendResponse: response="+rsp );
        // The handler is passed through unchanged; this method adds no queuing or retry.
        MICommandUtils.sendSpecialReport( appContext, rsp, MALManagerStorageDefs.MALREPORT_TYPE.CLIENT_RESPONSE, a2MQTTReportHandler );
    }
}
