package com.samsung.dct.sta.storage;

import android.content.Context;
import android.database.Cursor;

import com.samsung.dct.sta.LibraryAppBase;

/**
 * The app's key/value settings, kept in the "settings" table of retailmode.db through
 * RMDatabaseHelper. Values are stored as text; absent names read as null, 0 or false.
 */
public class RMSettings {

    private static final String CHANNEL = "channel";

    private static RMSettings mInstance = null;

    private final Context mContext;

    private RMSettings(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized RMSettings getInstance(Context context) {
        if (mInstance == null) mInstance = new RMSettings(context);
        return mInstance;
    }

    public static RMSettings getInstance() {
        return getInstance(LibraryAppBase.getAppContext());
    }

    private RMDatabaseHelper db() {
        return RMDatabaseHelper.getInstance(mContext);
    }

    public synchronized String getSetting(String name) {
        Cursor c = db().selectSettingsTable(name);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public boolean hasSetting(String name) {
        return getSetting(name) != null;
    }

    public int getSettingAsInteger(String name) {
        String value = getSetting(name);
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getSettingAsBoolean(String name) {
        return Boolean.parseBoolean(getSetting(name));
    }

    public synchronized boolean setSetting(String name, String value) {
        return db().insertOrUpdateSettingsTable(name, value);
    }

    public boolean setSetting(String name, boolean value) {
        return setSetting(name, String.valueOf(value));
    }

    public boolean setSetting(String name, int value) {
        return setSetting(name, String.valueOf(value));
    }

    public synchronized boolean clearSetting(String name) {
        return db().clearSettingsTable(name);
    }

    public boolean setChannelName(String channelName) {
        return setSetting(CHANNEL, channelName);
    }

    public static String getChannelName(Context context) {
        return getInstance(context).getSetting(CHANNEL);
    }
}
