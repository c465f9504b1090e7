/*
 * Builds and wires the MQTT report, command, analytics and command-processor handler threads as
 * one lazily created process-wide instance, and switches them on or off on request. The
 * constructor creates no threads when the dependent apps are absent or no bootstrap broker
 * configuration is obtained. In that case isInitialized() is false, and the static entry points
 * try construction again on their next call. Connectivity changes go through
 * switchModuleStateCxAw, which picks the wanted state and hands it to a single
 * ModuleSwitcherHandlerThread. That thread applies the state through switchModulesStateHelper on a
 * two-minute cycle. switchModulesState, switchModulesStateHelper and sendSessionStatus are static
 * synchronized, so they never run concurrently.
 */
package com.samsung.dct.sta.reporting;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.micommand.MICommandProcessorHandlerThread;
import com.samsung.dct.sta.reporting.malmanager.MALManagerHandlerThread;
import com.samsung.dct.sta.reporting.mqtt.A2MQTTCommandEmqttHandlerThread;
import com.samsung.dct.sta.reporting.mqtt.A2MQTTCommandHandlerThread;
import com.samsung.dct.sta.reporting.mqtt.A2MQTTReportHandlerThread;
import com.samsung.dct.sta.reporting.mqtt.MQTTActivePinger;
import com.samsung.dct.sta.reporting.mqtt.MQTTBrokerInfo;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.Preference;

import java.io.File;
import java.util.Date;

public class Analytics20Controller {

    private static final String LOG_TAG = "Analytics20Controller";

    // MQTT configuration
    private static final String MQTT_BOOTSTRAP_2_TOPIC_DEFAULT = "M_INSIGHTS_CFG_2";
    /**
     * Defaults merged into the bootstrap configuration by enhanceMQTTConfiguration; only the topic
     * and the encryption have fixed values here.
     */
    private static final Integer MQTT_BOOTSTRAP_2_ENCRYPTION_DEFAULT = 0;
    private static final Integer MQTT_BOOTSTRAP_2_QOS_DEFAULT = null; // use default
    private static final String MQTT_BOOTSTRAP_2_ENCODING_DEFAULT = null; // use default
    private static final Integer MQTT_BOOTSTRAP_2_DEFLATED_DEFAULT = null; // use default
    private static final String MQTT_BOOTSTRAP_2_GRANULARITY_DEFAULT = null; // use default

    public static final String PACKAGE_ASSET_DIR = "";
    public static final String PACKAGE_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + ".installapks";

    /**
     * Process-wide instance, built by checkInstance from the application context and replaced
     * while it is not fully initialized.
     */
    private static Analytics20Controller gAnalytics20Controller = null;
    /**
     * Single switcher thread, created on the first switchModulesState call and afterwards only
     * given new target states.
     */
    private static ModuleSwitcherHandlerThread mMSHT = null;

    /**
     * Last state applied by switchModulesStateHelper. It starts false, so a first request to
     * disable sends no messages and a first request to enable does.
     */
    private boolean mControllerEnabled = false;

    private final A2MQTTReportHandlerThread mReportHT;
    private final A2MQTTCommandHandlerThread mCommandHT;
    private final A2MQTTCommandEmqttHandlerThread mCommandEmqttHT;
    private final MALManagerHandlerThread mMALManagerHT;
    private final MICommandProcessorHandlerThread mMICmdProcHT;

