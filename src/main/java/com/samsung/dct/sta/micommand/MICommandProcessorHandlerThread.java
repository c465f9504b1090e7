/*
 * Runs a background looper thread whose handler turns incoming command messages into processor
 * objects and executes them. Callers must call start() before getHandler(), because the handler is
 * created there on this thread's looper and is null until then. A message's what code picks one of
 * seven command types, and its obj must carry the command string. The matching Command class
 * parses that string with init, and the matching Processor receives the context, the report
 * handler set through setA2MQTTReportHandler, and the parsed command. Messages with a null,
 * non-String or empty obj, an unknown code, or a string for which init returns null are dropped
 * without running anything.
 */
package com.samsung.dct.sta.micommand;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.micommand.model.commands.CommandDeactivate;
import com.samsung.dct.sta.micommand.model.commands.CommandGetCompliance;
import com.samsung.dct.sta.micommand.model.commands.CommandManageReset;
import com.samsung.dct.sta.micommand.model.commands.CommandSetChannel;
import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.micommand.model.commands.CommandSetUserToken;
import com.samsung.dct.sta.micommand.model.commands.CommandShowMessage;
import com.samsung.dct.sta.micommand.processors.MICommandProcessor;
import com.samsung.dct.sta.micommand.processors.ProcessorDeactivate;
import com.samsung.dct.sta.micommand.processors.ProcessorGetCompliance;
import com.samsung.dct.sta.micommand.processors.ProcessorManageReset;
import com.samsung.dct.sta.micommand.processors.ProcessorSetChannel;
import com.samsung.dct.sta.micommand.processors.ProcessorSetToken;
import com.samsung.dct.sta.micommand.processors.ProcessorSetUserToken;
import com.samsung.dct.sta.micommand.processors.ProcessorShowMessage;
import com.samsung.dct.sta.utils.Log;

/**
 * Extends HandlerThread so command handling runs on its own thread rather than on the sender's.
 */
@SuppressWarnings("deprecation")
public class MICommandProcessorHandlerThread extends HandlerThread {

    //==========
    // Constants
    //==========

    public static final int CMD_COMMAND_SET_TOKEN = 1;
    /**
     * These codes are the msg.what values matched in the handler's switch, each tied to one
     * Command and Processor pair. Any other value reaches the default branch, where it is logged
     * and dropped.
     */
    public static final int CMD_COMMAND_SET_USER_TOKEN = 2;
    public static final int CMD_COMMAND_SET_CHANNEL = 3;
    public static final int CMD_COMMAND_DEACTIVATE = 4;
    public static final int CMD_COMMAND_MANAGE_RESET = 5;
    public static final int CMD_COMMAND_SHOW_MESSAGE = 6;
    public static final int CMD_COMMAND_GET_COMPLIANCE = 7;

    private static final String LOG_TAG = "MICommandProcessorHandlerThread";

    //========
    // Members
    //========

    private Context mContext;
    /**
     * Stays null until setA2MQTTReportHandler is called. It is read afresh for each message, so
     * processors may receive null if it was never set.
     */
    private Handler mA2MQTTReportHandler;
    /**
     * Null until start() runs.
     */
    private RTHandler mHandler;

    //===============
    // Public Methods
    //===============

    public MICommandProcessorHandlerThread(String name, Context context) {
        // Only names the thread and stores the context; no looper or handler exists yet.
        super(name);
        Log.d(LOG_TAG, "Create MICommandHandlerThread");
        mContext = context;
        mA2MQTTReportHandler = null;
    }

