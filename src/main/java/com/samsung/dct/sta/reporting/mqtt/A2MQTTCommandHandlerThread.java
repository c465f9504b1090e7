/*
 * Keeps an MQTT subscription to a command topic alive on its own looper thread and routes each
 * received command to the MAL manager or the MI command processor. Work moves through messages to
 * mHandler: START leads to broker acquisition, then CONNECT, a connection status, SUBSCRIBE and a
 * subscription status. Each handler checks mCrtState first, so a message that arrives in the wrong
 * state is ignored. Broker-client callbacks do not change state themselves; they only post status
 * messages. Each waiting step also queues a delayed false status as its timeout, and the callback
 * removes it. Failures tear the client down and retry, and repeated failures clear the stored
 * broker and reschedule acquisition with growing delays.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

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
import com.samsung.dct.sta.reporting.malmanager.MALManagerHandlerThread;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClient;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.SubscriptionListener;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

public class A2MQTTCommandHandlerThread extends HandlerThread {
  /**
   * Failed connection attempts, counted in mCrtClientErrorConnect, before handleConnect stops
   * reconnecting and clears the stored broker to reacquire it.
   */
  public final static int MAX_ERROR_CONNECT = 5;
  /**
   * Failed subscriptions tolerated on one connection before handleSubscribe gives up and
   * disconnects instead of resubscribing.
   */
  public final static int MAX_ERROR_SUBSCRIBE = 10000;

  public final static int CONNECT_DELAY_INTERVAL = 3000; //msec

  //interval for waiting a callback (connect, disconnect, subscribe)
  private final static int STD_WAIT_INTERVAL = 3000; //msec

  //MQTT topic, client ID & connection
  private final static String CLIENT_ID_SUFFIX = "A2C";

  //internal commands/messages
  public final static int CMD_START = 1;
  public final static int CMD_STOP = 2;
  /**
   * Only CMD_START and CMD_STOP are public for outside callers; the status commands carry a
   * Boolean in msg.obj, posted either by a listener callback or as a delayed false timeout.
   */
  private final static int CMD_CONNECT = 3;
  private final static int CMD_CONNECTION_STATUS = 4;
  private final static int CMD_DISCONNECT = 5;
  private final static int CMD_SUBSCRIBE = 6;
  private final static int CMD_SUBSCRIPTION_STATUS = 7;
  private final static int CMD_ACQUIRE_BROKER = 8;

  //meant for INTERNAL use ONLY!
  private enum STATE {NOT_CONNECTED, CONNECTING, CONNECTED, DISCONNECTING, SUBSCRIBING, SUBSCRIBED};

  //complex connection-related parameters
  private final static int CONNECTION_TIMEOUT = 5; //5sec
  /**
   * Seconds, like CONNECTION_TIMEOUT: both are handed to BrokerClientInfo, and 6*60 gives 360.
   */
  private final static int KEEP_ALIVE_INTERVAL = 6*60; //6min
  /**
   * 3*60*1000 = 180000 msec; used only when a subscription finds no broker info and reconnection
   * is pushed back.
   */
  private final static int RECONNECT_DELAY = 3*60*1000; //3min
  /**
   * DefaultBoundedRetryPattern treats any value <= 0 as unlimited, so hasNext never turns false
   * with this default.
   */
  private final static int ACQ_MAX_RETRY_NO = -1; //no-max
  /**
   * Caps the delay multiplier: with the 5000 msec unit, delays run 5000, 10000, ... up to 180*5000
   * = 900000 msec, then stay there.
   */
  private final static int ACQ_MAX_ACTIVE_RETRY_NO = 180;
  private final static int ACQ_RETRY_DELAY_UNIT = 5*1000; //5sec

  //parameters configuration
  private final static Integer MQTT_COMMAND_2_ENCRYPTION_DEFAULT = 0; //no-encryption
  /**
   * The null defaults are handed to MQTTConfigUtils.enhanceMQTTConfiguration by
   * enhanceCommandConfig.
   */
  private final static String MQTT_COMMAND_2_TOPIC_DEFAULT = null; //no-topic
  private final static Integer MQTT_COMMAND_2_QOS_DEFAULT = 1; //QOS=1
  private final static String MQTT_COMMAND_2_ENCODING_DEFAULT = null; //no-need to parse data
  private final static Integer MQTT_COMMAND_2_DEFLATED_DEFAULT = null; //no-need to deflate data
  private final static String MQTT_COMMAND_2_GRANULARITY_DEFAULT = null; //no-need to parse data

  //tag specific infrastructure
  private final static String LOG_TAG = "A2MQTTCommandHandlerThread";

  //members
  private Context mContext;
  /**
   * Created in start(), so it stays null until the thread is started; the listener callbacks check
   * for that.
   */
  private RTHandler mHandler;
  private String mDeviceID; //storageID
  /**
   * deviceID plus "A2C"; for device "X" the client ID is "XA2C".
   */
  private String mClientID;
  //-remote (MQTT) info
  private MQTTBrokerInfo mBootstrapMbi;
  /**
   * Built anew from the stored configuration on each connect and cleared by initCycleCore.
   */
  private MQTTBrokerInfo mCmdMbi;
  //-client info
  private BrokerClientInfo mBci;
  //-retry info
  private int mAcqMaxRetryNo; //max_number_of_retries/-1
  private int mAcqMaxActiveRetryNo; //<cap_for_active_retries> (before going to sleep)
  private int mAcqRetryDelayUnit; //[msec]; 0(immediate)|>0(delay)
  //(err) retry times
  private int mCrtClientErrorConnect;
  /**
   * The connect counter is reset by initCycle and by a successful connection, but not by
   * initCycleCore, so it keeps growing across consecutive failed attempts.
   */
  private int mCrtClientErrorSubscribe;
  //-runtime object
  private BrokerClient mBC; //CLI
  private SubscriptionListener mSubListener;
  private StatusListener mStatListener;
  /**
   * Replaced only in reinitCycle, so delays keep growing across the initCycle calls made between
   * reacquisitions.
   */
  private Iterator<Integer> mAcqRetryPattern;
  //handler to MAL Manager
  private Handler mMALManagerHandler;
  //handler needed for processing incoming command by MI commands processor
  private Handler mMICommandProcessor;
  private Handler mA2MQTTReportHandler;

  // Local state
  private STATE mCrtState;
  private Object mSync = new Object();

  /**
   * Derives the client ID and persistence path, then calls reinitCycle so the thread starts
   * NOT_CONNECTED with zero error counts and a fresh retry pattern.
   */
  public A2MQTTCommandHandlerThread(String threadName, Context context, String deviceID,
                                    MQTTBrokerInfo bootstrapMbi,
                                    int acqMaxRetryNo, int acqMaxActiveRetryNo, int acqRetryDelayUnit) {
    super(threadName);

    Log.d(LOG_TAG, "Create A2MQTTCommandSubscriber");
    mContext = context;
    mDeviceID = deviceID;
    //-remote (MQTT) info
    mBootstrapMbi = bootstrapMbi;
    mClientID = deviceID + CLIENT_ID_SUFFIX;
    //-client info
    String persistnetPath = null;
    try {
      // Persistence directory named after the class under the app files dir; on IOException the
      // path stays null and null is passed to BrokerClientInfo.
      persistnetPath = (new File(mContext.getFilesDir(), getClass().getSimpleName())).getCanonicalPath();
    } catch (IOException e) {
      e.printStackTrace();
    }
    mBci = new BrokerClientInfo(mClientID, CONNECTION_TIMEOUT, KEEP_ALIVE_INTERVAL, persistnetPath, null);
    //-retry info
    mAcqMaxRetryNo = acqMaxRetryNo; //max_number_of_retries/-1
    mAcqMaxActiveRetryNo = acqMaxActiveRetryNo; //<cap_for_active_retries> (before going to sleep)
    mAcqRetryDelayUnit = acqRetryDelayUnit; //0(immediate)|>0 (msec)
    //-runtime object
    mMALManagerHandler = null;
    mMICommandProcessor = null;
    mA2MQTTReportHandler = null;

    reinitCycle();
  }

  /**
   * Defaults: unlimited reacquisitions, delays capped at 180 units of 5000 msec.
   */
  public A2MQTTCommandHandlerThread(String threadName, Context context, String deviceID,
                                    MQTTBrokerInfo bootstrapMbi) {
    this(threadName, context, deviceID,
         bootstrapMbi,
         ACQ_MAX_RETRY_NO, ACQ_MAX_ACTIVE_RETRY_NO, ACQ_RETRY_DELAY_UNIT);
  }

  //Attach messages' handler to thread loop
  @Override
  public synchronized void start() {
    // super.start() must run first: getLooper() waits for the started thread's looper, which the
    // handler is bound to.
    super.start();
    Log.d(LOG_TAG, "start");
    mHandler = new RTHandler(A2MQTTCommandHandlerThread.class.getName(), mContext, super.getLooper(), true) {
      @Override
      public void handleMessageAwake(Message msg) {
        // Messages are dispatched on the looper thread, so every handleX method runs there one at
        // a time.
        if (msg == null) {
          Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
        } else {
          Log.d(LOG_TAG, "mHandler.handleMessage: state=" + String.valueOf(mCrtState));

          switch (msg.what) {
            case CMD_START:
              A2MQTTCommandHandlerThread.this.handleStart();
              break;

            case CMD_STOP:
              A2MQTTCommandHandlerThread.this.handleStop();
              break;

            case CMD_ACQUIRE_BROKER:
              A2MQTTCommandHandlerThread.this.handleAcquireBroker();
              break;

            case CMD_CONNECT:
              A2MQTTCommandHandlerThread.this.handleConnect();
              break;

            case CMD_CONNECTION_STATUS:
              // msg.obj is always a Boolean at every posting site in this class, from callbacks
              // and timeouts alike; it is unboxed into the boolean parameter.
              A2MQTTCommandHandlerThread.this.handleConnectionStatus((Boolean)msg.obj);
              break;

            case CMD_DISCONNECT:
              A2MQTTCommandHandlerThread.this.handleDisconnect();
              break;

            case CMD_SUBSCRIBE:
              A2MQTTCommandHandlerThread.this.handleSubscribe();
              break;

            case CMD_SUBSCRIPTION_STATUS:
              A2MQTTCommandHandlerThread.this.handleSubscriptionStatus((Boolean)msg.obj);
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
   * Turns broker-client callbacks into status messages for the looper.
   */
  private class StatusListenerImpl implements StatusListener {
    private SubscriptionListener mSubListener;
    private String mInputTopic;

    public StatusListenerImpl(SubscriptionListener subListener, String inputTopic) {
      mSubListener = subListener;
      mInputTopic = inputTopic;
    }

    //mandatory for receiving connection status updates (no-topic)
    @Override
    public void onConnectionStatusChanged(StatusListener.CONNECTION_STATUS connStatus) {
      Boolean resConnect = false;

      // CONNECT_OK, CONNECT_DUPLICATE and RECONNECT_OK count as connected; any other status posts
      // false.
      if (connStatus == CONNECTION_STATUS.CONNECT_OK || connStatus == CONNECTION_STATUS.CONNECT_DUPLICATE || connStatus == CONNECTION_STATUS.RECONNECT_OK ) {
        resConnect = true;
      }

      if (mHandler != null) {
        // Dropping queued status messages cancels the delayed false timeout, so it cannot later
        // tear down a connection that just succeeded.
        mHandler.removeRTMessages(CMD_CONNECTION_STATUS);
        Log.d(LOG_TAG, "onConnectionStatusChanged: removed timeout handling");

        Message msg = mHandler.obtainMessage(CMD_CONNECTION_STATUS, resConnect);
        mHandler.sendMessage(msg);
      }
    }

    @Override
    public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS subStatus, String topic, SubscriptionListener subListener) {
      Boolean resSubscribe = false;

      // true is posted only for this listener's own topic with SUBSCRIBE_OK or
      // SUBSCRIPTION_DUPLICATE. Any other case posts false and still replaces the pending timeout.
      if (subListener != null && subListener == mSubListener) {
        if (topic != null && topic.equals(mInputTopic)) {
          if (subStatus == SUBSCRIPTION_STATUS.SUBSCRIBE_OK || subStatus == SUBSCRIPTION_STATUS.SUBSCRIPTION_DUPLICATE) {
            resSubscribe = true;
          }
        }
      }

      if (mHandler != null) {
        mHandler.removeRTMessages(CMD_SUBSCRIPTION_STATUS);
        Log.d(LOG_TAG, "onSubscriptionStatusChanged: removed timeout handling");

        Message msg = mHandler.obtainMessage(CMD_SUBSCRIPTION_STATUS, resSubscribe);
        mHandler.sendMessage(msg);
      }
    }

    @Override
    public void onMessagePublished(PUBLISHING_STATUS publishingStatus, String brokerUrl, int messageID) {
      // Nothing to do!
    }

    @Override
    public void onDebug(String debugInfo) {
      // Nothing to do!
    }

    @Override
    public SubscriptionListener getSubscriptionListener() {
      return mSubListener;
    }
  }

  //pattern to retry connecting to the broker
  private class DefaultBoundedRetryPattern implements Iterator<Integer> {
    /**
     * Yields the delay in msec before each broker reacquisition; nextRetry counts the delays
     * handed out so far.
     */
    private int mMaxRetryNo;
    private int mMaxActiveRetryNo;
    private int mRetryDelayUnit;
    private int nextRetry = 0; //0-based

    public DefaultBoundedRetryPattern(int maxRetryNo, int maxActiveRetryNo, int retryDelayUnit) {
      mMaxRetryNo = maxRetryNo;
      mMaxActiveRetryNo = maxActiveRetryNo;
      mRetryDelayUnit = retryDelayUnit;
    }

    @Override
    public boolean hasNext() {
      // Any maxRetryNo <= 0 means unlimited; for example, 3 yields exactly three delays.
      boolean hasNext = (mMaxRetryNo <= 0 || (mMaxRetryNo > 0 && nextRetry < mMaxRetryNo)); //-1 => no-max

      return hasNext;
    }

    @Override
    public Integer next() {
      Integer nextDelay = null;

      if (hasNext()) {
        int crtRetry = nextRetry; //0-based

        // Example with maxActive 3 and unit 5000: retries 0,1,2,3,4 map to crtRetry 0,1,2,2,2,
        // giving 5000, 10000, 15000, 15000, 15000 msec.
        if (crtRetry >= mMaxActiveRetryNo) { //cap crt-retry
          crtRetry = mMaxActiveRetryNo -1;
        }

        nextRetry ++; //progress to next-retry [0-based]

        if (mRetryDelayUnit <= 0)
          nextDelay = 0; //immediate-retry
        else
          nextDelay = (crtRetry +1) * mRetryDelayUnit; //(1,2,3...)*mRetryDelayUnit
      }

      // null once exhausted; handleConnect calls next() only after hasNext() and unboxes the
      // result into an int.
      return nextDelay;
    }

    @Override
    public void remove() {
      //not implemented for this case ...
    }
  }

  private class SubscriptionListenerImpl implements SubscriptionListener {
    private String mInputTopic;

    public SubscriptionListenerImpl(String inputTopic) {
      mInputTopic = inputTopic;
    }

    @Override
    public void onMessageArrived(String topic, String message) {

      //Process subscription from mInputTopic
      if (topic != null && mInputTopic.contains(topic)) {
        if (message!= null && message.length()>0) {
          processReceived(message); //process received data from MQTT network
        }
      }
    }
  }

  /**
   * Closes and unregisters the broker client, clears per-connection objects and returns to
   * NOT_CONNECTED. Error counters and the retry pattern are kept, so the retry logic sees earlier
   * failures.
   */
  private void initCycleCore() {
    Log.d(LOG_TAG, "initCycleCore");

    //-remote (MQTT) info
    mCmdMbi = null;
    //-runtime object
    if (mBC != null){
      // Unregisters under the same key handleConnectionStatus used with addBC.
      MQTTActivePinger.getInstance(mContext).removeBC(getClass().getSimpleName());
      mBC.close();
    }

    mBC = null;
    mSubListener = null;
    mStatListener = null;

    mCrtState = STATE.NOT_CONNECTED;
  }

  /**
   * Also resets both error counters, starting a new acquisition round with a clean slate.
   */
  private void initCycle() {
    Log.d(LOG_TAG, "initCycle");

    mCrtClientErrorConnect = 0;
    mCrtClientErrorSubscribe = 0;
    initCycleCore();
  }

  /**
   * The fresh retry pattern restarts reacquisition delays at one unit.
   */
  private void reinitCycle() {
    Log.d(LOG_TAG, "reinitCycle");

    initCycle();
    mAcqRetryPattern = new DefaultBoundedRetryPattern(mAcqMaxRetryNo, mAcqMaxActiveRetryNo, mAcqRetryDelayUnit);
  }

  /**
   * Ignored unless NOT_CONNECTED, so repeated starts do not launch a second cycle.
   */
  private void handleStart() {
    Log.d(LOG_TAG, "handleStart: attempting to start listening");

    if (mCrtState == STATE.NOT_CONNECTED) {
      //initiate acquiring command broker
      mHandler.sendEmptyMessage(CMD_ACQUIRE_BROKER);
      Log.d(LOG_TAG, "handleStart: initiating A2 command broker acquisition");
    }
  }

  private void handleStop() {
    Log.d(LOG_TAG, "handleStop: attempting to stop listening");

    //remove scheduled command broker acquisition/connection/disconnection
    mHandler.removeAllRTMessages();
    Log.d(LOG_TAG, "handleStop: cleaned up message queues");

    // Without an established connection the state is simply reset. Connected states are forced to
    // CONNECTED because handleDisconnect acts only there.
    if (mCrtState == STATE.NOT_CONNECTED || mCrtState == STATE.CONNECTING || mCrtState == STATE.DISCONNECTING) {
      Log.d(LOG_TAG, "handleStop: reinitializing");
      reinitCycle();
    } else if (mCrtState == STATE.CONNECTED || mCrtState == STATE.SUBSCRIBING || mCrtState == STATE.SUBSCRIBED) {
      mCrtState = STATE.CONNECTED;
      //initiate disconnection
      mHandler.sendEmptyMessage(CMD_DISCONNECT);
      Log.d(LOG_TAG, "handleStop: disconnecting");
    }
  }

  private void handleAcquireBroker() {
    Log.d(LOG_TAG, "handleAcquireBroker: attempting to acquire A2 command broker");

    // CONNECT is sent whatever acquisition achieved; handleConnect reads the stored config and
    // handles its absence.
    if (mCrtState == STATE.NOT_CONNECTED) {
      //acquire command broker
      MQTTConfigUtils.checkAndAcquireA2AnalyticsBroker(mContext, mBootstrapMbi, mClientID, mDeviceID);
      //initiate connection
      mHandler.sendEmptyMessage(CMD_CONNECT);
      Log.d(LOG_TAG, "handleAcquireBroker: initiating connection");
    }
  }

  private void handleConnect() {
    Log.d(LOG_TAG, "handleConnect: attempting to connect");

    if (mCrtState == STATE.NOT_CONNECTED) {
      if (mCrtClientErrorConnect < MAX_ERROR_CONNECT) { //issue connection
        //read command broker config
        MQTTConfiguration mCmdConfig = MQTTConfigUtils.getA2AnalyticsBroker(mContext, mDeviceID);
        // A null result, from either call, counts as no usable config.
        mCmdConfig = enhanceCommandConfig(mCmdConfig);

        if (mCmdConfig == null) {
          Log.d(LOG_TAG, "handleConnect: no valid A2 command broker config available");
          //prepare & initiate (re-)acquisition for command broker
          MQTTConfigUtils.clearA2AnalyticsBroker(mContext);
          Log.d(LOG_TAG, "handleConnect: A2 analytics/command broker cleared");

          if (mAcqRetryPattern.hasNext()) {
            // Resets error counts before the delayed reacquisition; the retry pattern keeps its
            // position, so each round waits longer.
            initCycle();

            int delay = mAcqRetryPattern.next();
            mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, delay);
            Log.d(LOG_TAG, "handleConnect: delaying broker reacquisition by " + delay + "msec");
          } else {
            // Pattern exhausted: nothing is scheduled and the thread stays NOT_CONNECTED until
            // another CMD_START. This cannot happen with the -1 default.
            reinitCycle();
          }
        } else {
          //prepare broker info & listeners
          mCmdMbi = new MQTTBrokerInfo(mCmdConfig);
          Log.d(LOG_TAG, "handleConnect: A2 command broker config available: " + mCmdMbi);
          mSubListener = new SubscriptionListenerImpl(mCmdMbi.getTopic());
          mStatListener = new StatusListenerImpl(mSubListener, mCmdMbi.getTopic());
          mBC = new BrokerClient(mBci, mCmdMbi.getConnectionInfo());
          mBC.regGlobalStatListener(mStatListener);
          Log.d(LOG_TAG, "handleConnect: created listeners and broker client");

          //update state & schedule timeout handling
          mCrtState = STATE.CONNECTING;
          // If no callback removes this within 3000 msec, handleConnectionStatus receives false
          // and counts a connect error.
          Message msgTimeout = mHandler.obtainMessage(CMD_CONNECTION_STATUS, Boolean.valueOf(false));
          mHandler.sendRTMessageDelayed(msgTimeout, STD_WAIT_INTERVAL);
          Log.d(LOG_TAG, "handleConnect: created timeout handling");

          // The timeout is queued before connect, so a callback arriving at once can still remove
          // it.
          mBC.connect(mStatListener, true);
          Log.d(LOG_TAG, "handleConnect: connecting");
        }
      }  else { //too many connection errors
        //prepare & initiate (re-)acquisition for command broker
        MQTTConfigUtils.clearA2AnalyticsBroker(mContext);
        Log.d(LOG_TAG, "handleConnect: A2 analytics/command broker cleared");

        if (mAcqRetryPattern.hasNext()) {
          initCycle();

          int delay = mAcqRetryPattern.next();
          mHandler.sendRTEmptyMessageDelayed(CMD_ACQUIRE_BROKER, delay);
          Log.d(LOG_TAG, "handleConnect: delaying broker reacquisition by " + delay + "msec");
        } else {
          reinitCycle();
        }
      }
    }
  }

  /**
   * Status messages arriving in NOT_CONNECTED, such as a late timeout after teardown, fall through
   * every branch and are ignored.
   */
  private void handleConnectionStatus(boolean connectedBroker) {
    Log.d(LOG_TAG, "handleConnectionStatus: connection status received");

    if (mCrtState == STATE.CONNECTING) {
      if (connectedBroker) {
        //update state
        Log.d(LOG_TAG, "handleConnectionStatus: connected");
        mCrtState = STATE.CONNECTED;
        //reset errors
        mCrtClientErrorConnect = 0;
        mCrtClientErrorSubscribe = 0;
        // Registered only after success; initCycleCore removes it under the same key.
        MQTTActivePinger.getInstance(mContext).addBC(getClass().getSimpleName(), mBC);
        //initiate subscription
        mHandler.sendEmptyMessage(CMD_SUBSCRIBE);
        Log.d(LOG_TAG, "handleConnectionStatus: initiating subscription");
      } else {
        // Counts 1..5 across retries; once it reaches MAX_ERROR_CONNECT, the next handleConnect
        // reacquires the broker instead.
        mCrtClientErrorConnect ++;

        //=> NOT_CONNECTED
        Log.d(LOG_TAG, "handleConnectionStatus: not connected");
        initCycleCore();

        //retry initiating connection
        mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, STD_WAIT_INTERVAL);
        Log.d(LOG_TAG, "handleConnectionStatus: retry initiating connection");
      }
    } else if (mCrtState == STATE.DISCONNECTING) {
      if (connectedBroker) {
        Log.d(LOG_TAG, "handleConnectionStatus: not disconnected");
      } else {
        Log.d(LOG_TAG, "handleConnectionStatus: disconnected");
      }

      //=> NOT_CONNECTED
      reinitCycle();
    } else if (mCrtState == STATE.CONNECTED || mCrtState == STATE.SUBSCRIBING || mCrtState == STATE.SUBSCRIBED) {
      // true while already connected changes nothing; false means the connection dropped, and
      // reconnection starts after 3000 msec.
      if (!connectedBroker) {
        Log.d(LOG_TAG, "handleConnectionStatus: connection lost");
        initCycleCore();

        //reinitiate connection
        mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, STD_WAIT_INTERVAL);
        Log.d(LOG_TAG, "handleConnectionStatus: retry initiating connection");
      }
    }
  }

  /**
   * Acts only in CONNECTED; handleStop forces that state before sending CMD_DISCONNECT.
   */
  private void handleDisconnect() {
    Log.d(LOG_TAG, "handleDisconnect: attempting to disconnect");

    if (mCrtState == STATE.CONNECTED) {
      if (mBC != null) {
        //update state & schedule timeout handling
        mCrtState = STATE.DISCONNECTING;
        // Ensures reinitCycle happens through handleConnectionStatus even if the client never
        // reports the disconnect.
        Message msgTimeout = mHandler.obtainMessage(CMD_CONNECTION_STATUS, Boolean.valueOf(false));
        mHandler.sendRTMessageDelayed(msgTimeout, STD_WAIT_INTERVAL);
        Log.d(LOG_TAG, "handleDisconnect: created timeout handling");

        mBC.disconnect(mStatListener);
        Log.d(LOG_TAG, "handleDisconnect: disconnecting");
      } else { //no broker client
        reinitCycle();
      }
    }
  }

  private void handleSubscribe() {
    Log.d(LOG_TAG, "handleSubscribe: attempting to subscribe");

    if (mCrtState == STATE.CONNECTED) {
      if (mCrtClientErrorSubscribe < MAX_ERROR_SUBSCRIBE) {
        if (mBC != null) { //safety-fulness
          if (mCmdMbi != null) { //safety-fulness
            //update state & schedule timeout handling
            mCrtState = STATE.SUBSCRIBING;
            Message msgTimeout = mHandler.obtainMessage(CMD_SUBSCRIPTION_STATUS, Boolean.valueOf(false));
            mHandler.sendRTMessageDelayed(msgTimeout, STD_WAIT_INTERVAL);
            Log.d(LOG_TAG, "handleSubscribe: created timeout handling");

            mBC.subscribe(mCmdMbi.getTopic(), mSubListener, mStatListener);
            Log.d(LOG_TAG, "handleSubscribe: subscribing @" + mCmdMbi.getTopic());
          } else { //safety-fulness => no-current broker
            //disconnect
            mHandler.sendEmptyMessage(CMD_DISCONNECT);
            Log.d(LOG_TAG, "handleSubscribe: initiating disconnection");

            //reschedule reconnection
            mHandler.sendRTEmptyMessageDelayed(CMD_CONNECT, RECONNECT_DELAY);
            Log.d(LOG_TAG, "handleSubscribe: schedule reconnection");
          }
        } else { //safety-fulness => no-current connection
          reinitCycle();
        }
      } else {
        // After MAX_ERROR_SUBSCRIBE failures, it disconnects without scheduling a reconnect,
        // leaving the thread idle until the next CMD_START.
        if (mBC != null) { //too many subscription errors
          //disconnect
          mHandler.sendEmptyMessage(CMD_DISCONNECT);
          Log.d(LOG_TAG, "handleSubscribe: initiating disconnection");
        } else { //safety-fulness => no-current connection
          reinitCycle();
        }
      }
    }
  }

  /**
   * A failed subscription returns to CONNECTED and resubscribes at once without delay. Each
   * attempt is bounded by its 3000 msec timeout until the error cap is hit.
   */
  private void handleSubscriptionStatus(boolean subscribedBroker) {
    Log.d(LOG_TAG, "handleSubscriptionStatus: subscription status received");

    if (mCrtState == STATE.SUBSCRIBING) {
      if (subscribedBroker) {
        mCrtState = STATE.SUBSCRIBED;
        Log.d(LOG_TAG, "handleSubscriptionStatus: subscribed");

        mCrtClientErrorSubscribe = 0;
      } else {
        mCrtState = STATE.CONNECTED;
        Log.d(LOG_TAG, "handleSubscriptionStatus: not subscribed");

        mCrtClientErrorSubscribe ++;
        //retry resubscribe
        mHandler.sendEmptyMessage(CMD_SUBSCRIBE);
        Log.d(LOG_TAG, "handleSubscriptionStatus: retry initiating subscription");
      }
    }
  }

  // ==== START AUXILIARY ==========================
  //returns configuration w/ default-parameters
  private static MQTTConfiguration enhanceCommandConfig(MQTTConfiguration cConfig) {
    // Fills unset fields of the stored configuration with the defaults above; handleConnect treats
    // a null result as a missing config.
    ArrayList<String> defaultTopic = new ArrayList<> ();
    defaultTopic.add(MQTT_COMMAND_2_TOPIC_DEFAULT);

    return MQTTConfigUtils.enhanceMQTTConfiguration(cConfig,
                                                    MQTT_COMMAND_2_ENCRYPTION_DEFAULT,
                                                    MQTT_COMMAND_2_TOPIC_DEFAULT,
                                                    MQTT_COMMAND_2_QOS_DEFAULT,
                                                    MQTT_COMMAND_2_ENCODING_DEFAULT,
                                                    MQTT_COMMAND_2_DEFLATED_DEFAULT,
                                                    MQTT_COMMAND_2_GRANULARITY_DEFAULT);
  }

  /**
   * An unparsable or incomplete envelope is forwarded raw to the MAL manager. Known MI types
   * forward only their data, to the MI processor, except CommandMalConfig, which goes to the MAL
   * manager. Unknown types fall back to forwarding raw.
   */
  private void processReceived(String rawCommand) {
    Log.d(LOG_TAG, "processReceived: command=(...)");

    //Parse command envelope => returns envelope or null on error
    MIEnvelope envMICommand = MIEnvelope.init(new StringReader(rawCommand));

    // Double-check that the envelope is valid
    if (envMICommand == null || envMICommand.miEnvelope == null || envMICommand.miEnvelope.type == null || envMICommand.miEnvelope.type.trim().isEmpty() || envMICommand.miEnvelope.data == null || envMICommand.miEnvelope.data.trim().isEmpty() ) {
      // Certainly an old command that does not have a MI type and payload: forward it as a MAL MI command to MAL Manager!
      Log.d(LOG_TAG, "processReceived: incoming obsolete command detected");
      forwardCommand(mMALManagerHandler, MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, rawCommand);
    } else {
      String type = envMICommand.miEnvelope.type;
      String data = envMICommand.miEnvelope.data;

      // Types are tested in this order and the first match wins, so each message is forwarded
      // exactly once.
      MIEnvelope.EnvelopeData command = new CommandSetToken();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_TOKEN, data);
        return;
      }
      command = new CommandSetUserToken();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_USER_TOKEN, data);
        return;
      }

      command = new CommandSetChannel();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SET_CHANNEL, data);
        return;
      }

      command = new CommandDeactivate();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_DEACTIVATE, data);
        return;
      }

      command = new CommandManageReset();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_MANAGE_RESET, data);
        return;
      }

      command = new CommandShowMessage();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_SHOW_MESSAGE, data);
        return;
      }

      command = new CommandGetCompliance();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMICommandProcessor, MICommandProcessorHandlerThread.CMD_COMMAND_GET_COMPLIANCE, data);
        return;
      }

      command = new CommandMalConfig();
      if (command.isType(type)) {
        Log.d(LOG_TAG, "processReceived: incoming " + command.toType() + " detected");
        forwardCommand(mMALManagerHandler, MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, data);
        return;
      }

      // Neither type is valid, so resort to original way
      Log.d(LOG_TAG, "processReceived: incoming obsolete command detected");
      forwardCommand(mMALManagerHandler, MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, rawCommand);
    }
  }

  /**
   * The String travels as msg.obj. With a null handler the command is logged and dropped, not
   * queued for later.
   */
  private void forwardCommand(Handler handler, int commandType, String command) {
    Log.d(LOG_TAG, "forwardCommand: command=(...)");

    if (handler != null) { //handler may not be set yet
      Log.d(LOG_TAG, "forwardCommand: incoming command will be forwarded");

      Message msgIncomingCommand = handler.obtainMessage(commandType, command);
      handler.sendMessage(msgIncomingCommand);

      Log.d(LOG_TAG, "forwardCommand: incoming command forwarded for processing");
    } else {
      Log.e(LOG_TAG, "forwardCommand: could not forward incoming command");
    }
  }
  // ==== END AUXILIARY ============================

  public Handler getHandler() {
    // null before start() has run.
    return mHandler;
  }

  public void setMALManagerHandler(Handler mHandler) {
    mMALManagerHandler = mHandler;
  }

  public void setMICommandProcessor(Handler mMICommandProcessor) {
    this.mMICommandProcessor = mMICommandProcessor;
  }

  public void setA2MQTTReportHandler(Handler mA2MQTTReportHandler) {
    this.mA2MQTTReportHandler = mA2MQTTReportHandler;
  }

  public boolean isSubscribed() {
    return (mCrtState == STATE.SUBSCRIBED);
  }
  /**
   * Also true while waiting for a delayed reacquisition or reconnection, since those waits are
   * spent in NOT_CONNECTED.
   */
  public boolean isIdle() {
    return (mCrtState == STATE.NOT_CONNECTED);
  }
}
