/*
 * Stand-in for the enterprise service's device inventory (device vendor SDK): answers from the platform.
 */
package android.app.enterprise;

import android.os.Build;

import java.io.File;

public class DeviceInventory {

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public boolean isDeviceRooted() {
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }
}
