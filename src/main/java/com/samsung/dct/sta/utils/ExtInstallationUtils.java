/*
 * Tears the app down on a managed device and keeps the comma-joined list of dependent asset
 * packages that the teardown removes. shutdownApp runs the steps in a fixed order: it reads the
 * stored package list, uninstalls those packages, deletes local data, wipes recent tasks where the
 * enterprise SDK allows it, opens the system uninstall screen for itself, and finally stops itself
 * through the application policy. forceSelfRemoval separately deletes this app's row from the
 * enterprise admin table, matched by the uid that getPackageUid resolves. The package list is
 * stored in RMSettings through the flatten and unflatten helpers.
 */
package com.samsung.dct.sta.utils;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.samsung.dct.sta.storage.RMDatabaseHelper;
import com.samsung.dct.sta.storage.RMSettings;

import java.util.ArrayList;
import java.util.List;

public class ExtInstallationUtils extends InstallationUtils {

    private static final String LOG_TAG = ExtInstallationUtils.class.getSimpleName();

    

    /**
     * Delimiter shared by flattenPackageList and unflattenPackageList; both must use the same
     * value for a stored list to read back intact.
     */
    private static final String PACKAGE_LIST_SEPARTOR = ",";

    

    public static void shutdownApp(Context appContext) {
        Log.d(LOG_TAG, "shutdownApp:");
        //uninstall dependent app
        List<String> installedPackages = getInstalledAssetPackagesList(appContext);
        // The stored list is cleared only when the uninstall call reports full success, so after a
        // partial failure the list stays in settings, while local data below is wiped either way.
        if (uninstallPackages(appContext, installedPackages)) {
            clearedInstalledAssetPackagesList(appContext);
            Log.d(LOG_TAG, "Successfully uninstalled all dependent apks");
        } else {
            Log.d(LOG_TAG, "Not able to successfully uninstall all dependent apks");
        }
        //clear all local data
        cleanupAllData(appContext);
        // The SDK version read here decides in cleanupTasks whether recent tasks can be wiped at
        // all.
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext.getSystemService("enterprise_policy");
        
        EnterpriseDeviceManager.EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
        //Cleanup tasks
        cleanupTasks(edm, version, appContext);

        //Uninstall Retail Mode
        requestSelfUninstall(appContext);

        //Stop the application
        edm.getApplicationPolicy().stopApp(appContext.getPackageName());
    }
    
    /**
     * Resets the database helper first, then deletes the parent directory of retailmode.db, which
     * is the app's databases directory, along with the cache and files directories.
     */
    private static void cleanupAllData(Context appContext) {
        Log.d(LOG_TAG, "cleanupData:");
        //Clear database
        RMDatabaseHelper.reset(appContext);
        //Delete stored data
        NewFileUtils.deleteRecursive(appContext.getDatabasePath("retailmode.db").getParent());
        NewFileUtils.deleteRecursive(appContext.getCacheDir());
        NewFileUtils.deleteRecursive(appContext.getFilesDir());
        
    }
    
