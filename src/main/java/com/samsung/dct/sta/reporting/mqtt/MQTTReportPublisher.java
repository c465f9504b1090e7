/*
 * Publishes report messages to one MQTT topic through a BrokerClient and makes each step
 * synchronous for the caller. The constructor builds the client, connects, and blocks until a
 * ConnectListener callback or a timeout. If no successful connect status arrives in time, it
 * closes the client and sets it to null. send then publishes and blocks the same way on a
 * PublishListener. Each wait hands its result from the callback thread to the waiting thread
 * through a ThreadMessaging object, using its monitor with wait/notifyAll. mBC is shared with
 * listener callbacks, is guarded by mBCLock, and null means the publisher is no longer usable.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClient;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.StatusListener;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.SubscriptionListener;
import com.samsung.dct.sta.utils.Log;

/**
 * The active pinger entry is keyed by the concrete subclass's getSimpleName(), so the add in the
 * constructor and the remove in invalidate pair up by that name.
 */
public abstract class MQTTReportPublisher
{
	private static final String LOG_TAG = "MQTTReportPublisher";
	
	/**
	 * Return codes of send: 0 on success, 1 for a null topic or message, 2 when the client was
	 * already invalidated, 3 when the publish was not confirmed.
	 */
	public static final int MQTT_REPORT_PUBLISHER_ERROR_NONE     = 0;
	public static final int MQTT_REPORT_PUBLISHER_ERROR_DATA     = 1;
	public static final int MQTT_REPORT_PUBLISHER_ERROR_CONNECT  = 2;
	public static final int MQTT_REPORT_PUBLISHER_ERROR_PUBLISH  = 3;
	
	private Context         mContext     = null;
	private BrokerClientInfo  mBCInfo     = null;
	private MQTTBrokerInfo   mMBInfo     = null;
	private BrokerClient      mBC         = null;
	/**
	 * Guards every read and write of mBC, because invalidate can null it from a listener callback
	 * thread while send runs on another.
	 */
	private final Object    mBCLock      = new Object();
	/**
	 * The three wait intervals go straight to Object.wait, so they are milliseconds, and a value
	 * of 0 would wait until notified with no timeout.
	 */
	private int             mConWaitInterval;
	private int             mPubStdWaitInterval;
	private int             mPubMinWaitInterval;
	private int             mMaxFailedPublishCount;
	private boolean         mUseActivePinger;
	/**
	 * Only ever incremented after construction. With mMaxFailedPublishCount 3, the third failed
	 * send and every later one call disconnectAndInvalidate; a maximum of 0 or less disconnects on
	 * the first failure.
	 */
	private int             mFailedPublishCount;
	
	/* package */MQTTReportPublisher(Context context, String clientId, MQTTBrokerInfo mbInfo, int bciConnectionTimeout, 
            int bciKeepAliveInterval, String bciPersistencePath, int conWaitInterval, int pubStdWaitInterval, int pubMinWaitInterval,
            int maxFailedPublishCount, boolean useActivePinger) 
	{
	    super();
	    Log.i(LOG_TAG, "MQTTReportPublisher");
	    mContext = context;
	    mConWaitInterval = conWaitInterval;
	    mPubStdWaitInterval = pubStdWaitInterval;
	    mPubMinWaitInterval = pubMinWaitInterval;
	    mMaxFailedPublishCount = maxFailedPublishCount;
	    mUseActivePinger = useActivePinger;
	    mFailedPublishCount = 0;
	    mBCInfo = new BrokerClientInfo(clientId, bciConnectionTimeout, bciKeepAliveInterval, bciPersistencePath, null);
	    mMBInfo = mbInfo;
	    mBC = new BrokerClient(mBCInfo, mbInfo.getConnectionInfo());
	    // Blocks the constructing thread for up to mConWaitInterval; on failure mBC is already
	    // null when init returns.
	    init();
	    // Runs after init, so a client that failed to connect is never registered with the pinger.
	    synchronized(mBCLock)
	    {
	        if(mUseActivePinger && mBC != null)
	           MQTTActivePinger.getInstance(mContext).addBC(this.getClass().getSimpleName(), mBC);
	    }
	    Log.i(LOG_TAG, "MQTTReportPublisher");
	}
	
