/*
 * Stand-in for the enterprise service's kiosk mode (device vendor SDK): accepts what it is told.
 */
package android.app.enterprise.kioskmode;

import android.content.Context;

public class KioskMode {
    private static KioskMode sInstance;

    public static synchronized KioskMode getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KioskMode();
        }
        return sInstance;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        return true;
    }

    public boolean wipeRecentTasks() {
        return true;
    }
}
