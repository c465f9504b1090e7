/*
 * Installs or updates app packages from an asset directory in the background and records the
 * outcome. onPreExecute clears the dependent-apps-installed preference, and doInBackground runs
 * the installation once per instance. onPostExecute writes the result back to that preference and
 * notifies the callback taken from the parameters. getInstance hands out a shared instance and
 * creates a new one once the previous one has finished.
 */
package com.samsung.dct.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.dct.sta.IAppInstallationNotification;
import com.samsung.dct.sta.utils.ExtInstallationUtils;
import com.samsung.dct.sta.utils.InstallationUtils;
import com.samsung.dct.sta.utils.Preference;

import java.util.ArrayList;
import java.util.List;

public class AsyncAppInstallationTask extends
		AsyncTask<AsyncAppInstallationTask.AsyncAppInstallationTaskParams, String, Boolean> {

	/**
	 * Only the first element of the params array is read; apkName chooses between installing one
	 * named package and all packages in assetDir.
	 */
	public static class AsyncAppInstallationTaskParams {
		public IAppInstallationNotification callback;
		public String assetDir;
		public String tempDir;
		public String apkName;
	}

	private static final String LOG_TAG = "AsyncAppInstallationTask";

	private IAppInstallationNotification appInstallationCallback;
	private Context appContext;
	private static AsyncAppInstallationTask gAsyncAppInstallationTask = null;
	private static final Object mCreateSync = new Object();

	/**
	 * Guarded by mRunSync: after the first run, later calls return the stored mResult without
	 * installing again or taking a new callback.
	 */
	private boolean mRanOnce = false;
	private boolean mResult = false;
	private final Object mRunSync = new Object();

	private AsyncAppInstallationTask(Context ctxt) {
		appContext = ctxt.getApplicationContext();
		appInstallationCallback = null;
	}

	/**
	 * Creation is synchronized so concurrent callers share one instance. Being an AsyncTask, that
	 * instance can be executed only once, so a new one replaces one that has finished.
	 */
	public static AsyncAppInstallationTask getInstance(Context ctxt) {
		synchronized (mCreateSync) {
			if (gAsyncAppInstallationTask == null || gAsyncAppInstallationTask.getStatus() == Status.FINISHED) {
				gAsyncAppInstallationTask = new AsyncAppInstallationTask(
						ctxt.getApplicationContext());
			}
			return gAsyncAppInstallationTask;
		}
	}

	@Override
	protected void onPreExecute() {
		Preference pref = Preference.getInstance(appContext);
		pref.setDependentAppsInstalled(false);
	}

	@Override
	protected Boolean doInBackground(AsyncAppInstallationTaskParams... params) {
		Boolean result = false;

		synchronized (mRunSync) {
			if (mRanOnce) {
				Log.e(LOG_TAG, "Already run once");
				return mResult;
			}
			
			Log.e(LOG_TAG, "Running once");
			mRanOnce = true;

			appInstallationCallback = params[0].callback;
			mResult = doInBackgroundHelper(params[0].assetDir, params[0].tempDir, params[0].apkName);
			result = mResult;
		}

		return result;
	}
	
	/**
	 * A non-null apkName is installed alone and succeeds when a package name comes back. A null
	 * apkName installs every asset package and succeeds only if checkInstalledPackages accepts the
	 * returned list. Installed names are saved through ExtInstallationUtils before the result is
	 * set, and a null from the installer leaves the result false.
	 */
	protected Boolean doInBackgroundHelper(final String assetDir, final String tmpDir, final String apkName) {
		Boolean result = false;

		if (apkName != null) {
			final String installedAssetPackage = InstallationUtils.installOrUpdateAssetPackage(appContext, apkName, assetDir, tmpDir);
			if (installedAssetPackage != null) {
				List<String> installedAssetPackages = new ArrayList<String>();
				installedAssetPackages.add(installedAssetPackage);
				ExtInstallationUtils.setInstalledAssetPackagesList(appContext, installedAssetPackages);
				result = true;
			}
		} else {
			final List<String> installedAssetPackages = InstallationUtils.installOrUpdateAssetPackages(appContext, assetDir, tmpDir);
			if (installedAssetPackages != null) {
				ExtInstallationUtils.setInstalledAssetPackagesList(appContext, installedAssetPackages);
				result = InstallationUtils.checkInstalledPackages(installedAssetPackages);
			}
		}
		
		return result;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		Preference pref = Preference.getInstance(appContext);
		pref.setDependentAppsInstalled(result);

		if (appInstallationCallback != null) {
			appInstallationCallback.onAppInstallation(result);
			// Cleared after use so the callback is called at most once per instance.
			appInstallationCallback = null;
		}
	}
}
