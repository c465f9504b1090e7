/*
 * Turns application-error broadcasts into ApplicationErrorInfo events for a single registered
 * listener. getInstance creates one process-wide instance and keeps the first Context it is given.
 * setOnChangeListener uses that context to register the receiver for the APP_ERROR action when
 * given a listener, and to unregister it when given null. Each received intent carries a
 * service-side error record, which is reduced to a package name and one error type before being
 * passed to the listener.
 */
package com.sec.analytics.data.collection.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;

import com.sec.analytics.data.collection.AsyncDataCollector;

public class ApplicationErrorInfoCollector implements
		AsyncDataCollector<ApplicationErrorInfoCollector.ApplicationErrorInfo> {

	private static final String TAG = "ApplicationErrorInfoCollector";

	public static class ApplicationErrorInfo {

		/**
		 * Error type codes; errorType stays 0 when the broadcast record sets none of its crash or
		 * ANR flags.
		 */
		public final static int ERROR_TYPE_JAVA_CRASH = 1;

		public final static int ERROR_TYPE_NATIVE_CRASH = 2;

		public final static int ERROR_TYPE_ANR = 3;


		private String packageName;
		private int errorType;

		private ApplicationErrorInfo(String packageName) {
			this.packageName = packageName;
		}

		/**
		 * Two infos are equal when both error type and package name match, with two null names
		 * counted as equal; hashCode mixes the same two fields.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ApplicationErrorInfo))
				return false;
			ApplicationErrorInfo other = (ApplicationErrorInfo) obj;
			if (errorType != other.errorType)
				return false;
			if (packageName == null) {
				if (other.packageName != null)
					return false;
			} else if (!packageName.equals(other.packageName))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + errorType;
			result = prime * result
					+ ((packageName == null) ? 0 : packageName.hashCode());
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ApplicationErrorInfo [packageName=")
					.append(packageName).append(", errorType=")
					.append(errorType).append("]");
			return builder.toString();
		}

	};

	private static ApplicationErrorInfoCollector mInstance;

	/**
	 * Static and set only on the first getInstance call, so a later call with another context
	 * keeps the first one, and every register and unregister goes through it.
	 */
	private static Context mContext;

	private OnChangeListener<ApplicationErrorInfo> mOnChangeListener;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ApplicationErrorInfoCollector getInstance(
			Context context) {
		if (mInstance == null) {
			mContext = context;

			mInstance = new ApplicationErrorInfoCollector();
		}
		return mInstance;
	}

	private ApplicationErrorInfoCollector() {
	}

	/**
	 * One receiver object is used for every register and unregister call, so unregistering by this
	 * reference matches the earlier registration.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onApplicationError(intent);
		}
	};

	private void onApplicationError(Intent intent) {
		Parcelable extra = intent
				.getParcelableExtra("com.sec.analytics.intent.extra.APP_ERROR_INFO");
		// instanceof is also false for null, so a missing extra and one of the wrong type both end
		// here without notifying anyone.
		if (!(extra instanceof com.sec.analytics.data.collection.serviceif.ApplicationErrorInfo)) {
			Log.e(TAG, "Missing or unexpected application error info.");
			return;
		}
		com.sec.analytics.data.collection.serviceif.ApplicationErrorInfo psErrorInfo =
				(com.sec.analytics.data.collection.serviceif.ApplicationErrorInfo) extra;
		String packageName = psErrorInfo.getPackageName();

		ApplicationErrorInfo errorInfo = new ApplicationErrorInfo(packageName);
		// The order decides between several set flags: Java crash wins over native crash, which
		// wins over ANR; e.g. javaCrash 0, nativeCrash 2, anr 1 gives ERROR_TYPE_NATIVE_CRASH.
		if (psErrorInfo.getJavaCrash() != 0) {
			errorInfo.errorType = ApplicationErrorInfo.ERROR_TYPE_JAVA_CRASH;
		} else if (psErrorInfo.getNativeCrash() != 0) {
			errorInfo.errorType = ApplicationErrorInfo.ERROR_TYPE_NATIVE_CRASH;
		} else if (psErrorInfo.getAnr() != 0) {
			errorInfo.errorType = ApplicationErrorInfo.ERROR_TYPE_ANR;
		}

		if (mOnChangeListener != null) {
			mOnChangeListener.onChange(errorInfo);
		} else {
			// A broadcast that arrives after the listener was cleared stops further delivery by
			// unregistering the receiver here.
			Log.e(TAG, "Should not receive callback when listener not registered.");
			mContext.unregisterReceiver(mReceiver);
		}

	}

	@Override
	public void setOnChangeListener(
			OnChangeListener<ApplicationErrorInfo> listener) {
		mOnChangeListener = listener;
		// A non-null listener replaces the previous one and registers the receiver for the
		// APP_ERROR action.
		if (listener != null) {
			IntentFilter filter = new IntentFilter(
					"com.sec.analytics.intent.action.APP_ERROR");
			mContext.registerReceiver(mReceiver, filter);
		} else {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is caught, so a second null call only logs a warning.
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Receiver was not registered.");
			}
		}
	}
}
