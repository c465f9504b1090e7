/*
 * Wraps a Paho synchronous MQTT client so callers can connect, subscribe, publish and ping a
 * broker, and reports each outcome through StatusListener callbacks. The constructor validates the
 * client and connection info, and init then builds the client, persistence, connect options and
 * callback. The client counts as valid only while all four of client, bcInfo, conOptions and
 * callback are set. Subscriptions are kept per topic with a list of listeners, so the broker
 * subscription is made once and removed only with the last listener. Publishes given a status
 * listener are recorded by MQTT message id until deliveryComplete reports them or they expire.
 * When the connection is lost, the callback retries using the reconnect pattern and resubscribes,
 * unless forceDisconnect was set by disconnect or close.
 */
package com.samsung.dct.sta.reporting.transportclient.brokerclient;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener.CONNECTION_STATUS;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener.PUBLISHING_STATUS;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener.SUBSCRIPTION_STATUS;
import com.samsung.dct.sta.utils.Log;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class BrokerClient {

	private static final String URI_PREF_TCP = "tcp://";
	private static final String URI_PREF_SSL = "ssl://";
	private static final int DEFAULT_SUB_QOS = 1;
	/**
	 * Protocol name passed to SSLContext.getInstance in createSSLSocketFactory.
	 */
	private static final String SSL_TYPE = "TLSv1.2";

	/**
	 * ping publishes to this topic with message id -1 and QoS 0. The id check in publish applies
	 * only when a status listener is given, and ping passes none.
	 */
	private static final String PING_TOPIC = "bcping";
	private static final String PING_MESSAGE = ".";
	private static final int PING_MESSAGE_ID = -1;
	private static final int PING_QOS_LEVEL = 0;

	/**
	 * One hour in milliseconds, 60*60*1000 = 3,600,000; cleanupPublishQueue drops records at least
	 * this old, and they get no status report.
	 */
	private static final int PUBLISH_RECORD_MAX_AGE = 60 * 60 * 1000;

	private BrokerClientInfo bcInfo;
	private ConnectionInfo conInfo;

	private ArrayList<StatusListener> statListeners;
	/**
	 * Maps each subscribed topic to its listeners; subscribe adds a key only after the broker
	 * subscription succeeds, and unsubscribe removes it with the last listener.
	 */
	private HashMap<String, ArrayList<SubscriptionListener>> topicSubscriptions;

	private MqttConnectOptions conOptions;	//broker connection options
	private MqttClientPersistence persistence;	//broker queue persistence
	private MqttClient client;	//underlying mqtt client
	private BrokerClientCallback callback;	//client callback

	/**
	 * Set by disconnect and close and cleared by connect; connectionLost and the reconnect loop
	 * read it to skip or stop retrying.
	 */
	private boolean forceDisconnect = false;

	/**
	 * Paho invokes these methods on its own threads; each one forwards into the outer client's
	 * synchronized methods.
	 */
	private class BrokerClientCallback implements MqttCallback {

		private BrokerClient bc = null;

		public BrokerClientCallback(BrokerClient bc) {
			this.bc = bc;
		}

		/**
		 * The whole reconnect sequence, sleeps included, runs on the callback thread. On failure,
		 * disconnect() runs first, so global listeners see DISCONNECT_OK, and subscriptions and
		 * pending records are cleared before RECONNECT_NOK is sent.
		 */
		public void connectionLost(Throwable cause) {
			//if not forcibly disconnected, log the problem and try to reconnect
			if (!forceDisconnect) {
				bc.broadcastConnectionStatusChanged(CONNECTION_STATUS.CONNECTION_LOST);
				tmpLog(cause.toString());

				// The && short-circuits, so resubscribe runs only after a successful reconnect.
				if (bc.reconnect() && bc.resubscribe()) {
					bc.broadcastConnectionStatusChanged(CONNECTION_STATUS.RECONNECT_OK);
				}
				else {
					bc.disconnect();
					bc.broadcastConnectionStatusChanged(CONNECTION_STATUS.RECONNECT_NOK);
				}
			}
		}

		public void messageArrived(String topic, MqttMessage message) throws Exception {
			String messageStr;

			if (topic != null && message != null && message.getPayload() != null) {
				// Bytes are decoded with the platform default charset.
				messageStr = new String(message.getPayload());
				bc.broadcastMessageArrived(topic, messageStr);
			}
		}

		public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
			if (deliveryToken != null) {
				// The record is looked up by MQTT message id. Publishes made without a status
				// listener stored nothing, so this yields null and broadcastMessagePublished
				// ignores it.
				PublishRecord pubRec = bc.removePublishQueue(deliveryToken.getMessageId());
				bc.broadcastMessagePublished(PUBLISHING_STATUS.PUBLISH_OK, pubRec);
			}
		}
	}

	/**
	 * Links the caller's own message id and listener to the MQTT id, so deliveryComplete can
	 * report back using the caller's id. The timestamp drives expiry.
	 */
	private class PublishRecord {
		private String topic;
		private int messageId;
		private StatusListener statListener;
		private long timestamp;

		public PublishRecord(String topic, int messageId, StatusListener statListener) {
			this.topic = topic;
			this.messageId = messageId;
			this.statListener = statListener;
			this.timestamp = Calendar.getInstance().getTimeInMillis();
		}

		public String getTopic() {
			return topic;
		}

		public int getMessageId() {
			return messageId;
		}

		public StatusListener getStatListener() {
			return statListener;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
	/**
	 * Keyed by the MQTT message id from the delivery token. It has its own lock because
	 * deliveryComplete reaches it from the callback thread.
	 */
	private final HashMap<Integer, PublishRecord> publishedQueue = new HashMap<Integer, PublishRecord>();

	/**
	 * On invalid input the constructor returns early and leaves the lists and client unset.
	 * Listener registration is then ignored, and because isClientValid is false, connect,
	 * subscribe and publish report NOK.
	 */
	public BrokerClient(BrokerClientInfo bcInfo, ConnectionInfo conInfo) {

		if (!checkBrokerClientInfo(bcInfo) || !checkConnectionInfo(conInfo)) {
			return;
		}

		this.bcInfo = bcInfo;
		this.conInfo = conInfo;

		init();
	}

	//temporary for debugging
	public synchronized void tmpLog(String message) {
		// The same text is also forwarded to each registered status listener's onDebug.
		Log.i("BrokerClient", message);
		if (statListeners != null) {
			for(StatusListener statListener : statListeners) {
				if (statListener != null) {
					statListener.onDebug(message);
				}
			}
		}
	}

	public void tmpPrintSubscriptions() {
		// Prints each topic followed by its listeners' toString values, one topic per line.
		System.out.println("Subscriptions:");
		for (String topic : topicSubscriptions.keySet()) {
			System.out.print(topic + ": ");
			for (SubscriptionListener subListener : topicSubscriptions.get(topic)) {
				System.out.print(subListener.toString() + ", ");
			}
			System.out.println();
		}
	}

	private boolean checkBrokerClientInfo(BrokerClientInfo bcInfo) {
		boolean result = false;

		if (bcInfo == null) {
			tmpLog("Broker client info is null");
		} else if (bcInfo.getClientId() == null || bcInfo.getClientId().isEmpty() || bcInfo.getClientId().length() > 23) {
			tmpLog("Broker client info contains invalid client id");
		} else if (bcInfo.getConTimeout() <= 0) {
			tmpLog("Broker client info contains invalid connection timeout");
		} else if (bcInfo.getKeepAliveInterval() <= 0) {
			tmpLog("Broker client info contains invalid keep alive interval");
		} else {
			result = true;
		}

		return result;
	}

	private boolean checkConnectionInfo(ConnectionInfo conInfo) {
		boolean result = false;

		if (conInfo == null) {
			tmpLog("Connection info is null");
		} else if (conInfo.getServer() == null || conInfo.getServer().trim().isEmpty() || conInfo.getPort() <= 0) {
			tmpLog("Connection info contains invalid server or port information");
		} else if ((conInfo.getUsername() == null && conInfo.getPassword() != null) || (conInfo.getUsername() != null && conInfo.getPassword() == null)) {
			tmpLog("Connection info contains invalid username or password information");
		} else if (conInfo.getUsername() != null && conInfo.getPassword() != null && (conInfo.getUsername().trim().isEmpty() || conInfo.getPassword().trim().isEmpty()) ) {
			tmpLog("Connection info contains invalid username or password information");
		} else {
			result = true;
		}

		return result;
	}

	private synchronized void init() {
		statListeners = new ArrayList<StatusListener>();
		topicSubscriptions = new HashMap<String, ArrayList<SubscriptionListener>>();
		try {
			String serverURI = conInfo.isEncryption() ? URI_PREF_SSL : URI_PREF_TCP;
			serverURI += (conInfo.getServer() + ":" + conInfo.getPort());
			// A null or empty path keeps in-flight state in memory; otherwise files go under path
			// + "/mqtt".
			if (bcInfo.getPersistencePath() == null || bcInfo.getPersistencePath().isEmpty()) {
				persistence = new MemoryPersistence();
			} else {
				persistence = new MqttDefaultFilePersistence(bcInfo.getPersistencePath() + "/" + "mqtt");
			}
			// Construction can throw MqttException; the catch then nulls all four pieces so
			// isClientValid reports false.
			client = new MqttClient(serverURI, bcInfo.getClientId(), persistence);
			conOptions = setupConOptions();

			// conOptions is null only when encryption is on and socket factory creation failed;
			// the client is then dropped as well.
			if (conOptions == null) {
				client = null;
				callback = null;
			} else {
				callback = new BrokerClientCallback(this);
				client.setCallback(callback);
			}
		} catch (MqttException e) {
			e.printStackTrace();
			tmpLog(e.toString());
			client = null;
			conOptions = null;
			callback = null;
		}
	}

	/**
	 * Clears subscriptions and pending publish records but keeps the listeners and the client. It
	 * is used after every disconnect outcome and by close.
	 */
	private void reset() {
		if (topicSubscriptions != null) {
			topicSubscriptions.clear();
		}
		clearPublishQueue();
	}

	public synchronized void close() {
		if (isClientConnected()) {
			// forceDisconnect is set before disconnecting so that a resulting connectionLost does
			// not try to reconnect. After close, all four fields are null and init is reachable
			// only from the constructor, so this instance stays invalid.
			forceDisconnect = true;
			disconnectHelper();
		}
		reset();
		try {
			if (client != null) {
				client.close();
			}
		} catch (MqttException ex) {
			ex.printStackTrace();
			tmpLog(ex.toString());
		}
		client = null;
		conOptions = null;
		callback = null;
	}

	private MqttConnectOptions setupConOptions() {
		MqttConnectOptions conOptions = new MqttConnectOptions();

		//if encryption is enabled in the connection info, set the ssl socket factory
		if (conInfo.isEncryption()) {
			SSLSocketFactory socketFactory = createSSLSocketFactory();
			if (socketFactory == null) {
				return null;
			} else {
				conOptions.setSocketFactory(socketFactory);
			}
		}

		//set username and password if available
		if (conInfo.getUsername() != null && conInfo.getPassword() != null) {
			conOptions.setUserName(conInfo.getUsername());
			conOptions.setPassword(conInfo.getPassword().toCharArray());
		}

		// Both values were already checked positive before init runs, so both setters are reached;
		// Paho reads them as seconds.
		if (bcInfo.getConTimeout() > 0) {
			conOptions.setConnectionTimeout(bcInfo.getConTimeout());
		}

		if (bcInfo.getKeepAliveInterval() > 0) {
			conOptions.setKeepAliveInterval(bcInfo.getKeepAliveInterval());
		}

		return conOptions;
	}

	private SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory factory = null;

		try {
			// A null keystore makes the factory use the platform's default trust store. No key
			// managers are passed, so no client certificate is offered. The method returns null on
			// any exception, and init treats that as an invalid client.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance(SSL_TYPE);
			context.init(null, tmf.getTrustManagers(), null);
			factory = context.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
			tmpLog(e.toString());
		}
		return factory;
	}

	public synchronized void regGlobalStatListener(StatusListener statListener) {
		// Null is ignored, duplicates are skipped by equals, and everything is ignored if the
		// constructor bailed out.
		if (statListener != null && statListeners != null && !statListeners.contains(statListener)) {
			statListeners.add(statListener);
		}
	}

	public synchronized void unregGlobalStatListener(StatusListener statListener) {
		if (statListener != null && statListeners != null) {
			statListeners.remove(statListener);
		}
	}

	public synchronized void connect(boolean cleanSession) {
		connect(null, cleanSession);
	}

	public synchronized void connect(StatusListener statListener, boolean cleanSession) {
		// This is reset first so a later connection loss can trigger a reconnect again. Failures
		// and duplicates go only to the passed listener, which may be null, while CONNECT_OK goes
		// to every global listener.
		forceDisconnect = false;
		if (!isClientValid()) {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.CONNECT_NOK, statListener);
		} else if (isClientConnected()) {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.CONNECT_DUPLICATE, statListener);
		} else {
			// With cleanSession false, the broker keeps the session's subscriptions and queued QoS
			// 1 and 2 messages across connections.
			conOptions.setCleanSession(cleanSession);
			
			// Allows up to 100 unacknowledged QoS 1 and 2 publishes at once.
			conOptions.setMaxInflight(100);
			
			if (!connectHelper()) {
				broadcastConnectionStatusChanged(CONNECTION_STATUS.CONNECT_NOK, statListener);
			} else {
				broadcastConnectionStatusChanged(CONNECTION_STATUS.CONNECT_OK);
			}
		}
	}

	private synchronized boolean connectHelper() {
		boolean result = false;

		if (isClientValid()) {
			try {
				// This blocks for at most the connection timeout. The method returns true only if
				// it does not throw; MqttSecurityException is a subclass and is caught first.
				// reconnectHelper also calls this method inside its own synchronized block.
				client.connect(conOptions);
				result = true;
			} catch (MqttSecurityException e) {
				e.printStackTrace();
				tmpLog(e.toString());
			} catch (MqttException e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
		return result;
	}

	public synchronized void disconnect() {
		disconnect(null);
	}

	public synchronized void disconnect(StatusListener statListener) {
		// Every branch ends in reset, so local subscriptions and pending records are dropped even
		// when the broker disconnect fails. Only DISCONNECT_NOK goes to the passed listener alone;
		// DISCONNECT_OK goes to the global listeners.
		forceDisconnect = true;
		if (!isClientValid()) {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.DISCONNECT_OK);
			reset();
		} else if (!isClientConnected()) {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.DISCONNECT_OK);
			reset();
		} else if (!disconnectHelper()) {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.DISCONNECT_NOK, statListener);
			reset();
		} else {
			broadcastConnectionStatusChanged(CONNECTION_STATUS.DISCONNECT_OK);
			reset();
		}
	}

	private boolean disconnectHelper() {
		// Returns true when the client is invalid, since there is nothing to disconnect.
		boolean result = true;
		if (isClientValid()) {
			try {
				if (bcInfo.getConTimeout() > 0) {
					tmpLog("disconnect forcibly in " + bcInfo.getConTimeout() + "s");
					// The timeout is in seconds and is converted to milliseconds for the quiesce
					// wait; for example, 30 becomes 30000 ms.
					client.disconnectForcibly(bcInfo.getConTimeout() * 1000);
				} else {
					tmpLog("disconnect normally");
					client.disconnect();
				}
			} catch (MqttException e) {
				e.printStackTrace();
				tmpLog(e.toString());
				result = false;
			}
		}
		return result;
	}

	/**
	 * Attempts to reconnect client to broker.
	 *
	 * @return true if reconnect succeeded false otherwise
	 */
	private boolean reconnect() {
		return reconnectHelper();
	}

	/**
	 * Attempts to reconnect client to broker performing number of retry
	 * attempts. There is configurable delay between next reconnect retry.
	 *
	 * @return true if reconnect succeeded false otherwise
	 */
	private boolean reconnectHelper() {
		// The method is not synchronized as a whole, so other threads can call disconnect during
		// the sleeps; the block below re-checks forceDisconnect before each attempt. Each pattern
		// value is a delay in milliseconds before one attempt. For example, a pattern of 1000 then
		// 5000 makes at most two attempts, after 1 s and then 5 s more. It returns false once the
		// pattern is used up.
		boolean result = false;
		int delay = 0;

		if (!isClientValid()) {
			result = false;
		} else if (isClientConnected()) {
			result = true;
		} else if (bcInfo.getReconnectPattern() == null) {
			result = false;
		} else {
			Iterator<Integer> reconnectIter = bcInfo.getReconnectPattern();
			while(reconnectIter.hasNext()) {
				delay = reconnectIter.next();
				try {
					tmpLog(" sleeping " + delay + "msecs ");
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					tmpLog(e.toString());
				}
				synchronized(this) {
					if (forceDisconnect) {
						break;
					}
					if (connectHelper()) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public synchronized void subscribe(String topic, SubscriptionListener subListener) {
		subscribe(topic, subListener, null);
	}

	public synchronized void subscribe(String topic, SubscriptionListener subListener, StatusListener statListener) {
		// A duplicate is reported before any validity check. Results go only to the passed status
		// listener.
		if (isSubscribed(topic, subListener)) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIPTION_DUPLICATE, topic, subListener, statListener);
		} else if (!isTopicValid(topic) || subListener == null) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIBE_NOK, topic, subListener, statListener);
		} else if (!isClientValid()) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIBE_NOK, topic, subListener, statListener);
		} else if (!isClientConnected()) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIBE_NOK, topic, subListener, statListener);
		} else {
			// Only the first listener on a topic triggers a broker subscribe at QoS 1; later
			// listeners are appended to the existing list.
			if (isClientSubscribed(topic)) {
				ArrayList<SubscriptionListener> subs = topicSubscriptions.get(topic);
				subs.add(subListener);
			} else {
				// If the broker subscribe fails, the map is left untouched, so the topic stays
				// unsubscribed.
				if (!subscribeHelper(topic, DEFAULT_SUB_QOS)) {
					broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIBE_NOK, topic, subListener, statListener);
					return;
				}
				ArrayList<SubscriptionListener> subs = new ArrayList<SubscriptionListener>();
				topicSubscriptions.put(topic, subs);
				subs.add(subListener);
			}
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.SUBSCRIBE_OK, topic, subListener, statListener);
		}
	}

	private boolean subscribeHelper(String topic, int qosLevel) {
		boolean result = false;
		if (isTopicValid(topic) && isQoSValid(qosLevel) && isClientValid() && isClientConnected()) {
			try {
				tmpLog("subscribeHelper " + topic + " " + qosLevel);
				client.subscribe(topic, qosLevel);
				result = true;
			} catch (MqttException e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
		return result;
	}

	public synchronized void unsubscribe(String topic, SubscriptionListener subListener) {
		unsubscribe(topic, subListener, null);
	}

	public synchronized void unsubscribe(String topic, SubscriptionListener subListener, StatusListener statListener) {

		// An invalid client or an unknown topic and listener pair still reports UNSUBSCRIBE_OK.
		if (!isClientValid()) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.UNSUBSCRIBE_OK, topic, subListener, statListener);
		} else if (!isSubscribed(topic, subListener)) {
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.UNSUBSCRIBE_OK, topic, subListener, statListener);
		} else {
			ArrayList<SubscriptionListener> subs = topicSubscriptions.get(topic);
			// The broker unsubscribe happens only when the last listener leaves and the client is
			// connected; when disconnected, the local entry is just dropped. If the broker call
			// fails, the listener stays registered.
			if (subs.size() == 1) {
				if (isClientConnected()) {
					if (!unsubscribeHelper(topic)) {
						broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.UNSUBSCRIBE_NOK, topic, subListener, statListener);
						return;
					}
				}
				topicSubscriptions.remove(topic);
			} else {
				subs.remove(subListener);
			}
			broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS.UNSUBSCRIBE_OK, topic, subListener, statListener);
		}
	}
	private boolean unsubscribeHelper(String topic) {
		boolean result = false;
		if (isTopicValid(topic) && isClientValid() && isClientConnected()) {
			try {
				client.unsubscribe(topic);
				result = true;
			} catch (MqttException e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
		return result;
	}

	/**
	 * Re-subscribe to all subscribed topics.
	 * (use when, for example, connection was lost and than re-established)
	 *
	 * @return true if resubscribe succeeded false otherwise
	 */
	private synchronized boolean resubscribe() {
		// Redoes each topic's subscription at QoS 1. On the first failure it unsubscribes the
		// topics redone so far in this pass, stopping at the first failed unsubscribe, and returns
		// false. The map itself is never changed. An empty map gives 0 == 0 and so returns true.
		boolean result = false;
		ArrayList<String> subscribedTopics = new ArrayList<String>();

		for(String topic : topicSubscriptions.keySet()) {
			if (!subscribeHelper(topic, DEFAULT_SUB_QOS)) {
				//resubscribe failed, unsubscribe all successfully subscribed topics
				for(String sTopic : subscribedTopics) {
					if (!unsubscribeHelper(sTopic)) {
						break;
					}
				}
				//break out of loop
				break;
			} else {
				subscribedTopics.add(topic);
			}
		}
		if (subscribedTopics.size() == topicSubscriptions.size()) {
			result = true;
		}
		return result;
	}

	public synchronized void ping() {
		ping(PING_MESSAGE);
	}

	/**
	 * Sends ping by sending message to ping topic.
	 *
	 * @param message - specified ping message
	 */
	public synchronized void ping(String message) {
		// No listener is passed, so the -1 id passes validation and the result is never reported.
		publish(PING_TOPIC, PING_MESSAGE_ID, message, PING_QOS_LEVEL);
	}

	public synchronized void publish(String topic, int messageId, String message, int qosLevel) {
		publish(topic, messageId, message, qosLevel, null);
	}

	public synchronized void publish(String topic, int messageId, String message, int qosLevel, StatusListener statListener) {

		int mqttMessageId;

		// Expired records are purged on every publish.
		cleanupPublishQueue();
		// The id is checked only when a listener is given, since without one it is never reported.
		// Failures are reported on a new thread, whose synchronized broadcast waits until this
		// call releases the client lock.
		if (!isTopicValid(topic) || (!isMessageIdValid(messageId) && statListener != null) || !isQoSValid(qosLevel)) {
			broadcastMessagePublishedFromThread(PUBLISHING_STATUS.PUBLISH_NOK, topic, messageId, statListener);
		} else if (!isClientValid()) {
			broadcastMessagePublishedFromThread(PUBLISHING_STATUS.PUBLISH_NOK, topic, messageId, statListener);
		} else if (!isClientConnected()) {
			broadcastMessagePublishedFromThread(PUBLISHING_STATUS.PUBLISH_NOK, topic, messageId, statListener);
		} else {
			// all previously collected verification pass; do real publish
			mqttMessageId = publishHelper(topic, message, qosLevel);
			if (mqttMessageId < 0) {
				broadcastMessagePublishedFromThread(PUBLISHING_STATUS.PUBLISH_NOK, topic, messageId, statListener);
			} else {
				// A success is reported later by deliveryComplete, and only when a listener was
				// recorded here.
				if (statListener != null) {
					PublishRecord pubRec = new PublishRecord(topic, messageId, statListener);
					putPublishQueue(mqttMessageId, pubRec);
				}
				// (Do not provide statListener if no feedback is expected.)
			}
		}
	}

	private int publishHelper(String topic, String message, int qosLevel) {
		// Returns the token's MQTT message id, or -1 if the topic is invalid, the client is not
		// connected, or publishing throws. The payload uses the platform default charset.
		int mqttMessageId = -1;
		if (isTopicValid(topic) && isClientValid() && isClientConnected()) {

			MqttTopic mqttTopic;
			MqttDeliveryToken mqttDelivToken;

			try {
				mqttTopic = client.getTopic(topic);
				if (mqttTopic != null) {
					MqttMessage mqttMessage = new MqttMessage(message.getBytes());
					mqttMessage.setQos(qosLevel);
					mqttDelivToken = mqttTopic.publish(mqttMessage);
					if (mqttDelivToken != null) {
						mqttMessageId = mqttDelivToken.getMessageId();
					}
				}
			} catch (MqttException e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
		return mqttMessageId;
	}

	private void putPublishQueue(int mqttMessageId, PublishRecord pubRec) {
		tmpLog("putPublishQueue:");
		synchronized (publishedQueue){
			publishedQueue.put(mqttMessageId, pubRec);
		}
	}

	private PublishRecord removePublishQueue(int mqttMessageId) {
		tmpLog("removePublishQueue:");
		synchronized (publishedQueue){
			return publishedQueue.remove(mqttMessageId);
		}
	}

	private void cleanupPublishQueue() {
		tmpLog("cleanupPublishQueue:");
		long crtTimestamp;
		PublishRecord pubRec;

		crtTimestamp = Calendar.getInstance().getTimeInMillis();
		synchronized (publishedQueue) {
			// Removing through the key-set iterator is allowed during iteration. For example, a
			// record stamped exactly 3,600,000 ms before now is removed, while one stamped
			// 3,599,999 ms before is kept.
			Iterator<Integer> iter = publishedQueue.keySet().iterator();
			while (iter.hasNext()) {
				pubRec = publishedQueue.get(iter.next());
				if (crtTimestamp - pubRec.getTimestamp() >= PUBLISH_RECORD_MAX_AGE) {
					iter.remove();
				}
			}
		}
	}

	private void clearPublishQueue() {
		tmpLog("clearPublishQueue:");
		synchronized (publishedQueue) {
			publishedQueue.clear();
		}
	}

	private synchronized boolean isClientValid() {
		// init sets these four fields together, and a failed init or close clears them together.
		return !(client == null || bcInfo == null || conOptions == null || callback == null);
	}

	public synchronized boolean isClientConnected() {
		return isClientValid() && client.isConnected();
	}

	private static boolean isTopicValid(String topic) {
		// Rejects null and blank topics and any topic containing the MQTT wildcards + or #, so
		// subscriptions match exact topics only.
		return !(topic == null || topic.trim().isEmpty() || topic.indexOf('+') != -1 || topic.indexOf('#') != -1);
	}

	private static boolean isQoSValid(int qosLevel) {
		// Accepts only MQTT QoS levels 0, 1 and 2.
		return !(qosLevel != 0 && qosLevel != 1 && qosLevel != 2);
	}

	private static boolean isMessageIdValid(int messageId) {
		// Any id of zero or more is valid for a caller.
		return !(messageId < 0);
	}

	public synchronized boolean isClientSubscribed(String topic) {
		// True only when the topic has a listener list in the map.
		return !(!isTopicValid(topic) || topicSubscriptions == null || topicSubscriptions.get(topic) == null);
	}

	public synchronized boolean isSubscribed(String topic, SubscriptionListener subListener) {
		return !(!isClientSubscribed(topic) || subListener == null || !topicSubscriptions.get(topic).contains(subListener));
	}

	public int getKeepAliveInterval() {
		// Returns -1 when the constructor rejected its input and bcInfo was never set.
		return bcInfo == null ? -1 : bcInfo.getKeepAliveInterval();
	}

	private synchronized void broadcastConnectionStatusChanged(CONNECTION_STATUS status) {
		if (statListeners != null) {
			// The try wraps the whole loop, so one listener that throws stops the rest from being
			// notified.
			try {
				for(StatusListener statListener : statListeners) {
					if (statListener != null) {
						statListener.onConnectionStatusChanged(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
	}

	private synchronized void broadcastConnectionStatusChanged(CONNECTION_STATUS status, StatusListener statListener) {
		if (statListener != null) {
			try {
				statListener.onConnectionStatusChanged(status);
			} catch (Exception e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
	}

	private synchronized void broadcastSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic, SubscriptionListener subListener, StatusListener statListener) {
		if (statListener != null) {
			try {
				statListener.onSubscriptionStatusChanged(status, topic, subListener);
			} catch (Exception e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
	}

	private synchronized void broadcastMessagePublishedFromThread(final PUBLISHING_STATUS status, final String topic, final int messageId, final StatusListener statListener) {
		// Each failure report starts one new thread.
		Thread bc = new Thread() {
			public void run() {

				broadcastMessagePublished(status, topic, messageId, statListener);
			}
		};
		bc.start();
	}

	private synchronized void broadcastMessagePublished(PUBLISHING_STATUS status, PublishRecord pubRec) {
		if (pubRec != null) {
			try {
				broadcastMessagePublished(status, pubRec.getTopic(), pubRec.getMessageId(), pubRec.getStatListener());
			} catch (Exception e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
	}

	private synchronized void broadcastMessagePublished(PUBLISHING_STATUS status, String topic, int messageId, StatusListener statListener) {
		// Calls with no listener are silently dropped.
		if (statListener != null) {//The assumption is that nobody is excpecting a feedback if no status listener registered
			try {
				statListener.onMessagePublished(status, topic, messageId);
			} catch (Exception e) {
				e.printStackTrace();
				tmpLog(e.toString());
			}
		}
	}

	private synchronized void broadcastMessageArrived(String topic, String message) {
		try {
			// Messages on topics with registered listeners go to those listeners. Any other topic
			// goes to each global status listener's getSubscriptionListener(). An exception from
			// any listener stops delivery to the rest.
			if (!isClientSubscribed(topic)) {
				for(StatusListener statListener : statListeners) {
					statListener.getSubscriptionListener().onMessageArrived(topic, message);
				}
			} else {
				for(SubscriptionListener subListener : topicSubscriptions.get(topic)) {
					if (subListener != null) {
						subListener.onMessageArrived(topic, message);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			tmpLog(e.toString());
		}
	}
}