    @Override
    public synchronized void start() {
        // super.start() must run first, because HandlerThread.getLooper() returns null for a
        // thread that has not started and otherwise waits until the looper is ready.
        super.start();
        Log.d(LOG_TAG, "start");
        mHandler = new RTHandler(MICommandProcessorHandlerThread.class.getName(), mContext, this.getLooper(), true) {
            @Override
            public void handleMessageAwake(Message msg) {
                MICommandProcessor processor = null;
                // Both values are read from the outer fields when each message is handled, not
                // when the handler is built, so a report handler set after start() still reaches
                // later processors.
                Context context = MICommandProcessorHandlerThread.this.mContext;
                Handler reportHandler = MICommandProcessorHandlerThread.this.mA2MQTTReportHandler;

                if (msg == null) {
                    Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
                    return;
                }
                Log.d(LOG_TAG, "mHandler.handleMessages: what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
                        + " obj=" + msg.obj + " data=" + msg.getData());

                /* Get command string */
                String commandStr = null;
                // The instanceof test already rejects null, so obj must be a String. An empty
                // string is rejected the same way as a missing one.
                if (msg.obj != null && msg.obj instanceof String)
                    commandStr = (String) msg.obj;
                if (commandStr == null || commandStr.isEmpty()) {
                    Log.e(LOG_TAG, "mHandler.handleMessage: invalid command string");
                    return;
                }
                Log.d(LOG_TAG, "mHandler.handleMessage: processing command");

                /* Parse the command string and get processor according to command */
                switch (msg.what) {
                    // For example, what=1 with a non-empty command string calls
                    // CommandSetToken.init(commandStr, CommandSetToken.class) and casts the
                    // result. If that returns null, processor stays null and the message ends
                    // silently at the final check, with no error log.
                    case CMD_COMMAND_SET_TOKEN: {
                        CommandSetToken cmdSetToken = (CommandSetToken) CommandSetToken.init(commandStr,
                                CommandSetToken.class);
                        if (cmdSetToken != null)
                            processor = new ProcessorSetToken(context, reportHandler, cmdSetToken);
                        break;
                    }
                    case CMD_COMMAND_SET_USER_TOKEN: {
                        CommandSetUserToken cmdSetUserToken = (CommandSetUserToken) CommandSetUserToken.init(
                                commandStr, CommandSetUserToken.class);
                        if (cmdSetUserToken != null)
                            processor = new ProcessorSetUserToken(context, reportHandler, cmdSetUserToken);
                        break;
                    }
                    case CMD_COMMAND_SET_CHANNEL: {
                        CommandSetChannel cmdSetChannel = (CommandSetChannel) CommandSetChannel.init(commandStr,
                                CommandSetChannel.class);
                        if (cmdSetChannel != null)
                            processor = new ProcessorSetChannel(context, reportHandler, cmdSetChannel);
                        break;
                    }
                    case CMD_COMMAND_DEACTIVATE: {
                        CommandDeactivate cmdDeactivate = (CommandDeactivate) CommandDeactivate.init(commandStr,
                                CommandDeactivate.class);
                        if (cmdDeactivate != null)
                            processor = new ProcessorDeactivate(context, reportHandler, cmdDeactivate);
                        break;
                    }
                    case CMD_COMMAND_MANAGE_RESET: {
                        CommandManageReset cmdManageReset = (CommandManageReset) CommandManageReset.init(commandStr,
                                CommandManageReset.class);
                        if (cmdManageReset != null)
                            processor = new ProcessorManageReset(context, reportHandler, cmdManageReset);
                        break;
                    }
                    case CMD_COMMAND_SHOW_MESSAGE: {
                        CommandShowMessage cmdShowMessage = (CommandShowMessage) CommandShowMessage.init(commandStr,
                                CommandShowMessage.class);
                        if (cmdShowMessage != null)
                            processor = new ProcessorShowMessage(context, reportHandler, cmdShowMessage);
                        break;
                    }
                    case CMD_COMMAND_GET_COMPLIANCE: {
                        CommandGetCompliance cmdGetCompliance = (CommandGetCompliance) CommandGetCompliance.init(
                                commandStr, CommandGetCompliance.class);
                        if (cmdGetCompliance != null)
                            processor = new ProcessorGetCompliance(context, reportHandler, cmdGetCompliance);
                        break;
                    }
                    // An unsupported code leaves processor null, so nothing executes after this
                    // log line.
                    default:
                        Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
                }

                /* Execute processor command if found */
                if (processor != null) {
                    Log.d(LOG_TAG, "mHandler.handleMessage: executing command");
                    // execute() runs directly inside this method, and no result from it is used
                    // here.
                    processor.execute();
                    Log.d(LOG_TAG, "mHandler.handleMessage: command executed");
                }
            }
        };
    }

    //===============
    // Public Methods
    //===============

    public Handler getHandler() {
        // Returns null if start() has not been called yet.
        return mHandler;
    }

    /**
     * May be called before or after start(); each message handled afterwards uses the new value.
     */
    public void setA2MQTTReportHandler(Handler a2MQTTReportHandler) {
        mA2MQTTReportHandler = a2MQTTReportHandler;
    }
}
