/*
 * Stores each named configuration as a row through the shared RMDatabaseHelper and turns the
 * helper's cursor back into an MQTTConfiguration on read. Every method returns false or null when
 * the helper is missing. The read and clear paths also turn any exception into that result.
 * Cursors are closed in finally blocks on both success and failure.
 */
package com.samsung.dct.sta.storage.mqtt;

import android.content.Context;
import android.database.Cursor;

import com.samsung.dct.sta.storage.RMDatabaseHelper;

public class SQLiteMQTTSettings extends MQTTSettings {
    private final Context mContext;
    private RMDatabaseHelper mDBHelper = null;

    SQLiteMQTTSettings(Context context) {
        // Keeps the application context, not the caller's one, so this long-lived store does not
        // hold on to an activity.
        mContext = context.getApplicationContext();
        mDBHelper = RMDatabaseHelper.getInstance(mContext.getApplicationContext());
    }

    @Override
    public boolean setSetting(String name, MQTTConfiguration value) {
        // The value must be non-null. Its ten fields are passed in MQTTConfiguration order, and no
        // exception is caught here.
        if (mDBHelper == null)
            return false;
        else
            return mDBHelper.insertOrUpdateMQTTSettingsTable(
                    name,
                    value.getServer(), value.getPort(), value.getUsername(), value.getPassword(),
                    value.getEncryption(), value.getTopic(), value.getQos(),
                    value.getEncoding(), value.getDeflated(), value.getGranularity());
    }

    @Override
    public boolean hasSetting(String name) {
        boolean retVal = false;
        Cursor cursor = null;
        if (mDBHelper == null) return retVal;
        try {
            cursor = mDBHelper.selectMQTTSettingsTable(name);
            // A row counts as present even if every column in it is null. In that case getSetting
            // returns a configuration of nulls rather than null.
            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                retVal = true;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return retVal;
    }

    @Override
    public boolean clearSetting(String name) {
        boolean retVal = false;
        if (mDBHelper == null)
            return retVal;
        else {
            try {
                retVal = mDBHelper.clearMQTTSettingsTable(name);
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    @Override
    public MQTTConfiguration getSetting(String name) {
        MQTTConfiguration retVal = null;
        Cursor cursor = null;
        if (mDBHelper == null)
            return retVal;
        // Any exception leaves the result null, since the configuration is built only after every
        // column has been read.
        try {
            cursor = mDBHelper.selectMQTTSettingsTable(name);

            String server = null;
            Integer port = null;
            String username = null;
            String password = null;
            Integer encryption = null;
            String topic = null;
            Integer qos = null;
            String encoding = null;
            Integer deflated = null;
            String granularity = null;

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                // Moves from before the first row to the first one. Only that row is read if the
                // name matches several rows.
                cursor.moveToNext();
                // Columns are read by position, 0 for server through 9 for granularity, so this
                // relies on the select returning them in that order. An SQL NULL stays a Java null
                // rather than whatever getInt yields for it.
                if (!cursor.isNull(0))
                    server = cursor.getString(0);
                if (!cursor.isNull(1))
                    port = cursor.getInt(1);
                if (!cursor.isNull(2))
                    username = cursor.getString(2);
                if (!cursor.isNull(3))
                    password = cursor.getString(3);
                if (!cursor.isNull(4))
                    encryption = cursor.getInt(4);
                if (!cursor.isNull(5))
                    topic = cursor.getString(5);
                if (!cursor.isNull(6))
                    qos = cursor.getInt(6);
                if (!cursor.isNull(7)) {
                    encoding = cursor.getString(7);
                    if (encoding != null)
                        encoding = encoding.toLowerCase();
                }
                if (!cursor.isNull(8))
                    deflated = cursor.getInt(8);
                if (!cursor.isNull(9)) {
                    granularity = cursor.getString(9);
                    if (granularity != null)
                        granularity = granularity.toLowerCase();
                }

                // the stored topic may be wrapped in brackets
                if (topic != null) { topic = topic.replace("[", ""); topic = topic.replace("]", ""); }
                // Every bracket has been removed from the topic, wherever it was, so "[a]/[b]"
                // becomes "a/b".
                retVal = new MQTTConfiguration(server, port, username, password, encryption, topic, qos, encoding, deflated, granularity);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return retVal;
    }

    @Override
    public void close() {}

    @Override
    public String toString() {
        // Lists no stored entries, so the log line in getInstance shows only the class name.
        return "SQLiteMQTTSettings []";
    }
}
