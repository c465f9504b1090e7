package com.samsung.dct.sta.surveys.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.samsung.dct.sta.utils.Log;

/***
 * 
 * This class implements a BroadcastReceiver to detect internet connectivity status changes
 * and calls back a visiting class with the changed status.
 * 
 ***/

public class ConnectivityListener extends BroadcastReceiver 
{
	private Boolean mConnected = false; // Tracks the connectivity status
	private Results mCallBack = null; // Callback class
	
	// This interface defines the call back method for connectivity
	// Any class that creates the object of this class must implement this interface
	public interface Results 
	{
		public void onConnectivityChanged(boolean connected);
	}
	
	public ConnectivityListener(Context context)
	{
		// The context passed in must implement Results, otherwise this cast throws
		// ClassCastException and the listener is never created.
		mCallBack = (Results) context;
		Log.i("SurveysInt", "Create:: ConnectivityListener");
	}
	
	 @Override
     public void onReceive(Context context, Intent intent)
     {
         if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) 
         {
             boolean noConnectivity =
            		 intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

             synchronized(mConnected)
             {
            	 // Loss is reported on every broadcast that flags no connectivity, even when
            	 // already disconnected. A connected state is reported only on the change from
            	 // disconnected, so repeated connected broadcasts call back once.
            	 if (noConnectivity) 
            	 {
            		 mConnected = false;
            		 Log.d("SurveysInt", "Connectivity lost");
            		 mCallBack.onConnectivityChanged(mConnected);
            	 } 
            	 else if (!mConnected)
            	 {
            		 Log.d("SurveysInt", "Network is connected");
            		 mConnected = true; 
            		 
            		 // Cancel no service notification when the device is connected to wifi or cellular
            		 NotificationManager notifier =
            				 (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            		 // ID 1 is the ID ServiceEnabler.subscribeTopic passes for its
            		 // subscription-error notification.
            		 notifier.cancel(1);
            		 
            		 mCallBack.onConnectivityChanged(mConnected);
            	 }
            }            
         }
     }
}
