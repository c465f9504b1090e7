/*
 * Resets installed apps to the package list saved by onBackup, using the enterprise
 * ApplicationPolicy service. onBackup records each non-system package except this app and blocks
 * its uninstallation. onRestore reads that list back and builds a keep set from fixed names, the
 * launchers, OBB-installed packages, Constants.PREVENT_WIPE_APPS and project settings. Each
 * package then has its data wiped, is uninstalled or is left alone. verifyProhibitedAppState runs
 * from initManager and again at the end of onRestore, keeping the listed apps uninstalled or
 * disabled. Any user app missing from the saved list counts as installed later, so onBackup must
 * have run before onRestore.
 */
package com.samsung.dct.sta.manager;

import android.app.ActivityManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.samsung.dct.sta.Constants;
import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.config.Config;
import com.samsung.dct.sta.model.InstallInfoByUser;
import com.samsung.dct.sta.model.InstallInfoFromObb;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.utils.AppSettings;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.StaUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resets apps to the baseline saved by onBackup. Baseline user apps outside the keep set have
 * their data wiped, user apps installed later may be uninstalled, and launcher apps outside every
 * list have their data wiped.
 */
public class AppRestoreManager implements RestoreManager {

	private final static String LOG_TAG = "AppRestoreManager";

	private static final String CSC_HOMEPAGE_ACTION = "android.intent.action.CSC_BROWSER_SET_HOMEPAGE";
	private static final String OMADM_HOMEPAGE_ACTION = "android.intent.action.OMADM_BROWSER_SET_HOMEPAGE";
	private static final String HOMEPAGE_EXTRA = "homepage";
	private static final String HOMEPAGE = "http://www.homepage.example";

	/**
	 * Looked up once in the constructor and left null if the lookup throws; that failure is only
	 * logged.
	 */
	private EnterpriseDeviceManager edm = null;
	private Context ctxt;

	public AppRestoreManager(Context ctxt) {
		this.ctxt = ctxt;
		try {
			this.edm = (EnterpriseDeviceManager) ctxt
					.getSystemService("enterprise_policy");
		} catch (Throwable e) {
			Log.e(LOG_TAG, "get EDM Failure.", e);
		}
	}

	@Override
	public void initManager() {
		verifyProhibitedAppState();
	}

