/*
 * Builds snapshots of installed packages: version, system flag and enabled setting, plus pid,
 * memory and CPU usage when a process runs the package. All instances share static state that init
 * sets up once from the first context: the package manager, an adapter that tracks process stats,
 * and a cached list of installed applications. A package monitor refreshes that list on install,
 * removal and update. getApplicationInfo checks that the package exists, builds an instance and
 * calls update, which reads package data and then fillRunningInfo; getInstalledApplications does
 * this for each cached entry while holding the class lock.
 */
package com.sec.analytics.data.collection.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import com.sec.analytics.data.collection.SyncDataCollector;
import com.sec.analytics.data.collection.adapterlayer.PackageManagerAdapter;
import com.sec.analytics.data.collection.serviceif.DataCollectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationInfo implements SyncDataCollector {
    private static final String TAG = "ApplicationInfo";

    /**
     * Replaced as a whole by updateAppInfoList and read by getAppInfo and
     * getInstalledApplications, each under the class lock.
     */
    private static List<android.content.pm.ApplicationInfo> mAppInfoList;

    private static PackageManager mPackageManager;
    private static PackageManagerAdapter mPackageManagerAdapter;
    private static DataCollectionManager mDataCollectionManager;
    private static Context mContext;
    private String packageName;
    private String version;
    private boolean systemApplication;
    /**
     * Enabled setting that PackageManager reports for the package, filled in by update.
     */
    private int state;
    private int pid;
    private boolean running;
    /**
     * Proportional set size in bytes, summed over every running process whose package list
     * includes this package.
     */
    private long memoryUsed;
    /**
     * Value the adapter reports for the last matching pid.
     */
    private long cpuUsed;

    /**
     * Refreshes the cached list on any add, remove or update; it is registered once, in init.
     */
    private static PackageManagerAdapter.MyPackageMonitor mPackageMonitor = new PackageManagerAdapter.MyPackageMonitor() {
        @Override
        public void onPackageAdded(String packageName, int uid) {
            updateAppInfoList();
        }

        @Override
        public void onPackageRemoved(String packageName, int uid) {
            updateAppInfoList();
        }

        @Override
        public void onPackageUpdateFinished(String packageName, int uid) {
            updateAppInfoList();
        }
    };

    /**
     * Linear search of the cached list; returns null when no entry has this package name.
     */
    private static final synchronized android.content.pm.ApplicationInfo getAppInfo(
            String packageName) {
        for (android.content.pm.ApplicationInfo appInfo : mAppInfoList) {
            if (appInfo.packageName.equals(packageName)) {
                return appInfo;
            }
        }
        return null;
    }

    /**
     * Asks ActivityManager for the memory info of one pid and converts total PSS from kilobytes to
     * bytes; e.g. 2048 KB gives 2097152.
     */
    private static final long getDebugMemoryInfo(int pid, ActivityManager am) {
        int[] myMempid = new int[] {
                pid
        };
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(myMempid);
        return memoryInfoArray[0].getTotalPss() * 1024L;
    }

    /**
     * Runs only while mContext is null, so setup happens once. The package manager is set before
     * the list is filled and before the monitor is registered, so monitor callbacks find it ready.
     */
    private static void init(Context context) {
        if (mContext == null) {
            mContext = context;
            mPackageManager = mContext.getPackageManager();
            mPackageManagerAdapter = PackageManagerAdapter.getInstance(mContext);
            mPackageManagerAdapter.initProcessStats();
            updateAppInfoList();

            mPackageMonitor.register(mContext);
            mDataCollectionManager = DataCollectionManager.getLogCollector(mContext);
        }
    }

    /**
     * True for preinstalled apps and for updated system apps; 1 and 128 are the values of these
     * two flags, so each test only checks whether that bit is set.
     */
    private static final boolean isSystemApplication(android.content.pm.ApplicationInfo appInfo) {
        return 1 == (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM)
                || 128 == (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
    }

    private static final synchronized void updateAppInfoList() {
        mAppInfoList = mPackageManager.getInstalledApplications(0);
    }

    /**
     * Returns null when the package manager does not know the name, otherwise a new instance
     * already filled by update.
     */
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        init(context);

        try {
            mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ApplicationInfo info = new ApplicationInfo(packageName);
        info.update();
        return info;
    }

    public static List<ApplicationInfo> getInstalledApplications(Context context) {
        init(context);
        // Holding the class lock keeps the list from being replaced mid-loop. update re-enters the
        // same lock through getAppInfo, which works because Java monitors are reentrant.
        synchronized (ApplicationInfo.class) {
            List<ApplicationInfo> appInfolist = new ArrayList<ApplicationInfo>(mAppInfoList.size());

            long total = 0;
            for (android.content.pm.ApplicationInfo ai : mAppInfoList) {
                long start = System.currentTimeMillis();
                // A null entry is added for any package the package manager no longer finds.
                appInfolist.add(getApplicationInfo(context, ai.packageName));
                long diff = System.currentTimeMillis() - start;
                total += diff;
            }
            Log.i(TAG, "Total Time : " + total);
            // Integer division of the elapsed milliseconds by the list size; e.g. 1000 ms over 40
            // apps logs 25.
            Log.i(TAG, "Average Time : " + total / mAppInfoList.size());

            return appInfolist;
        }
    }

    private ApplicationInfo(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Scans running processes for any whose package list contains this package. pid and CPU come
     * from the last match, while memory accumulates across all matches.
     */
    private final void fillRunningInfo() {
        long total = 0;
        if (packageName == null) {
            return;
        }

        try {
            ActivityManager activityManager = (ActivityManager) (mContext
                    .getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> runninAppinfList = activityManager
                    .getRunningAppProcesses();

            // getRunningAppProcesses may return null, so a null or empty list skips the scan and
            // leaves running as it was.
            if (runninAppinfList != null && runninAppinfList.size() > 0) {

                for (ActivityManager.RunningAppProcessInfo runningApplicationInfo : runninAppinfList) {
                    List<String> pkgList = Arrays.asList(runningApplicationInfo.pkgList);

                    if (pkgList.contains(packageName)) {
                        pid = runningApplicationInfo.pid;
                        running = true;

                        // a process shared by several packages is split evenly among them
                        total += getDebugMemoryInfo(runningApplicationInfo.pid,
                                activityManager)
                                / runningApplicationInfo.pkgList.length;

                        // Example: a 30 MB process shared by 3 packages and a 10 MB process of its
                        // own give 10 + 10 = 20 MB.
                        memoryUsed = total;
                        cpuUsed = mPackageManagerAdapter.getProcessCpuUsage(pid);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the memory or CPU lookups, is printed, and the
            // fields keep whatever was set before it.
            e.printStackTrace();
        }
    }

    /**
     * Compares every field, including the sampled memory and CPU figures, so two snapshots of one
     * package differ once its usage changes; hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ApplicationInfo))
            return false;
        ApplicationInfo other = (ApplicationInfo) obj;
        if (cpuUsed != other.cpuUsed)
            return false;
        if (memoryUsed != other.memoryUsed)
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        if (pid != other.pid)
            return false;
        if (running != other.running)
            return false;
        if (state != other.state)
            return false;
        if (systemApplication != other.systemApplication)
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    public long getCpuUsed() {
        return cpuUsed;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPid() {
        return pid;
    }

    public int getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (cpuUsed ^ (cpuUsed >>> 32));
        result = prime * result + (int) (memoryUsed ^ (memoryUsed >>> 32));
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        result = prime * result + pid;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (running ? 1231 : 1237);
        result = prime * result + state;
        result = prime * result + (systemApplication ? 1231 : 1237);
        result = prime * result + ((version != null) ? version.hashCode() : 0);
        return result;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSystemApplication() {
        return systemApplication;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApplicationInfo [packageName=")
                .append(packageName)
                .append(", version=")
                .append(version)
                .append(", systemApplication=")
                .append(systemApplication)
                .append(", state=")
                .append(state)
                .append(", pid=")
                .append(pid)
                .append(", running=")
                .append(running)
                .append(", memoryUsed=")
                .append(memoryUsed)
                .append(", cpuUsed=")
                .append(cpuUsed)
                .append("]");
        return builder.toString();
    }

    /**
     * Returns early, leaving every field unchanged, when the package is gone. Otherwise it
     * refreshes version, system flag and enabled setting, then the running info.
     */
    @Override
    public void update() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        android.content.pm.ApplicationInfo appInfo = getAppInfo(packageName);

        version = packageInfo.versionName;
        systemApplication = isSystemApplication(appInfo);
        state = mPackageManager.getApplicationEnabledSetting(packageName);

        fillRunningInfo();
    }

}
