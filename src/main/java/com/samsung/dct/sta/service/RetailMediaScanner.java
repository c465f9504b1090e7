package com.samsung.dct.sta.service;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.samsung.dct.utils.Log;

import java.util.ArrayList;

public class RetailMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String LOG_TAG = "RetailMediaScanner";
	MediaScannerConnection mScannerConnection;
	ArrayList<String> mPaths = new ArrayList<String>();
	Object mLock = new Object();
	boolean mConnected;


	public RetailMediaScanner(Context context) {
		mScannerConnection = new MediaScannerConnection(context, this);
	}


	/**
	 * Call this always if you want to scan a new path
	 */
	public void scanPath(String path) {
		// mLock guards mPaths and mConnected between callers and the scanner's connection
		// callback.
		synchronized(mLock) {
			try {
				if (mConnected) {
					mScannerConnection.scanFile(path, null);
				}
				else {
					// Until the service connects, paths are queued and connect() is requested.
					mPaths.add(path);
					mScannerConnection.connect();
				}
			}
			catch (Throwable tr) {
				Log.e(LOG_TAG, "Scanner is not ready", tr);
				if (mConnected) {
					// The service went away; queue the path and bind again.
					mConnected = false;
					mPaths.add(path);
					try {
						mScannerConnection.disconnect();
						mScannerConnection.connect();
					}
					catch (Throwable t) {
						Log.e(LOG_TAG, "Scanner reconnect failed", t);
					}
				}
			}
		}
	}

	/**
	 * Called when the scanner service connects; scans the queued paths.
	 */
	@Override
	public void onMediaScannerConnected() {
		synchronized(mLock) {
			try {
				mConnected = true;

				// Queued paths are scanned in the order they were added, and the queue is then
				// cleared so none is scanned twice.
				if (!mPaths.isEmpty()) {
					for (String path : mPaths) {
						mScannerConnection.scanFile(path, null);
					}
					mPaths.clear();
				}
			}
			catch (Throwable tr) {
				Log.e(LOG_TAG, "Scanner is not ready2", tr);
			}
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Don't care
	}
}