    private Analytics20Controller(Context context) {
        Log.d(LOG_TAG, "Analytics20Controller:");

        // create only if dependent apps installed
        boolean isDependentAppsInstalled = Preference.getInstance(context).dependentAppsInstalled();
        // With every thread field null, isInitialized() is false, so each later static call tries
        // to build the controller again.
        if (!isDependentAppsInstalled) {
            mReportHT = null;
            mCommandHT = null;
            mCommandEmqttHT = null;
            mMALManagerHT = null;
            mMICmdProcHT = null;
            Log.d(LOG_TAG, "Analytics20Controller: dependent apps not installed");
        } else {

            /*
             * boot-strap broker config - read (partial) config and enhance by optional defaults
             *
             */
            MQTTConfiguration a2BootstrapConfig = MQTTConfigUtils.getA2BootstrapBroker(context);
            a2BootstrapConfig = MQTTConfigUtils.enhanceMQTTConfiguration(a2BootstrapConfig,
                    MQTT_BOOTSTRAP_2_ENCRYPTION_DEFAULT, MQTT_BOOTSTRAP_2_TOPIC_DEFAULT, MQTT_BOOTSTRAP_2_QOS_DEFAULT,
                    MQTT_BOOTSTRAP_2_ENCODING_DEFAULT, MQTT_BOOTSTRAP_2_DEFLATED_DEFAULT,
                    MQTT_BOOTSTRAP_2_GRANULARITY_DEFAULT);
            // A null configuration, whether from the read or from the enhancement, leaves all
            // thread fields null, the same as when the apps are absent.
            if (a2BootstrapConfig == null) {
                mReportHT = null;
                mCommandHT = null;
                mCommandEmqttHT = null;
                mMALManagerHT = null;
                mMICmdProcHT = null;
                Log.d(LOG_TAG,
                        "Analytics20Controller: could not obtain valid A2 bootstrap broker configuration");
            } else {
                MQTTBrokerInfo a2BootstrapBroker = new MQTTBrokerInfo(a2BootstrapConfig);
                Log.d(LOG_TAG, "Analytics20Controller: A2 bootstrap broker info obtained: " + a2BootstrapBroker);

                // device ID - required by the report and command handlers
                String deviceID = DeviceUtils.getDeviceID(context);
                Log.d(LOG_TAG, "Analytics20Controller: device id obtained: " + deviceID);

                // report handler
                mReportHT = new A2MQTTReportHandlerThread(A2MQTTReportHandlerThread.class.getSimpleName(), context, deviceID);
                // Each thread is started before its handler is requested and handed to other
                // modules.
                mReportHT.start();
                Log.d(LOG_TAG, "Analytics20Controller: mReportHT created and started");

                // analytics handler
                mMALManagerHT = new MALManagerHandlerThread(MALManagerHandlerThread.class.getSimpleName(), context);
                mMALManagerHT.start();
                Log.d(LOG_TAG, "Analytics20Controller: mMALManagerHT created and started");

                // micommands processor
                mMICmdProcHT = new MICommandProcessorHandlerThread(MICommandProcessorHandlerThread.class.getSimpleName(), context);
                mMICmdProcHT.start();
                Log.d(LOG_TAG, "Analytics20Controller: mMICmdProcHT created and started");

                // command handler for backend
                mCommandHT = new A2MQTTCommandHandlerThread(A2MQTTCommandHandlerThread.class.getSimpleName(), context, deviceID, a2BootstrapBroker);
                mCommandHT.start();
                Log.d(LOG_TAG, "Analytics20Controller: mCommandHT created and started");

                // establish link between modules
                // report handler
                mMALManagerHT.setA2MQTTReportHandler(mReportHT.getHandler());
                mMICmdProcHT.setA2MQTTReportHandler(mReportHT.getHandler());
                // command handler
                mCommandHT.setMALManagerHandler(mMALManagerHT.getHandler());
                mCommandHT.setMICommandProcessor(mMICmdProcHT.getHandler());
                mCommandHT.setA2MQTTReportHandler(mReportHT.getHandler());

                // command eMitt handler
                mCommandEmqttHT = new A2MQTTCommandEmqttHandlerThread(A2MQTTCommandEmqttHandlerThread.class.getSimpleName(), context, deviceID, a2BootstrapBroker);
                mCommandEmqttHT.start();
                Log.d(LOG_TAG, "Analytics20Controller: mCommandEmqttHT created and started");
                mCommandEmqttHT.setMALManagerHandler(mMALManagerHT.getHandler());
                mCommandEmqttHT.setMICommandProcessor(mMICmdProcHT.getHandler());

                Log.d(LOG_TAG, "Analytics20Controller: handler links between modules established");

                // enable analytics handler
                mMALManagerHT.getHandler().sendEmptyMessage(1);
                Log.d(LOG_TAG, "Analytics20Controller: mMALManagerHT enabled");

                // MQTT Active Pinger
                MQTTActivePinger.getInstance(context);
                Log.d(LOG_TAG, "Analytics20Controller: MQTTActivePinger created");
            }
        }
    }