    private  static void cleanupTasks(EnterpriseDeviceManager edm, EnterpriseDeviceManager.EnterpriseSdkVersion version, Context appContext) {
        Log.d(LOG_TAG, "cleanupTasks:");
        // SDK versions 2, 2.1 and 2.2 only log a warning; every other version, including newer
        // ones, goes through KioskMode.
        if(version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 || version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 || version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
            Log.w(LOG_TAG, "this platform does not support wipeRecentTask");        
        } else {
            KioskMode kioskModeService = KioskMode.getInstance(appContext);

            // A SecurityException is logged and not rethrown, so shutdownApp continues to the
            // self-uninstall step.
            try {
                kioskModeService.wipeRecentTasks();
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "SecurityException: " + e);
            }    
        }
    }


    private static void requestSelfUninstall(Context appContext) {
        Log.d(LOG_TAG, "requestSelfUninstall:");
        // ACTION_DELETE with a package: URI asks the system to show the uninstall screen for this
        // app. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        Uri packageURI = Uri.parse("package:"+appContext.getPackageName()); 
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        appContext.startActivity(uninstallIntent);
    }
    
    /**
     * Does nothing if checkDataBase reports no database. If the uid lookup fails, -1 is passed as
     * the adminUid to match.
     */
    public static void forceSelfRemoval(Context appContext) {
        //Delete Admin data from Enterprise DB
        EnterpriseDBAdapter dbAdapter = EnterpriseDBAdapter.getDBAdapterInstance(appContext);
        boolean isExist = dbAdapter.checkDataBase();
        if (isExist) {
            dbAdapter.openDataBase();
            String whereClause = "adminUid=?";
            String[] whereArgs = new String[] {String.valueOf(getAdminUid(appContext))};
            int ret = dbAdapter.deleteRecordInDB("ADMIN_INFO", whereClause, whereArgs);
            Log.i(LOG_TAG, ret + " rows deleted from admin table");
            dbAdapter.close();
        }
    }
    
    /**
     * Stores the list as one comma-joined string, for example [a.b, c.d] becomes "a.b,c.d", and
     * returns whether the settings write succeeded.
     */
    public static boolean setInstalledAssetPackagesList(Context context, List<String> installedAssetPackages) {
        String installedAssetPackagesList = flattenPackageList(installedAssetPackages);
        boolean isSet = RMSettings.getInstance(context).setSetting("installed_asset_packages", installedAssetPackagesList);
        Log.d(LOG_TAG, "Installed asset packages list set" + isSet);
        return isSet;
    }
    
    public static boolean clearedInstalledAssetPackagesList(Context context) {
        boolean isCleared = RMSettings.getInstance(context).clearSetting("installed_asset_packages");
        Log.d(LOG_TAG, "Installed asset packages list cleared" + isCleared);
        return isCleared;
    }
    
    
    /**
     * A missing setting comes back as an empty list, not null.
     */
    public synchronized static List<String> getInstalledAssetPackagesList(Context context) {
        String installedAssetPackagesList =  RMSettings.getInstance(context).getSetting("installed_asset_packages");
        List<String> installedAssetPackages = unflattenPackageList(installedAssetPackagesList);
        Log.d(LOG_TAG, "Got installed asset packages list");
        return installedAssetPackages;
    }
    
    private static String flattenPackageList(List<String>  listElements) {
        StringBuilder list = new StringBuilder("");
        // The prefix starts empty and becomes the separator after the first element, so no leading
        // or trailing comma is written. A null or empty list gives "".
        String prefix = "";
        if (listElements != null) {
            for (String element : listElements) {
                list.append(prefix + element);
                prefix = PACKAGE_LIST_SEPARTOR;
            }
        }
        return list.toString();
    }
    
    
    
    private static List<String> unflattenPackageList(String list) {
        List<String>  listElements = new ArrayList<String>();

        if (list != null) {
            // String.split keeps a lone empty piece. "" therefore yields [""], so an empty stored
            // string reads back as one empty package name, while "a,b" yields [a, b].
            String[] tmpListElements = list.split(PACKAGE_LIST_SEPARTOR);
            for (String elem : tmpListElements) {
                listElements.add(elem);
            }

            return listElements;
        } else {
            return listElements ;
        }
    }
    
    /**
     * Uses this app's own package, so the result is -1 when the lookup fails.
     */
    public static int getAdminUid(Context appContext){
        int packageUid =  getPackageUid(appContext,appContext.getPackageName());
        return packageUid;
    }
    
    
    //Package Manager Commands
    public static int getPackageUid(Context appContext,String packageName)
    {
        // Stays -1 when PackageManager cannot find the package; callers get that value rather than
        // an exception.
        int packageUid = -1;
        PackageManager pm = appContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            packageUid = info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG,"NameNotFoundException",e);
        }
        return packageUid;
    }


}
