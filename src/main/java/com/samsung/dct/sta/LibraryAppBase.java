/*
 * Application subclass that stores itself in a static field at construction, then in onCreate
 * creates the helper instance, sets the default uncaught-exception handler, creates a Handler,
 * loads the user ID and prepares installation. Intents to broadcast travel as Message bundles:
 * broadcastIntent packs the intent and delay, sendMessage posts it to the handler, and appMessage
 * either re-posts it for the delay or calls sendBroadcast. The static senders can only deliver
 * once onCreate has created the handler.
 */
package com.samsung.dct.sta;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.dct.sta.helper.CustomUncaughtExceptionHandler;
import com.samsung.dct.sta.helper.HelperUtils;
import com.samsung.dct.sta.utils.ReflectionUtils;
import com.samsung.dct.sta.utils.SetupUtils;

public class LibraryAppBase extends Application {
    /**
     * Approximate wall-clock time at boot, computed once at class load; e.g. currentTimeMillis
     * 1,000,000 and elapsedRealtime 400,000 give 600,000.
     */
    public static long mSystemTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Stays 0 until onCreate calls loadUserId.
     */
    public static int myUserId = 0;

	private static final String LOG_TAG = "LibraryAppBase";
    
    private static LibraryAppBase mAppContext;
    private Handler mHandler;

    /*
	 * Below are the supported messages in the app
	 */
	/* Broadcast Intent after x miliseconds */
	static public final int BROADCAST_INTENT = 1;
    
	/* Data to the broadcast */
	static public final String BROADCAST_INTENT_DATA = "BROADCAST_INTENT_DATA";
	static public final String BROADCAST_INTENT_DELAY = "BROADCAST_INTENT_DELAY";
	
    public LibraryAppBase() {
        Log.d(LOG_TAG, "LibraryAppBase.Constructor");
        mAppContext = this;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        HelperUtils.createInstance(mAppContext);
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
        
        // Created without a Looper argument, so it binds to the thread running onCreate, and every
        // message, delayed or not, is handled there by appMessage.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
                appMessage(msg);
			}        	
        };

        // Set the user ID whenever we get created
        loadUserId();

        SetupUtils su=new SetupUtils(LibraryAppBase.this);
        su.prepareForInstallation();
    }
    
    public static Context getAppContext() {
    	return mAppContext;
    }

    public void appMessage(Message msg) {
    	if (msg == null) {
    		return;
    	}
    	
    	// Messages with another what value, with no bundle, or with no intent are dropped without
    	// any log.
    	switch(msg.what) {
    		case BROADCAST_INTENT:
    		{
    			Bundle bundle = msg.getData();
    			if (bundle == null) {
    				return;
    			}
    			Intent intent = null;
    			intent = bundle.getParcelable(BROADCAST_INTENT_DATA);
    			if (intent == null) {
    				return;
    			}
    				
    			// A missing delay key reads as 0, so the intent is sent at once; a delay of 500 is
    			// re-posted with 0 and broadcast about 500 ms later.
    			long delay = bundle.getLong(BROADCAST_INTENT_DELAY);
    			com.samsung.dct.sta.utils.Log.t(LOG_TAG, "Sending to user " + myUserId + ": " + intent.toString() + " after " + delay);
    			// A positive delay comes back through the handler once it has passed, with no
    			// delay left, so this thread is never blocked; zero or negative sends at once.
    			if (delay > 0) {
    				Message later = Message.obtain(msg);
    				later.getData().putLong(BROADCAST_INTENT_DELAY, 0);
    				mHandler.sendMessageDelayed(later, delay);
    				return;
    			}
    			
        		sendBroadcast(intent);
    			break;
    		}
    		default:
    			break;
    	}
    }
    
    /**
     * Returns false while the handler is unset, that is before onCreate; the application object
     * itself must already exist.
     */
    public static boolean sendMessage(Message msg) {
    	// Get app context must be successfully retrieved for the handler..
    	return	(mAppContext.mHandler != null) ?  mAppContext.mHandler.sendMessage(msg) : false;
    }

    public static boolean broadcastIntent(Intent intent) {
    	return broadcastIntent (intent, 0);
    }
    
    public static boolean broadcastIntent(Intent intent, long delay /* in ms */) {
    	Message msg = Message.obtain();
    	msg.what = BROADCAST_INTENT;
    	
    	Bundle bundle = new Bundle();
    	bundle.putParcelable(BROADCAST_INTENT_DATA, intent);
    	bundle.putLong(BROADCAST_INTENT_DELAY, delay);
    	
    	msg.setData(bundle);
    	
    	return sendMessage(msg); 
    }

    /**
     * A null reflection result gives 0; a non-Integer result is logged and leaves the previous
     * value in place.
     */
    private static int loadUserId() {
    	Object pid = ReflectionUtils.invokeStaticMethod(UserHandle.class, "getCallingUserId", null);
    	try {
        	myUserId = pid != null ? ((Integer)pid).intValue() : 0;
    	} catch (ClassCastException cce) {
    		com.samsung.dct.sta.utils.Log.e(LOG_TAG, "ClassCastException", cce);
    	}
    	return myUserId;
    }
}
