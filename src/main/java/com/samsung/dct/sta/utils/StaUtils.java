/*
 * Reads the foreground task through ActivityManager.getRunningTasks(1) and reports its top
 * activity. When no task is returned, getTopPackage gives an empty string and getTopActivity gives
 * null.
 */
package com.samsung.dct.sta.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * The STA specific utilities
 */
public class StaUtils {

    public static String getTopPackage(Context ctxt) {
        ActivityManager am = (ActivityManager) ctxt.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);

        // Asks for at most one task, the most recent one; on newer Android versions this call may
        // only report the caller's own tasks.
        List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if ((taskInfo != null) && (taskInfo.size() > 0)) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String packageName = componentInfo.getPackageName();
            return packageName;
        }
        return "";
    }

    public static ComponentName getTopActivity(Context ctxt) {
        ActivityManager am = (ActivityManager) ctxt.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);

        List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if ((taskInfo != null) && (taskInfo.size() > 0)) {
            return taskInfo.get(0).topActivity;
        }
        return null;
    }

}
