/*
 * Callback contract through which a broker client reports the result of connecting, publishing and
 * subscribing, each as a value of one of the nested enums. Debug text is passed through as well.
 * Publish results carry the topic and message id, and subscription results carry the topic and the
 * listener involved.
 */
package com.samsung.dct.sta.reporting.transportclient.brokerclient;

public interface StatusListener {
	
	public static enum CONNECTION_STATUS {
		CONNECT_OK, CONNECT_NOK, CONNECT_DUPLICATE, CONNECTION_LOST, RECONNECT_OK, RECONNECT_NOK, DISCONNECT_OK, DISCONNECT_NOK
	};
	
	public static enum PUBLISHING_STATUS {
		PUBLISH_OK, PUBLISH_NOK
	};
	
	public static enum SUBSCRIPTION_STATUS {
		SUBSCRIBE_OK, SUBSCRIBE_NOK, SUBSCRIPTION_DUPLICATE, UNSUBSCRIBE_OK, UNSUBSCRIBE_NOK
	};

	public void onConnectionStatusChanged(CONNECTION_STATUS status);
	
	public void onMessagePublished(PUBLISHING_STATUS status, String topic, int messageID);
	
	public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic, SubscriptionListener subListener);
	
	public SubscriptionListener getSubscriptionListener();
	
	public void onDebug(String message);	
}
