package com.samsung.dct.consumerretailagent.h;

import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.utils.AppSettings;

/**
 * The Application class for this app. It hands the demo loop package, publisher key and salt to the library.
 */
public class MainApp extends LibraryApp {

    private static final String LOG_TAG = "MainApp";

    public MainApp() {
        super();
        Log.d(LOG_TAG, "Constructor");

        // Perform application specific settings
        setLibrarySettings();
    }

    private void setLibrarySettings() {
        AppSettings appSettings = new AppSettings();

        appSettings.setDemoLoopPackageName(Constants.DEMO_LOOP_PKG_NAME);
        appSettings.setBase64PublisherKey(Constants.BASE64_PUBLIC_KEY);
        appSettings.setSalt(Constants.SALT);

        // Takes library settings into account
        LibraryApp.setSettings(appSettings);
    }

}
