/*
 * Wraps package-manager queries and package-change monitoring. getInstance stores the first
 * caller's context and the binder interface of the "package" service in static fields, and those
 * fields stay for the process. getApplicationPackageStats turns the callback-based size query into
 * a blocking call by waiting on a PkgSizeObserver until its callback fires. MyPackageMonitor
 * exposes PackageMonitor hooks as empty methods for subclasses to override.
 */
package com.sec.analytics.data.collection.adapterlayer;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Binder;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.content.PackageMonitor;

public class PackageManagerAdapter {

	private static final String TAG = "PackageManagerAdapter";

	private static PackageManagerAdapter mInstance;
	private static Context mContext;
	private static IPackageManager mIPackageManager;

	/**
	 * Trims the name and returns null for null or whitespace-only input, so "  " yields null and "
	 * app " yields "app".
	 */
	private static String getValidStr(String str) {
		if (str != null) {
			try {
				String tmpStr = str.trim();
				if (tmpStr.length() > 0) {
					return tmpStr;// this string is not empty
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}
		return null;
	}

	public synchronized static PackageManagerAdapter getInstance(Context ctx) {
		if (mInstance == null) {
			mContext = ctx;
			mInstance = new PackageManagerAdapter();
			mIPackageManager = IPackageManager.Stub.asInterface(ServiceManager
					.getService("package"));
		}

		return mInstance;
	}

	private PackageManagerAdapter() {

	}

	public PackageStats getApplicationPackageStats(final String pkgName) {
		PackageStats pkgst = null;
		final String aPkgName = getValidStr(pkgName);
		if (aPkgName != null) {
			final PkgSizeObserver obs = new PkgSizeObserver();
			// The caller's binder identity is cleared for the query and restored in finally, even
			// if the call or the wait throws.
			long ident = Binder.clearCallingIdentity();
			try {
				mContext.getPackageManager().getPackageSizeInfo(aPkgName, obs);
				synchronized (obs) {
					// Looping on the finished flag covers a callback that arrives before wait
					// starts, as well as wakeups without a callback. An interrupt is swallowed and
					// waiting goes on.
					while (!obs.finished) {
						try {
							obs.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				Binder.restoreCallingIdentity(ident);
			}

			// Yields null when the name is blank or the callback reports failure.
			if (obs.result) {
				pkgst = obs.mPkgStats;
			}
		}
		return pkgst;
	}

	/**
	 * Its callback sets every field inside the observer's own lock before notifyAll, which pairs
	 * with the guarded wait in getApplicationPackageStats.
	 */
	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		PackageStats mPkgStats;
		boolean finished = false;
		boolean result = false;

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			synchronized (this) {
				finished = true;
				result = succeeded;
				mPkgStats = pStats;
				notifyAll();
			}
		}

	}

	public void initProcessStats() {

	}

	public long getProcessCpuUsage(int pid) {
		return 0;
	}

	/**
	 * API layer wrapper around PackageMonitor
	 */
	public static abstract class MyPackageMonitor extends PackageMonitor {
		public static final int PACKAGE_PERMANENT_CHANGE = 3;
		public static final int PACKAGE_TEMPORARY_CHANGE = 2;

		public void register(Context context) {
			register(context, null, true);
		}

		public void onPackageAdded(String packageName, int uid) {

		}

		public void onPackageRemoved(String packageName, int uid) {

		}

		public void onPackageUpdateFinished(String packageName, int uid) {

		}

		public void onSomePackagesChanged() {

		}

		public void unregister() {
			super.unregister();
		}

		/**
		 * Delegates to {@link PackageMonitor#isPackageDisappearing(String)}.
		 * 
		 * @param packageName
		 *            Name to check.
		 */
		public int isPackageDisappearing(String packageName) {
			return super.isPackageDisappearing(packageName);
		}

		/**
		 * Delegates to {@link PackageMonitor#isPackageModified(String)}.
		 * 
		 * @param packageName
		 *            Name to check.
		 */
		public boolean isPackageModified(String packageName) {
			return super.isPackageModified(packageName);
		}
	}

}
