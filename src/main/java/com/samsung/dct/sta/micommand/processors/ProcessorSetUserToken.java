/*
 * Handles a remote command that sets the user token and reports the outcome. process() requires at
 * least one authorization token and a non-empty user token, and hashes the user token with
 * HashingUtils.generate256Hash. It calls the inherited authorize with false as its first argument
 * and, on success, stores the hash under user_token_cookie. A reply with the command id and the
 * result is sent through the report handler when the id is present.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.sta.micommand.model.commands.CommandSetUserToken;
import com.samsung.dct.sta.micommand.model.responses.ResponseSetUserToken;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;

public class ProcessorSetUserToken extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorSetUserToken.class.getSimpleName();

    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandSetUserToken mCmd = null;

    public ProcessorSetUserToken(Context appContext, Handler a2MQTTReportHandler, CommandSetUserToken cmd) {
        mAppContext = appContext;
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }


    @Override
    public void process() {
        Log.d(LOG_TAG, "process: mCmd=" + mCmd);
        boolean cmdResult = false;
        // Because && binds tighter than ||, this fails when both tokens are null or empty, or when
        // the user token is null or empty.
        if (mCmd == null || ((mCmd.unconfirmedToken == null || mCmd.unconfirmedToken.isEmpty())
                &&
                ((mCmd.confirmedToken == null || mCmd.confirmedToken.isEmpty())))
                || mCmd.userToken == null || mCmd.userToken.isEmpty()) {
            Log.e(LOG_TAG, "process: execution failed");
        } else {
            boolean success = false;
            Log.d(LOG_TAG, "process: preparing");
            String userToken = mCmd.userToken;
            // The hash is computed whether or not authorization then succeeds. Only the hash is
            // passed to settings.
            String newUserTokenCookie = HashingUtils.generate256Hash(userToken);
            if (!authorize(false, mCmd.confirmedToken, mCmd.unconfirmedToken)) {
                Log.e(LOG_TAG, "process: authorization failed");
            } else {
                Log.d(LOG_TAG, "process: authorized");
                Log.d(LOG_TAG, "process: executing");
                // The key user_token_cookie is separate from the token_cookie key written for the
                // set-token command, so the two values do not overwrite each other.
                RMSettings.getInstance().setSetting("user_token_cookie", newUserTokenCookie);
                Log.d(LOG_TAG, "process: executed");
                success = true;
            }
            cmdResult = success;
        }
        // A null or empty id suppresses the reply, whatever cmdResult is.
        if (mCmd != null && mCmd.id != null && !mCmd.id.isEmpty()) {
            ResponseSetUserToken rsp = new ResponseSetUserToken();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse(mAppContext, rsp, mA2MQTTReportHandler);
        }
    }
}
