/*
 * Fetches one configuration from an MQTT broker in a single blocking session: connect, subscribe
 * to a per-device input topic, publish a request to the configuration topic, wait for the reply,
 * then disconnect. Each step calls BrokerClient and then waits on its own ThreadMessaging monitor
 * until a listener callback sets the flag and result there, or until the wait times out.
 * StatusListenerHandler and SubscriptionListenerHandler write into these monitors, and the calling
 * thread reads them. Subclasses supply the input topic, the request text and the reply parsing. If
 * any step fails, finalizeAttempt closes the session and the caller gets null.
 */
package com.samsung.dct.sta.reporting.mqtt;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClient;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.ConnectionInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.SubscriptionListener;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.Log;

/**
 * Subclasses implement the three abstract hooks. The broker client, the listeners and the monitors
 * are instance fields reused by every session, so acquireConfigurationHelper is synchronized to
 * run one session per instance at a time.
 */
public abstract class MQTTConfigurator {
    private static final String LOG_TAG = "MQTTConfigurator";
    /**
     * Message ID given to the request publish; StatusListenerHandler accepts a publish
     * confirmation only when it carries this same ID.
     */
    private static final int CFG_REQ_MESSAGE_ID = 0;
    /**
     * QoS level passed to BrokerClient.publish for the configuration request.
     */
    private static final int CFG_REQ_QOS_LEVEL = 1;

    /**
     * Set only during a session; finalizeAttempt closes it and resets it and both listeners to
     * null.
     */
    private BrokerClient mBC = null;
    private StatusListener statListener = null;
    private SubscriptionListener subListener = null;

    /**
     * Pairs a signaled flag with a result, both guarded by the object's own monitor. Writers set
     * both and call notifyAll; waiters check signaled before waiting, so a callback that fires
     * before the wait starts is not lost.
     */
    private class ThreadMessaging<DATA> {
        public boolean signaled;
        public DATA info;
    }

    /**
     * One monitor per step, reset before its step begins. A connection status change writes both
     * connectedBrokerTM and disconnectedBrokerTM.
     */
    private ThreadMessaging<Boolean> connectedBrokerTM = new ThreadMessaging<Boolean>();
    private ThreadMessaging<Boolean> subscribedBrokerTM = new ThreadMessaging<Boolean>();
    private ThreadMessaging<Boolean> publishedBrokerTM = new ThreadMessaging<Boolean>();
    private ThreadMessaging<MQTTConfiguration> receivedMessageTM = new ThreadMessaging<MQTTConfiguration>();
    private ThreadMessaging<Boolean> disconnectedBrokerTM = new ThreadMessaging<Boolean>();

