/*
 * Process-wide singleton that starts and binds a service in another package and forwards packets
 * to it through IRTPService. getService drops a dead binder and, when no bind is pending, starts
 * and binds again. The binder arrives later in onServiceConnected, so sends before then return
 * false. Registered listeners are told of connects and disconnects in registration order. mService
 * and mBound are guarded by this instance's monitor.
 */
package com.samsung.sta.mi.rtp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class RTPServiceClient extends RTPClient implements ServiceConnection
{
	private static final String LOG_TAG = "RTPServiceClient";
	public static final String SERVICE_PKG_NAME = "com.samsung.dct.sta.service";
	private static final String SERVICE_CLASS_NAME = SERVICE_PKG_NAME + ".StaService";
    private IRTPService mService;
    private boolean mBound;
    private static RTPServiceClient gObj=null;

	public static synchronized RTPServiceClient getInstance(Context ctxt)
	{
		if ( null == gObj)
		{
			// Only the first caller's context is used; later calls ignore ctxt and just ask
			// getService to reconnect if needed.
			gObj = new RTPServiceClient(ctxt.getApplicationContext());
		}
		else
		{
			gObj.getService();
		}

		return gObj;
	}

	private RTPServiceClient( Context appContext )
	{
		super( appContext );
		// Binding begins at construction, although mService stays null until onServiceConnected
		// runs.
		getService();
	}

    public void onServiceConnected(ComponentName className, IBinder service)
    {
        synchronized(this)
        {
            mService = IRTPService.Stub.asInterface(service);
        }
        // Listeners run outside the lock, after mService is set, so they can send immediately.
        sendConnected();
    }

    public void onServiceDisconnected(ComponentName className)
    {
    	synchronized(this)
    	{
    		mService = null;
    		// Clearing mBound lets the next getService call start and bind again.
    		mBound = false;
    	}
    	sendDisconnected();
    }

	public interface IServiceListener
	{
		void onServiceConnected();
		void onServiceDisconnected();
	}

	/**
	 * Insertion order is kept; putting an existing name replaces its listener in its original
	 * position.
	 */
	private Map<String, IServiceListener> mListeners = new LinkedHashMap<String, RTPServiceClient.IServiceListener>();
	public void setListener(String name, IServiceListener listener)
	{
		if (listener != null)
		{
			mListeners.put(name, listener);
		}
		else
		{
			mListeners.remove(name);
		}
	}

	public void sendConnected()
	{
		for (IServiceListener listener : mListeners.values())
		{
			listener.onServiceConnected();
		}
	}

	public void sendDisconnected()
	{
		for (IServiceListener listener : mListeners.values())
		{
			listener.onServiceDisconnected();
		}
	}

	/**
	 * True only after onServiceConnected has delivered a live binder; calling it may also start a
	 * bind.
	 */
	public boolean isBinded()
	{
		return null != getService();
	}

    private synchronized IRTPService getService()
    {
    	// A binder whose process has died is discarded so a fresh bind can be attempted.
    	if ((mService != null) && !mService.asBinder().isBinderAlive())
    	{
    		mService = null;
    		mBound = false;
    	}

    	// mService null with mBound true means a bind is pending, so no second bind is issued.
    	if ((mService == null) && !mBound)
    	{
    		try
    		{
    			final Intent redirect = new Intent();
    			redirect.setClassName(SERVICE_PKG_NAME, SERVICE_CLASS_NAME);
	            final ComponentName cn = mAppContext.startService(redirect);
	            // A null ComponentName means the service was not found; mBound stays false and the
	            // next call retries.
	            if (null != cn) //the service starting
	            {
	            	mBound = mAppContext.bindService(redirect, this, Context.BIND_AUTO_CREATE);
	            }
    		}
    		catch (SecurityException e)
    		{
    			// The error is only logged; mService is returned unchanged, null if never
    			// connected.
    			Log.e(LOG_TAG, "SecurityException: " + e.getMessage());
    		}
    	}

    	return mService;
    }

    @Override
    public boolean sendData(byte[] byData, String szSubject)
    {
        boolean bRetVal = false;
        // This call may start a bind but still returns null, because the connection arrives
        // asynchronously.
        final IRTPService service = getService();
        if (null == service)
        {
        	Log.e(LOG_TAG, "Service is not yet ready!!!");
        }
        else
        {
			try
			{
				bRetVal = service.sendData(byData, szSubject);
			}
			catch (RemoteException e)
			{
				// A failed remote call is logged and reported as false.
				Log.e(LOG_TAG, "Failed talking with service", e);
			}
        }

        return bRetVal;
    }

}
