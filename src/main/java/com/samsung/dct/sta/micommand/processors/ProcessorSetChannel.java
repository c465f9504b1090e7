/*
 * Handles a remote command that switches the device to a named channel and reports the outcome.
 * process() requires at least one token and a non-empty channel name, then checks authorization
 * with the inherited authorize call. It stores the channel in three places: a generic setting, the
 * survey MQTT broker topic and the stored channel name. A reply with the command id and the result
 * goes through the report handler when the id is present.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.sta.micommand.model.commands.CommandSetChannel;
import com.samsung.dct.sta.micommand.model.responses.ResponseSetChannel;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.SurveyMQTTSettings;
import com.samsung.dct.sta.utils.Log;

public class ProcessorSetChannel extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorSetChannel.class.getSimpleName();

    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandSetChannel mCmd = null;

    public ProcessorSetChannel(Context appContext, Handler a2MQTTReportHandler, CommandSetChannel cmd) {
        mAppContext = appContext;
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }


    @Override
    public void process() {
        Log.d(LOG_TAG, "process: mCmd=" + mCmd);
        boolean cmdResult = false;
        // Because && binds tighter than ||, this fails when both tokens are null or empty, or when
        // the channel name is null or empty.
        if (mCmd == null || ((mCmd.unconfirmedToken == null || mCmd.unconfirmedToken.isEmpty())
                &&
                ((mCmd.confirmedToken == null || mCmd.confirmedToken.isEmpty())))
                || mCmd.channelName == null || mCmd.channelName.isEmpty()) {
            Log.e(LOG_TAG, "process: execution failed");
        } else {
            boolean success = false;
            Log.d(LOG_TAG, "process: preparing");
            String channelName = mCmd.channelName;
            if (!authorize(false, mCmd.confirmedToken, mCmd.unconfirmedToken)) {
                Log.e(LOG_TAG, "process: authorization failed");
            } else {
                Log.d(LOG_TAG, "process: authorized");
                Log.d(LOG_TAG, "process: executing");
                // The three writes run without any error check, and success is set to true after
                // them. The broker topic is the channel name with the prefix mi_survey_, so the
                // channel store1 gives mi_survey_store1.
                RMSettings.getInstance().setSetting("channel", channelName);
                SurveyMQTTSettings.setBrokerTopic(mAppContext, "mi_survey_" + channelName);
                RMSettings.getInstance(mAppContext).setChannelName(channelName);
                Log.d(LOG_TAG, "process: executed");
                success = true;
            }
            cmdResult = success;
        }
        // A null or empty id suppresses the reply, whatever cmdResult is.
        if (mCmd != null && mCmd.id != null && !mCmd.id.isEmpty()) {
            ResponseSetChannel rsp = new ResponseSetChannel();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse(mAppContext, rsp, mA2MQTTReportHandler);
        }
    }
}