    /**
     * Returns null on null or empty strings, on negative intervals, or when any step fails.
     * stdWaitInterval bounds each connect, subscribe, publish and disconnect wait, and
     * recWaitInterval bounds the reply wait; both are Object.wait milliseconds, so 0 waits until
     * notified with no timeout.
     */
    protected synchronized MQTTConfiguration acquireConfigurationHelper(
        BrokerClientInfo bcInfo, ConnectionInfo conInfo, String configTopic, String deviceID, int stdWaitInterval, int recWaitInterval
    ) {
        // Validate input
        if (
                (bcInfo == null) || (conInfo == null) || (configTopic == null) || (deviceID == null)
                || (configTopic.isEmpty()) || (deviceID.isEmpty()) || (stdWaitInterval < 0) || (recWaitInterval < 0)
        ) {
            return null;
        }

        // The reply is expected on the device-specific input topic, and the request goes out on
        // configTopic.
        final String inputTopic = createInputTopic(deviceID);
        final String outputTopic = configTopic;
        final String configRequest = createConfigRequest(deviceID);

        // Prepare configuration session
        subListener = new SubscriptionListenerHandler();
        // The status handler holds the same subListener instance so it can match subscription
        // callbacks by identity, and it matches publish confirmations against CFG_REQ_MESSAGE_ID.
        statListener = new StatusListenerHandler(subListener, inputTopic, outputTopic, CFG_REQ_MESSAGE_ID);
        mBC = new BrokerClient(bcInfo, conInfo);
        mBC.regGlobalStatListener(statListener);
        connectedBrokerTM.info = false;
        connectedBrokerTM.signaled = false;

        // Connect to broker
        connect(stdWaitInterval);
        // info is read under the monitor because listener callbacks write it. It stays false if no
        // status arrived within the wait.
        synchronized (connectedBrokerTM) {
            if (!connectedBrokerTM.info) { finalizeAttempt(stdWaitInterval); return null; }
        }

        // Subscribe to input topic
        subscribe(inputTopic, stdWaitInterval);
        synchronized (subscribedBrokerTM) {
            if (!subscribedBrokerTM.info) { finalizeAttempt(stdWaitInterval); return null; }
        }

        // Request configuration and wait for reply
        preReceive();
        // preReceive clears the reply monitor before publishing, so a reply that arrives before
        // receive starts waiting is kept rather than reset.
        publish(outputTopic, configRequest, stdWaitInterval);
        synchronized (publishedBrokerTM) {
            if (!publishedBrokerTM.info) { finalizeAttempt(stdWaitInterval); return null; }
        }

        // Wait for configuration from broker
        receive(recWaitInterval);
        synchronized (receivedMessageTM) {
            // null here means no parsable reply arrived within recWaitInterval, or the wait was
            // interrupted.
            if (receivedMessageTM.info == null) { finalizeAttempt(stdWaitInterval); return null; }
        }

        // Disconnect from broker
        finalizeAttempt(stdWaitInterval);

        // Fulfill request
        Log.i(LOG_TAG, "Configuration: " + receivedMessageTM.info);
        // Returns the configuration that onMessageArrived stored when it accepted the reply.
        return receivedMessageTM.info;
    }

    /**
     * Builds the topic this session subscribes to for the reply.
     */
    protected abstract String createInputTopic(String deviceID);
    /**
     * A null return marks the message as unusable; such messages are ignored and the reply wait
     * continues.
     */
    protected abstract MQTTConfiguration parseConfiguration(String message);
    /**
     * Builds the request payload published to the configuration topic.
     */
    protected abstract String createConfigRequest(String deviceID);

    /** Callback handler for subscription specific to MQTTConfigurator
     */
    private class SubscriptionListenerHandler implements SubscriptionListener {

        @Override
        public void onMessageArrived(String topic, String message) {
            MQTTConfiguration configuration;

            // Decode message and notify of reception
            configuration = null;
            // A null message or a failed parse leaves the monitor untouched, so receive keeps
            // waiting for a later valid message or its timeout.
            if (message != null) { configuration = parseConfiguration(message); }
            if (configuration != null) {
                synchronized (receivedMessageTM) {
                    receivedMessageTM.info = configuration;
                    receivedMessageTM.signaled = true;
                    receivedMessageTM.notifyAll();
                }
            }
        }
    }

    /** Callback handler for logic and status specific to MQTTConfigurator
     */
    private class StatusListenerHandler implements StatusListener {
        /**
         * Captured at session start so each callback can be checked against this session's
         * listener, topics and message ID.
         */
        private SubscriptionListener subListener;
        private String inputTopic;
        private String outputTopic;
        private int   messageID;

        public StatusListenerHandler(
                SubscriptionListener subListener, String inputTopic, String outputTopic, int messageID
        ) {
            this.subListener = subListener;
            this.inputTopic = inputTopic;
            this.outputTopic = outputTopic;
            this.messageID = messageID;
        }

        @Override
        public void onConnectionStatusChanged(CONNECTION_STATUS status) {
            // Any status other than the three accepted ones counts as not connected and still
            // signals, so connect stops waiting at once and reports failure.
            Boolean crtConnectedBroker = false;

            // Interpret status and notify connection event
            if ((status == CONNECTION_STATUS.CONNECT_OK) || (status == CONNECTION_STATUS.CONNECT_DUPLICATE) || (status == CONNECTION_STATUS.RECONNECT_OK)) {
                crtConnectedBroker = true;
            }
            synchronized (connectedBrokerTM) {
                connectedBrokerTM.info = crtConnectedBroker;
                connectedBrokerTM.signaled = true;
                connectedBrokerTM.notifyAll();
            }
            // Every status event also signals disconnectedBrokerTM with the opposite value;
            // disconnect therefore treats a non-connected status as success and, for example,
            // CONNECT_OK as failure.
            synchronized (disconnectedBrokerTM) {
                disconnectedBrokerTM.info = !crtConnectedBroker;
                disconnectedBrokerTM.signaled = true;
                disconnectedBrokerTM.notifyAll();
            }
        }

