/*
 * Handles a remote command that turns factory reset on or off and reports the outcome. process()
 * first validates the command and then checks its tokens with the inherited authorize call. It
 * then uses MICommandUtils to compare the device with the requested state, change it if needed and
 * verify the change, showing a notification when a verified change happens. A reply with the
 * command id and the result is sent through the report handler.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.retailagent.reporting.library.R;
import com.samsung.dct.sta.micommand.MICommandUtils;
import com.samsung.dct.sta.micommand.model.commands.CommandManageReset;
import com.samsung.dct.sta.micommand.model.responses.ResponseManageReset;
import com.samsung.dct.sta.utils.Log;

public class ProcessorManageReset extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorManageReset.class.getSimpleName();

    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandManageReset mCmd = null;

    public ProcessorManageReset(Context appContext, Handler a2MQTTReportHandler, CommandManageReset cmd) {
        mAppContext = appContext;
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }

    @Override
    public void process() {
        Log.d(LOG_TAG, "process: mCmd=" + mCmd);
        boolean cmdResult = false;
        // Because && binds tighter than ||, the command is rejected before authorization when it
        // is missing, when both tokens are null or empty, or when enableReset is null. In that
        // case cmdResult stays false, but a reply is still sent if the id is present.
        if (mCmd == null || ((mCmd.unconfirmedToken == null || mCmd.unconfirmedToken.isEmpty())
                &&
                ((mCmd.confirmedToken == null || mCmd.confirmedToken.isEmpty()))) || mCmd.enableReset == null) {
            Log.e(LOG_TAG, "process: execution failed");
        } else {
            boolean success = false;
            Log.d(LOG_TAG, "process: preparing");
            // enableReset is a boxed Boolean, so the null check above must run first, or unboxing
            // here would throw.
            boolean enableReset = mCmd.enableReset;
            if (!authorize(false, mCmd.confirmedToken, mCmd.unconfirmedToken)) {
                Log.e(LOG_TAG, "process: authorization failed");
                success = false;
            } else {
                Log.d(LOG_TAG, "process: authorized");
                Log.d(LOG_TAG, "process: executing");
                // A true check means the device already matches the request, so success is
                // reported without calling manageFactoryReset and without a notification.
                if (!MICommandUtils.checkFactoryResetPreconditions(mAppContext, enableReset)) {
                    if (!MICommandUtils.manageFactoryReset(mAppContext, enableReset)) {
                        success = false;
                    } else {
                        // Success comes from re-running the check after the change, not from
                        // manageFactoryReset's return value alone. Example: enableReset is true,
                        // the first check is false, manage returns true and the second check is
                        // true, so the result is success and the factory_reset_enabled message is
                        // shown.
                        success = MICommandUtils.checkFactoryResetPreconditions(mAppContext, enableReset);
                        if(success) {
                            String notificationMsg = mAppContext.getString(R.string.factory_reset_disabled);
                            if (mCmd.enableReset) {
                                notificationMsg = mAppContext.getString(R.string.factory_reset_enabled);
                            }
                            displayNotification(mAppContext, notificationMsg);
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "process: no need to change");
                    success = true;
                }
                Log.d(LOG_TAG, "process: executed");
            }
            cmdResult = success;
        }
        // A null or empty id suppresses the reply, so the result is then only logged.
        if (mCmd != null && mCmd.id != null && !mCmd.id.isEmpty()) {
            ResponseManageReset rsp = new ResponseManageReset();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse(mAppContext, rsp, mA2MQTTReportHandler);
        }
    }
}
