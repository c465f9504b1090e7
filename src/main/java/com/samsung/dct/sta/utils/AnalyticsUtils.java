package com.samsung.dct.sta.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Analytics specific utilities
 */
public class AnalyticsUtils {

    /**
     * True for an app the user has just installed: not a system app, and never updated since its
     * first install.
     */
    public static boolean isUserDownloadedApp(Context ctx, String packageName) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            return !system && info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