        @Override
        public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic, SubscriptionListener subListener) {
            Boolean crtSubscribedBroker = false;

            // Interpret status and notify subscription event
            if (
                    (subListener != null) && (subListener == this.subListener) && (topic != null) && (inputTopic.contains(topic)) &&
                    (((status == SUBSCRIPTION_STATUS.SUBSCRIBE_OK) || (status == SUBSCRIPTION_STATUS.SUBSCRIPTION_DUPLICATE)))
            ) {
                crtSubscribedBroker = true;
            }
            synchronized (subscribedBrokerTM) {
                subscribedBrokerTM.info = crtSubscribedBroker;
                subscribedBrokerTM.signaled = true;
                subscribedBrokerTM.notifyAll();
            }
        }

        @Override
        public void onMessagePublished(PUBLISHING_STATUS status, String topic, int messageID) {
            Boolean crtPublishedBroker = false;

            // Interpret status and notify publication event
            if ((messageID == this.messageID) && (topic != null) && (topic.equals(outputTopic)) && (status == PUBLISHING_STATUS.PUBLISH_OK)) {
                crtPublishedBroker = true;
            }
            synchronized (publishedBrokerTM) {
                publishedBrokerTM.info = crtPublishedBroker;
                publishedBrokerTM.signaled = true;
                publishedBrokerTM.notifyAll();
            }
        }

        /**
         * Debug callbacks are ignored here.
         */
        @Override
        public void onDebug(String exceptionDescription) {

        }

