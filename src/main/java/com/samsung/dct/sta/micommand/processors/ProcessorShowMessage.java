/*
 * Shows a remotely sent text message as a notification and reports the outcome. Unlike the
 * token-checked processors, process() makes no authorization call. Any message that is non-blank
 * after trimming is shown, and a reply with the command id and the result goes through the report
 * handler.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.sta.micommand.model.commands.CommandShowMessage;
import com.samsung.dct.sta.micommand.model.responses.ResponseShowMessage;
import com.samsung.dct.sta.utils.Log;

public class ProcessorShowMessage extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorShowMessage.class.getSimpleName();

    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandShowMessage mCmd = null;

    public ProcessorShowMessage(Context context, Handler a2MQTTReportHandler, CommandShowMessage cmd) {
        // The application context is kept, not the caller's context, and it is later used both for
        // the notification and for the reply.
        this.mAppContext = context.getApplicationContext();
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }


    @Override
    public void process() {
        Log.d(LOG_TAG, "process: mCmd=" + mCmd);
        boolean cmdResult = false;
        // A message made only of whitespace counts as empty after trim(), so it fails and no
        // notification is shown.
        if (mCmd == null || mCmd.message == null || mCmd.message.trim().isEmpty()) {
            Log.e(LOG_TAG, "process: execution failed");
        } else {
            boolean success = false;
            Log.d(LOG_TAG, "process: preparing");
            Log.d(LOG_TAG, "process: executing");
            // The trimmed text is shown, so the message "  Hello  " appears as "Hello".
            displayNotification(mAppContext, mCmd.message.trim());
            Log.d(LOG_TAG, "process: executed");
            success = true;
            cmdResult = success;
        }
        // The reply is sent only when the id is non-empty, even after a successful display.
        if (mCmd != null && mCmd.id != null && !mCmd.id.isEmpty()) {
            ResponseShowMessage rsp = new ResponseShowMessage();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse(mAppContext, rsp, mA2MQTTReportHandler);
        }
    }
}
