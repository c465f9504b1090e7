package com.samsung.dct.consumerretailagent.h;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * What a device does that Robolectric leaves out, for all tests and the start (robolectric.properties):
 * the platform's hidden setActiveAdmin call, the sync adapters of a device's Google account, and a
 * foreground task (the home screen) when a test sets none.
 */
public class DeviceShadows {

    @Implements(DevicePolicyManager.class)
    public static class DevicePolicy extends ShadowDevicePolicyManager {
        @Implementation
        protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
            setActiveAdmin(admin);
        }
    }

    @Implements(ContentResolver.class)
    public static class Sync extends ShadowContentResolver {
        @Implementation
        protected static SyncAdapterType[] getSyncAdapterTypes() {
            SyncAdapterType[] set = ShadowContentResolver.getSyncAdapterTypes();
            return set != null ? set : new SyncAdapterType[] {
                    new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true),
                    new SyncAdapterType(CalendarContract.AUTHORITY, "com.google", true, true)};
        }
    }

    @Implements(ActivityManager.class)
    public static class Tasks extends ShadowActivityManager {
        @Implementation
        @Override
        protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            List<ActivityManager.RunningTaskInfo> tasks = super.getRunningTasks(maxNum);
            if (!tasks.isEmpty()) {
                return tasks;
            }
            ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
            home.baseActivity = home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
            return Collections.singletonList(home);
        }
    }
}
