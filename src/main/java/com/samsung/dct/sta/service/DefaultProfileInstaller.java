/*
 * Applies the default retail configuration, but only while the app's device admin receiver is
 * active, and logs how long that took. install does the work on the caller's thread. InstallTask
 * does the same work on an AsyncTask background thread and passes the boolean result on.
 */
package com.samsung.dct.sta.service;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.RetailModePolicyUtil;

public class DefaultProfileInstaller {
	private static final String LOG_TAG = "DefaultProfileInstaller";

	public static boolean install(Context context) {
		return installDefaultProfile(context);
	}
	
	private static boolean installDefaultProfile(Context context) {
		DevicePolicyManager mDevPolicyMgr = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName receiver = new ComponentName(context, EnterpriseDeviceAdminReceiver.class);
		
		// Returns false without installing anything when admin rights are not active.
		if(!mDevPolicyMgr.isAdminActive(receiver)) {
			Log.d(LOG_TAG, "device admin deactivated");
			return false;
		}
		
		// elapsedRealtime is monotonic, so changes to the wall clock do not distort the measured
		// time.
		long t0 = SystemClock.elapsedRealtime();
		
		// Install the default retail profile
        RetailModePolicyUtil.initializeRetailConfig(context.getApplicationContext());
		
        long t1 = SystemClock.elapsedRealtime() - t0;
        Log.d(LOG_TAG, "profile install time : " + t1);
        
        return true;
	}
	
	public static class InstallTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			// execute must be given at least one Context, and only the first is used.
			Context context = params[0];
			boolean ret = DefaultProfileInstaller.installDefaultProfile(context);
			return ret;
		}
	}

}
