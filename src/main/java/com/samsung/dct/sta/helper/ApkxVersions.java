/*
 * Resolves the installed package's version code once, when the class is first loaded, and exposes
 * it as MAIN, with PATCH fixed at 0.
 */
package com.samsung.dct.sta.helper;

import android.content.Context;

import com.samsung.dct.sta.LibraryAppBase;
import com.samsung.dct.sta.utils.Log;

public class ApkxVersions {
    private final static String LOG_TAG = "ApkxVersions";
    public static final int MAIN;
    public static final int PATCH = 0;

    static {
        Log.d(LOG_TAG, "ApkxVersions : " + getApplicationVersion());
        // LibraryAppBase's context must exist before this class is first touched; otherwise MAIN
        // stays -1 for the rest of the process.
        MAIN = getApplicationVersion();
    }

    private static int getApplicationVersion() {
        Context ctx = LibraryAppBase.getAppContext();
        // -1 survives when the context is null or the package lookup throws, because every
        // exception is caught below.
        int version = -1;
        try {
            String pkgName = ctx.getPackageName();
            version = ctx.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
