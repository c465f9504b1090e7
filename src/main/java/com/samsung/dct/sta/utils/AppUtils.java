/*
 * Static helpers for installed packages. getNonSystemPackages lists every installed application
 * and keeps the names that isSystemApp rejects. uninstallPackage removes a package through the
 * enterprise application policy.
 */
package com.samsung.dct.sta.utils;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUtils {

	private static final String LOG_TAG = "AppUtils";
	
	public static boolean isSystemApp(ApplicationInfo pInfo){
		Log.i(LOG_TAG, String.format("%s - flags(%x)", pInfo.packageName, pInfo.flags));
		// A package counts as system if either the system flag or the updated-system-app flag is
		// set, so a preinstalled app that was later updated is still left out of the non-system
		// set.
		return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}

	public static void uninstallPackage(Context ctxt, String packageName) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager)ctxt.getSystemService("enterprise_policy");
		ApplicationPolicy mMdmApplicationPolicy = edm.getApplicationPolicy();
		try {
			boolean result = mMdmApplicationPolicy.uninstallApplication(packageName, false);
			if(result){
				Log.i(LOG_TAG, String.format(" uninstall an application package(%s) is Success !!!", packageName));
			}else{
				Log.w(LOG_TAG, String.format(" uninstall an application package(%s) is Failure !!!", packageName));
			}
		} catch (SecurityException SE) {
			Log.w(LOG_TAG, "SecurityException: ", SE);
			throw SE;
		}
	}

	/**
	 * @param ctxt
	 * @return set of packages installed but not system packages
	 */
	public static Set<String> getNonSystemPackages(Context ctxt) {
		Set<String> installedApps = new HashSet<String>();
		final List<ApplicationInfo> apps = ctxt.getPackageManager().getInstalledApplications(0);
		for(ApplicationInfo pInfo : apps){
			if(!isSystemApp(pInfo)){
				installedApps.add(pInfo.packageName);
			}
		}

		return installedApps;
	}
}
