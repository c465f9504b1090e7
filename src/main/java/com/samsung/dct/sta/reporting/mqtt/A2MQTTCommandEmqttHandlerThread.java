/*
 * Runs a handler-thread state machine that keeps one MQTT subscription for incoming device
 * commands alive and routes each received command to other handlers. A CMD_START posted to
 * getHandler() fetches a shard list over HTTP, stores a randomly chosen server, builds a
 * BrokerClient from the resulting configuration, connects, then subscribes to each comma-separated
 * topic. Each connect, subscribe and disconnect step arms a delayed failure message that the
 * listener callbacks cancel when a real status arrives. Failures retry with growing delays, rotate
 * through the remaining shards, or reset the whole cycle. start() must run before getHandler()
 * returns a handler, and the three target handlers should be set before commands arrive.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.micommand.MICommandProcessorHandlerThread;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.commands.CommandDeactivate;
import com.samsung.dct.sta.micommand.model.commands.CommandGetCompliance;
import com.samsung.dct.sta.micommand.model.commands.CommandMalConfig;
import com.samsung.dct.sta.micommand.model.commands.CommandManageReset;
import com.samsung.dct.sta.micommand.model.commands.CommandSetChannel;
import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.micommand.model.commands.CommandSetUserToken;
import com.samsung.dct.sta.micommand.model.commands.CommandShowMessage;
import com.samsung.dct.sta.micommand.model.commands.CommandSurvey;
import com.samsung.dct.sta.reporting.malmanager.MALManagerHandlerThread;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClient;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.SubscriptionListener;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.surveys.core.SurveyService;
import com.samsung.dct.sta.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;


/**
 * Only CMD_START and CMD_STOP are public commands. Every other command is posted internally, and
 * all of them are processed one at a time on this thread's looper by the handler built in start().
 */
public class A2MQTTCommandEmqttHandlerThread extends HandlerThread
{
    // Base Logging Tag
    private static final String LOG_TAG = A2MQTTCommandEmqttHandlerThread.class.getSimpleName();

    /**
     * Turns broker connection and subscription callbacks into CMD_CONNECTION_STATUS and
     * CMD_SUBSCRIPTION_STATUS messages on mHandler, so the state machine is only changed on the
     * looper thread and not on the thread that delivers the callback.
     */
    private class StatusListenerImpl implements StatusListener
    {
        private SubscriptionListener mSubListener;
        /**
         * Holds every topic registered by handleConnect. A subscription callback for any other
         * topic is reported as a failure.
         */
        private ArrayList<String> mInputTopic = new ArrayList<String>();

        public StatusListenerImpl(SubscriptionListener aListener, final String inTopic) {
            mSubListener = aListener;
            mInputTopic.add(inTopic);
        }

        public void addTopic(final String inTopic) {
            mInputTopic.add(inTopic);
        }

        /**
         * CONNECT_OK, CONNECT_DUPLICATE and RECONNECT_OK count as connected, and any other status
         * counts as not connected. Pending status messages are removed first, including the
         * delayed false queued by handleConnect or handleDisconnect, so the timeout cannot also
         * fire after the real answer.
         */
        public void onConnectionStatusChanged(final CONNECTION_STATUS aStatus) {
            Boolean crtConnectedBroker = false;
            if ( aStatus == CONNECTION_STATUS.CONNECT_OK ||
                    aStatus == CONNECTION_STATUS.CONNECT_DUPLICATE ||
                    aStatus == CONNECTION_STATUS.RECONNECT_OK )
                crtConnectedBroker = true;

            // mHandler is only assigned in start(), so a callback arriving before that is dropped.
            if (mHandler != null) {
                mHandler.removeRTMessages(CMD_CONNECTION_STATUS);
                Log.d(LOG_TAG, "onConnectionStatusChanged: removed timeout handling");
                Message m2 = mHandler.obtainMessage(CMD_CONNECTION_STATUS, crtConnectedBroker);
                mHandler.sendMessage(m2);
            }
        }

        /**
         * Reports success only when the callback refers to this object's own subscription listener
         * and one of its registered topics, and the status is SUBSCRIBE_OK or
         * SUBSCRIPTION_DUPLICATE. Anything else is posted as false.
         */
        public void onSubscriptionStatusChanged(final SUBSCRIPTION_STATUS aStatus, final String aTopic, final SubscriptionListener aListener) {
            Boolean crtSubscribedBroker = false;
            Log.d(LOG_TAG, "SUBSCRIPTION_STATUS - " + aStatus);
            if (
                    aListener != null &&
                            aListener == mSubListener &&
                            aTopic != null &&
                            mInputTopic.contains(aTopic) ) {
                if ( aStatus == SUBSCRIPTION_STATUS.SUBSCRIBE_OK ||
                        aStatus == SUBSCRIPTION_STATUS.SUBSCRIPTION_DUPLICATE)
                    crtSubscribedBroker = true;
            }

            if (mHandler != null) {
                // Cancels the delayed false armed by handleSubscribe. Because
                // handleSubscriptionStatus only acts while SUBSCRIBING, the first status posted
                // for any topic decides the outcome.
                mHandler.removeRTMessages(CMD_SUBSCRIPTION_STATUS);
                Log.d(LOG_TAG, "onSubscriptionStatusChanged: removed timeout handling");
                Message m2 = mHandler.obtainMessage(CMD_SUBSCRIPTION_STATUS, crtSubscribedBroker);
                mHandler.sendMessage(m2);
            }
        }

        public void onMessagePublished(final PUBLISHING_STATUS aStatus, final String aTopic, int aMessageId) {
        }

        @Override
        public void onDebug(final String aExcDesc) {
        }

