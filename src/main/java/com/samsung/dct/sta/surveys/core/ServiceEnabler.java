package com.samsung.dct.sta.surveys.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.samsung.dct.sta.storage.mqtt.SurveyMQTTConnectionParams;
import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.surveys.transport.MQTTPayload;
import com.samsung.dct.sta.surveys.transport.mqtt.TransportMQTT;
import com.samsung.dct.sta.utils.Log;
import com.samsung.sea.mi.kinesis.KinesisClient;

/**
 * This is the abstract base class implemented by different survey enablers as per the type of 
 * survey implemented. The base class maintains salient attributes like context and transport
 * object.
 */

public abstract class ServiceEnabler {

	/**
	 * Intent extra key; SurveyEnabler puts NOTIFICATION_EXTRA_SURVEY under it.
	 */
	public static final String NOTIFICATION_EXTRA = "notify"; // Extra

	protected Context mContext = null; // Context
	protected TransportMQTT mTransport = null; // MQTT transport client object
	protected String mDeviceID = null; // Device ID
	protected Handler mHandler = null; // Handle of the calling object

	// Constructor
	public ServiceEnabler(Context context, String deviceID, Handler handler) 
	{
		mContext = context; 
		mDeviceID = deviceID;
		mHandler = handler;
	}

	// Subscribes a specific topic with MQTT upon successful connection
	protected boolean subscribeTopic(String aPayloadID) 
	{
		boolean res = false;

		// With no transport, or a null or empty topic, this returns false without subscribing or
		// notifying the user.
		if(mTransport != null && aPayloadID != null && !aPayloadID.isEmpty()) 
		{
			int retVal = mTransport.subscribe(aPayloadID);
			// Only 0 from subscribe counts as success; any other value raises the error
			// notification.
			if(retVal == 0) 
			{
				Log.d("SurveysInt", "Topic subscription successful::" + aPayloadID);
				res = true;
			}
			else 
			{	
				// When topic subscription is not successful, we need to inform user
				Intent intent = new Intent(mContext, SurveyService.class);
				// FLAG_UPDATE_CURRENT lets repeated failures reuse one PendingIntent. Tapping the
				// notification starts SurveyService.
				PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// Notification ID 1 is the one ConnectivityListener cancels once the network
				// connects.
				SurveyUtils.displayNotification(mContext, 1, 
						R.drawable.notification_error, 
						mContext.getResources().getString(R.string.notification_title),
						mContext.getResources().getString(R.string.notification_subscription_error),
						pIntent,
						true);
			}
		}
		return res;
	}

	// Publishes data through Kinesis
	protected int publishDataWithKinesis(MQTTPayload data)
	{
		if (data != null) {
			sendUsingKinesis(data.getStringData());
		}
		// Always returns 0, whatever sendUsingKinesis reports and even for null data, so callers
		// that check for a negative value never see one.
		return 0;
	}


	private boolean sendUsingKinesis(String encodedReport) {
	    boolean success = KinesisClient.getInstance(mContext).sendData(encodedReport, "consumerDeviceEventStream");
	    return success;
	}

	// Publishes data using MQTT topic
	protected int publishData(String topic, MQTTPayload data) 
	{
		// Stays -1 when data, topic or transport is null, or when reconnecting fails; otherwise
		// the result of publish is returned.
		int ret = -1;

		//Verify that the payload and topic are not null
		if(data != null && topic != null && mTransport != null) 
		{
			// Reconnect the publish client if it is not ready for publishing
			if(mTransport.isConnectedForPublish() == false) {
				// Reconnecting uses the stored publish parameters, with the client ID set to this
				// device's ID.
				SurveyMQTTConnectionParams parms = SurveySettingsProvider.getPublishParams(mContext);
				parms.mClientID = mDeviceID;
				Log.e("SurveysInt", "Looks like device stalled. Trying to re-connect");
				int retVal = mTransport.connectForPublish(parms);
				// A nonzero result means the reconnect failed, and publish is not attempted.
				if(retVal != 0) {
					Log.e("SurveysInt", "Unable to recover from stalled state...");
					return ret;
				}
			}

			ret = mTransport.publish(topic, data);
		}
		return ret;
	}

	// Called when survey service is starting
    abstract public int onStart(TransportMQTT transport);

    // Called when survey service is stopping
    abstract public int onStop();
    
    // Called when the survey service is shutdown and restarted
    abstract public int onRestart();
    
    // Called when the user logs out of survey
    abstract public int onLogout();
    
    // Receive messages from other objects through Message Queue
    abstract public boolean handleMessage(Message msg);
}