    /**
     * The instance keeps the application context rather than the caller's. A controller that
     * exists but is not fully initialized is discarded and rebuilt, so construction is tried again
     * on every call until it succeeds.
     */
    private static void checkInstance(Context context) {
        if (gAnalytics20Controller == null || ! gAnalytics20Controller.isInitialized()) {
            gAnalytics20Controller = new Analytics20Controller(context.getApplicationContext());
        }
    }

    /**
     * Returns null while any thread or handler is null, so callers must check the result.
     */
    public Handler getReportHTHandler() {
        return isInitialized() ? mReportHT.getHandler() : null;
    }

    /**
     * True only when all five threads exist and each has a handler. Otherwise it logs every null
     * thread or handler, not just the first, and returns false.
     */
    private boolean isInitialized() {
        boolean allInstancesOK = true;
        if (mReportHT == null || mReportHT.getHandler() == null
                || mCommandHT == null || mCommandHT.getHandler() == null
                || mCommandEmqttHT == null || mCommandEmqttHT.getHandler() == null
                || mMALManagerHT == null || mMALManagerHT.getHandler() == null
                || mMICmdProcHT == null || mMICmdProcHT.getHandler() == null) {
            allInstancesOK = false;
            if (mReportHT == null)
                Log.e(LOG_TAG, "Analytics20Controller: mReportHT null");
            else if (mReportHT.getHandler() == null)
                Log.e(LOG_TAG, "Analytics20Controller: mReportHT.handler null");

            if (mCommandHT == null)
                Log.e(LOG_TAG, "Analytics20Controller: mCommandHT null");
            else if (mCommandHT.getHandler() == null)
                Log.e(LOG_TAG, "Analytics20Controller: mCommandHT.handler null");

            if (mCommandEmqttHT == null)
                Log.e(LOG_TAG, "Analytics20Controller: mEmqttCommandHT null");
            else if (mCommandEmqttHT.getHandler() == null)
                Log.e(LOG_TAG, "Analytics20Controller: mEmqttCommandHT.handler null");

            if (mMALManagerHT == null)
                Log.e(LOG_TAG, "Analytics20Controller: mMALManagerHT null");
            else if (mMALManagerHT.getHandler() == null)
                Log.e(LOG_TAG, "Analytics20Controller: mMALManagerHT.handler null");

            if (mMICmdProcHT == null)
                Log.e(LOG_TAG, "Analytics20Controller: mMICmdProcHT null");
            else if (mMICmdProcHT.getHandler() == null)
                Log.e(LOG_TAG, "Analytics20Controller: mMICmdProcHT.handler null");
        } else {
            Log.d(LOG_TAG, "Analytics20Controller: isInitialized ok");
        }
        return allInstancesOK;
    }

