/*
 * Handles a remote command that replaces the stored token and reports the outcome. process()
 * requires only a non-empty new token and hashes it with HashingUtils.generate256Hash. It then
 * calls the inherited authorize with true as its first argument, unlike the sibling processors,
 * and on success saves the hash under token_cookie. A reply with the command id and the result
 * goes through the report handler.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.micommand.model.responses.ResponseSetToken;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;

public class ProcessorSetToken extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorSetToken.class.getSimpleName();

    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandSetToken mCmd = null;

    public ProcessorSetToken(Context appContext, Handler a2MQTTReportHandler, CommandSetToken cmd) {
        mAppContext = appContext;
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }


    @Override
    public void process() {
        Log.d(LOG_TAG, "process: mCmd=" + mCmd);
        boolean cmdResult = false;
        // The confirmed and unconfirmed tokens are not checked here, unlike in the other
        // token-checked processors. They are passed to authorize as they are.
        if (mCmd == null || (mCmd.newToken == null || mCmd.newToken.isEmpty())) {
            Log.e(LOG_TAG, "process: execution failed");
        } else {
            boolean success = false;
            Log.d(LOG_TAG, "process: preparing");
            String newToken = mCmd.newToken;
            // The hash is computed before authorization, so it is produced even when the command
            // is then refused. This code writes the hash, not the plain new token, to settings.
            String newTokenCookie = HashingUtils.generate256Hash(newToken);
            if (!authorize(true, mCmd.confirmedToken, mCmd.unconfirmedToken)) {
                Log.e(LOG_TAG, "process: authorization failed");
            } else {
                Log.d(LOG_TAG, "process: authorized");
                Log.d(LOG_TAG, "process: executing");
                RMSettings.getInstance().setSetting("token_cookie", newTokenCookie);
                Log.d(LOG_TAG, "process: executed");
                success = true;
            }
            cmdResult = success;
        }
        // The reply is sent only when the id is non-empty.
        if (mCmd != null && mCmd.id != null && !mCmd.id.isEmpty()) {
            ResponseSetToken rsp = new ResponseSetToken();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse(mAppContext, rsp, mA2MQTTReportHandler);
        }
    }
}
