/*
 * Singleton that switches collection of log type 1 on and off, handing the caller's file
 * descriptor to a DataCollectionManager obtained with the first context given to getLogCollector.
 */
package com.sec.analytics.data.collection.application;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.sec.analytics.data.collection.LogDataCollector;
import com.sec.analytics.data.collection.serviceif.DataCollectionManager;

public class ApplicationLogCollector implements LogDataCollector {

	private static ApplicationLogCollector mInstance;
	private static Context mContext;

	private static DataCollectionManager mDataCollectionManager;

	/**
	 * Synchronized so only one instance is made; the manager is created along with it, so start
	 * and stop need this method to have run first.
	 */
	public static synchronized ApplicationLogCollector getLogCollector(
			Context context) {
		if (mInstance == null) {
			mContext = context;
			mInstance = new ApplicationLogCollector();
			mDataCollectionManager = DataCollectionManager
					.getLogCollector(mContext);
		}

		return mInstance;
	}

	private ApplicationLogCollector() {
	}

	@Override
	public void startLogCollection(ParcelFileDescriptor pfd) {
		// log type 1: application error log
		mDataCollectionManager.enableLogCollection(1, pfd);
	}

	@Override
	public void stopLogCollection(ParcelFileDescriptor pfd) {
		// Uses the same log type as startLogCollection.
		mDataCollectionManager.disableLogCollection(1, pfd);
	}
}
