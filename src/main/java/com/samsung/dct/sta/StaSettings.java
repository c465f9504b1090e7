package com.samsung.dct.sta;

/**
 * Name and key strings; changing a value stops matching anything stored under the old one.
 */
public class StaSettings {
    /*
     * Global values
     */
    /** content info */
    public static final String CONTENT_INFO_PREFERENCE_NAME = "content_info";

    /** Whether the app is side-loaded. */
    public static final String IS_SIDELOADED = "isSideLoaded";
 
    /** Installed apkx version. */
    public static final String INSTALLED_APKX_VERSION = "apkxVersion";
    
    /** Installed apkx patch version. */
    public static final String INSTALLED_APKX_PATCH_VERSION = "apkxPatchVersion";
}
