// Stand-in for the Google Play APK-expansion downloader library's DownloaderClientMarshaller,
// which is not on Maven Central: only the call the app makes.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * A download is required while the main expansion file of this version
     * (main.&lt;versionCode&gt;.&lt;package&gt;.obb in Android/obb/&lt;package&gt; of the shared
     * storage) is absent; the service is then started with the given intent's extras.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent intent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File obbDir = new File(Environment.getExternalStorageDirectory(),
                "Android" + File.separator + "obb" + File.separator + context.getPackageName());
        File main = new File(obbDir,
                "main." + pi.versionCode + "." + context.getPackageName() + ".obb");
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent start = new Intent(context, serviceClass);
        if (intent != null && intent.getExtras() != null) {
            start.putExtras(intent.getExtras());
        }
        context.startService(start);
        return DOWNLOAD_REQUIRED;
    }
}
