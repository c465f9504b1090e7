package com.sec.analytics.data.collection.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sec.analytics.data.collection.AsyncDataCollector;

import java.io.File;

/**
 * Reports each package added to the device while a listener is set.
 */
public class DownloadedApplicationInfoCollector implements AsyncDataCollector<Object> {
	private static final String TAG = "DownloadedApplicationInfoCollector";
	private static DownloadedApplicationInfoCollector mInstance;
	private final Context mContext;
	private OnChangeListener<Object> mOnChangeListener;

	public static class DownloadedApplicationInfo {
		private final String packageName;
		private final String version;
		private final long size;

		DownloadedApplicationInfo(String packageName, String version, long size) {
			this.packageName = packageName;
			this.version = version;
			this.size = size;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getVersion() {
			return version;
		}

		public long getSize() {
			return size;
		}

		@Override
		public String toString() {
			return "DownloadedApplicationInfo [packageName=" + packageName + ", version=" + version + ", size=" + size + "]";
		}
	}

	public static synchronized DownloadedApplicationInfoCollector getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadedApplicationInfoCollector(context.getApplicationContext());
		}
		return mInstance;
	}

	private DownloadedApplicationInfoCollector(Context context) {
		mContext = context;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
			OnChangeListener<Object> listener = mOnChangeListener;
			if (packageName == null || listener == null) {
				return;
			}
			try {
				PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
				long size = 0;
				if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
					size = new File(info.applicationInfo.sourceDir).length();
				}
				listener.onChange(new DownloadedApplicationInfo(packageName, info.versionName, size));
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Added package not found: " + packageName);
			}
		}
	};

	@Override
	public synchronized void setOnChangeListener(OnChangeListener<Object> listener) {
		if (listener != null && mOnChangeListener == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				mContext.registerReceiver(mReceiver, filter);
			}
		} else if (listener == null && mOnChangeListener != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		mOnChangeListener = listener;
	}
}
