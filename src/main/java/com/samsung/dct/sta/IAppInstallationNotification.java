package com.samsung.dct.sta;

/**
 * Told when the asset APKs have been installed (AsyncAppInstallationTask).
 */
public interface IAppInstallationNotification {
    void onAppInstallation(boolean dependentAppsInstalled);
}
