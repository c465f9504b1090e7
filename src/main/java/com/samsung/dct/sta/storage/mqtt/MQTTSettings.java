/*
 * Hands out one process-wide settings store, backed either by the app database or by a plain
 * in-memory map, and keyed by lowercased enum names. A persistent flag picks the backing. Asking
 * with a different flag than last time closes and replaces the current store, so entries held only
 * in memory are lost on such a switch. Both getInstance overloads synchronize on the class.
 */
package com.samsung.dct.sta.storage.mqtt;

import android.content.Context;

import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.Preference;

public abstract class MQTTSettings {
    private static final String LOG_TAG = MQTTSettings.class.getSimpleName();
    private static MQTTSettings gMQTTSettings = null;
    private static boolean mPersistent = false;

    /**
     * Reads the flag from the app preferences on every call, so a change to that preference takes
     * effect at the next call.
     */
    public static synchronized MQTTSettings getInstance(Context context) {
        boolean persistent = Preference.getInstance(context).isPersistentMQTTSettings();
        Log.d(LOG_TAG, "getInstance: persistent=" + persistent);
        return getInstance(context, persistent);
    }

    public static synchronized MQTTSettings getInstance(Context context, boolean persistent) {
        Log.d(LOG_TAG, "getInstance: persistent=" + persistent + " mPersistent=" + mPersistent);
        // Builds a store on first use or when the flag changes. Repeated calls with the same flag
        // return the same object.
        if (gMQTTSettings == null || (mPersistent != persistent)) {
            if (gMQTTSettings != null) {
                gMQTTSettings.close();
                gMQTTSettings = null;
            }
            mPersistent = persistent;
            if (mPersistent) {
                gMQTTSettings = new SQLiteMQTTSettings(context);
                Log.d(LOG_TAG, "getInstance: creating persistent MQTTSettings");
            } else {
                gMQTTSettings = new MemoryMQTTSettings(context);
                Log.d(LOG_TAG, "getInstance: creating volatile MQTTSettings");
            }
        }
        Log.d(LOG_TAG, "getInstance: " + gMQTTSettings.toString());
        return gMQTTSettings;
    }

    public enum ITEM {
        BOOTSTRAP,
        ANALYTICS,
        A2_BOOTSTRAP,
        A2_ANALYTICS,
        A2_COMMAND_BOOTSTRAP,
        A2_COMMAND,
        A2_COMMANDDEFAULT
    }

    /**
     * The enum overloads map a constant to its lowercased name, so A2_COMMAND_BOOTSTRAP becomes
     * the key "a2_command_bootstrap".
     */
    public boolean setSetting(ITEM name, MQTTConfiguration value) {
        return setSetting(name.toString().toLowerCase(), value);
    }

    public boolean hasSetting(ITEM name) {
        return hasSetting(name.toString().toLowerCase());
    }

    public boolean clearSetting(ITEM name) {
        return clearSetting(name.toString().toLowerCase());
    }

    public MQTTConfiguration getSetting(ITEM name) {
        return getSetting(name.toString().toLowerCase());
    }

    public abstract boolean setSetting(String name, MQTTConfiguration value);
    public abstract boolean hasSetting(String name);
    public abstract boolean clearSetting(String name);
    public abstract MQTTConfiguration getSetting(String name);
    public abstract void close();
}
