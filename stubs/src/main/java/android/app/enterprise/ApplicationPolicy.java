/*
 * Stand-in for the enterprise service's application policy (device vendor SDK). Keeps the packages it was
 * told to install, uninstall, disable, wipe or stop, and the block lists; installed state is also asked of
 * the platform's package manager.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {

    private final Context mContext;
    private final Set<String> mInstalled = new LinkedHashSet<String>();
    private final Set<String> mUninstalled = new LinkedHashSet<String>();
    private final Set<String> mUninstallDisabled = new LinkedHashSet<String>();
    private final Set<String> mDisabled = new LinkedHashSet<String>();
    private final Set<String> mForceStopBlackList = new LinkedHashSet<String>();
    private final List<String> mWidgetBlackList = new ArrayList<String>();
    private final List<String> mWiped = new ArrayList<String>();
    private final List<NetworkStats> mNetworkStats = new ArrayList<NetworkStats>();

    ApplicationPolicy(Context context) {
        mContext = context;
    }

    public boolean isApplicationInstalled(String packageName) {
        if (mInstalled.contains(packageName)) {
            return true;
        }
        if (mUninstalled.contains(packageName)) {
            return false;
        }
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installs an APK file: the package named in it, or the file name when it cannot be read. */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return false;
        }
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        String name = info != null ? info.packageName : apk.getName();
        mUninstalled.remove(name);
        mInstalled.add(name);
        return true;
    }

    public boolean updateApplication(String apkPath) {
        return installApplication(apkPath, false);
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        if (mUninstallDisabled.contains(packageName) || !isApplicationInstalled(packageName)) {
            return false;
        }
        mInstalled.remove(packageName);
        mUninstalled.add(packageName);
        return true;
    }

    public void setApplicationInstallationDisabled(String packageName) {
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        mUninstallDisabled.add(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        mUninstallDisabled.remove(packageName);
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return !mUninstallDisabled.contains(packageName);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !mDisabled.contains(packageName);
    }

    public String[] setApplicationStateList(String[] packages, boolean enable) {
        for (String p : packages) {
            if (enable) {
                mDisabled.remove(p);
            } else {
                mDisabled.add(p);
            }
        }
        return packages;
    }

    public boolean wipeApplicationData(String packageName) {
        mWiped.add(packageName);
        return true;
    }

    /** Packages whose data was wiped, in order. */
    public List<String> getWipedApplications() {
        return mWiped;
    }

    public boolean stopApp(String packageName) {
        return true;
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return mForceStopBlackList.addAll(packages) || !packages.isEmpty();
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return mForceStopBlackList.removeAll(packages);
    }

    public List<String> getPackagesFromWidgetBlackList() {
        return new ArrayList<String>(mWidgetBlackList);
    }

    public boolean addPackagesToWidgetBlackList(List<String> packages) {
        for (String p : packages) {
            if (!mWidgetBlackList.contains(p)) {
                mWidgetBlackList.add(p);
            }
        }
        return true;
    }

    /** Per-uid traffic as the device counts it; empty until traffic is recorded. */
    public List<NetworkStats> getApplicationNetworkStats() {
        return mNetworkStats;
    }
}
