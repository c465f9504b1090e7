/*
 * Stand-in for the enterprise service's kiosk mode (device vendor SDK): keeps what it is told.
 */
package android.app.enterprise.kioskmode;

import android.content.Context;

public class KioskMode {
    private static KioskMode sInstance;
    private boolean mMultiWindowAllowed = true;
    private int mRecentTasksWiped;

    public static synchronized KioskMode getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KioskMode();
        }
        return sInstance;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        mMultiWindowAllowed = allow;
        return true;
    }

    public boolean isMultiWindowModeAllowed() {
        return mMultiWindowAllowed;
    }

    public boolean wipeRecentTasks() {
        mRecentTasksWiped++;
        return true;
    }

    public int getRecentTasksWipedCount() {
        return mRecentTasksWiped;
    }
}