        @Override
        public SubscriptionListener getSubscriptionListener() {
            return mSubListener;
        }
    }

    /**
     * Receives messages for the subscribed topics and passes each accepted payload directly to
     * processReceived on the callback's own thread, without posting it to mHandler.
     */
    private class SubscriptionListenerImpl implements SubscriptionListener
    {
        private ArrayList<String> mInputTopic = new ArrayList<>();

        public SubscriptionListenerImpl(final String inTopic) {
            mInputTopic.add(inTopic);
        }

        public void addTopic(final String inTopic) {
            mInputTopic.add(inTopic);
        }

        /**
         * Drops messages whose topic was not registered or whose payload is null or empty. For
         * example, a message on a topic missing from the comma-separated config list never reaches
         * processReceived.
         */
        public void onMessageArrived(final String aTopic, final String aMessage) {
            android.util.Log.d("BAW", "onMessageArrived: topic: " + aTopic + " message: (...)");
            if (aTopic == null || !mInputTopic.contains(aTopic))
                return;
            if ( aMessage == null || aMessage.length() <= 0 )
                return;
            processReceived(aMessage);
        }
    }

    /**
     * Yields a sequence of delays that grow linearly and are capped. A zero or negative maximum
     * makes the sequence endless.
     */
    private class DefaultBoundedRetryPattern implements Iterator<Integer> {

        private int mMaxRetryNo;
        private int mMaxActiveRetryNo;
        private int mRetryDelayUnit;
        private int nextRetry = 0;

        public DefaultBoundedRetryPattern(final int aMaxRetryNo, final int aMaxActiveRetryNo, final int aRetryDelayUnit) {
            mMaxRetryNo = aMaxRetryNo;
            mMaxActiveRetryNo = aMaxActiveRetryNo;
            mRetryDelayUnit = aRetryDelayUnit;
        }

        public boolean hasNext() {
            // With aMaxRetryNo <= 0 this is true on every call, so the retry loop never ends. With
            // a positive maximum it becomes false after that many next() calls.
            return mMaxRetryNo <= 0 || (mMaxRetryNo > 0 && nextRetry<mMaxRetryNo);
        }

        /**
         * Returns null once the sequence is exhausted. Callers here check hasNext() first, because
         * they unbox the result into an int.
         */
        public Integer next() {
            if ( !hasNext() )
                return null;

            int crtRetry = nextRetry;
            // Caps the multiplier at mMaxActiveRetryNo so that the delay stops growing while the
            // counter keeps advancing.
            if ( crtRetry>=mMaxActiveRetryNo )
                crtRetry = mMaxActiveRetryNo - 1;
            nextRetry++;

            // With the defaults (unit 5000, cap 180) the calls return 5000, 10000, 15000 ms and so
            // on, up to 900000 ms from the 180th call onward. A unit of zero or less yields 0 on
            // every call.
            return mRetryDelayUnit>0 ? (Integer)((crtRetry+1)*mRetryDelayUnit) : (Integer)0;
        }

        public void remove() {
        }
    }

    /**
     * NOT_CONNECTED is the idle state that handleStart, handleAcquireBroker and handleConnect
     * require. CONNECTED is the only state handleSubscribe and handleDisconnect act on.
     */
    private enum STATE { NOT_CONNECTED, CONNECTING, CONNECTED, DISCONNECTING,
                            SUBSCRIBING, SUBSCRIBED }

    /**
     * Public command codes that callers post to getHandler(). The codes below are only sent by
     * this class to itself.
     */
    public static final int CMD_START = 1;
    public static final int CMD_STOP = 2;

    private static final int CMD_CONNECT = 3;
    private static final int CMD_CONNECTION_STATUS = 4;
    private static final int CMD_DISCONNECT = 5;
    private static final int CMD_SUBSCRIBE = 6;
    private static final int CMD_SUBSCRIPTION_STATUS = 7;
    private static final int CMD_ACQUIRE_BROKER = 8;

    public static final int CONNECT_DELAY_INTERVAL = 3000;
    /**
     * Wait used by every connect, subscribe and disconnect timeout before a delayed failure status
     * is handled (3000 ms).
     */
    private static final int STD_WAIT_INTERVAL = CONNECT_DELAY_INTERVAL;
    /**
     * Passed to BrokerClientInfo and also multiplied by 1000 to give 5000 ms connect and read
     * timeouts for the shard-list download.
     */
    private static final int CONNECTION_TIMEOUT = 5;
    private static final int KEEP_ALIVE_INTERVAL = 360;
    private static final int RECONNECT_DELAY = 180000; // 3 minutes = 180000 milliseconds
    /**
     * Number of failed connection statuses (counted in handleConnectionStatus) before
     * handleConnect moves on to another shard or reacquires the broker list.
     */
    public static final int MAX_ERROR_CONNECT = 5; // in cycles
    public static final int MAX_ERROR_SUBSCRIBE = 5; // in cycles

    private static final String CLIENT_ID_SUFFIX = "A2C";

    private static final int ACQ_MAX_RETRY_NO = -1; // maximum numbers of attempts to acquire the MQTT config info, infinitely
    private static final int ACQ_MAX_ACTIVE_RETRY_NO = 180; // caps the growth of the waiting period between attempts to acquire the MQTT config info
    /**
     * Together with the two values above, this gives acquisition delays of 5 s, 10 s and so on,
     * capped at 900 s, with no limit on the number of attempts.
     */
    private static final int ACQ_RETRY_DELAY_UNIT = 5*1000;

