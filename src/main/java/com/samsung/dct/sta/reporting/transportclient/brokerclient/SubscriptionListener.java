/*
 * Receives each message that arrives on a subscribed topic, along with its topic.
 */
package com.samsung.dct.sta.reporting.transportclient.brokerclient;

public interface SubscriptionListener {
	
	public void onMessageArrived(String topic, String messsage);

}
