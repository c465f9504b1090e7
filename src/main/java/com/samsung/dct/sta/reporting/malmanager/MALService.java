/*
 * Runs the analytic service that starts and stops MAL profiles and relays their results.
 * startProfilePrep records a data id for each configuration file and profile name pair. When the
 * library reports that profile enqueued, the id is taken back, the manager is told at the front of
 * its queue, and the data row receives the handle. Status and error callbacks keep a list of
 * active handles and forward events to the manager, while incoming data goes to a separate handler
 * thread. onStartCommand must run first, because it creates that thread, the handle list and the
 * id map, and shutdown stops the thread and every profile still listed.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.utils.Log;
import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.CallbackConstants;
import com.sec.malcoreobjects.services.AnalyticDataCallBack;
import com.sec.malcoreobjects.services.AnalyticErrorCallBack;
import com.sec.malcoreobjects.services.AnalyticService;
import com.sec.malcoreobjects.services.AnalyticStatusCallBack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MALService extends AnalyticService {
	private static final String LOG_TAG = "MALService";
	
	// delay before notifying the MAL manager of a cancelled profile
	private static final int FINISH_DELAY = 3000; // 3sec
	
	private DataCallBack mDataCallback = new DataCallBack();
	private StatusCallBack mStatusCallback = new StatusCallBack();
	private ErrorCallBack mErrorCallback = new ErrorCallBack();
	
	/**
	 * Set through setMALManagerHandler; while it is null, every message meant for the manager is
	 * dropped without logging.
	 */
	private RTHandler mMALManagerHandler = null;

	private MALServiceHandlerThread mMALServiceHT = null;
	private Handler mMALServiceHandler = null;
	
	/**
	 * A handle is added when a profile is reported retrieved, and removed on cancellation or on
	 * any error callback. Whatever remains is stopped by shutdown.
	 */
	private ArrayList<String> mActiveHandles = null;

	/**
	 * Keys join the configuration file and profile name with no separator, so "a.xml" with "p1"
	 * gives "a.xmlp1". Starting the same pair again before it is enqueued replaces the earlier
	 * data id.
	 */
	private HashMap<String, String> mMapDataId = null;

	@Override
	public void onAnalyticError() {
		Log.d(LOG_TAG,"onAnalyticError");
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG,"onStartCommand");
		// A start without a running handler thread builds a new handler thread and a new, empty
		// handle list and data-id map; later starts keep the existing ones.
		if(mMALServiceHT == null) {
		mMALServiceHT = new MALServiceHandlerThread("MALService", this);
		mMALServiceHT.start();
		mMALServiceHandler = mMALServiceHT.getHandler();
		// Message 1 asks the handler thread to initialize; if the thread gives no handler, no
		// initialization message is sent.
		if(mMALServiceHandler != null) {
			// send message to mal service to initialize
			mMALServiceHandler.sendEmptyMessage(1);
		}
		mActiveHandles = new ArrayList<String>();
		mMapDataId = new HashMap<String, String>();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG,"onDestroy");
		shutdown();
	}

	@Override
	public void onAnalyticReady() {
		Log.d(LOG_TAG,"onAnalyticReady");
		// Registers the three callback objects created with this service.
		setupCallBacks(mDataCallback, mStatusCallback, mErrorCallback);
	}

	public boolean startProfilePrep(String configurationFile, String profileName, String outputFileName, String dataId) {
		Log.d(LOG_TAG,"startProfilePrep: " + configurationFile + " - " + profileName + " -> " + outputFileName);
		boolean result = false;
		// Both the configuration file and the profile name must be non-empty. The data id is
		// stored even when it is null or empty, and profileEnqueued then treats it as missing.
		if((configurationFile != null) && (!configurationFile.isEmpty()) && (profileName != null) && (!profileName.isEmpty())) {
			// remember the data id for this profile, keyed by configuration file and profile name
			mMapDataId.put(configurationFile+profileName, dataId);
			// call actual start profile
			result = startProfile(configurationFile, profileName, outputFileName);
		} else {
			Log.d(LOG_TAG,"startProfilePrep: could not continue");
		}
		return result;
	}

	@Override
	public boolean startProfile(String configurationFile, String profileName, String outputFileName) {
		boolean result = super.startProfile(configurationFile, profileName, outputFileName);
		Log.d(LOG_TAG,"startProfile: " + configurationFile + " - " + profileName + " -> " + outputFileName + ": " + result);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.sec.malcoreobjects.services.AnalyticService#stopProfile(java.lang.String)
	 */
	@Override
	public boolean stopProfile(String handle) {
		boolean result = super.stopProfile(handle);
		Log.d(LOG_TAG,"stopProfile: " + handle + ": " + result);
		return result;
	}

	@Override
	public void profileEnqueued(String handle, String configFile, String profileName) {
		Log.d(LOG_TAG,"profileEnqueued: " + configFile + " - " + profileName + ", handle=" + handle);
		String dataId = null;
		if((configFile != null) && (!configFile.isEmpty()) && (profileName != null) && (!profileName.isEmpty())) {
			// Removing the entry means each recorded data id is consumed by the first enqueue for
			// its pair.
			dataId = mMapDataId.remove(configFile+profileName);
			if((dataId != null) && (!dataId.isEmpty())) {
				// Message 10 goes to the front of the manager's queue before the data row is
				// updated with the handle.
				sendMessageToMALManagerPrio(10, handle, configFile, profileName);
				updateDataFile(this.getApplication(), dataId, handle);
			} else {
				Log.d(LOG_TAG,"profileEnqueued: could not find dataId");
			}
		} else {
			Log.d(LOG_TAG,"profileEnqueued: could not continue");
		}
	}

	private static boolean updateDataFile(Context context, String dataId, String malHandle) {
		Log.d(LOG_TAG,"updateDataFile: data " + dataId + " with handle=" + malHandle);
		boolean result = false;

		if(dataId == null) {
			return result;
		}

		// A null handle is written as an empty string, so this method never sets the column to
		// null.
		String dataHandle = (malHandle != null) ? malHandle:"";
		// The data id is appended as the last path segment, so id 7 targets MALDATA_CONTENT_URI/7.
		Uri uri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, dataId);
		ContentValues dataFile = new ContentValues();
		dataFile.put(MALManagerStorageDefs.MALDATA_MAL_HANDLE, dataHandle);

		// Success means exactly one row changed; zero rows or several rows both return false.
		if(context.getContentResolver().update(uri, dataFile, null, null) != 1) {
			Log.e(LOG_TAG, "updateDataFile: could not update the data file info");
		} else {
			result = true;
		}
		return result;
	}

	public void shutdown() {
		Log.d(LOG_TAG,"shutdown");
		// stop message handler
		if(mMALServiceHandler != null) {
			// Message 2 tells the handler thread to stop. Clearing the field afterwards makes the
			// data callback log an error instead of forwarding.
			mMALServiceHandler.sendEmptyMessage(2);
			mMALServiceHandler = null;
		}
		// clean-up: the thread ends once the messages already queued, message 2 included, are handled
		if(mMALServiceHT != null) {
			mMALServiceHT.quitSafely();
		}
		mMALServiceHT = null;
		if(mActiveHandles != null) {
			// Each handle still listed is stopped; the list itself is not cleared here.
			for (String handle: mActiveHandles) {
				stopProfile(handle);
				Log.d(LOG_TAG,"stopping: " + handle);
			}
		}
		// The handler thread field is also cleared, so the next onStartCommand rebuilds the
		// thread, the handle list and this map.
		mMapDataId = null;
	}

	/**
	 * call backs for data, status and error
	 *
	 */
	private class DataCallBack implements AnalyticDataCallBack {
		@Override
		public void onDataAvailable(String handle, String data) {
			Log.d(LOG_TAG,"DataCallBack:onDataAvailable: handle=" + handle + ", data=" + data);
			long startTime = Calendar.getInstance().getTimeInMillis();
			// The incoming text is parsed into a callback object, and only one with a non-null
			// message is forwarded.
			CallBackObject cbo = CallbackConstants.getCoreObject(1, data);
			if((cbo != null) && (cbo.getMessage() != null)) {
				if(mMALServiceHandler != null) {
					// send to mal service a message with the data received and the handle
					Bundle newData = new Bundle();
					newData.putString("handle", handle);
					newData.putString("message", cbo.getMessage());
					// Message 3 carries the handle and the message text to the handler thread.
					Message msg = mMALServiceHandler.obtainMessage(3);
					msg.setData(newData);
					mMALServiceHandler.sendMessage(msg);
				} else {
					Log.e(LOG_TAG,"DataCallBack:onDataAvailable: no valid MAL service handler available");
				}
				long endTime = Calendar.getInstance().getTimeInMillis();
				Log.d(LOG_TAG,"DataCallBack:onDataAvailable: duration=" + (endTime-startTime) + "msec");
			} else {
				Log.e(LOG_TAG,"DataCallBack:onDataAvailable: could not obtain incoming MAL data");
			}
		}
	}
	
	private class StatusCallBack implements AnalyticStatusCallBack {
		@Override
		public void onStatusUpdate(String handle, CallBackObject cbo) {
			Log.d(LOG_TAG,"StatusCallBack:onStatusUpdate: handle=" + handle + ", configFile=" + cbo.getConfiguration() + ", profileName=" + cbo.getProfileName() + ", message=" + cbo.getMessage());
			// Retrieved profiles are announced at once with message 11 and added to the list.
			// Cancelled ones are announced with message 13 after FINISH_DELAY and removed. Any
			// other type is only logged.
			switch (cbo.getType()) {
			case 3:
				// informed by MAL service that profile was retrieved
				sendMessageToMALManager(11, handle, cbo.getConfiguration(), cbo.getProfileName(), false);
				mActiveHandles.add(handle);
				break;
			case 2:
				// informed by MAL service that profile was cancelled
				sendMessageToMALManager(13, handle, cbo.getConfiguration(), cbo.getProfileName(), true);
				mActiveHandles.remove(handle);
				break;
			default:
				Log.e(LOG_TAG,"StatusCallBack:onStatusUpdate: unknown call back type");
				break;
			}
		}
	}

	private class ErrorCallBack implements AnalyticErrorCallBack {
		@Override
		public void onError(String handle, CallBackObject cbo) {
			Log.d(LOG_TAG,"ErrorCallBack:onError: handle=" + handle + ", configFile=" + cbo.getConfiguration() + ", profileName=" + cbo.getProfileName() + ", message=" + cbo.getMessage());
			// Error types -5 and -2 send message 12, and type -3 sends message 13 with no delay.
			// Other types send nothing, but every error drops the handle from the active list.
			if(cbo.getType() == -5 || cbo.getType() == -2) {
				sendMessageToMALManager(12, handle, cbo.getConfiguration(), cbo.getProfileName(), false);
			}
			if(cbo.getType() == -3) {
				sendMessageToMALManager(13, handle, cbo.getConfiguration(), cbo.getProfileName(), false);
			}
			mActiveHandles.remove(handle);
		}
	}

	/**
	 * Each message carries the handle, configuration file, profile name and current time in
	 * milliseconds since the epoch under fixed bundle keys. The delay flag picks the RTHandler
	 * delayed send over an immediate one.
	 */
	private void sendMessageToMALManager(int msgType, String handle, String configFile, String profileName, boolean delay) {
		Log.d(LOG_TAG,"sendMessageToMALManager: msgType " + msgType);
		if(mMALManagerHandler != null) {
			// message timestamp
			Long timestamp = Calendar.getInstance().getTime().getTime();
			// compose information
			Bundle data = new Bundle();
			data.putString("handle", handle);
			data.putString("configFile", configFile);
			data.putString("profileName", profileName);
			data.putLong("timestamp", timestamp);

			// create the message
			Message msg = mMALManagerHandler.obtainMessage(msgType);
			msg.setData(data);
			if(!delay) {
				mMALManagerHandler.sendMessage(msg);
			} else {
				mMALManagerHandler.sendRTMessageDelayed(msg, FINISH_DELAY);
			}
		}
	}

	/**
	 * Builds the same bundle as sendMessageToMALManager but always puts it at the front of the
	 * queue, so it is handled before messages already waiting.
	 */
	private void sendMessageToMALManagerPrio(int msgType, String handle, String configFile, String profileName) {
		Log.d(LOG_TAG,"sendMessageToMALManager: msgType " + msgType);
		if(mMALManagerHandler != null) {
			// message timestamp
			Long timestamp = Calendar.getInstance().getTime().getTime();
			// compose information
			Bundle data = new Bundle();
			data.putString("handle", handle);
			data.putString("configFile", configFile);
			data.putString("profileName", profileName);
			data.putLong("timestamp", timestamp);

			// create the message
			Message msg = mMALManagerHandler.obtainMessage(msgType);
			msg.setData(data);
			mMALManagerHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	public void setMALManagerHandler(RTHandler malManagerHandler) {
		mMALManagerHandler = malManagerHandler;
	}

	/**
	 * Returns null before onStartCommand creates the handler thread, and again after shutdown.
	 */
	public Handler getMALServiceHandler() {
		return mMALServiceHandler;
	}
}