    /**
     * Connected over WiFi, or connected on another network with sendMDataOverWiFiOnly false,
     * enables. No connection, or a non-WiFi connection with WiFi-only set, disables only when
     * isTurnOffEnabled is true and otherwise leaves the current request alone. For example, mobile
     * data with WiFi-only set and turn-off off changes nothing. The result is always true.
     */
    public static boolean switchModuleStateCxAw(Context context,
                                                boolean isDeviceConnected,
                                                boolean isDeviceWiFiConnected,
                                                boolean sendMDataOverWiFiOnly,
                                                boolean isTurnOffEnabled) {
        Log.d(LOG_TAG, "switchModulesStateCxAw: automatic context-aware switching");
        if (isDeviceConnected) {
            Log.d(LOG_TAG, "switchModulesStateCxAw - device connected");
            if (isDeviceWiFiConnected) {
                Log.d(LOG_TAG, "switchModulesStateCxAw - device WiFi connected");
                switchModulesState(context, true);
            } else {
                Log.d(LOG_TAG, "switchModulesStateCxAw - device not WiFi connected");
                if (! sendMDataOverWiFiOnly) {
                    Log.d(LOG_TAG, "switchModulesStateCxAw - send data over any network");
                    switchModulesState(context, true);
                } else {
                    Log.d(LOG_TAG, "switchModulesStateCxAw - send data over WiFi only");
                    if (isTurnOffEnabled) {
                        switchModulesState(context, false);
                    }
                    // else nothing to do
                }
            }
        } else {
            Log.d(LOG_TAG, "switchModulesStateCxAw - device not connected");
            if (isTurnOffEnabled) {
                switchModulesState(context, false);
            }
            // else nothing to do
        }
        return true;
    }

    /**
     * Does not call checkInstance, so it returns null until another entry point has created the
     * controller, and also while that controller is incomplete.
     */
    public static Handler getReportHandler() {
        return gAnalytics20Controller != null ? gAnalytics20Controller.getReportHTHandler() : null;
    }

    /**
     * Only records the request. The first call creates and starts the switcher with that state,
     * and later calls just overwrite its target, which takes effect on the switcher's next cycle,
     * up to two minutes later.
     */
    private static synchronized void switchModulesState(Context context, boolean enable) {
        Log.d(LOG_TAG, "switchModulesState: " + enable);

        if (mMSHT == null) {
            mMSHT = new ModuleSwitcherHandlerThread(ModuleSwitcherHandlerThread.class.getSimpleName(), context.getApplicationContext(), enable);
            mMSHT.start();
        } else {
            mMSHT.setNewState(enable);
        }
    }

    /**
     * Returns false only when the controller cannot be initialized; the switcher then keeps its
     * old state and tries again on the next cycle. An unchanged state returns true without sending
     * anything.
     */
    static synchronized boolean switchModulesStateHelper(Context context, boolean enable) {
        Log.d(LOG_TAG, "switchModulesStateHelper: " + enable);
        boolean ret = true;
        checkInstance(context);
        if (gAnalytics20Controller.isInitialized()) {
            if (gAnalytics20Controller.mControllerEnabled == enable) {
                Log.d(LOG_TAG, "switchModulesState: Nothing to do");
                // nothing to do
            } else {
                // On enable the pinger is enabled before the threads get messages (1 and 4 to the
                // report thread, 1 to each command thread). On disable the pinger is disabled
                // after code 2 goes to each of the three threads.
                if (enable) {
                    MQTTActivePinger.getInstance(context).enable();
                    gAnalytics20Controller.mReportHT.getHandler().sendEmptyMessage(1);
                    gAnalytics20Controller.mReportHT.getHandler().sendEmptyMessage(4);
                    gAnalytics20Controller.mCommandHT.getHandler().sendEmptyMessage(1);
                    gAnalytics20Controller.mCommandEmqttHT.getHandler().sendEmptyMessage(1);
                } else {
                    gAnalytics20Controller.mCommandHT.getHandler().sendEmptyMessage(2);
                    gAnalytics20Controller.mReportHT.getHandler().sendEmptyMessage(2);
                    gAnalytics20Controller.mCommandEmqttHT.getHandler().sendEmptyMessage(2);
                    MQTTActivePinger.getInstance(context).disable();
                }
                Log.d(LOG_TAG, "switchModulesStateHelper: A2 modules state switched to " + (enable ? "enabled" : "disabled"));
                // Recorded only after the messages are queued, so the next request is compared
                // against the state actually sent.
                gAnalytics20Controller.mControllerEnabled = enable;
            }
        } else {
            Log.e(LOG_TAG, "switchModulesStateHelper: not initialized, could not switch A2 modules state to " + (enable ? "enabled" : "disabled"));
            ret = false;
        }
        return ret;
    }