        @Override
        public SubscriptionListener getSubscriptionListener() {
            return subListener;
        }
    }

    /** Finalize the ongoing configuration session with the MQTT broker. Should be used only by acquireConfigurationHelper().
     */
    private void finalizeAttempt(int waitInterval) {

        // When mBC is null there is nothing to close, and the references below are cleared anyway,
        // so calling this twice is harmless.
        if (mBC != null) {
            disconnect(waitInterval);
            mBC.close();
        }
        mBC = null;
        subListener = null;
        statListener = null;
    }

    /** Connect to broker and wait for the connection status. Should be used only by acquireConfigurationHelper().
     */
    private void connect(int waitInterval) {

        // Prepare local notifications of connection status
        synchronized (connectedBrokerTM) {
            // Reset before calling connect so that a flag left over from an earlier session cannot
            // count as this connection's result.
            connectedBrokerTM.info = false;
            connectedBrokerTM.signaled = false;
        }

        // Connect to broker
        mBC.connect(statListener, true);
        synchronized (connectedBrokerTM) {
            // The callback may already have fired inside mBC.connect; checking signaled first
            // skips the wait. Only one timed wait is made, and info alone decides the result
            // afterwards.
            if (!connectedBrokerTM.signaled) {
                try {
                    connectedBrokerTM.wait(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "MQTT unable to connect #1");
                    // The interrupt flag is restored so callers can see it. The step then fails
                    // unless info was already set.
                    Thread.currentThread().interrupt();
                }
            }
            if (connectedBrokerTM.info) {
                Log.i(LOG_TAG, "MQTT connection successful");
            } else {
                Log.i(LOG_TAG, "MQTT unable to connect #2");
            }
        }
    }

    /** Subscribe to input update topic to receive cfg from broker. Should be used only by acquireConfigurationHelper().
     */
    private void subscribe(String inputTopic, int waitInterval) {

        // Prepare local notifications of subscription status
        synchronized (subscribedBrokerTM) {
            // Cleared before subscribing so only this subscription's callback can set the result.
            subscribedBrokerTM.info = false;
            subscribedBrokerTM.signaled = false;
        }

        // Subscribe to input update topic
        mBC.subscribe(inputTopic, subListener, statListener);
        // Same wait pattern as connect: skip the wait if already signaled, otherwise one timed
        // wait, then read info.
        synchronized (subscribedBrokerTM) {
            if (!subscribedBrokerTM.signaled) {
                try {
                    subscribedBrokerTM.wait(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "MQTT unable to subscribe #1");
                    Thread.currentThread().interrupt();
                }
            }
            if (subscribedBrokerTM.info) {
                Log.i(LOG_TAG, "MQTT subscription successful");
            } else {
                Log.i(LOG_TAG, "MQTT unable to subscribe #2");
            }
        }
    }

    /** Publish update cfg request message data to broker. Should be used only by acquireConfigurationHelper().
     */
    private void publish(String outputTopic, String configRequest, int waitInterval) {

        // Prepare local notifications of publication status
        synchronized (publishedBrokerTM) {
            // Cleared before publishing so only this request's confirmation counts.
            publishedBrokerTM.info = false;
            publishedBrokerTM.signaled = false;
        }

        // Publish update cfg request message
        mBC.publish(outputTopic, CFG_REQ_MESSAGE_ID, configRequest, CFG_REQ_QOS_LEVEL, statListener);
        // A confirmation for another topic or ID also signals, ending the wait with info false.
        synchronized (publishedBrokerTM) {
            if (!publishedBrokerTM.signaled) {
                try {
                    publishedBrokerTM.wait(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "MQTT unable to publish #1");
                    Thread.currentThread().interrupt();
                }
            }
            if (publishedBrokerTM.info) {
                Log.i(LOG_TAG, "MQTT publication successful");
            } else {
                Log.i(LOG_TAG, "MQTT unable to publish #2");
            }
        }
    }

    /** preReceive for the received update topic cfg message from broker. Should be used only by acquireConfigurationHelper().
     */
    private void preReceive() {

        // Prepare local notifications of configuration reception
        synchronized (receivedMessageTM) {
            // null info is the "nothing received" marker that receive and
            // acquireConfigurationHelper test.
            receivedMessageTM.info = null;
            receivedMessageTM.signaled = false;
        }
    }

    /** Receive the received update topic cfg message from broker. Should be used only by acquireConfigurationHelper().
     */
    private void receive(int waitInterval) {


        // Wait for configuration from broker
        synchronized (receivedMessageTM) {
            // signaled may already be true when the reply arrived during publish; the wait is then
            // skipped.
            if (!receivedMessageTM.signaled) {
                try {
                    receivedMessageTM.wait(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "MQTT unable to receive #1");
                    Thread.currentThread().interrupt();
                }
            }
            if (receivedMessageTM.info != null) {
                Log.i(LOG_TAG, "MQTT reception successful");
            } else {
                Log.i(LOG_TAG, "MQTT unable to receive #2");
            }
        }
    }

    /** Disconnect from broker. Should be used only by acquireConfigurationHelper() (finalizeAttempt()).
     */
    private void disconnect(int waitInterval) {

        // Prepare local notifications of disconnection status
        synchronized (disconnectedBrokerTM) {
            // Cleared so that only a status event after mBC.disconnect decides the outcome.
            disconnectedBrokerTM.info = false;
            disconnectedBrokerTM.signaled = false;
        }

        // Disconnect from broker
        mBC.disconnect(statListener);
        // The outcome is only logged; finalizeAttempt closes the client whatever this returns.
        synchronized (disconnectedBrokerTM) {
            if (!disconnectedBrokerTM.signaled) {
                try {
                    disconnectedBrokerTM.wait(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "MQTT unable to disconnect #1");
                    Thread.currentThread().interrupt();
                }
            }
            // info holds the inverse of the last connection status, so true means a non-connected
            // status was reported.
            if (disconnectedBrokerTM.info) {
                Log.i(LOG_TAG, "MQTT disconnection successful");
            } else {
                Log.i(LOG_TAG, "MQTT unable to disconnect #2");
            }
        }
    }
}