	private void init()
	{
		Log.i(LOG_TAG, "init");
		ThreadMessaging<Boolean> connectedBrokerTM = new ThreadMessaging<Boolean>();
		connect(connectedBrokerTM);
		synchronized(connectedBrokerTM)
		{
	        // info stays false both on timeout and on a non-success status, so either one
	        // invalidates.
	        if(!connectedBrokerTM.info)
	            invalidate();
		}      
	}
	
	private void connect(ThreadMessaging<Boolean> connectedBrokerTM)
	{	
		Log.i(LOG_TAG, "connect");
		// reset connection tracker
		synchronized(connectedBrokerTM)
		{
			connectedBrokerTM.info = false;
			connectedBrokerTM.signaled = false;
		}
		// connect
		ConnectListener conListener = new ConnectListener(connectedBrokerTM);
		synchronized(mBCLock)
		{
		    if (mBC != null)
		    {
		        // The listener is both registered globally and passed to connect, and it is
		        // unregistered once the wait ends.
		        mBC.regGlobalStatListener(conListener);
		        mBC.connect(conListener, true); 
		    }
		}
		synchronized(connectedBrokerTM)
		{
		    // The callback may already have fired before this block was entered; waiting then
		    // would sleep the full interval for nothing. wait releases the monitor so the callback
		    // can enter its own synchronized(tm).
		    if(!connectedBrokerTM.signaled)
		    {
            	try 
            	{
            		connectedBrokerTM.wait(mConWaitInterval);
    			} 
            	catch (InterruptedException e) {
    				e.printStackTrace();
    				// Restores the interrupt flag; info stays false, so the attempt is treated as
    				// a failed connect.
    				Thread.currentThread().interrupt();
    	        	Log.i(LOG_TAG, "MQTT unable to connect #1");
    			}
    		}
		    if (connectedBrokerTM.info)
    	        Log.i(LOG_TAG, "MQTT connection successful");
		    else
		        Log.i(LOG_TAG, "MQTT unable to connect #2");
		}
	    synchronized(mBCLock)
	    {
	        if (mBC != null)
	            mBC.unregGlobalStatListener(conListener);
	    }
		// Stays registered for the client's lifetime so a later connection loss invalidates the
		// publisher.
		DisconnectListener disconListener = new DisconnectListener();
		synchronized(mBCLock)
		{
		    if (mBC != null)
		        mBC.regGlobalStatListener(disconListener);
		}      
	}
	
	/**
	 * Blocks the caller for up to the publish wait interval. For example, a null topic returns 1
	 * without touching the client, and an invalidated client returns 2.
	 */
	public int send(int messageID, String message)
	{
		Log.i(LOG_TAG, "send");
		int returnCode = MQTT_REPORT_PUBLISHER_ERROR_NONE;
		if(mMBInfo.getTopic() == null 
				|| message == null)
		{
			Log.e(LOG_TAG, "Null message or topic");
			returnCode = MQTT_REPORT_PUBLISHER_ERROR_DATA;
		}
		else
		{
		    synchronized(mBCLock)
		    {
		    	if (mBC == null)
		    	{
	                Log.e(LOG_TAG, "Invalid MQTT client");
			        returnCode = MQTT_REPORT_PUBLISHER_ERROR_CONNECT;
		    	}
		    }
		    if (returnCode == MQTT_REPORT_PUBLISHER_ERROR_NONE)
		    {	
		    	ThreadMessaging<Boolean> publishedBrokerTM = new ThreadMessaging<Boolean>();
				publish(publishedBrokerTM, messageID, message);
				synchronized(publishedBrokerTM)
				{
					// A failed publish returns 3 whether or not the failure count reached the
					// limit.
					if (!publishedBrokerTM.info) 
			        {
			            mFailedPublishCount++;
			            if (mFailedPublishCount >= mMaxFailedPublishCount)  
				            disconnectAndInvalidate();
					    returnCode = MQTT_REPORT_PUBLISHER_ERROR_PUBLISH;
				    }
				}		    
		    }
		}
		return returnCode;
	}
	
