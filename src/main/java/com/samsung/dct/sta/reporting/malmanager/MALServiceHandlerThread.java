/*
 * Runs a looper thread that appends JSON messages to per-handle data in MALManagerStorageProvider.
 * Callers start the thread and then post to the Handler from getHandler: CMD_START enables saving,
 * CMD_STOP disables it, and CMD_DATA_SAVE carries "handle" and "message" strings in its Bundle. A
 * handle is resolved to a row id, first from an in-memory map that is emptied hourly and then by a
 * provider query. The message and a comma are then appended to that row's stream, with all work
 * done on this thread's looper.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.dct.sta.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * This Thread handles MAL specific requests.
 * 
 */
public class MALServiceHandlerThread extends HandlerThread {
	private final static String LOG_TAG = "MALServiceHandlerThread";
	
	public static final int CMD_START = 1;
	public static final int CMD_STOP = 2;
	public static final int CMD_DATA_SAVE = 3;
	
	private Handler mHandler;
	private Context mContext;
	//time after which the cache should be cleared (in seconds)
	private static final long CACHE_MAX_AGE = 3600;
	/**
	 * selectDataId is tried at most this many times per save before the message is dropped.
	 */
	private static final int MAX_SAVE_RETRY = 3;
	/**
	 * Maps a handle to the row id found for it; after construction it is read and written only in
	 * selectDataId.
	 */
	private HashMap<String, String> cacheDataId = null;
	/**
	 * Starts false, so CMD_DATA_SAVE messages are skipped until a CMD_START message has been
	 * handled.
	 */
	private boolean htStarted = false;
	private Calendar cacheDataIdStartTime;
	
	public MALServiceHandlerThread(String name, Context context) {
		super(name);
		this.cacheDataId = new HashMap<String, String>();
		this.cacheDataIdStartTime = Calendar.getInstance();
		this.mContext = context;
		this.htStarted = false;
	}
	
	@Override
	public synchronized void start() {
		super.start();
		
		Log.d(LOG_TAG, "start");
		
		// getLooper waits until this thread's looper exists, so the handler runs here; getHandler
		// returns null until start has run.
		mHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg == null) {
					Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
				} else {
					Log.d(LOG_TAG, "mHandler.handleMessages: what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj + " data=" + msg.getData());
					switch (msg.what) {
					case CMD_START:
						htStarted = true;
						break;
						
					case CMD_STOP:
						htStarted = false;
						break;
						
					case CMD_DATA_SAVE:
						if (htStarted) {
							Bundle data = msg.getData();
							String handle = null;
							String message = null;
							
							if (data != null) {
								handle = data.getString("handle");
								message = data.getString("message");
							}
							
							// Both Bundle strings must be non-empty; a message missing either one
							// is logged and dropped.
							if (handle == null || handle.isEmpty() || message == null || message.isEmpty()) {
								Log.d(LOG_TAG, "mHandler.handleMessage: invalid data");
							} else {
								handleDataSave(handle, message);
							}
						} else {
							Log.d(LOG_TAG, "mHandler.handleMessage: skipping");
						}
						break;
						
					default:
						Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
						break;
					} 
				}

			}
		};
	}
	
	private void handleDataSave(String handle, String message) {
		Log.d(LOG_TAG, "handleDataSave: ");
		
		if (!MALManagerStorageUtils.isValidJSON(message)) {
			Log.e(LOG_TAG, "handleDataSave: no valid JSON data");
		} else {
			String dataId = null;
			int saveRetryNo = 0;
			
			while (dataId == null && saveRetryNo < MAX_SAVE_RETRY) {
				dataId = selectDataId(handle);
				saveRetryNo++;
			}
			
			if (dataId == null) {
				Log.e(LOG_TAG, "handleDataSave: could not select data file");
			} else {
				Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, dataId);
				
				try {
					// Mode "wa" opens for writing in append mode, so successive saves for one
					// handle accumulate.
					OutputStream os = mContext.getContentResolver().openOutputStream(newUri, "wa");
					try {
						// A trailing comma separates entries: saving {"a":1} and then {"b":2}
						// leaves {"a":1},{"b":2}, in the stream.
						os.write((message + ",").getBytes("UTF-8"));
						os.flush();
					} finally {
						os.close();
					}
					Log.d(LOG_TAG, "handleDataSave: data successfully written");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.d(LOG_TAG, "handleDataSave: data could not be successfully written");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(LOG_TAG, "handleDataSave: data could not be successfully written");
				}
			}
		}
		
		
	}
	private String selectDataId(String handle) {
		Log.d(LOG_TAG, "selectDataId: handle " + handle);
		String dataId = null;
		
		if (handle != null && !handle.isEmpty()) {
			//first check the cache
			dataId = cacheDataId.get(handle);
			//check if cache needs cleaning
			Calendar crtTime = Calendar.getInstance();
			// Age counts from the last clear: 3600 s is 3,600,000 ms, so a cache started at 0 ms
			// is cleared by the first lookup at 3,600,000 ms or later, and the id read just above
			// is still used for this call.
			if (crtTime.getTimeInMillis() - cacheDataIdStartTime.getTimeInMillis() >= CACHE_MAX_AGE * 1000) {
				cacheDataId.clear();
				cacheDataIdStartTime = crtTime;
				Log.d(LOG_TAG, "selectDataId: cache cleared");
			}
			
			//if data id could not be taken from cache, take it from the DB
			if (dataId == null) {
				// Only non-null ids are cached, so a failed lookup is queried again next time.
				dataId = selectDataIdDB(handle);
				if (dataId != null) {
					cacheDataId.put(handle, dataId);
					Log.d(LOG_TAG, "selectDataId: cache updated");
				}
			}
		}
		
		return dataId;
	}
	
	private String selectDataIdDB(String handle) {
		Log.d(LOG_TAG, "selectDataIdDB: handle " + handle);
		String dataId = null;
		
		if (handle != null && !handle.isEmpty()) {
			final String[] projection = {"_id"};
			final String selection = "_mal_handle=?";
			final String[] selectionArgs = {handle};
			// Asks for the _id of rows whose _mal_handle equals the handle; only the first row is
			// used.
			Cursor cursor = mContext.getContentResolver().query(MALManagerStorageProvider.MALDATA_CONTENT_URI, projection, selection, selectionArgs, null);
			// The cursor is closed on both branches; a null cursor, no rows or a null first column
			// all give a null result.
			if (cursor == null || !cursor.moveToNext() || cursor.getColumnCount() < 1 || cursor.getString(0) == null) {
				if (cursor != null) {
					cursor.close();
				}
				Log.e(LOG_TAG, "selectDataIdDB: could not retrieve data id");
			} else {
				dataId = cursor.getString(0);
				cursor.close();
			}
		}
		return dataId;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

}
