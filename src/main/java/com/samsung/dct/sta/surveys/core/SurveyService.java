/*
 * Runs the survey client as a background service that keeps an MQTT connection to the survey
 * server and drives the survey enablers from it. Start intents, network changes from the
 * connectivity listener and callbacks from the transport are all turned into messages for one
 * handler on a dedicated thread, so connecting, disconnecting and enabler calls happen there one
 * at a time. A successful connect creates the transport and hands it to every enabler. A lost
 * network drops the transport and shows an error notification whose pending intent can start a new
 * connect. A logout stops the enablers, disconnects, clears notifications and stops the service,
 * and the shared mLogout flag keeps onDestroy and late submit callbacks from repeating that work.
 */
package com.samsung.dct.sta.surveys.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.samsung.dct.sta.storage.mqtt.SurveyMQTTConnectionParams;
import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.surveys.transport.mqtt.TransportMQTT;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The core of the survey application where main program lives
 */
public class SurveyService extends Service implements ConnectivityListener.Results, TransportMQTT.Results
{
	private static final int                 LOCATION_TIME_REFRESH        = 1800000;

	//Messages
	public static final int                  MSG_CONNECT                  = 1;
	public static final int                  MSG_RECONNECT                = 2;
	public static final int                  MSG_CONNECTIVITY_LOST        = 3;
	/**
	 * Codes from here on, other than MSG_PARAMS_CHANGED, reach the handler only through its
	 * default branch, which offers them to each enabler in turn.
	 */
	public static final int                  MSG_NEW_DATA_AVAILABLE       = 4;
	public static final int                  MSG_DATA_SUBMITTED           = 5;
	public static final int                  MSG_LOGOUT                   = 6;
	public static final int                  MSG_LOCATION_PROVIDER_DISABLED = 7;
    public static final int                  MSG_LOCATION_UPDATED           = 8;
    public static final int                  MSG_PARAMS_CHANGED             = 9;

	//Intent Actions
	public static final String               START_CONNECT                = "com.sec.android.surveyservice.start_connect";
	public static final String               START_RECONNECT              = "com.sec.android.surveyservice.start_reconnect";
    public static final String               START_PARAMS_CHANGED      = "com.sec.android.surveyservice.start_params_changed";
	/**
	 * Its payload travels in the "new_data" string extra and is passed on as the object of a
	 * MSG_NEW_DATA_AVAILABLE message.
	 */
	public static final String               NEW_SURVEY                   = "com.sec.android.surveyservice.new_survey";

	//IDs of notifications
	private static final int                 NOTIFICATION_BASE            = 0;
	public static final int                  NOTIFICATION_ERROR           = NOTIFICATION_BASE + 1;
	private static final int                 NOTIFICATION_NORMAL          = NOTIFICATION_BASE + 2;

	/**
	 * One past the highest notification ID used here, so 3 with a base of 0.
	 */
	public static final int                  NOTIFICATION_LAST            = NOTIFICATION_NORMAL + 1;

	// Device ID
	private String                           mDeviceID                    = null;

	//Parts of the application
	private ConnectivityListener             mConnectivityListener        = null;
	/**
	 * Created lazily by connect() and set back to null by disconnect(), so null means no
	 * connection is open; it is only used from the handler thread.
	 */
	private TransportMQTT                    mTransport                   = null;
	private ServiceMessageHandler            mMessageHandler              = null;
	/**
	 * Set by MSG_LOGOUT and cleared by a successful MSG_RECONNECT; while set, onDestroy skips
	 * stopping the enablers a second time and submit results from the transport are not forwarded.
	 */
	private boolean                          mLogout                      = false;

	//The activities running as extensions of the service
	private ArrayList<ServiceEnabler>        mServiceEnablers             = new ArrayList<ServiceEnabler>();

	//Service Binder
	private final IBinder                    mBinder                      = new SurveyBinder();