    /**
     * Default values handed to MQTTConfigUtils.enhanceMQTTConfiguration in enhanceCommandConfig
     * for fields the stored command-broker configuration may lack.
     */
    private static final Integer MQTT_COMMAND_2_ENCRYPTION_DEFAULT = Integer.valueOf(0);
    private static final String MQTT_COMMAND_2_TOPIC_DEFAULT = null;
    private static final Integer MQTT_COMMAND_2_QOS_DEFAULT = Integer.valueOf(1);
    private static final String MQTT_COMMAND_2_ENCODING_DEFAULT = null;
    private static final Integer MQTT_COMMAND_2_DEFLATED_DEFAULT = null;
    private static final String MQTT_COMMAND_2_GRANULARITY_DEFAULT = null;

    private Object mSync = new Object();
    /**
     * Read and written only from mHandler's message handling, except for the isSubscribed and
     * isIdle queries.
     */
    private STATE mCrtState;
    /**
     * Client for the current cycle, created in handleConnect and closed and cleared in
     * initCycleCore. It is registered with MQTTActivePinger only while connected.
     */
    private BrokerClient mBC;
    private RTHandler mHandler;
    /**
     * Both listeners are rebuilt in handleConnect after initCycleCore clears them, so their topic
     * lists always match the latest configuration.
     */
    private SubscriptionListener mSubListener;
    private StatusListener mStatListener;
    /**
     * Built once in the constructor and reused for every BrokerClient created by handleConnect.
     */
    private BrokerClientInfo mBci;
    /**
     * Delay sequence for re-running broker acquisition after configuration or shard failures. It
     * is recreated only by reinitCycle.
     */
    private Iterator<Integer> mAcqRetryPattern;
    /**
     * Delay sequence for retrying CMD_CONNECT after switching to another shard. It is built with
     * the same limits as mAcqRetryPattern.
     */
    private Iterator<Integer> mConnRetryPattern;
    /**
     * True after reinitCycle, so the first connection of a full cycle asks for a clean session.
     * Set false after a successful connect, so reconnects after a lost connection reuse the
     * session.
     */
    private boolean mCleanSession = false;

    /**
     * Reset by initCycle and after a successful connect, but not by initCycleCore. This lets
     * failures accumulate across quick reconnect attempts.
     */
    private int mCrtClientErrorConnect;
    private int mCrtClientErrorSubscribe;
    /**
     * Configuration of the broker currently in use. handleSubscribe reads its comma-separated
     * topic list, and initCycleCore clears it.
     */
    private MQTTBrokerInfo mCmdMbi;
    // Broker Info loaded at startup
    private MQTTBrokerInfo mBootstrapMbi;
    private int mAcqMaxRetryNo;
    private int mAcqMaxActiveRetryNo;
    private int mAcqRetryDelayUnit;

    private Context mContext;
    private String mDeviceID;
    private String mClientID;

    /**
     * Targets for decoded commands and for the heartbeat notice. They stay null until the matching
     * setter runs, in which case forwardCommand logs an error and drops the command.
     */
    private Handler mMICommandProcessor;
    private Handler mA2MQTTReportHandler;
    private Handler mMALManagerHandler;

    /**
     * Uses the default acquisition limits: retry without end, with delays growing by 5 s up to 900
     * s.
     */
    public A2MQTTCommandEmqttHandlerThread(final String aName, final Context aCtx, final String aDeviceID, final MQTTBrokerInfo aLocalBootstrapInfo) {
        this(
                aName,
                aCtx,
                aDeviceID,
                aLocalBootstrapInfo,
                ACQ_MAX_RETRY_NO, ACQ_MAX_ACTIVE_RETRY_NO, ACQ_RETRY_DELAY_UNIT
        );
    }