	private void publish(ThreadMessaging<Boolean> publishedBrokerTM, final int messageID, final String message)
	{
		Log.i(LOG_TAG, "publish");
		synchronized(publishedBrokerTM)
		{
			publishedBrokerTM.info = false;
			publishedBrokerTM.signaled = false;
		}
		// Keeps the message ID and topic so the callback can tell whether an event is for this
		// message.
		PublishListener pubListener = new PublishListener(publishedBrokerTM, messageID, mMBInfo.getTopic());
		synchronized(mBCLock)
		{
		    if (mBC != null)
		    {
		        mBC.regGlobalStatListener(pubListener);
		        // The QoS used here is the same value that chooses the wait interval below.
		        mBC.publish(mMBInfo.getTopic(), messageID, message, mMBInfo.getAnalyticsPayloadInfo().getQos(), pubListener);
		    }
		}
		synchronized(publishedBrokerTM)
		{
            if(!publishedBrokerTM.signaled)
		    {
            	try 
                {
            	    // QoS 0 waits mPubMinWaitInterval, any other QoS waits mPubStdWaitInterval.
            	    if(mMBInfo.getAnalyticsPayloadInfo().getQos() == 0)
			            publishedBrokerTM.wait(mPubMinWaitInterval);
            	    else
            		    publishedBrokerTM.wait(mPubStdWaitInterval);
				} 
            	catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
		            Log.i(LOG_TAG, "MQTT unable to publish #1");
				}
            }
            if (!publishedBrokerTM.signaled && mMBInfo.getAnalyticsPayloadInfo().getQos() == 0) // QoS 0 has no delivery confirmation, so a timeout counts as sent
			    publishedBrokerTM.info = true;
            if (publishedBrokerTM.info)
                Log.i(LOG_TAG, "MQTT publication successful");
            else
                Log.i(LOG_TAG, "MQTT unable to publish #2");
		}
        synchronized(mBCLock)
        {
            if (mBC != null)
		        mBC.unregGlobalStatListener(pubListener);
        }
	}
	
	/**
	 * Safe to call more than once: a second call finds mBC null and only reassigns null. It is
	 * reached from init and from DisconnectListener on a callback thread.
	 */
	private void invalidate()
	{
		Log.i(LOG_TAG, "invalidate");
        synchronized(mBCLock)
        {
            if(mBC != null)
            {
                if(mUseActivePinger)
                	MQTTActivePinger.getInstance(mContext).removeBC(this.getClass().getSimpleName());
            	mBC.close();     
            }
       	    mBC = null;	        
        }
	}
	
	/**
	 * Only asks the client to disconnect; mBC becomes null when DisconnectListener later receives
	 * a status outside the three success values.
	 */
	void disconnectAndInvalidate()
	{
		Log.i(LOG_TAG, "disconnectAndInvalidate");
        synchronized(mBCLock)
        {
            if(mBC != null)    mBC.disconnect();
        }
	}
	
	/**
	 * Reads under mBCLock because a callback thread may be nulling mBC at the same time.
	 */
	public boolean isValid()
	{
	    boolean isValid;
        synchronized(mBCLock)
        {
            isValid = (mBC != null);
        }
        return isValid;
	}
	
	/* package */String getClientId()
	{
		return mBCInfo.getClientId();
	}
	
	public int getKeepAliveInterval()
	{
		return mBCInfo.getKeepAliveInterval();
	}
	/* package */MQTTBrokerInfo getMQTTBrokerInfo()
	{
		return mMBInfo;
	}
	
//--------------------------------------------------------------------------	
//--- ThreadMessaging INNER CLASS -----------------------------------------	
//--------------------------------------------------------------------------	
	
	private class ThreadMessaging<DATA>
	{
		/**
		 * signaled tells a real callback apart from a timeout, and info holds that callback's
		 * result.
		 */
		public boolean    signaled;
		public DATA     info;
	}
	
