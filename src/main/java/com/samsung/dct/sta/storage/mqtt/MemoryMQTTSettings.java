/*
 * Keeps settings in a HashMap for the life of the object, so nothing survives a new instance or a
 * process restart. The context argument is ignored.
 */
package com.samsung.dct.sta.storage.mqtt;

import android.content.Context;

import java.util.HashMap;

public class MemoryMQTTSettings extends MQTTSettings {
    private HashMap<String, MQTTConfiguration> database = new HashMap<String, MQTTConfiguration>();

    MemoryMQTTSettings(Context context) {}

    @Override
    public boolean setSetting(String name, MQTTConfiguration value) {
        // Stores the caller's object itself, so later setter calls on that object change what
        // getSetting returns. A null value is kept, but hasSetting reports it as absent.
        database.put(name, value);
        return true;
    }

    @Override
    public boolean hasSetting(String name) {
        return database.containsKey(name) && (database.get(name) != null);
    }

    @Override
    public boolean clearSetting(String name) {
        database.remove(name);
        return true;
    }

    @Override
    public MQTTConfiguration getSetting(String name) {
        return database.get(name);
    }

    @Override
    public void close() {}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MemoryMQTTSettings [");
        String prefix = "";
        // HashMap iteration order applies, so entries print in no fixed order.
        for (String key : database.keySet()) {
            sb.append(prefix).append(key).append("=").append(database.get(key));
            prefix = ", ";
        }
        sb.append("]");
        return sb.toString();
    }
}
