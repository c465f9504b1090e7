package com.samsung.dct.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.samsung.dct.sta.IAdminNotification;

/**
 * Removes the given admin, waits until the device policy manager no longer reports it active, then
 * activates the admin again.
 */
public class AsyncAdminReActivationTask extends
		AsyncTask<ComponentName, String, Boolean> {

	private static final String LOG_TAG = "AsyncAdminReActivationTask";
	private static final long REMOVAL_TIMEOUT_MS = 10000L;

	private static AsyncAdminReActivationTask gAsyncAdminReActivationTask = null;
	private IAdminNotification adminCallback;
	private Context appContext;

	/**
	 * Lazily created without synchronization. An AsyncTask can be executed only once, so a new
	 * instance replaces one that has finished.
	 */
	public static AsyncAdminReActivationTask getInstance(Context ctxt) {
		if (gAsyncAdminReActivationTask == null || gAsyncAdminReActivationTask.getStatus() == Status.FINISHED) {
			gAsyncAdminReActivationTask = new AsyncAdminReActivationTask(
					ctxt.getApplicationContext());
		}
		return gAsyncAdminReActivationTask;
	}

	private AsyncAdminReActivationTask(Context ctxt) {
		appContext = ctxt.getApplicationContext();
		adminCallback = null;
	}

	public void setCallback(IAdminNotification callback) {
		adminCallback = callback;
	}

	@Override
	protected Boolean doInBackground(ComponentName... admin) {
		Boolean result = false;
		ComponentName cn = admin[0];

		Log.d(LOG_TAG,
				String.format("%s will be removed as admin", cn.flattenToString()));
		// remove the admin
		StaUtils.removeAdmin(appContext, cn);
		publishProgress("Initiated admin remove");
		
		final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

		// wait for removal to succeed
		try {
			// Polls every 500 ms for at most REMOVAL_TIMEOUT_MS. An admin that is still active
			// then makes activateAdmin report false, so the callback is told of the failure.
			long waited = 0;
			do {
				// acquire lock and wait before checking again
				synchronized (this) {
					wait(500L);
				}
				waited += 500L;
			} while (dpm.isAdminActive(cn) && waited < REMOVAL_TIMEOUT_MS);
			
			publishProgress(dpm.isAdminActive(cn) ? "Admin still active" : "Admin REMOVED");
			
			publishProgress("Issuing activate admin");
			result = StaUtils.activateAdmin(appContext);
			publishProgress("admin activated : "+ result.toString());
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.t(LOG_TAG, progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (adminCallback != null) {
			// The callback is told the result either way and then cleared, so it is called at most
			// once.
			adminCallback.onAdminActivation(result);
			adminCallback = null;
		}
	}
}
