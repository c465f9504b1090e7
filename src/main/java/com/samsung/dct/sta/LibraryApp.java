package com.samsung.dct.sta;

import com.samsung.dct.utils.AppSettings;

/**
 * The library's Application base: LibraryAppBase plus the settings that the app hands to the library.
 */
public class LibraryApp extends LibraryAppBase {

    private static AppSettings mSettings;

    public static AppSettings getSettings() {
        return mSettings;
    }

    public static void setSettings(AppSettings settings) {
        mSettings = settings;
    }
}