//--------------------------------------------------------------------------	
//--- CONNECTIVITY LISTENER----------------------------------------------------	
//--------------------------------------------------------------------------	

	private class ConnectListener implements StatusListener
	{
	    private ThreadMessaging<Boolean> tm = null; 
		
		public ConnectListener(ThreadMessaging<Boolean> tm)
		{
		    this.tm = tm;
		}
		
		@Override
		public void onConnectionStatusChanged(CONNECTION_STATUS status)
		{
		    Boolean crtConnectedBroker = false;
			// CONNECT_OK, CONNECT_DUPLICATE and RECONNECT_OK count as connected; any other status
			// signals the waiter with false.
			if(status == CONNECTION_STATUS.CONNECT_OK || 
					status == CONNECTION_STATUS.CONNECT_DUPLICATE||
					status == CONNECTION_STATUS.RECONNECT_OK)
			    crtConnectedBroker = true;
			synchronized(tm)
			{
			    tm.info = crtConnectedBroker;
			    tm.signaled = true;
			    tm.notifyAll();
			}
		}
		
		@Override
		public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic,
				SubscriptionListener subListener)
		{}

		@Override
		public void onMessagePublished(PUBLISHING_STATUS status, String topic, int messageID) 
		{}
		
        @Override
        public void onDebug(String exceptionDescription) {}

        @Override
        public SubscriptionListener getSubscriptionListener() {
            return null;
        }
	}
	
//--------------------------------------------------------------------------	
//--- DISCONNECTIVITY LISTENER---- -------------------------------------------	
//--------------------------------------------------------------------------	
	
    private class DisconnectListener implements StatusListener
    {
        
        @Override
        public void onConnectionStatusChanged(CONNECTION_STATUS status)
        {
            Log.d(LOG_TAG, "Connection.status: " + status);
            boolean crtConnectedBroker = false;
            if(status == CONNECTION_STATUS.CONNECT_OK || 
                    status == CONNECTION_STATUS.CONNECT_DUPLICATE||
                    status == CONNECTION_STATUS.RECONNECT_OK)
                crtConnectedBroker = true;
            // Any status other than the three success values drops the client, on whichever thread
            // delivers the callback.
            if(!crtConnectedBroker)
                invalidate();
        }
        
        @Override
        public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic,
                SubscriptionListener subListener)
        {}

        @Override
        public void onMessagePublished(PUBLISHING_STATUS status, String topic, int messageID) 
        {}
        
        @Override
        public void onDebug(String exceptionDescription) {}

        @Override
        public SubscriptionListener getSubscriptionListener() {
            return null;
        }
    }
//--------------------------------------------------------------------------  
//--- PUBLISHING LISTENER---- -------------------------------------------	
//--------------------------------------------------------------------------	
	
	private class PublishListener implements StatusListener
	{
	    private ThreadMessaging<Boolean> tm = null;	
	    private int messageID = -1;
	    private String topic = null;
		
	    public PublishListener(ThreadMessaging<Boolean> tm, int messageID, String topic)
		{
		    this.tm = tm;
		    this.messageID = messageID;
		    this.topic = topic;
		}
		
		@Override
		public void onConnectionStatusChanged(CONNECTION_STATUS status)
		{}

		@Override
		public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic,
				SubscriptionListener subListener)
		{}

		@Override
		public void onMessagePublished(PUBLISHING_STATUS status, String eventTopic, int eventMessageID) 
		{
		    Log.d(LOG_TAG, "Received.status: " + status);
		    Log.d(LOG_TAG, "Stored.topic: " + topic + " - received.topic " + eventTopic);
		    Log.d(LOG_TAG, "Stored.messageID: " + messageID + " - received.messageID " + eventMessageID);

		    Boolean crtPublishedBroker = false;
			// Any publish event received while this listener is registered wakes the waiter. info
			// becomes true only when the message ID and topic both match and the status is
			// PUBLISH_OK; for example, event ID 7 against stored ID 8 signals false.
			if(eventMessageID == messageID && eventTopic != null && eventTopic.equals(topic) )
		    {
			    if (status == StatusListener.PUBLISHING_STATUS.PUBLISH_OK) 
			        crtPublishedBroker = true;
			}
			synchronized(tm)
			{
			    tm.info = crtPublishedBroker; 
			    tm.signaled = true;
			    tm.notifyAll();
			}
		}
        @Override
        public void onDebug(String exceptionDescription) {} 

        @Override
        public SubscriptionListener getSubscriptionListener() {
            return null;
        }
	}
}
