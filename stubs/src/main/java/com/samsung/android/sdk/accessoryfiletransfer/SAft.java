// Stand-in for the Samsung Accessory file transfer SDK (com.samsung.android.sdk.accessoryfiletransfer),
// which is not on Maven Central: initialize fails unless the accessory framework package is
// installed on the device.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {

    private static final String FRAMEWORK_PACKAGE = "com.samsung.accessory";

    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo(FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException(FRAMEWORK_PACKAGE + " is not installed",
                    SsdkUnsupportedException.LIBRARY_NOT_INSTALLED);
        }
    }
}
