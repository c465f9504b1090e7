/*
 * Compliance checks for a retail demo device, each a static boolean test that takes a Context.
 * Some read enterprise policy state: admin status, factory reset, power off, the Wi-Fi SSID
 * restriction and installed apps. Some read system settings through getSystemSettingInt. Others
 * compare app and media lists, stored as XML under the sta files folder or returned by
 * InstallInfoFromObb, with what the package manager and media store report. The two media checks
 * share mediaUriSet and compare by file name only. A missing or unreadable XML list makes its
 * check return true.
 */
package com.samsung.dct.sta.utils;

import android.app.ActivityManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.WifiPolicy;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.samsung.dct.sta.analytics.AnalyticsConstants;
import com.samsung.dct.sta.compliance.ComplianceConstants;
import com.samsung.dct.sta.helper.ApkxVersions;
import com.samsung.dct.sta.model.AppBackupInfo;
import com.samsung.dct.sta.model.InstallInfoFromObb;
import com.samsung.dct.sta.model.RetailInstalledInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ComplianceUtils {

    private static final String LOG_TAG = "ComplianceUtils";
    /**
     * Images, video and audio collections on external storage; both media checks query each of the
     * three and pool the file names into one list.
     */
    private static final Uri[] mediaUriSet = new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    };

    public static boolean isPasswordMatched(Context context) {
        return true;
    }

    public static boolean isExpansionDownloaded(Context context) {
        // Missing keys read as 0; the check passes only when the stored main version equals
        // ApkxVersions.MAIN and the patch version is 0.
        SharedPreferences pref = context.getSharedPreferences("content_info", 0);
        int apkxVersion = pref.getInt("apkxVersion", 0);
        int apkxPatchVersion = pref.getInt("apkxPatchVersion", 0);
        if (apkxVersion == ApkxVersions.MAIN && apkxPatchVersion == 0) {
            return true;
        }
        return false;
    }

    public static boolean isDeviceAdmin(Context context) {
        EnterpriseDeviceManager edm =
                (EnterpriseDeviceManager) context
                        .getSystemService("enterprise_policy");
        // The admin component is built from the class name in AnalyticsConstants; the result is
        // true only when that component is an active device admin.
        ComponentName mDeviceAdmin = new ComponentName(context,
                AnalyticsConstants.ADMIN_CLASSNAME);
        return edm.isAdminActive(mDeviceAdmin);
    }

    /**
     * TODO Get actual values from the respective XML files and compare
     *
     * This method checks for the maximum brightness level which can be set by
     * the user.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isMaxBrightness(Context context) {
        return true;
    }

    /**
     * TODO Get actual values from the respective XML files and compare
     *
     * This method checks if maximum volume is set for all available actions.
     *
     * @param context
     * @return Currently returns true
     */

    public static boolean isMaxVolume(Context context) {
        return true;
    }

    /**
     * This method checks if SmartStay is on.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isSmartStayOn(Context context) {
        return true;
    }

    /**
     * This method checks if SBeam is on.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isSBeamOn(Context context) {
        return true;
    }

    /**
     * This method checks if the Motion Engine feature is on.
     *
     * @param context
     * @return
     */
    public static boolean isMotionOn(Context context) {
        // getSystemSettingInt returns -1 for a missing setting, and -1 has every bit set, so a
        // missing setting does not change the AND below; only settings that are present can make
        // it false.
        int motionEngine = getSystemSettingInt(context, "motion_engine");
        int masterMotion = getSystemSettingInt(context, "master_motion");

        int surfaceMotionEngine = getSystemSettingInt(context,
                "surface_motion_engine");
        int airMotionEngine = getSystemSettingInt(context, "air_motion_engine");

        // The four values are combined with a bitwise AND: with all of them set to 1 the result is
        // 1 and the method returns true, while any single 0 makes the result 0 and the method
        // returns false.
        if ((motionEngine & masterMotion & surfaceMotionEngine & airMotionEngine) != 0)
            return true;

        return false;
    }

    /**
     * This method checks if all the motions/gestures features are on.
     *
     * @param context
     * @return
     */
    public static boolean isGesturesOn(Context context) {
        int zooming = getSystemSettingInt(context, "motion_zooming");
        int panBrowser = getSystemSettingInt(context, "motion_pan_to_browse_image");
        int pickUp = getSystemSettingInt(context, "motion_pick_up");
        int pickUpCallOut = getSystemSettingInt(context, "motion_pick_up_to_call_out");
        int overturn = getSystemSettingInt(context, "motion_overturn");

        int palmSwipe = getSystemSettingInt(context, "surface_palm_swipe");
        int palmTouch = getSystemSettingInt(context, "surface_palm_touch");

        int airGlance = getSystemSettingInt(context, "air_motion_glance_view");
        int motionScroll = getSystemSettingInt(context, "air_motion_scroll");
        int motionItemMove = getSystemSettingInt(context, "air_motion_item_move");
        int motionCall = getSystemSettingInt(context, "air_motion_call_accept");
        int airTurn = getSystemSettingInt(context, "air_motion_turn");

        // The twelve lookups above always run; only the logging of their values depends on
        // Log.canLog(4).
        if (Log.canLog(4)) {
            Log.d(LOG_TAG, "zooming : " + zooming);
            Log.d(LOG_TAG, "panBrowser : " + panBrowser);
            Log.d(LOG_TAG, "pickUp : " + pickUp);
            Log.d(LOG_TAG, "pickUpCallOut : " + pickUpCallOut);
            Log.d(LOG_TAG, "overturn : " + overturn);

            Log.d(LOG_TAG, "palmSwipe : " + palmSwipe);
            Log.d(LOG_TAG, "palmTouch : " + palmTouch);

            Log.d(LOG_TAG, "airGlance : " + airGlance);
            Log.d(LOG_TAG, "motionScroll : " + motionScroll);
            Log.d(LOG_TAG, "motionItemMove : " + motionItemMove);
            Log.d(LOG_TAG, "motionCall : " + motionCall);
            Log.d(LOG_TAG, "airTurn : " + airTurn);

        }

        // The same bitwise AND as isMotionOn, over twelve settings: any one stored as 0 gives
        // false, and a missing setting, read as -1, never does.
        if ((zooming & panBrowser & pickUp & pickUpCallOut & overturn & palmSwipe & palmTouch
                & airGlance & motionScroll & motionItemMove & motionCall & airTurn) != 0)
            return true;

        return false;
    }

    /**
     * TODO Get actual values from the respective XML files and compare
     *
     * This method checks for the automatic sync for account.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isSyncOn(Context context) {

        return true;
    }

    /**
     * TODO Get actual values from the respective XML files and compare
     *
     * This method checks if NFC is on.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isNFCOn(Context context) {
        return true;
    }

    /**
     * This method checks if the factory reset option is disabled for the user.
     *
     * @param context
     * @return
     */
    public static boolean isFactoryResetDisabled(Context context) {
        EnterpriseDeviceManager edm =
                (EnterpriseDeviceManager) context
                        .getSystemService("enterprise_policy");

        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();

        // The restriction policy reports whether reset is allowed, so the result is its negation:
        // true means the user cannot factory reset.
        return !restrictionPolicy.isFactoryResetAllowed();
    }

    /**
     * This method checks if the power off option is disabled for the user.
     *
     * @param context
     * @return
     */
    public static boolean isPowerOffDisabled(Context context) {
        EnterpriseDeviceManager edm =
                (EnterpriseDeviceManager) context
                        .getSystemService("enterprise_policy");

        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();

        return !restrictionPolicy.isPowerOffAllowed();
    }

    /**
     * TODO Get actual values from the respective XML files and compare
     *
     * This method checks if the screen lock option is disabled for the device.
     *
     * @param context
     * @return Currently returns true
     */
    public static boolean isScreenLockDisabled(Context context) {
        return true;
    }

    /**
     * This method checks if WiFi Ssid Lock is applied on the handset. If
     * a non-empty ssid file exists, check whether the ssid restriction is active on the device.
     *
     * @param context
     * @return
     */
    public static boolean isWifiRestrictionsOn(Context context) {
        boolean isWifiSsidRestrictionAllowed = true;
        Log.d(LOG_TAG, "isWifiRestrictionsOn");
        // Only a non-empty sta/ssid entry in the app's files folder makes the method ask the Wi-Fi
        // policy; when that entry is absent or empty the result stays true.
        File rolloutFolder = new File(context.getFilesDir().getAbsolutePath()+File.separator+"sta"+File.separator+"ssid");
        if(rolloutFolder.exists() && rolloutFolder.length() > 0) {
            EnterpriseDeviceManager edm =
                    (EnterpriseDeviceManager) context
                            .getSystemService("enterprise_policy");

            WifiPolicy wifiPolicy = edm.getWifiPolicy();
            isWifiSsidRestrictionAllowed = wifiPolicy.isWifiSsidRestrictionActive();
        }
        return isWifiSsidRestrictionAllowed;
    }


    /**
     * This method is to check demo app is running or not.
     * @param context
     * @return
     */
    public static boolean isDemoLoopRunning(Context context){
        // Returns false when no app parameters or no demo package name are set, so a device
        // without them never counts as running the demo.
        if(ComplianceConstants.APP_PARAMS == null){
            return false;
        }
        String demoPkgName = ComplianceConstants.APP_PARAMS.getDemoPkgName();

        if(demoPkgName == null){
            return false;
        }else{
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Takes the single most recent running task and compares the package of its top
            // activity with the demo package name, so the demo counts as running only while it is
            // in the foreground.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

            if (foregroundTaskPackageName.equals(demoPkgName)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isProximityNotCovered(Context context) {
        return true;
    }

    public static boolean isDemoAppsAdded(Context context) {

        Log.d(LOG_TAG, "isDemoAppsAdded");

        Serializer serializer = new Persister();
        // Both XML checks read from the sta entry in the app's private file storage.
        File installInfoFile = new File(context.getFileStreamPath("sta"), "install_info.xml");
        RetailInstalledInfo installInfo;

        // A missing or unparsable install_info.xml throws here, and the method then returns true.
        try {
            installInfo = serializer.read(RetailInstalledInfo.class, installInfoFile);
        } catch (Exception e) {
            Log.e(LOG_TAG, "installInfo read Failed !!");
            return true;
        }

        List<String> installedApps = null;
        AppBackupInfo apkInfo = installInfo.getInstalledApk();
        if (null != apkInfo) {
            installedApps = apkInfo.getAppications();
        }

        if (null != installedApps) {
            EnterpriseDeviceManager edm =
                    (EnterpriseDeviceManager) context
                            .getSystemService("enterprise_policy");
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();

            // Each recorded app must be installed according to the application policy; the first
            // missing one returns false, and an empty list returns true.
            for (String app : installedApps) {
                Log.d(LOG_TAG, "app : " + app);
                boolean installed = appPolicy.isApplicationInstalled(app);
                if (!installed) {
                    return false;
                }
            }

            return true;
        } else {
            // With no recorded app list the method still falls through to return true.
            Log.e(LOG_TAG, "No installed apps found");
        }

        return true;
    }

    public static boolean isNonDemoAppsRemoved(Context context) {

        Log.d(LOG_TAG, "isNonDemoAppsRemoved");

        File appListFile = new File(context.getFileStreamPath("sta"), "optimal_app.xml");
        List<String> optimalAppList = null;

        // Without optimal_app.xml there is no allowed list to compare against, and the check
        // returns true.
        if (appListFile.exists()) {

            Serializer serializer = new Persister();
            AppBackupInfo backupInfo;

            try {
                backupInfo = serializer.read(AppBackupInfo.class, appListFile);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            optimalAppList = backupInfo.getAppications();

            // This agent's own first install time is the baseline: a package outside the optimal
            // list counts as added only if it was first installed later. For example, with a
            // baseline of 1000 ms, an unlisted package installed at 1500 returns false, while one
            // installed at 800 is ignored.
            long startTime = getInstallTime(context.getApplicationContext().getPackageName(), context );


            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);

            for (PackageInfo app : packages) {

                // getInstallTime returns 0 for a package it can't find, and 0 never passes the
                // later-than test below.
                long installTime = getInstallTime(app.packageName, context);

                Log.d(LOG_TAG,  "installTime : " + installTime);
                Log.d(LOG_TAG,  "startTime : " + startTime);

                if (!optimalAppList.contains(app.packageName)) {
                    if (installTime >  startTime) {
                        // non demo app added
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean isDemoContentAdded(Context context) {
        Log.d(LOG_TAG, "isDemoContentAdded");

        List<String> mediaFiles = new ArrayList<String>();

        ContentResolver cr = context.getContentResolver();
        // The DATA column holds a full path, and only the part after the last slash is kept, so
        // /sdcard/Demo/a.jpg is stored as a.jpg and matches by name from any folder. A null cursor
        // skips that collection.
        for (Uri uri : mediaUriSet) {
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String mediaFile = cursor.getString(colIdx);
                    String fName = mediaFile.substring(mediaFile.lastIndexOf("/")+1, mediaFile.length());
                    mediaFiles.add(fName);
                    Log.d(LOG_TAG, "media file:" + fName);
                }

                cursor.close();
            }
        }

        // Every retail content file, cut to its base name, must be among the media names, and the
        // first one absent returns false; a null list skips its check.
        List<String> retailFileList = InstallInfoFromObb.getInstalledContents(context);
        List<String> mp4List = InstallInfoFromObb.getInstalledMp4(context);

        if (null != retailFileList) {
            for (String file : retailFileList) {
                Log.d(LOG_TAG, "file:" + file);
                String fName = file.substring(file.lastIndexOf("/")+1, file.length());

                boolean found = mediaFiles.contains(fName);
                if(!found){
                    Log.d(LOG_TAG, "file not found :"+file);
                    return false;
                }
            }
        }

        if (null != mp4List) {
            for (String file : mp4List) {
                Log.d(LOG_TAG, "file:" + file);

                // MP4 entries are matched as given, without being cut to a base name, so they
                // match only when they already hold a bare file name.
                boolean found = mediaFiles.contains(file);
                if(!found){
                    Log.d(LOG_TAG, "file not found :"+file);
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isNonDemoContentRemoved(Context context) {
        Log.d(LOG_TAG, "isNonDemoContentRemoved");

        String model = DeviceUtils.getDeviceModel();
        // Two specific device models skip this check and always pass.
        if(model.equals("GT-I9505X") || model.equals("SM-N9005")){
            return true;
        }

        List<String> mediaFiles = new ArrayList<String>();

        ContentResolver cr = context.getContentResolver();
        for (Uri uri : mediaUriSet) {
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String mediaFile = cursor.getString(colIdx);
                    String fName = mediaFile.substring(mediaFile.lastIndexOf("/")+1, mediaFile.length());
                    mediaFiles.add(fName);
                }

                cursor.close();
            }
        }

        List<String> retailFileList = InstallInfoFromObb.getInstalledContents(context);
        List<String> mp4List = InstallInfoFromObb.getInstalledMp4(context);

        if (Log.canLog(4)) {
            Log.d(LOG_TAG, "Installed content");
            for (String file : mediaFiles) {
                Log.d(LOG_TAG, file);
            }

            Log.d(LOG_TAG, "Retail content");
            if (null != retailFileList) {
                for (String file : retailFileList) {
                    Log.d(LOG_TAG, file);
                }
            }

            if (null != mp4List) {
                for (String file : mp4List) {
                    Log.d(LOG_TAG, file);
                }
            }
        }

        // List.remove drops only the first matching entry, so a name present twice in the media
        // store, for example in two collections, leaves one copy behind and makes the result
        // false.
        if (null != retailFileList) {
            for (String file : retailFileList) {
                String fName = file.substring(file.lastIndexOf("/")+1, file.length());
                mediaFiles.remove(fName);
            }
        }

        if (null != mp4List) {
            for (String file : mp4List) {
                mediaFiles.remove(file);
            }
        }

        /* remove default ringtones */
        mediaFiles.remove("hangout_ringtone.m4a");
        mediaFiles.remove("hangout_dingtone.m4a");

        if (Log.canLog(4)) {
            Log.d(LOG_TAG, "Installed content after filtering");
            for (String file : mediaFiles) {
                Log.d(LOG_TAG, file);
            }

        }

        // Any name left after removing retail content, MP4 files and the two ringtones is counted
        // as non-demo content and returns false; an empty media store returns true.
        if (mediaFiles.size() > 0) {
            return false;
        }

        return true;
    }

    public static boolean isDemoShortcutsAdded() {
        return true;
    }

    public static boolean isNonDemoShortcutsRemoved() {
        return true;
    }

    public static int getSystemSettingInt(Context ctx, String sysSetting) {
        // Returns -1 when the setting is absent, because Settings.System.getInt throws
        // SettingNotFoundException in that case and the exception is caught, so callers always get
        // a value.
        int setting = -1;

        try {
            setting = (int) Settings.System
                    .getInt(ctx.getContentResolver(), sysSetting);
        } catch (Settings.SettingNotFoundException e) {
            // missing setting: keep -1
        }

        return setting;
    }

    public static long getSystemSettingLong(Context ctx, String sysSetting) {
        // Works like getSystemSettingInt but for long values, again returning -1 for a missing
        // setting.
        long setting = -1;

        try {
            setting = (long) Settings.System
                    .getLong(ctx.getContentResolver(), sysSetting);
        } catch (Settings.SettingNotFoundException e) {
            // missing setting: keep -1
        }

        return setting;
    }

    private static long getInstallTime(String pkgName, Context context){

        PackageManager pm = context.getPackageManager();
        // Stays 0 when the package isn't found; otherwise it is the package's firstInstallTime in
        // milliseconds since the epoch.
        long installTime = 0;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return installTime;
    }
}
