/*
 * Runs two Paho MQTT connections: mClient for subscribing and receiving, and mPublishClient for
 * publishing. Both are built from SurveyMQTTConnectionParams, keep file persistence in the app's
 * private "MQTT" directory and register this object as their MqttCallback, which forwards events
 * to the Results listener. publish and subscribe need the matching connect method to have
 * succeeded first. Published payloads wait in mInFlightQ, keyed by delivery token, until
 * deliveryComplete hands them to the listener.
 */
package com.samsung.dct.sta.surveys.transport.mqtt;

import android.content.Context;

import com.samsung.dct.sta.storage.mqtt.SurveyMQTTConnectionParams;
import com.samsung.dct.sta.surveys.transport.MQTTPayload;
import com.samsung.dct.sta.utils.Log;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class TransportMQTT implements MqttCallback {
	private Results mCallBack = null;
	private MqttClient mClient = null;
	private MqttClient mPublishClient = null;
	private Context mContext = null;
	/**
	 * Written in publish on the caller's thread and read in deliveryComplete on Paho's callback
	 * thread, hence the locking on it.
	 */
	private HashMap<MqttToken, MQTTPayload> mInFlightQ = new HashMap<MqttToken, MQTTPayload>();

	public static interface Results {

		public static final int RESULT_FAILURE = -1;
		public static final int RESULT_SUCCESS = 0;
		public static final int RESULT_MESSAGE_POSTED = 1;
		public static final int RESULT_CONNECTION_LOST = 2;

		/**
		 * result names the event, resultCode says success or failure, and data carries the
		 * delivered payload or the Throwable.
		 */
		public void handleResult(int result, int resultCode, Object data);

		public void handleNewMessage(Object data);
	}

	public static class Error {
		/**
		 * Return codes of publish and subscribe; only ERR_NO is non-negative.
		 */
		public static final int ERR_NO = 0;
		public static final int ERR_CLIENT_NOT_CONNECTED = -1;
		public static final int ERR_PUBLISH = -2;
		public static final int ERR_SUBSCRIBE = -3;
		public static final int ERR_EMPTY_TOPIC = -4;
		public static final int ERR_EMPTY_MESSAGE = -5;
	}

	public TransportMQTT(Context context, Results callback) {
		mContext = context;
		mCallBack = callback;
	}

	/**
	 * Creates and connects the receiving client; returns ERR_NO, or -1 when Paho throws
	 * MqttException.
	 */
	public int connect(SurveyMQTTConnectionParams params) {
		int result = Error.ERR_NO;
		try {
			String localMqttPersistenceDir = mContext.getDir("MQTT",
					Context.MODE_PRIVATE).getAbsolutePath();
			com.samsung.dct.sta.utils.Log.i("SurveysInt", "Trying to connect to: "
							+ params.mHost + ":" + params.mPort);
			mClient = new MqttClient("tcp://" + params.mHost + ":" + params.mPort,
					params.mClientID, new MqttDefaultFilePersistence(
							localMqttPersistenceDir));			
			mClient.setCallback(this);			
			mClient.connect(this.buildConnectOptions(params));
		} catch (MqttException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Same steps as connect but for mPublishClient, with the same client ID and persistence
	 * directory.
	 */
	public int connectForPublish(SurveyMQTTConnectionParams params) {
		int result = Error.ERR_NO;
		try {
			String localMqttPersistenceDir = mContext.getDir("MQTT",
					Context.MODE_PRIVATE).getAbsolutePath();
			com.samsung.dct.sta.utils.Log.i("SurveysInt", "Trying to connect to: "
							+ params.mHost + ":" + params.mPort);
			mPublishClient = new MqttClient("tcp://" + params.mHost + ":" + params.mPort,
					params.mClientID,
					new MqttDefaultFilePersistence(
							localMqttPersistenceDir));
			mPublishClient.setCallback(this);			
			mPublishClient.connect(this.buildConnectOptions(params));
		} catch (MqttException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}	
	
	
	/**
	 * Disconnects whichever clients exist and are connected, swallowing exceptions; the return
	 * value is always 0.
	 */
	public int disconnect() {
		if (mClient != null) {
			if (mClient.isConnected() == true) {
				try {
					mClient.disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
		if (mPublishClient != null) {
			if (mPublishClient.isConnected() == true) {
				try {
					mPublishClient.disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}	
		return 0;
	}

	public boolean isConnected() {
		if (mClient != null) {
			return mClient.isConnected();
		}
		return false;
	}
	
	public boolean isConnectedForPublish() {
		if (mPublishClient != null) {
			return mPublishClient.isConnected();
		}
		return false;
	}	

	private MqttConnectOptions buildConnectOptions(SurveyMQTTConnectionParams params) {
		MqttConnectOptions options = new MqttConnectOptions();
		// With cleanSession false the broker keeps subscriptions and undelivered QoS 1 and 2
		// messages for this client ID across reconnects; both timeouts are in seconds.
		options.setCleanSession(false);
		options.setConnectionTimeout(30);
		options.setKeepAliveInterval(30);
		// mUsername and mPassword must be non-null; an empty string means that credential is not
		// sent.
		if(!params.mUsername.isEmpty()){
			options.setUserName(params.mUsername);
		}
		if(!params.mPassword.isEmpty()){
			options.setPassword(params.mPassword.toCharArray());
		}
		return options;
	}

	/**
	 * Checks run in order: client present and connected, then non-empty topic, then non-empty
	 * payload, and the first failure decides the code. On ERR_NO delivery is still pending and is
	 * reported later through deliveryComplete.
	 */
	public int publish(String topic, MQTTPayload data) {
		int result = Error.ERR_NO;
		if (mPublishClient != null) {
			if (mPublishClient.isConnected() == true) {
				try {
					if (topic.isEmpty() == false) {
						if (data.size() > 0) {
							MqttTopic mqTopic = mPublishClient.getTopic(topic);
							MqttMessage message = new MqttMessage();
							// QoS 2 asks for exactly-once delivery; with retained off the broker
							// does not keep the message for later subscribers.
							message.setQos(2);
							message.setRetained(false);
							message.setPayload(data.getBytes());
							MqttToken token = mqTopic.publish(message);
							synchronized (mInFlightQ) {
								mInFlightQ.put(token, data);
							}
						}else{
							result = Error.ERR_EMPTY_MESSAGE;
						}
					}else{
						result = Error.ERR_EMPTY_TOPIC;
					}
				} catch (MqttPersistenceException e) {
					e.printStackTrace();
					result = Error.ERR_PUBLISH;
				} catch (MqttException e) {
					e.printStackTrace();
					result = Error.ERR_PUBLISH;
				}
			} else {
				result = Error.ERR_CLIENT_NOT_CONNECTED;
			}
		} else {
			result = Error.ERR_CLIENT_NOT_CONNECTED;
		}
		return result;
	}

	public int subscribe(String topic){
		int result = Error.ERR_NO;
		// Unlike publish, the topic is checked before the client, so an empty topic gives
		// ERR_EMPTY_TOPIC even when not connected.
		if (topic.isEmpty() == false) {
			if (mClient != null) {
				if (mClient.isConnected() == true) {
					try {
						mClient.subscribe(topic);
					} catch (MqttException e) {
						e.printStackTrace();
						result = Error.ERR_SUBSCRIBE;
					}	
				} else {
					result = Error.ERR_CLIENT_NOT_CONNECTED;
				}
			} else {
				result = Error.ERR_CLIENT_NOT_CONNECTED;
			}
		} else {
			result = Error.ERR_EMPTY_TOPIC;
		}
		return result;
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Fires for either client, since both register this callback; the listener gets only the
		// cause and cannot tell which one dropped.
		mCallBack.handleResult(Results.RESULT_CONNECTION_LOST,
				Results.RESULT_FAILURE, cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		synchronized (mInFlightQ) {
			// Removing the token frees the entry and yields the matching payload; a token not in
			// the map yields null data.
			mCallBack.handleResult(Results.RESULT_MESSAGE_POSTED,
					Results.RESULT_SUCCESS, mInFlightQ.remove(token));
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// Only the payload text reaches the listener; the topic is dropped.
		mCallBack.handleNewMessage(message.toString());

	}

}