    /**
     * The thread does no work until start() is called and CMD_START is posted to getHandler().
     */
    public A2MQTTCommandEmqttHandlerThread(final String aName, final Context aCtx, final String aDeviceID, final MQTTBrokerInfo aLocalBootstrapInfo,
                                           final int aMaxRetryNo, final int aMaxActiveRetryNo, final int aRetryDelayUnit) {
        super(aName);
        Log.d(LOG_TAG, "Create A2MQTTCommandSubscriber");
        mContext = aCtx;
        mDeviceID = aDeviceID;
        mBootstrapMbi = aLocalBootstrapInfo;

        // The client ID is the device ID followed by a fixed suffix, so it stays the same across
        // restarts of this thread.
        mClientID = mDeviceID + CLIENT_ID_SUFFIX;
        String fileStoreName = null;
        try {
            // Persistence path for the broker client, inside the app's files directory and named
            // after this class. If the path cannot be resolved, null is passed on to
            // BrokerClientInfo.
            fileStoreName = (new File(mContext.getFilesDir(), A2MQTTCommandEmqttHandlerThread.class.getSimpleName())).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBci = new BrokerClientInfo(mClientID, CONNECTION_TIMEOUT, KEEP_ALIVE_INTERVAL, fileStoreName, null);
        mAcqMaxRetryNo = aMaxRetryNo;
        mAcqMaxActiveRetryNo = aMaxActiveRetryNo;
        mAcqRetryDelayUnit = aRetryDelayUnit;
        mMALManagerHandler = null;
        mMICommandProcessor = null;
        mA2MQTTReportHandler = null;

        // Puts the object into NOT_CONNECTED with fresh counters and retry sequences before the
        // thread runs.
        reinitCycle();
    }

    /**
     * Full reset, used when a retry sequence runs out or a stop, disconnect or subscribe-limit
     * path ends the cycle. It also restarts both delay sequences from their first, shortest delay.
     */
    private void reinitCycle() {
        mCleanSession = true;
        Log.d(LOG_TAG, "reinitCycle");
        initCycle();
        mAcqRetryPattern = new DefaultBoundedRetryPattern(
                mAcqMaxRetryNo,
                mAcqMaxActiveRetryNo, mAcqRetryDelayUnit
        );
        mConnRetryPattern = new DefaultBoundedRetryPattern(
                mAcqMaxRetryNo,
                mAcqMaxActiveRetryNo, mAcqRetryDelayUnit
        );
    }

    /**
     * Resets the error counters and tears down the client, but keeps the retry sequences
     * advancing.
     */
    private void initCycle() {
        Log.d(LOG_TAG, "initCycle");
        mCrtClientErrorConnect = 0;
        mCrtClientErrorSubscribe = 0;
        initCycleCore();
    }

    /**
     * Tears down the current client and returns to NOT_CONNECTED without touching the error
     * counters. handleConnectionStatus relies on this so that consecutive connect failures are
     * counted.
     */
    @SuppressWarnings("deprecation")
    private void initCycleCore() {
        Log.d(LOG_TAG, "initCycleCore");
        stopHeartbeatNotification();
        mCmdMbi = null;
        if (mBC != null) {
            // Unregisters the client from the shared pinger before closing it, so that the pinger
            // does not keep using a closed client.
            MQTTActivePinger.getInstance(mContext).removeBC(getClass().getSimpleName());
            mBC.close();
        }
        mBC = null;
        mSubListener = null;
        mStatListener = null;
        mCrtState = STATE.NOT_CONNECTED;
    }

    /**
     * The handler is created after super.start() because getLooper() needs the running thread.
     * Until this returns, getHandler() yields null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public synchronized void start() {
        super.start();
        Log.d(LOG_TAG, "start");
        mHandler = new RTHandler(A2MQTTCommandEmqttHandlerThread.class.getName(), mContext, this.getLooper(), true) {
            @Override
	        public void handleMessageAwake(Message aMsg) {
                if(aMsg==null)
                    Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
                else {
                    Log.d(LOG_TAG, "mHandler.handleMessage: state=" + mCrtState);
                    switch (aMsg.what) {
                        case CMD_START:
                            handleStart();
                            break;
                        case CMD_STOP:
                            handleStop();
                            break;
                        case CMD_CONNECT:
                            handleConnect();
                            break;
                        case CMD_CONNECTION_STATUS:
                            handleConnectionStatus((Boolean) aMsg.obj);
                            break;
                        case CMD_DISCONNECT:
                            handleDisconnect();
                            break;
                        case CMD_SUBSCRIBE:
                            handleSubscribe();
                            break;
                        case CMD_SUBSCRIPTION_STATUS:
                            handleSubscriptionStatus((Boolean) aMsg.obj);
                            break;
                        case CMD_ACQUIRE_BROKER:
                            handleAcquireBroker();
                            break;
                        default:
                            Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
                            break;
                    }
                }
            }
        };
    }

    /**
     * Acts only when NOT_CONNECTED, so a repeated CMD_START during an active cycle is ignored.
     */
    private void handleStart() {
        Log.d(LOG_TAG, "handleStart: attempting to start listening");
        if ( mCrtState==STATE.NOT_CONNECTED ) {
            mHandler.sendEmptyMessage(CMD_ACQUIRE_BROKER);
            Log.d(LOG_TAG, "handleStart: initiating A2 command broker acquisition");
        }
    }

    /**
     * Clears every pending RT message (timeouts and scheduled retries) before deciding how to wind
     * down.
     */
    private void handleStop() {
        Log.d(LOG_TAG, "handleStop: attempting to stop listening");
        mHandler.removeAllRTMessages();
        Log.d(LOG_TAG, "handleStop: cleaned up message queues");
        // With no established connection there is nothing to disconnect, so the cycle is simply
        // reset.
        if ( mCrtState==STATE.NOT_CONNECTED ||
                mCrtState==STATE.CONNECTING ||
                mCrtState==STATE.DISCONNECTING ) {
            Log.d(LOG_TAG, "handleStop: reinitializing");
            reinitCycle();
        } else if ( mCrtState==STATE.CONNECTED ||
                mCrtState==STATE.SUBSCRIBING ||
                mCrtState==STATE.SUBSCRIBED ) {
            // Forces CONNECTED because handleDisconnect only acts in that state, even when the
            // current state is SUBSCRIBING or SUBSCRIBED.
            mCrtState = STATE.CONNECTED;
            mHandler.sendEmptyMessage(CMD_DISCONNECT);
            Log.d(LOG_TAG, "handleStop: disconnecting");
        }
    }

    /**
     * Only starts acquisition when NOT_CONNECTED. acquireCommandBrokers then posts CMD_CONNECT
     * itself.
     */
    private void handleAcquireBroker() {
        Log.d(LOG_TAG, "handleAcquireBroker: attempting to acquire A2 command broker");
        if ( mCrtState==STATE.NOT_CONNECTED ) {
            acquireCommandBrokers();
            Log.d(LOG_TAG, "handleAcquireBroker: initiating connection");
        }
    }

    /**
     * Fetch Broker Information from Configuration Manager.
     * If no information is available, then the fetching is retried according to the specified retry mechanism.
     */
    @SuppressWarnings("deprecation")
    private void handleConnect() {
        Log.d(LOG_TAG, "handleConnect: attempting to connect");
        // Ignores CMD_CONNECT outside NOT_CONNECTED, so a stale delayed retry cannot disturb an
        // active connection.
        if ( mCrtState==STATE.NOT_CONNECTED ) {
            if ( mCrtClientErrorConnect < MAX_ERROR_CONNECT ) {
                // Reads the stored command-broker configuration, which acquireCommandBrokers may
                // just have updated with the chosen shard.
                MQTTConfiguration mCmdConfig = MQTTConfigUtils.getA2CommandBroker(mContext, mDeviceID);

                mCmdConfig = enhanceCommandConfig(mCmdConfig);
                // A null result after enhancement sends control into the retry branches below.
                if ( mCmdConfig != null ) {
                    mCmdMbi = new MQTTBrokerInfo(mCmdConfig);
                    Log.d(LOG_TAG, "handleConnect: A2 command broker config available: " + mCmdMbi);

                    // Topics are comma-separated. For example, a list with two topics produces one
                    // subscription listener and one status listener, each holding both topics.
                    String[] topics = mCmdMbi.getTopic().split(",");
                    for(String topic : topics){
                        if ( mSubListener == null )
                            mSubListener = new SubscriptionListenerImpl(topic);
                        else ((SubscriptionListenerImpl)mSubListener).addTopic(topic);

                        if ( mStatListener == null )
                            mStatListener = new StatusListenerImpl(mSubListener, topic);
                        else ((StatusListenerImpl)mStatListener).addTopic(topic);
                    }

                    // Every connect attempt builds a new client, because initCycleCore closed and
                    // cleared the previous one.
                    mBC = new BrokerClient(mBci, mCmdMbi.getConnectionInfo());
                    mBC.regGlobalStatListener(mStatListener);
                    Log.d(LOG_TAG, "handleConnect: created listeners and broker client");

                    // The state is set and the delayed false status is armed before connect() is
                    // called, so a failure callback that arrives at once is handled in CONNECTING
                    // and then cancels the timeout.
                    mCrtState = STATE.CONNECTING;
                    final Message STAT_FAILURE = mHandler.obtainMessage(CMD_CONNECTION_STATUS, false);
                    mHandler.sendRTMessageDelayed(STAT_FAILURE, STD_WAIT_INTERVAL);
                    Log.d(LOG_TAG, "handleConnect: created timeout handling");
                    mBC.connect(mStatListener, mCleanSession);
                    Log.d(LOG_TAG, "handleConnect: connecting");
                } else {
                    int crtRetryDelay;
                    Log.d(LOG_TAG, "handleConnect: no valid A2 command broker config available");
                    // Without a usable configuration, the next shard is tried when the shard list
                    // has entries. If next() reports none left, the broker list is reacquired
                    // after a growing delay.
                    if ( shardHolder != null && shardHolder.hasNext() ) {
                        initCycle();
                        // next() drops the current shard and picks another at random. It returns
                        // null when only one shard was left.
                        String nextServer = shardHolder.next();
                        if ( nextServer==null ) {
                            if ( mAcqRetryPattern.hasNext() ) {
                                Log.d(LOG_TAG, "handleConnect: Aquire Command Broker Info");
                                crtRetryDelay = mAcqRetryPattern.next();
                                mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, crtRetryDelay);
                            } else {
                                reinitCycle();
                            }
                        } else {
                            Log.d(LOG_TAG, "handleConnect: try another server - " + nextServer);
                            // Stores the new server so that the delayed CMD_CONNECT reads a
                            // configuration pointing at it.
                            MQTTConfigUtils.updateA2CommandServer(mContext, nextServer);
                            if ( mConnRetryPattern.hasNext() ) {
                                crtRetryDelay = mConnRetryPattern.next();
                                final Message STAT_ERROR_RETRYABLE = mHandler.obtainMessage(CMD_CONNECT, false);
                                mHandler.sendRTMessageDelayed(STAT_ERROR_RETRYABLE, crtRetryDelay);
                            } else {
                                reinitCycle();
                            }
                        }
                    } else {
                        // No shard list is available, so broker acquisition is repeated after the
                        // next acquisition delay.
                        if ( mAcqRetryPattern.hasNext() ) {
                            Log.d(LOG_TAG, "handleConnect: Aquire Command Broker Info");
                            initCycle();
                            crtRetryDelay = mAcqRetryPattern.next();
                            mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, crtRetryDelay);
                            Log.d(LOG_TAG, "handleConnect: delaying broker reacquisition by " + crtRetryDelay + "msec");
                        } else {
                            reinitCycle();
                        }
                    }
                }
            }
            else {
                // Reached after MAX_ERROR_CONNECT failed statuses. For example, five failed
                // connects, each followed by CMD_CONNECT 3000 ms later, bring the sixth
                // CMD_CONNECT here.
                int crtRetryDelay;
                // Clears the counter, so the next shard or reacquired list gets a fresh set of
                // MAX_ERROR_CONNECT attempts.
                initCycle();
                if ( shardHolder != null && shardHolder.hasNext() ) {
                    // updateA2CommandServer is called before the null check below, so a null
                    // server is also written when the shard list runs out.
                    String nextServer = shardHolder.next();
                    Log.d(LOG_TAG, "handleConnect: Try another Server - " + nextServer);
                    MQTTConfigUtils.updateA2CommandServer(mContext, nextServer);
                    mCrtClientErrorConnect = 0;
                    if ( nextServer==null ) {
                        if ( mAcqRetryPattern.hasNext() ) {
                           Log.d(LOG_TAG, "handleConnect: Aquire Command Broker Info");
                            crtRetryDelay = mAcqRetryPattern.next();
                            mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, crtRetryDelay);
                        } else {
                            reinitCycle();
                        }
                    } else {
                        if ( mConnRetryPattern.hasNext() ) {
                            crtRetryDelay = mConnRetryPattern.next();
                            final Message STAT_ERROR_RETRYABLE = mHandler.obtainMessage(CMD_CONNECT, false);
                            mHandler.sendRTMessageDelayed(STAT_ERROR_RETRYABLE, crtRetryDelay);
                        } else {
                            reinitCycle();
                        }
                    }
                } else {
                    if ( mAcqRetryPattern.hasNext() ) {
                        Log.d(LOG_TAG, "handleConnect: Aquire Command Broker Info");
                        crtRetryDelay = mAcqRetryPattern.next();
                        mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, crtRetryDelay);
                        Log.d(LOG_TAG, "handleConnect: delaying broker reacquisition by " + crtRetryDelay + "msec");
                    } else {
                        reinitCycle();
                    }
                }
            }
        }
    }

    /**
     * The status is either the real callback result or the delayed false armed by a connect or
     * disconnect step. Its meaning depends on the current state.
     */
    private void handleConnectionStatus(final boolean aConnectedBroker) {
        Log.d(LOG_TAG, "handleConnectionStatus: connection status received");
        if (mCrtState == STATE.CONNECTING) {
            // On success, the client joins the pinger, error counters reset, later reconnects stop
            // using a clean session, and subscription begins.
            if (aConnectedBroker) {
                Log.d(LOG_TAG, "handleConnectionStatus: connected");
                mCrtState = STATE.CONNECTED;
                mCrtClientErrorConnect = 0;
                mCrtClientErrorSubscribe = 0;
                MQTTActivePinger.getInstance(mContext).addBC(getClass().getSimpleName(), mBC);
                mCleanSession = false;
                mHandler.sendEmptyMessage(CMD_SUBSCRIBE);
                Log.d(LOG_TAG, "handleConnectionStatus: initiating subscription");
            } else {
                // Counts the failure and retries the same configuration after 3000 ms. Once the
                // count reaches MAX_ERROR_CONNECT, handleConnect switches shard or reacquires.
                mCrtClientErrorConnect++;
                Log.d(LOG_TAG, "handleConnectionStatus: not connected");
                initCycleCore();
                mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, CONNECT_DELAY_INTERVAL);
                Log.d(LOG_TAG, "handleConnectionStatus: retry initiating connection");
            }
        } else if (mCrtState==STATE.DISCONNECTING) {
            if (aConnectedBroker) {
                Log.d(LOG_TAG, "handleConnectionStatus: not disconnected");
                reinitCycle();
            } else {
                Log.d(LOG_TAG, "handleConnectionStatus: disconnected");
                reinitCycle();
            }
        } else if ( mCrtState==STATE.CONNECTED ||
                mCrtState==STATE.SUBSCRIBING ||
                mCrtState==STATE.SUBSCRIBED ) { // unexpected disconnection
            if (aConnectedBroker);
            else {
                // A lost connection after a successful connect retries after 3000 ms without
                // raising the connect error count.
                Log.d(LOG_TAG, "handleConnectionStatus: connection lost");
                initCycleCore();
                mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, CONNECT_DELAY_INTERVAL);
                Log.d(LOG_TAG, "handleConnectionStatus: retry initiating connection");
            }
        }
    }

    /**
     * Only acts in CONNECTED, which handleStop forces before posting CMD_DISCONNECT.
     */
    @SuppressWarnings("deprecation")
    private void handleDisconnect() {
        Log.d(LOG_TAG, "handleDisconnect: attempting to disconnect");
        if ( mCrtState==STATE.CONNECTED ) {
            if ( mBC != null ) {
                // Moving to DISCONNECTING first makes the status that follows, whether real or the
                // 3000 ms timeout, lead to reinitCycle.
                mCrtState = STATE.DISCONNECTING;
                final Message STAT_FAILURE = mHandler.obtainMessage(CMD_CONNECTION_STATUS, false);
                mHandler.sendRTMessageDelayed(STAT_FAILURE, STD_WAIT_INTERVAL);
                Log.d(LOG_TAG, "handleDisconnect: created timeout handling");
                mBC.disconnect(mStatListener);
                Log.d(LOG_TAG, "handleDisconnect: disconnecting");
            } else
                reinitCycle();
        }
    }

    @SuppressWarnings("deprecation")
    private void handleSubscribe() {
        Log.d(LOG_TAG, "handleSubscribe: attempting to subscribe");
        if ( mCrtState==STATE.CONNECTED ) {
            // Once MAX_ERROR_SUBSCRIBE consecutive subscription failures are reached, the whole
            // cycle is reset instead of retrying.
            if ( mCrtClientErrorSubscribe < MAX_ERROR_SUBSCRIBE ) {
                if ( mBC != null ) {
                    if (mCmdMbi != null) {
                        mCrtState = STATE.SUBSCRIBING;

                        Log.d(LOG_TAG, "handleSubscribe: created timeout handling");
                        // Subscribes to every configured topic and arms one shared 3000 ms failure
                        // timeout after all the requests have been issued.
                        String[] topics = mCmdMbi.getTopic().split(",");

                        for(String topic : topics){
                            mBC.subscribe(topic, mSubListener, mStatListener);
                            Log.d(LOG_TAG, "handleSubscribe: subscribing @" + topic);
                        }

                        final Message STAT_FAILURE = mHandler.obtainMessage(CMD_SUBSCRIPTION_STATUS, false);
                        mHandler.sendRTMessageDelayed(STAT_FAILURE, STD_WAIT_INTERVAL);
                    }
                } else {
                    // Without a client, a disconnect is requested and a fresh connect is scheduled
                    // after RECONNECT_DELAY (180000 ms).
                    mHandler.sendEmptyMessage(CMD_DISCONNECT);
                    Log.d(LOG_TAG, "handleSubscribe: initiating disconnection");
                    mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, RECONNECT_DELAY);
                    Log.d(LOG_TAG, "handleSubscribe: schedule reconnection");
                }
            } else {
                reinitCycle();
            }
        } else {
            // A subscribe request outside CONNECTED ends the connection when a client exists, or
            // resets the cycle when none does.
            if ( mBC != null ) {
                mHandler.sendEmptyMessage(CMD_DISCONNECT);
                Log.d(LOG_TAG, "handleSubscribe: initiating disconnection");
            } else
                reinitCycle();
        }
    }

    /**
     * Outside SUBSCRIBING, late or duplicate statuses are ignored.
     */
    private void handleSubscriptionStatus(final boolean aSubscribedBroker) {
        Log.d(LOG_TAG, "handleSubscriptionStatus: subscription status received");
        if ( mCrtState==STATE.SUBSCRIBING ) {
            if (aSubscribedBroker) {
                mCrtState = STATE.SUBSCRIBED;
                Log.d(LOG_TAG, "handleSubscriptionStatus: subscribed");
                mCrtClientErrorSubscribe = 0;
                // Notifies the report handler only after the subscription is confirmed.
                startHeartbeatNotification();
            } else {
                // Returns to CONNECTED so that the immediate CMD_SUBSCRIBE passes
                // handleSubscribe's state check. The incremented count bounds these retries at
                // MAX_ERROR_SUBSCRIBE.
                mCrtState = STATE.CONNECTED;
                Log.d(LOG_TAG, "handleSubscriptionStatus: not subscribed");
                mCrtClientErrorSubscribe++;
                mHandler.sendEmptyMessage(CMD_SUBSCRIBE);
                Log.d(LOG_TAG, "handleSubscriptionStatus: retry initiating subscription");
            }
        }
    }

    /**
     * Passes the stored configuration to MQTTConfigUtils.enhanceMQTTConfiguration together with
     * this class's default values. handleConnect treats a null result as no configuration.
     */
    private static MQTTConfiguration enhanceCommandConfig(MQTTConfiguration aCConfig) {

        ArrayList<String> defaultTopic = new  ArrayList<String>();
        defaultTopic.add(MQTT_COMMAND_2_TOPIC_DEFAULT);

        return MQTTConfigUtils.enhanceMQTTConfiguration(
                aCConfig,
                MQTT_COMMAND_2_ENCRYPTION_DEFAULT, MQTT_COMMAND_2_TOPIC_DEFAULT, MQTT_COMMAND_2_QOS_DEFAULT,
                MQTT_COMMAND_2_ENCODING_DEFAULT, MQTT_COMMAND_2_DEFLATED_DEFAULT, MQTT_COMMAND_2_GRANULARITY_DEFAULT
        );
    }

    /**
     * Decodes an MI envelope and routes the command by its type. Only the envelope's data field is
     * forwarded, except for surveys, which receive the whole raw message.
     */
    private void processReceived(final String aCommand) {
        Log.d(LOG_TAG, "processReceived: command=(...)");

        final MIEnvelope envMICommand = MIEnvelope.init(new StringReader(aCommand));
	    // An envelope counts only if both type and data are present and not blank. Otherwise the
	    // raw message falls through to the MAL manager below.
	    if	( envMICommand != null &&
		      envMICommand.miEnvelope != null &&
		        envMICommand.miEnvelope.type != null && !envMICommand.miEnvelope.type.trim().isEmpty() &&
		        envMICommand.miEnvelope.data != null && !envMICommand.miEnvelope.data.trim().isEmpty()
	    ) {
		    final String type = envMICommand.miEnvelope.type;
		    final String data = envMICommand.miEnvelope.data;

            // check for Set Token command
            MIEnvelope.EnvelopeData cmd = new CommandSetToken();
            // Types are checked in a fixed order, and the first command class whose isType accepts
            // the type wins.
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_TOKEN, data);
                return;
            }

            // check for Set User Token command
			cmd = new CommandSetUserToken();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_USER_TOKEN, data);
                return;
            }

            // check for Set Channel command
            cmd = new CommandSetChannel();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_CHANNEL, data);
                return;
            }

			// check for Deactivate command
			cmd = new CommandDeactivate();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_DEACTIVATE, data);
                return;
            }

            // check for Manage Reset command
            cmd = new CommandManageReset();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_MANAGE_RESET, data);
                return;
            }

            // check for Show Message command
            cmd = new CommandShowMessage();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SHOW_MESSAGE, data);
                return;
            }

            // check for Get Compliance command
            cmd = new CommandGetCompliance();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_GET_COMPLIANCE, data);
                return;
            }

			// check for MAL config command
			cmd = new CommandMalConfig();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                // MAL configuration commands go to the MAL manager, using the same command code as
                // unrecognised messages but carrying only the envelope data.
                forwardCommand(mMALManagerHandler, MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, data);
                return;
            }

            // check for Survey command
            cmd = new CommandSurvey();
            if (cmd.isType(type)) {
                Log.d(LOG_TAG, "processReceived: incoming " + cmd.toType() + " detected");
                // Surveys are handed to SurveyService through an intent with the full raw message
                // as the "new_data" extra, rather than to a handler.
                Intent surveyService = new Intent(mContext, SurveyService.class);
                surveyService.setAction("com.sec.android.surveyservice.new_survey");
                surveyService.putExtra("new_data", aCommand);
                mContext.startService(surveyService);
                return;
            }
        }

        // Reached when the envelope is invalid or its type matches none of the known commands. The
        // full original message is forwarded, not just its data.
        Log.d(LOG_TAG, "processReceived: incoming obsolete command detected");
        forwardCommand(mMALManagerHandler, MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, aCommand);
    }

    /**
     * Posts the command string as the message object with the given code. If the target handler
     * was never set, the command is logged as not forwarded and dropped.
     */
    private void forwardCommand(final Handler aProcessor, final int aCmdType, final String aCommand) {
        Log.d(LOG_TAG, "forwardCommand: command=(...)");
        if ( aProcessor!=null ) {
            Log.d(LOG_TAG, "forwardCommand: incoming command will be forwarded");
            Message m = aProcessor.obtainMessage(aCmdType, aCommand);
            aProcessor.sendMessage(m);
            Log.d(LOG_TAG, "forwardCommand: incoming command forwarded for processing");
        } else
            Log.e(LOG_TAG, "forwardCommand: could not forward incoming command");
    }

    /**
     * Sends an empty message with code 4 to the report handler when one is set. Otherwise nothing
     * is sent.
     */
    private void startHeartbeatNotification() {
        Log.d(LOG_TAG, "startHeartbeatNotification");
        if ( mA2MQTTReportHandler != null ) {
            mA2MQTTReportHandler.sendEmptyMessage(4);
        }
    }

    private void stopHeartbeatNotification() {
        Log.d(LOG_TAG, "stopHeartbeatNotification");
    }

    /**
     * Returns null until start() has run.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * These setters can be called at any time, but commands that arrive before a handler is set
     * are dropped by forwardCommand.
     */
    public void setMALManagerHandler(final Handler aMALManagerHandler) {
        mMALManagerHandler = aMALManagerHandler;
    }

    public void setMICommandProcessor(final Handler aMICommandProcessor) {
        mMICommandProcessor = aMICommandProcessor;
    }

    public void setA2MQTTReportHandler(final Handler aA2MQTTReportHandler) {
        mA2MQTTReportHandler = aA2MQTTReportHandler;
    }

    /**
     * Reads the state from the calling thread without synchronisation, so the answer can lag
     * behind the looper.
     */
    public boolean isSubscribed() {
        return mCrtState == STATE.SUBSCRIBED;
    }

    /**
     * True both before CMD_START and after any reset, including between retry attempts.
     */
    public boolean isIdle() {
        return mCrtState==STATE.NOT_CONNECTED;
    }

    /**
     * Parsed shard list from the last successful download. A failed download keeps the previous
     * list, and handleConnect consumes it shard by shard.
     */
    ShardHolder shardHolder ;
    /**
     * Downloads the shard list, picks a random shard, stores it as the command server, and then
     * posts CMD_CONNECT even when the download failed with an I/O or JSON error, so that
     * handleConnect decides what to do next. It returns true whenever it returns.
     */
    private  Boolean acquireCommandBrokers()
    {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try
        {
            //Loading JSON from URL using Java code
            // The setting "mi_client_info_url", when set, is the address of the shard list in place of the default one.
            String clientInfoUrl = RMSettings.getInstance(mContext).getSetting("mi_client_info_url");
            URL url_select = new URL(clientInfoUrl != null ? clientInfoUrl : "https://config-bucket.example/mi/miClientInfo.json");
            urlConnection = (HttpURLConnection) url_select.openConnection();
            // Both timeouts are 5000 ms, so an unreachable list location fails quickly and falls
            // into the retry paths.
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT * 1000);
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader bReader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
            StringBuilder sBuilder = new StringBuilder();

            String line = null;
            // Reads the whole body line by line and adds a newline after each line before JSON
            // parsing.
            while ((line = bReader.readLine()) != null)
                sBuilder.append(line+"\n");

            Log.d(LOG_TAG,sBuilder.toString());

            in.close();
            //Using Gson JSON Parser for ROOT response from JSON file
            Gson gson = new Gson();
            // Gson fills the shards and index fields straight from the JSON.
            shardHolder = gson.fromJson(sBuilder.toString(), ShardHolder.class);

            // Only a non-null parse result updates the server. getRandomShard returns null for an
            // empty list.
            if ( shardHolder != null )
                MQTTConfigUtils.updateA2CommandServer(mContext, shardHolder.getRandomShard());
            urlConnection.disconnect();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        catch (JsonParseException e)
        {
            Log.e(LOG_TAG, "acquireCommandBrokers: invalid shard list");
        }
        finally
        {
            if ( in != null ) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if ( urlConnection != null )
                urlConnection.disconnect();
        }

        // Posted on every path that reaches this point, so the connect step always follows an
        // acquisition attempt.
        mHandler.sendEmptyMessage(CMD_CONNECT);
        return true;
    }

    /**
     * Randomly ordered walk through the shard servers. index remembers the last shard handed out
     * so that next() can remove it.
     */
    public class ShardHolder{
        private ArrayList<String> shards;
        private int index;

        /**
         * Picks a random position and remembers it in index. For 3 shards, Math.round(2*r) gives 0
         * for r < 0.25, 1 for 0.25 to 0.75, and 2 above, so the middle shard is chosen twice as
         * often as either end.
         */
        public String getRandomShard(){
            if (shards==null || shards.isEmpty()) return null;

            if (shards.size()==1) return shards.get(0);

            double randomValue = Math.random();
            index = (int)Math.round((shards.size()-1)*randomValue);

            return shards.get(index);
        }

        /**
         * Returns the shard at the remembered index without choosing a new one.
         */
        public String getShard(){
            if ( shards==null || shards.isEmpty()) return null;

            return shards.get(index);
        }

        /**
         * True while the list holds at least one shard, including a single one that next() will
         * not replace.
         */
        public boolean hasNext(){
            return shards!=null && shards.size()>0 ? true:false;
        }

        /**
         * Removes the shard handed out last and picks another at random. Once only one shard
         * remains, it returns null without removing it, and callers treat that as the signal to
         * reacquire the list.
         */
        public String next(){
            if (shards.size()>1 ){
                shards.remove(index);
                return getRandomShard();
            }
            return null;
        }
    }
}
