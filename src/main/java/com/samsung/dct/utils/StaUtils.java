/*
 * Static helpers that manage this app's device-admin state through the enterprise policy service,
 * find the RetailMedia main and patch update files, report whether content is installed or needs
 * updating, and resolve the demo-loop, launcher and carrier directory names. Admin activation and
 * removal call EnterpriseDeviceManager methods by reflection and only log failures instead of
 * throwing. removeAdmin sets the reactivating-admin preference before removing, and activateAdmin
 * clears it. Update-file lookups check the fixed local paths first and fall back to the microSD
 * card directory. Name lookups prefer stored or app-settings values and fall back to built-in
 * defaults.
 */
package com.samsung.dct.utils;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.sta.ConsumerServiceClient;
import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.StaPath;
import com.samsung.dct.sta.helper.ApkxVersions;
import com.samsung.dct.sta.storage.RMDatabaseHelper;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Preference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class StaUtils {
	private static final String LOG_TAG = "StaUtils";
	
	private static final String DEFAULT_EASY_LAUNCHER_PACKAGE = "com.sec.android.app.easylauncher";
	private static final String DEFAULT_LAUNCHER_PACKAGE = "com.sec.android.app.launcher";
	private static final String DEFAULT_LAUNCHER_CLASS = "com.android.launcher2.Launcher";
	private static final String KEY_COMMON = "Common";
	/**
	 * Maps carrier names to content directory names; getCarrierDirectoryName sends any name not
	 * listed here to the value stored under the Common key.
	 */
	private static final Map<String, String> CARRIER_DIRECTORY_MAP = new HashMap<String, String>();
	private static final boolean DEFAULT_DELETE_NON_RETAIL_MEDIA = true;
	
	static {
		CARRIER_DIRECTORY_MAP.put("Common",			"Common");
		CARRIER_DIRECTORY_MAP.put("T-Mobile",		"TMO");
		CARRIER_DIRECTORY_MAP.put("Sprint",			"SPR");
		CARRIER_DIRECTORY_MAP.put("AT&T",			"ATT");
		CARRIER_DIRECTORY_MAP.put("Verizon",		"VZW");
		CARRIER_DIRECTORY_MAP.put("US Cellular",	"USC");
		CARRIER_DIRECTORY_MAP.put("MetroPCS",		"MPCS");
		CARRIER_DIRECTORY_MAP.put("Frys",			"FRYS");
		CARRIER_DIRECTORY_MAP.put("SECA_EN",		"SECA_EN");
		CARRIER_DIRECTORY_MAP.put("SECA_FR",		"SECA_FR");
	}
	
	/**
	 * Get Context instance to access other apk's resources
	 * @param ctxt
	 * @param pkgName
	 * @return Context Instance, or ctxt itself if the package context can not be created.
	 */
	public static Context getPackageContext(Context ctxt, String pkgName) {
		// CONTEXT_IGNORE_SECURITY is the flag used by this single-argument form; callers that need
		// other flags use the three-argument overload.
		final int defaultFlags = Context.CONTEXT_IGNORE_SECURITY;
		return getPackageContext(ctxt, pkgName, defaultFlags);
	}
	
	/**
	 * Get Context instance with flag to access other apk's resources
	 * @param ctxt
	 * @param pkgName
	 * @param flags
	 * @return Context Instance, or ctxt itself if the package context can not be created.
	 */
	public static Context getPackageContext(Context ctxt, String pkgName, int flags) {
		Log.i(LOG_TAG, "getPackageContext for " + pkgName);
		Context pkgContext = null;
		try {
			pkgContext = ctxt.createPackageContext(pkgName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "NameNotFoundException - " + e);
		}
		// Falling back to the caller's own context means this never returns null, but lookups
		// meant for a missing package then resolve against the caller's resources.
		if (pkgContext == null) {
			pkgContext = ctxt;
		}
		return pkgContext;
	}
	
	public static boolean hasLocalUpdateFile() {
		boolean res = false;
		File mainUpdateFile = new File(StaPath.LOCAL_UPDATE_FILE_PATH);
		File patchUpdateFile = new File(StaPath.LOCAL_UPDATE_PATCH_FILE_PATH);
		// The microSD card is searched only when neither local file exists, so true means at least
		// one of the four candidate files exists.
		if (!mainUpdateFile.exists() && !patchUpdateFile.exists()) {
			String extPath = FileUtils.getMicroSDCardDirectory();
			File mainUpdateFile1 = new File(extPath + File.separator + "RetailMedia.main");
			File patchUpdateFile1 = new File(extPath + File.separator + "RetailMedia.patch");
			res = (mainUpdateFile1.exists() || patchUpdateFile1.exists());
		} else {
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Returns absolute paths of the main and patch files that exist, main first. The two locations
	 * are never mixed, because the microSD card is searched only when the local paths have neither
	 * file. Returns null rather than an empty array when nothing is found, so callers must check
	 * for null.
	 */
	public static String[] getLocalUpdateFiles() {
		String [] res = null;
		
		List<String> files = new ArrayList<String>();
		File mainUpdateFile = new File(StaPath.LOCAL_UPDATE_FILE_PATH);
		File patchUpdateFile = new File(StaPath.LOCAL_UPDATE_PATCH_FILE_PATH);
		if (mainUpdateFile.exists()) {
			files.add(mainUpdateFile.getAbsolutePath());
		}
		if (patchUpdateFile.exists()) {
			files.add(patchUpdateFile.getAbsolutePath());
		}
		
		if (files.size() > 0) {
			res = files.toArray(new String[files.size()]);
		} else {
			String extPath = FileUtils.getMicroSDCardDirectory();
			File mainUpdateFile1 = new File(extPath + File.separator + "RetailMedia.main");
			File patchUpdateFile1 = new File(extPath + File.separator + "RetailMedia.patch");
			
			if (mainUpdateFile1.exists()) {
				files.add(mainUpdateFile1.getAbsolutePath());
			}
			if (patchUpdateFile1.exists()) {
				files.add(patchUpdateFile1.getAbsolutePath());
			}
			
			if (files.size() > 0) {
				res = files.toArray(new String[files.size()]);
			}
		}
		
		return res;
	}
	
	public static boolean isContentsInstalled(Context ctxt) {
		// The existence of install_info.xml under the private sta file directory is the only test
		// for installed contents.
		File installInfo = new File(ctxt.getFileStreamPath("sta"), "install_info.xml");
        return installInfo.exists();
	}
	
	public static boolean isContentsUpdated(Context ctxt) {
		SharedPreferences pref = ctxt.getSharedPreferences("content_info", Context.MODE_PRIVATE);
		// Reports an update when a local or microSD update file is waiting, when the recorded main
		// version differs from ApkxVersions.MAIN, or when any nonzero patch version was recorded.
		// With no saved preferences both reads default to 0.
		return (hasLocalUpdateFile() || (pref.getInt("apkxVersion", 0) != ApkxVersions.MAIN) || (pref.getInt("apkxPatchVersion", 0) != 0));
	}
	
	/**
	 * Unlike activateAdmin, this marks the admin removable even when it was already active or the
	 * reflective call failed, and it tells the caller nothing about the outcome.
	 */
	public static void forceActiveAdmin(Context ctxt) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt.getSystemService("enterprise_policy");
		ComponentName deviceAdmin = new ComponentName(ctxt.getApplicationContext(), EnterpriseDeviceAdminReceiver.class);
		if (!edm.isAdminActive(deviceAdmin)) {
			try {
				// Called by reflection, so a missing method or an exception inside it is only
				// logged, and execution still reaches setAdminRemovable below.
				Method m = EnterpriseDeviceManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class);
				m.invoke(edm, deviceAdmin, false);
			} catch (NoSuchMethodException e) {
				Log.e(LOG_TAG, "can not find method (setActiveAdmin", e);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "setActiveAdmin parameter is Invalid", e);
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "setActiveAdmin is Protected", e);
			} catch (InvocationTargetException e) {
				Log.e(LOG_TAG, "setActiveAdmin is not exist", e);
			}
		}
		edm.setAdminRemovable(true);
	}
	
	/**
	 * Clears the reactivation flag that removeAdmin sets, then activates the admin only if it is
	 * inactive. Returns true only when the reflective call completed during this call, so an admin
	 * that was already active yields false.
	 */
	public static boolean activateAdmin(Context ctxt) {
	    Preference preference = Preference.getInstance(ctxt);
	    preference.setCurrentlyReactivatingAdmin(false);
	    boolean activated = false;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt.getSystemService("enterprise_policy");
        ComponentName deviceAdmin = new ComponentName(ctxt.getApplicationContext(), EnterpriseDeviceAdminReceiver.class);
        if (!edm.isAdminActive(deviceAdmin)) {
            try {
                Method m = EnterpriseDeviceManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class);
                m.invoke(edm, deviceAdmin, false);
                // Removable is set only after the reflective activation returned without an
                // exception.
                edm.setAdminRemovable(true);
                activated = true;
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "can not find method (setActiveAdmin", e);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "setActiveAdmin parameter is Invalid", e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "setActiveAdmin is Protected", e);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "setActiveAdmin is not exist", e);
            }
        }
        return activated;
	}
	
	/**
	 * Remove admin's sharing uid
	 * 
	 * @param ctxt
	 */
	public static void removeAdminSharingUid(Context ctxt) {
		// remove other active admins sharing this app's uid
		Context appContext = ctxt.getApplicationContext();
		ComponentName deviceAdmin = new ComponentName(appContext, EnterpriseDeviceAdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> dpmActiveAdmins = dpm.getActiveAdmins();
		if (dpmActiveAdmins != null) {
			// Matching on uid finds admins from other packages that run under this app's uid; this
			// app's own receiver is excluded by the equals check below.
			int selfUid = getAdminUid(appContext);
			for (ComponentName cn: dpmActiveAdmins) {
				// getAdminInfo returns null when the receiver's admin metadata fails to parse, and
				// such admins are skipped. It throws IllegalArgumentException when the component
				// does not resolve, and that exception propagates out of this method.
				DeviceAdminInfo adminInfo = getAdminInfo(appContext, cn);
				if (adminInfo != null) {
					int uid = adminInfo.getActivityInfo().applicationInfo.uid;
					if (selfUid == uid && !cn.equals(deviceAdmin)) {
						// cn will be removed
						Log.d(LOG_TAG, String.format("%s will be removed", cn.flattenToString()));
						// Each matching admin is deactivated first, then its whole package is
						// uninstalled through the application policy.
						removeAdmin(appContext, cn);
						uninstallPackage(appContext, cn.getPackageName());
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the admin component as a broadcast receiver with metadata so DeviceAdminInfo can
	 * read its admin XML, using only the first match. Returns null on XML or IO parse errors and
	 * throws IllegalArgumentException when nothing resolves.
	 */
	private static DeviceAdminInfo getAdminInfo(
            Context appContext, ComponentName adminName)
                throws IllegalArgumentException {
        final PackageManager packageManager = appContext.getPackageManager();
        DeviceAdminInfo adminInfo = null;
        final Intent resolveIntent = new Intent();
        resolveIntent.setComponent(adminName);
        final List<ResolveInfo> resolved = packageManager.queryBroadcastReceivers(
                resolveIntent, PackageManager.GET_META_DATA);
        if (resolved != null && resolved.size() > 0) {
            try {
                adminInfo = new DeviceAdminInfo(appContext, resolved.get(0));
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }
        } else {
            throw new IllegalArgumentException("Unknown admin: " + adminName);
        }
        return adminInfo;
    }
	
	/**
	 * The reactivation flag is set before removal and stays set after a successful removal. It is
	 * reset to false only when the reflective removeActiveAdmin call fails, and activateAdmin also
	 * resets it.
	 */
	public static void removeAdmin(Context appContext, ComponentName component) {
		Preference preference = Preference.getInstance(appContext);
		preference.setCurrentlyReactivatingAdmin(true);
		
		boolean success = false;
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext.getSystemService("enterprise_policy");
		// The target package is made removable before the removal call is attempted.
		edm.setAdminRemovable(true, component.getPackageName());
		try {
			Method m = EnterpriseDeviceManager.class.getMethod("removeActiveAdmin", ComponentName.class);
			m.invoke(edm, component);
			success = true;
		} catch (NoSuchMethodException e) {
			Log.e(LOG_TAG, "can not find method (removeActiveAdmin", e);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "removeActiveAdmin parameter is Invalid", e);
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "removeActiveAdmin is Protected", e);
		} catch (InvocationTargetException e) {
			Log.e(LOG_TAG, "removeActiveAdmin is not exist", e);
		}
		
		if (!success) {
			preference.setCurrentlyReactivatingAdmin(false);
		}
	}
	
	/**
	 * True only when no local main file exists, the recorded main version equals
	 * ApkxVersions.MAIN, and either a local patch file exists or a nonzero patch version is
	 * recorded. Unlike hasLocalUpdateFile, this does not consult the microSD card. Example: the
	 * main version matches, there is no main file, and patch version 3 is recorded, so the result
	 * is true.
	 */
	public static boolean isContentsUpdatedPatchOnly(Context ctxt) {
		File mainUpdateFile = new File(StaPath.LOCAL_UPDATE_FILE_PATH);
		File patchUpdateFile = new File(StaPath.LOCAL_UPDATE_PATCH_FILE_PATH);
		SharedPreferences pref = ctxt.getSharedPreferences("content_info", Context.MODE_PRIVATE);
		return (!mainUpdateFile.exists() && (pref.getInt("apkxVersion", 0) == ApkxVersions.MAIN) && 
			(patchUpdateFile.exists() || (pref.getInt("apkxPatchVersion", 0) != 0)));
	}
	
	private static String getRetailDemoPackageName() {
		AppSettings appSettings = LibraryApp.getSettings();
		return (appSettings != null) ? appSettings.getDemoLoopPackageName() : null;
	}
	
	/**
	 * A stored demo_loop_pkg_name setting wins; otherwise the app-settings value is used. The
	 * result is null when both are absent.
	 */
	public static String getRetailDemoPackageName(Context ctxt) {
		String pkgName = RMSettings.getInstance(ctxt).getSetting("demo_loop_pkg_name");
		if (pkgName == null) {
			pkgName = getRetailDemoPackageName();
		}
		return pkgName;
	}
	
	/**
	 * Unknown names, including null, fall back to the Common entry; for example, a name missing
	 * from the map returns "Common".
	 */
	public static String getCarrierDirectoryName(String carrierName) {
		return (CARRIER_DIRECTORY_MAP.containsKey(carrierName)) ? 
				CARRIER_DIRECTORY_MAP.get(carrierName) : CARRIER_DIRECTORY_MAP.get(KEY_COMMON);
	}
	
	public static String getTopPackage(Context ctxt) {
		String packageName = "";
		
		ActivityManager am = (ActivityManager)ctxt.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task is requested. Returns an empty string, not null, when no task is
        // reported.
        List< ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(1);
        if (taskList != null && taskList.size() > 0) {
        	ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
        	packageName = runningTaskInfo.topActivity.getPackageName();
        }
        
        return packageName;
	}
	
	/**
	 * Returns -1 when this app's own package info cannot be read, and the stack trace is printed.
	 */
	public static int getAdminUid(Context appContext) {
		int adminUid = -1;
		
		ApplicationInfo appInfo;
		try {
			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
			adminUid = appInfo.uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return adminUid;
	}
	
	public static void uninstallPackage(Context ctxt, String packageName) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctxt.getSystemService("enterprise_policy");
        
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        try {
            // The result is only logged, and a SecurityException is logged rather than thrown, so
            // callers cannot tell whether the package was removed.
            boolean result = applicationPolicy.uninstallApplication(packageName, false);
            if (result) {
                Log.i(LOG_TAG, String.format("uninstall an application package(%s) is Success !!!", packageName));
            } else {
                Log.w(LOG_TAG, String.format("uninstall an application package(%s) is Failure !!!", packageName));
            }
        } catch(SecurityException e) {
            Log.w(LOG_TAG, "SecurityException: ", e);
        }
	}
	
	/**
	 * Wipes this app's local state in the order database, copy storage, cache, files and database
	 * directory. It then wipes recent tasks where the SDK allows it, and finally stops this app's
	 * own package.
	 */
	public static void ClearAppData(Context appContext) {
		// 1. clear retailmode.db
		RMDatabaseHelper.reset(appContext);
		
		// 2. clear copy_storage
		ConsumerServiceClient sic = ConsumerServiceClient.getInstance(appContext);
		FileUtils.cleanUpDirectory(StaPath.COPY_STORAGE_PATH);
		
		// 3. delete cache
		FileUtils.delete(appContext.getCacheDir().getAbsolutePath(), true);
		
		// 4. delete files
		FileUtils.delete(appContext.getFilesDir().getAbsolutePath(), true);
		
        // 5. reset DB using RMDatabaseHelper
        RMDatabaseHelper.reset(appContext);

        // 6. delete database files.
        FileUtils.delete(appContext.getDatabasePath("retailmode.db").getParent(), true);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext.getSystemService("enterprise_policy");
        EnterpriseDeviceManager.EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
        // Enterprise SDK versions 2, 2.1 and 2.2 skip the recent-task wipe; every other reported
        // version goes through KioskMode.
        if (version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
            Log.w(LOG_TAG, "this platform does not support wipeRecentTask");
        } else {
            KioskMode kioskModeService = KioskMode.getInstance(appContext);
            
            try {
                // clear recent tasks
                kioskModeService.wipeRecentTasks();
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "SecurityException: " + e);
            }
        }

        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        // Stopping this app's own package is the last step, after all data has been deleted.
        applicationPolicy.stopApp(appContext.getPackageName());
	}
	
	/**
	 * Same pattern as the easy-launcher and launcher-class lookups below: a non-null value from
	 * the app settings wins, otherwise the built-in default is returned, so the result is never
	 * null.
	 */
	public static String getLauncherPackageName(Context ctxt) {
		String pkgName = null;
        AppSettings appSettings = LibraryApp.getSettings();
        if (appSettings != null) {
            pkgName = appSettings.getLauncherPackageName();
            if (pkgName != null) {
                return pkgName;
            }
        }
		return DEFAULT_LAUNCHER_PACKAGE;
	}
	
	public static String getEasyLauncherPackageName(Context ctxt) {
		String pkgName = null;
        AppSettings appSettings = LibraryApp.getSettings();
        if (appSettings != null) {
            pkgName = appSettings.getEasyLauncherPackageName();
            if (pkgName != null) {
                return pkgName;
            }
        }
		return DEFAULT_EASY_LAUNCHER_PACKAGE;
	}
	
	public static String getLauncherClassName(Context ctxt) {
		String clsName = null;
        AppSettings appSettings = LibraryApp.getSettings();
        if (appSettings != null) {
            clsName = appSettings.getLauncherClassName();
            if (clsName != null) {
                return clsName;
            }
        }
		return DEFAULT_LAUNCHER_CLASS;
	}
	
	/**
	 * Demo reset counts as enabled when no app settings are loaded.
	 */
	public static boolean isDemoResetEnabled() {
		AppSettings appSettings = LibraryApp.getSettings();
        return (appSettings != null) ? appSettings.isDemoResetEnabled() : true;
	}
	
	/**
	 * Returns null when no running task is reported, unlike getTopPackage, which returns an empty
	 * string.
	 */
	public static ComponentName getTopActivity(Context ctxt) {
		ComponentName curActivity = null;
	    
	    ActivityManager am = (ActivityManager)ctxt.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    List< ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(1);
	    if (taskList != null && taskList.size() > 0) {
	    	ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
	    	curActivity = runningTaskInfo.topActivity;
	    }
	    
	    return curActivity;
	}
}