	/**
	 * The binder used by activities to communicate with the service
	 */
	public class SurveyBinder extends Binder
	{
		public SurveyService getService()
		{
			return SurveyService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		Log.i("SurveysInt", "surveyService: onCreate:");
		super.onCreate();
		mConnectivityListener = new ConnectivityListener(this);

		// A dedicated thread keeps network and enabler work off the main thread; its looper is
		// quit in onDestroy.
		HandlerThread messagehandlerThread = new HandlerThread(ServiceMessageHandler.class.getName());
		messagehandlerThread.start();
		mMessageHandler = new ServiceMessageHandler(messagehandlerThread.getLooper());

		if( mDeviceID == null )
		{
			mDeviceID = DeviceUtils.getDeviceID( this );
			// Without a device ID there is no MQTT client ID for reconnect(), so the service stops
			// before any enabler is created.
			if( mDeviceID == null )
			{
				// The receiver is not registered on this path, so onDestroy must not unregister it
				mConnectivityListener = null;
				stopSelf();
				return;
			}
		}
		//Enablers
		mServiceEnablers.add(new SurveyEnabler(this, mDeviceID, mMessageHandler));

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registered last, so connectivity callbacks can only arrive once the enabler list is
		// filled.
		registerReceiver(mConnectivityListener, mIntentFilter);

		Log.i("SurveysInt", "SurveyService OnCreate Finished");
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("SurveysInt", "Survey Service going down");

        if(mConnectivityListener != null)
        {
            unregisterReceiver(mConnectivityListener);
            mConnectivityListener = null;
        }
        // The shutdown work is posted rather than run here so it executes on the handler thread
        // after any messages already queued; if onCreate stopped early, the enabler list is empty
        // and the transport null, so the task does nothing.
        mMessageHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // After a logout the enablers were already stopped by MSG_LOGOUT.
                if (!SurveyService.this.mLogout)
                {
                    for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
                    {
                        enabler.onStop();
                    }
                }
                SurveyService.this.disconnect();
            }
        });
        // quitSafely still runs messages that are already due, including the task posted above,
        // but drops delayed ones such as a pending 45 second reconnect.
        mMessageHandler.getLooper().quitSafely();

        Log.d("SurveysInt", "Survey Service:: Good Bye!!!");
    }

    @Override
	public void onStart(Intent intent, int startID)
	{
		super.onStart(intent, startID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		android.util.Log.d("SurveysInt", "onStartCommand");

		// START_STICKY below lets the system restart the service with a null intent, which is
		// ignored here.
		if (intent != null)
		{
			String s = intent.getAction();
			android.util.Log.d("SurveysInt", "action: " + s);

			if (s != null)
			{
				if (START_RECONNECT.compareTo(s) == 0)
				{
					mMessageHandler.sendEmptyMessage(SurveyService.MSG_RECONNECT);
				}
				else if (START_CONNECT.compareTo(s) == 0)
				{
					mMessageHandler.sendEmptyMessage(SurveyService.MSG_CONNECT);
				}
                else if (START_PARAMS_CHANGED.compareTo(s) == 0)
                {
                    mMessageHandler.sendEmptyMessage(SurveyService.MSG_PARAMS_CHANGED);
                }
				else if (NEW_SURVEY.compareTo(s) == 0)
				{
					String data = intent.getStringExtra("new_data");
					// A missing extra gives null, which is passed on unchanged as the message
					// object.
					mMessageHandler.obtainMessage(SurveyService.MSG_NEW_DATA_AVAILABLE, data).sendToTarget();
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Send the logout message to the Handler
	 */
	public void logout()
	{
		// The message is queued, so the logout takes effect on the handler thread after earlier
		// messages.
		if (mMessageHandler != null)
		{
			mMessageHandler.sendEmptyMessage(SurveyService.MSG_LOGOUT);
		}
	}

	/**
	 * Creates the transport if needed and reconnects it
	 * 
	 * @return true if reconnect goes ok.
	 */
	private boolean connect()
	{
		//Transport
		if( mTransport == null )
		{
			mTransport = new TransportMQTT( this, this );
		}

		// The transport is kept across calls, so repeated connects reuse it and only open a new
		// connection.
		return reconnect();
	}

	/**
	 * disconnect from the transport
	 */
	private void disconnect()
	{
		if (mTransport != null)
		{
			mTransport.disconnect();
			mTransport = null;
		}
	}

	/**
	 * Checks the connection parameters on the existing transport, drops an open connection,
	 * clears the error notification and connects again
	 * 
	 * @return true if a transport exists, the server host and port are set and the connection
	 *         succeeds.
	 */
	private boolean reconnect()
	{
        boolean result = false;

		if( mTransport != null )
		{
            // Settings are read again on every call, so MSG_PARAMS_CHANGED picks up new host and
            // port values; the device ID is always used as the client ID.
            SurveyMQTTConnectionParams params = SurveySettingsProvider.getParams(this);
            params.mClientID = mDeviceID;

            // An empty host or port leaves the result false without touching the current
            // connection or notification.
            if (!params.mHost.isEmpty() && !params.mPort.isEmpty())
            {
                // An open connection is closed first so the new one uses the current params.
                if( mTransport.isConnected() )
                    mTransport.disconnect();

                Log.d("SurveysInt", "Connecting on port: " + params.mPort);

                NotificationManager notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
                // The error notification from an earlier connectivity loss is cleared before the
                // attempt, whether or not it succeeds.
                notificationManager.cancel(NOTIFICATION_ERROR);

                // Only TransportMQTT.Error.ERR_NO counts as success.
                result = (mTransport.connect(params) == TransportMQTT.Error.ERR_NO);
            }
		}
		return( result );
	}

	@Override
	public void onConnectivityChanged(boolean networkIsUp)
	{
		// Both cases only queue a message, so the connect or disconnect work runs on the handler
		// thread whatever thread the listener calls from.
		if (networkIsUp)
		{
			Log.d("SurveysInt", "Network is up");
			mMessageHandler.sendEmptyMessage(SurveyService.MSG_CONNECT);
		}
		else
		{
			Log.d("SurveysInt", "Network is down");
			mMessageHandler.sendEmptyMessage(SurveyService.MSG_CONNECTIVITY_LOST);
		}
	}

	@Override
	public void handleResult(int type, int status, Object data)
	{
		// Type 1 forwards a submit result and type 2 handles a lost server connection; other types
		// are ignored.
		switch (type)
		{
		case 1:
		{
			// Submit results that arrive after a logout are dropped, so stopped enablers do not
			// see them.
			if( !mLogout )
				mMessageHandler.obtainMessage(SurveyService.MSG_DATA_SUBMITTED, data).sendToTarget();
			break;
		}
		case 2:
		{
			Log.e("SurveysInt", "Lost connectivity with the server");
			((Throwable)data).printStackTrace();

			// Reconnect
			SurveyService.this.mMessageHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("SurveysInt", "posting re-connect");
					SurveyService.this.mMessageHandler.sendEmptyMessage(SurveyService.MSG_RECONNECT);
				}
			}, 45 * 1000);

			break;
		}
		}
	}

	@Override
	public void handleNewMessage(Object message)
	{
		android.util.Log.d("SurveysInt", "New message received from server...");
		// Server messages use the same code as the NEW_SURVEY intent, so enablers handle both the
		// same way.
		mMessageHandler.obtainMessage(SurveyService.MSG_NEW_DATA_AVAILABLE, message).sendToTarget();
	}

	/**
	 * Handler for all messages
	 */
	private class ServiceMessageHandler extends Handler
	{
		public ServiceMessageHandler(Looper looper)
		{
			super(looper);
			Log.i("SurveysInt", "Create: ServiceMessageHandler");
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SurveyService.MSG_CONNECT:
			{
				// Enablers receive the transport only after a successful connect; an enabler
				// returning non-zero stops the service, but the loop still starts the remaining
				// ones.
				if( SurveyService.this.connect() )
				{
					for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
					{
						if (enabler.onStart(SurveyService.this.mTransport) != 0)
						{
							SurveyService.this.stopSelf();
						}
					}
				}
				break;
			}
			case SurveyService.MSG_RECONNECT:
			{
				android.util.Log.d("SurveysInt", "Reconnecting...");
				// Enablers are restarted only when the existing transport reconnects; the same
				// non-zero rule as MSG_CONNECT applies.
				if (SurveyService.this.reconnect() )
				{
					for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
					{
						if (enabler.onRestart() != 0)
						{
							SurveyService.this.stopSelf();
						}
					}

					// A successful reconnect ends a logged-out state.
					SurveyService.this.mLogout = false;
				}
				break;
			}
			case SurveyService.MSG_CONNECTIVITY_LOST:
			{
				// The transport is set to null here, so a later MSG_RECONNECT finds nothing to
				// reconnect and a new MSG_CONNECT is needed.
				SurveyService.this.disconnect();

				//Handle connectivity lost
				Intent reconnectAlarmIntent = new Intent(SurveyService.this.getApplicationContext(), SurveyService.class);
				reconnectAlarmIntent.setAction(SurveyService.START_CONNECT);
				// The pending intent sends START_CONNECT back to this service, which
				// onStartCommand turns into MSG_CONNECT.
				PendingIntent startPendingIntent = PendingIntent.getService(SurveyService.this.getApplicationContext(), 0, reconnectAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				SurveyUtils.displayNotification(getApplicationContext(),	SurveyService.NOTIFICATION_ERROR, 
						R.drawable.notification_error,
						getResources().getString(R.string.notification_title),
						getResources().getString(R.string.notification_connect_error),
						startPendingIntent, true);

				Log.e("SurveysInt", getResources().getString(R.string.notification_connect_error));
				break;
			}
			case SurveyService.MSG_LOGOUT:
			{
				android.util.Log.d("SurveysInt", "Logging out");

                // Set first so that handleResult and onDestroy see the logout while the steps
                // below run.
                SurveyService.this.mLogout = true;

				for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
				{
					enabler.onLogout();
					// Each enabler gets onLogout before onStop.
					enabler.onStop();
				}

                //Disconnect from server
                disconnect();

                // Cancel notifications...
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(SurveyService.NOTIFICATION_ERROR);
                notificationManager.cancel(SurveyService.NOTIFICATION_NORMAL);

				// Shutdown service...
				SurveyService.this.stopSelf();

				break;
			}
			default:
			{
				// Any other code, such as new data or submit results, goes to the enablers in list
				// order until one returns true to claim it.
				for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
				{
					if (enabler.handleMessage(msg))
						break;
				}
				break;
			}
            // Placed after default, which Java allows; the switch still matches this code by
            // value.
            case MSG_PARAMS_CHANGED:
            {
				android.util.Log.d("SurveysInt", "Params Changed...");

                // Enablers are stopped and started again only when the new settings connect; with
                // an empty host or port the old connection and enablers stay as they were.
                if (SurveyService.this.reconnect() )
                {
                    for (ServiceEnabler enabler : SurveyService.this.mServiceEnablers)
                    {
                        enabler.onStop();
                        enabler.onStart( mTransport );
                    }
                }
                break;
            }
            }
		}

	}
}