	@Override
	public void onRestore() throws Exception {
		// Baseline of user packages that onBackup saved through
		// InstallInfoByUser.setInstalledApks.
		List<String> optimalAppList = InstallInfoByUser.getInstalledApks(ctxt);
		// Keep set, filled from several sources below; a HashSet collapses duplicates and keeps
		// contains checks cheap in the per-package loops.
		Set<String> preventWipeApps = new HashSet<String>();
		List<String> mustWipeApps = new ArrayList<String>();

		ApplicationPolicy ap = edm.getApplicationPolicy();
		PackageManager packageManager = ctxt.getPackageManager();

		String retailModePackageName = ctxt.getPackageName();
		String retailDemoPackageName = StaUtils.getRetailDemoPackageName(ctxt);
		preventWipeApps.add(retailModePackageName);
		preventWipeApps.add(retailDemoPackageName);
		preventWipeApps.add("android");
		preventWipeApps.add("com.android.nfc");
		preventWipeApps.add("com.sec.android.inputmethod");
		preventWipeApps.add("com.android.contacts");
		preventWipeApps.add("com.sec.knox.app.container");
		// Both launchers are kept, so their home-screen state survives the launcher-activity pass
		// at the end.
		preventWipeApps.add(StaUtils.getLauncherPackageName(ctxt));
		preventWipeApps.add(StaUtils.getEasyLauncherPackageName(ctxt));
		preventWipeApps.add("com.samsung.android.app.watchmanager");

		clearDownloadHistory();

		// Wiped unconditionally after the main loop, whether or not a package is a system app or
		// is in the keep set; the launcher pass skips these so they are not wiped twice.
		mustWipeApps.add("com.sec.android.app.clockpackage");
		mustWipeApps.add("com.sec.android.providers.downloads");
		mustWipeApps.add("com.brid.awesomenote");
		mustWipeApps.add("com.android.chrome");
		mustWipeApps.add("com.samsung.android.app.episodes");
		mustWipeApps.add("flipboard.app");
		mustWipeApps.add("com.infraware.polarisoffice5");
		mustWipeApps.add("com.sec.android.app.shealth");
		mustWipeApps.add("com.tripadvisor.tripadvisor");
		mustWipeApps.add("com.ipsec.vpnclient");
		mustWipeApps.add("com.dropbox.android");
		mustWipeApps.add("com.sec.android.app.sbrowser");
		mustWipeApps.add("com.android.browser");
		mustWipeApps.add("com.android.mms");

		ActivityManager activityManager = (ActivityManager) ctxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.importanceReasonCode != 2) {
				int importanceReasonCode = procInfo.importanceReasonCode;
			}
		}

		// Packages installed from the OBB content are part of the demo setup and join the keep
		// set.
		List<String> installedApp = InstallInfoFromObb.getInstalledApks(ctxt);
		for (String packageName : installedApp) {
			preventWipeApps.add(packageName);
		}

		for (int i = 0; i < Constants.PREVENT_WIPE_APPS.length; i++) {
			preventWipeApps.add(Constants.PREVENT_WIPE_APPS[i]);
		}

		AppSettings appSettings = LibraryApp.getSettings();
		if (appSettings != null) {
			// Project-specific keep entries from the app settings; a null settings object or a
			// null array adds nothing.
			String[] projAppList = appSettings.getPreventWipeApps();
			if (projAppList != null) {
				for (int i = 0; i < projAppList.length; i++) {
					preventWipeApps.add(projAppList[i]);
				}
			}
		}

		// Only user packages are decided here. Example: a baseline package that is not kept and is
		// not under com.android or com.google has its data wiped. A package missing from the
		// baseline is uninstalled when USE_DELETE_APKS is on and it is not kept.
		List<PackageInfo> packagelist = packageManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : packagelist) {
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// Baseline apps not in the keep set and not under the com.android or com.google
				// prefixes have their data wiped.
				if (optimalAppList.contains(packageInfo.packageName)) {
					if (preventWipeApps.contains(packageInfo.packageName))
						continue;
					if (packageInfo.packageName.startsWith("com.android"))
						continue;
					if (packageInfo.packageName.startsWith("com.google"))
						continue;

					Log.d(LOG_TAG,
							"++wipe application data : "
									+ packageInfo.packageName);
					ap.wipeApplicationData(packageInfo.packageName);
				} else {
					// The FLAG_SYSTEM test repeats the outer one, so here only USE_DELETE_APKS and
					// the keep set decide.
					if (Config.instance(ctxt).USE_DELETE_APKS
							&& (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
							&& !preventWipeApps.contains(packageInfo.packageName)) {
						deletePackage(packageInfo.packageName);
					}
				}
			}
		}

		for (String packageName : mustWipeApps) {
			Log.d(LOG_TAG, "wiping application data (must wipe) : "
					+ packageName);
			ap.wipeApplicationData(packageName);
		}

		// This pass has no FLAG_SYSTEM test, so system apps are covered too. Any launchable
		// package in none of the three lists has its data wiped, once for each launcher activity
		// it declares.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppslist = packageManager.queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo info : pkgAppslist) {
			Log.d(LOG_TAG, "Package Name" + info.activityInfo.packageName);
			if (!optimalAppList.contains(info.activityInfo.packageName)
					&& !mustWipeApps.contains(info.activityInfo.packageName)
					&& !preventWipeApps.contains(info.activityInfo.packageName)) {

				Log.d(LOG_TAG, "wiping application data  : "
						+ info.activityInfo.packageName);
				ap.wipeApplicationData(info.activityInfo.packageName);
			}
		}
		// The homepage broadcasts go out after the browser packages in mustWipeApps have been
		// wiped.
		setDefaultHomePage();

		// Prohibited apps are checked again after each restore, not only in initManager.
		verifyProhibitedAppState();
	}

	private void deleteSmemoContents() {
	}

	/**
	 * The same homepage extra goes out under two broadcast actions; HOMEPAGE is a non-null
	 * constant, so both always fire.
	 */
	private void setDefaultHomePage() {
		if (HOMEPAGE != null) {
			Intent homeCSCIntent = new Intent(CSC_HOMEPAGE_ACTION);
			homeCSCIntent.putExtra(HOMEPAGE_EXTRA, HOMEPAGE);
			ctxt.sendBroadcast(homeCSCIntent);

			Intent homeDMIntent = new Intent(OMADM_HOMEPAGE_ACTION);
			homeDMIntent.putExtra(HOMEPAGE_EXTRA, HOMEPAGE);
			ctxt.sendBroadcast(homeDMIntent);
		}
	}

	@Override
	public void onBackup() throws Exception {
		// Also blocks uninstallation of each recorded package, so the baseline apps stay on the
		// device until the next restore.
		List<String> installedlList = new ArrayList<String>();
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt
				.getSystemService("enterprise_policy");
		ApplicationPolicy appPolicy = edm.getApplicationPolicy();

		List<PackageInfo> packagelist = ctxt.getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : packagelist) {
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& !packageInfo.packageName.equals(ctxt.getPackageName())) {
				installedlList.add(packageInfo.packageName);
				appPolicy
						.setApplicationUninstallationDisabled(packageInfo.packageName);
			}
		}

		InstallInfoByUser.setInstalledApks(ctxt, installedlList);
	}

	@Override
	public void deinitManager() {

	}
	
	/**
	 * uninstallApplication returning false is only logged. A SecurityException is rethrown, which
	 * ends onRestore before the must-wipe and launcher passes.
	 */
	private void deletePackage(String packageName) throws Exception{
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt.getSystemService("enterprise_policy");
		ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
		try {
			boolean result = applicationPolicy.uninstallApplication(packageName, false);
			if(result) {
				Log.i(LOG_TAG, String.format(" uninstall an application package(%s) is Success !!!", packageName));
			}
			else {
				Log.w(LOG_TAG, String.format(" uninstall an application package(%s) is Failure !!!", packageName));
			}
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "SecurityException: ", e);
			throw e;
		}
	}

	/**
	 * Deletes download records except those whose notification package is com.android.vending,
	 * then empties the public Downloads folder except RetailMedia.main and RetailMedia.patch
	 * (matched ignoring case). Any exception is logged and swallowed so the restore continues.
	 */
	private void clearDownloadHistory() {
		try {
			ContentResolver cr = ctxt.getContentResolver();
			cr.delete(Uri.parse("content://downloads/all_downloads"),
					"notificationpackage != 'com.android.vending'", null);
			
			// listFiles returns null when the directory is missing or unreadable; that case is
			// handled just below.
			File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return !(filename.equalsIgnoreCase("RetailMedia.main") || filename
							.equalsIgnoreCase("RetailMedia.patch"));
				}
			});
			
			// in case of the not found
			if(files == null){
				Log.e(LOG_TAG, "can not found Download directory");
				return ;
			}

			// delete downloaded files
			for (File f : files) {
				if (f.isDirectory())
					FileUtils.deleteDirectory(f.getAbsolutePath());
				else
					f.delete();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "clearDownloadHistory is fail! - " + e);
		}
	}

        
	/**
	 * For each UNINSTALL_APPS entry, an absent app has installation blocked so it cannot return,
	 * and a present one is uninstalled or disabled when uninstalling returns false. Each
	 * DISABLE_APPS entry is disabled if it is still enabled.
	 */
	private void verifyProhibitedAppState() {
		Log.d(LOG_TAG, "verifyProhibitedAppState:  - ");

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt
				.getSystemService("enterprise_policy");
		ApplicationPolicy appPolicy = edm.getApplicationPolicy();

		for (String app : Constants.UNINSTALL_APPS) {
			if (!appPolicy.isApplicationInstalled(app)) {
				Log.d(LOG_TAG, "stillApplicationUninstalled:  - "
						+ app.toString());
				edm.getApplicationPolicy().setApplicationInstallationDisabled(
						app);
			} else {
				Log.d(LOG_TAG, "Application Need to Uninstall:  - "
						+ app.toString());
				boolean ret = appPolicy.uninstallApplication(app, false);
				if (!ret) {
					edm.getApplicationPolicy().setApplicationStateList(
							new String[] { app }, false);
				}
			}
		}

		for (String app : Constants.DISABLE_APPS) {
			if (!appPolicy.getApplicationStateEnabled(app)) {
				Log.d(LOG_TAG, "stillApplicationdisabled:  - "
						+ app.toString());
			} else {
				Log.d(LOG_TAG, "Application Need to disabled:  - "
						+ app.toString());
				edm.getApplicationPolicy().setApplicationStateList(
						new String[] { app }, false);
			}
		}
	}

}