    /*
     * Sends session start/end status
     */
    public static synchronized void sendSessionStatus(Context context, boolean start, Date timestamp) {
        Log.d(LOG_TAG, "sendSessionStatus: started=" + start);
        checkInstance(context);
        // When the controller is not initialized, the status is only logged and dropped, not
        // queued for later.
        if (gAnalytics20Controller.isInitialized()) {
            // Code 7 marks a start and 8 an end; the timestamp travels to the analytics thread as
            // the message object.
            int msg = 7;
            if (! start) {
                msg = 8;
            }
            Message m = gAnalytics20Controller.mMALManagerHT.getHandler().obtainMessage(msg, timestamp);
            gAnalytics20Controller.mMALManagerHT.getHandler().sendMessage(m);
            Log.d(LOG_TAG, "sendSessionStatus: session status sent ");
        } else {
            Log.d(LOG_TAG, "sendSessionStatus: not initialized, session status not sent ");
        }
    }

    /**
     * Its handler checks the requested state every TIMER_INTERVAL and applies it only when it
     * differs from the last state applied successfully.
     */
    static class ModuleSwitcherHandlerThread extends HandlerThread {
        private static final String LOG_TAG = Analytics20Controller.LOG_TAG + "::ModuleSwitcherHandlerThread";

        private static final int CMD = 1; // timer event

        private static final int TIMER_INTERVAL = 2 * 60 * 1000; // time in millis

        RTHandler mHandler;
        Context mContext;

        /**
         * oldState starts as the opposite of the start state, so the first check always differs
         * and applies the start state.
         */
        Boolean oldState;
        private Boolean newState;

        /**
         * Synchronized like setNewState, so the handler thread reads the value most recently set
         * by switchModulesState callers.
         */
        final synchronized Boolean getNewState() { return newState; }

        public ModuleSwitcherHandlerThread(String name, Context context, boolean startEnabled) {
            super(name);
            mContext = context;
            oldState = ! startEnabled;
            newState = startEnabled;
        }

        @Override
        public synchronized void start() {
            // The handler is created after super.start() because it needs this thread's looper;
            // HandlerThread.getLooper() waits until the looper exists.
            super.start();
            Log.d(LOG_TAG, "start");
            // create handler
            mHandler = new RTHandler(ModuleSwitcherHandlerThread.class.getName(), mContext, getLooper(), true) {
                @Override
                public void handleMessageAwake(Message msg) {
                    if (msg == null) {
                        Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
                    } else {
                        Log.d(LOG_TAG, "message: " + msg);
                        switch (msg.what) {
                            case CMD:
                            {
                                // Because newState is primitive, oldState is unboxed and compared
                                // by value. oldState moves forward only when the helper succeeds,
                                // so a failed switch is tried again on the next cycle.
                                boolean newState = getNewState();
                                if (newState != oldState) {
                                    if (switchModulesStateHelper(mContext, newState)) {
                                        oldState = newState;
                                    }
                                }
                                // call cyclically
                                mHandler.sendRTEmptyMessageDelayed(CMD, TIMER_INTERVAL);
                                break;
                            }
                            default:
                            {
                                Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
                                break;
                            }
                        }
                    }
                }
            };
            // start the cyclic state check
            mHandler.sendEmptyMessage(CMD);
        }

        /**
         * Only stores the target; nothing is applied until the next CMD message is handled.
         */
        public synchronized void setNewState(Boolean newState) {
            this.newState = newState;
        }
    }



}
