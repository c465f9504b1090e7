package com.samsung.dct.sta.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.samsung.dct.sta.reporting.model.DiagnosticsInfo;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.Preference;

import java.io.IOException;

/**
 * Battery state for the diagnostics of a report, from the last battery broadcast.
 */
public class BatteryAnalytics {

    private static final String TAG = "BatteryAnalytics";

    public static DiagnosticsInfo.BatteryInfo getBatteryInfo(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            Log.e(TAG, "No battery state");
            return null;
        }
        DiagnosticsInfo.BatteryInfo info = new DiagnosticsInfo.BatteryInfo();
        info.setLevel(DeviceUtils.getBatteryPercentage(battery));
        info.setCharger(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        info.setHealth(battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
        info.setStatus(battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
        // tenths of a degree Celsius
        info.setTemperature(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
        if (Preference.getInstance(context).dumpBatteryStats()) {
            try {
                Process dump = Runtime.getRuntime().exec(new String[] { "dumpsys", "batterystats", "--charged" });
                info.setBatteryStats(FileUtils.convertStreamToString(dump.getInputStream()));
            } catch (IOException e) {
                Log.e(TAG, "Battery stats not dumped: " + e);
            }
        }
        return info;
    }
}
