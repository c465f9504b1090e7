/*
 * Keeps one shared snapshot of battery state, refreshed from system battery broadcasts and handed
 * to a single change listener. getInfo must run first, because it stores the static context that
 * registering, unregistering and the callback all use. Setting a listener registers the inner
 * receiver, and each broadcast then passes through onBatteryInfoChanged. That method updates the
 * fields on BATTERY_CHANGED and notifies the listener with this same object, so a listener that
 * keeps the reference also sees later values. equals, hashCode and toString cover every reported
 * field, so snapshots can be compared or logged.
 */
package com.sec.analytics.data.collection.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sec.analytics.data.collection.AsyncDataCollector;

public class BatteryInfo implements AsyncDataCollector<BatteryInfo> {
    private static final int LOW_BATTERY_THRESHOLD = 16;
    private static final String TAG = "BatteryInfo";
    private static Context mContext;
    private static BatteryInfo mInstance;
    private int chargePercentage;
    private int health;
    private int invalidCharger;
    private boolean lowBattery;
    /**
     * Volatile because it is written in setOnChangeListener and read when a broadcast arrives,
     * which may happen on a different thread.
     */
    private volatile OnChangeListener<BatteryInfo> mOnChangeListener;
    private BroadcastReceiver mReceiver;
    private int plugged;
    private boolean present;
    private int status;
    private String technology;
    private int temperature;
    private int voltage;

    /**
     * The first call fixes the context for the life of the process. Contexts passed on later calls
     * are ignored.
     */
    public static synchronized BatteryInfo getInfo(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new BatteryInfo();
        }
        return mInstance;
    }

    private BatteryInfo() {
        // One receiver is created per instance, so register and unregister always pass the same
        // object, which unregisterReceiver requires.
        this.mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                BatteryInfo.this.onBatteryInfoChanged(intent);
            }
        };
    }

    /**
     * Only BATTERY_CHANGED updates the fields. BATTERY_LOW and BATTERY_OKAY leave them as they
     * were, but they still reach the listener notification below.
     */
    private void onBatteryInfoChanged(Intent intent) {
        boolean isLow = false;
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            this.present = intent.getBooleanExtra("present", false);
            this.technology = intent.getStringExtra("technology");
            // A value of -1 marks an integer extra that the broadcast did not carry.
            this.voltage = intent.getIntExtra("voltage", -1);
            this.temperature = intent.getIntExtra("temperature", -1);
            this.plugged = intent.getIntExtra("plugged", -1);
            this.status = intent.getIntExtra("status", -1);
            this.health = intent.getIntExtra("health", -1);
            this.invalidCharger = intent.getIntExtra("invalid_charger", -1);
            int scale = intent.getIntExtra("scale", -1);
            int level = intent.getIntExtra("level", 0);
            // Integer percentage, truncated. For example, level 57 on scale 200 gives 5700 / 200 =
            // 28, and level 31 on scale 200 gives 15, which falls under the threshold.
            this.chargePercentage = (level * 100) / scale;
            // Strictly below, so exactly LOW_BATTERY_THRESHOLD percent is not low.
            if (this.chargePercentage < LOW_BATTERY_THRESHOLD) {
                isLow = true;
            }
            this.lowBattery = isLow;
        } else if (intent.getAction().equals("android.intent.action.BATTERY_LOW")) {
            mContext.getSharedPreferences("BatteryInfo", 0);
        }
        // If a broadcast arrives while no listener is set, the receiver unregisters itself so that
        // no further broadcasts are delivered.
        if (this.mOnChangeListener != null) {
            this.mOnChangeListener.onChange(this);
        } else {
            Log.e(TAG, "Should not receive callback when listener not registered.");
            mContext.unregisterReceiver(this.mReceiver);
        }
    }

    public int getChargePercentage() {
        return this.chargePercentage;
    }

    public int getHealth() {
        return this.health;
    }

    public int getInvalidCharger() {
        return this.invalidCharger;
    }

    public int getPlugged() {
        return this.plugged;
    }

    public int getStatus() {
        return this.status;
    }

    public String getTechnology() {
        return this.technology;
    }

    public int getTemperature() {
        return this.temperature;
    }

    public int getVoltage() {
        return this.voltage;
    }

    public boolean isLowBattery() {
        return this.lowBattery;
    }

    public boolean isPresent() {
        return this.present;
    }

    /**
     * A non-null listener registers the receiver. Because BATTERY_CHANGED is sticky, the current
     * state is delivered soon after registering, so the listener is stored first. Passing null
     * unregisters; a receiver that is not registered is ignored.
     */
    public void setOnChangeListener(OnChangeListener<BatteryInfo> listener) {
        this.mOnChangeListener = listener;
        if (listener != null) {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            intentFilter.addAction("android.intent.action.BATTERY_LOW");
            intentFilter.addAction("android.intent.action.BATTERY_OKAY");
            mContext.registerReceiver(this.mReceiver, intentFilter);
        } else {
            try {
                mContext.unregisterReceiver(this.mReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver was not registered.");
            }
        }
    }

    /**
     * Compares every reported battery field but not the listener or the receiver. The technology
     * string is compared with null handled on both sides.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BatteryInfo)) {
            return false;
        }
        BatteryInfo batteryInfo = (BatteryInfo) obj;
        if (this.chargePercentage != batteryInfo.chargePercentage) {
            return false;
        }
        if (this.health != batteryInfo.health) {
            return false;
        }
        if (this.invalidCharger != batteryInfo.invalidCharger) {
            return false;
        }
        if (this.lowBattery != batteryInfo.lowBattery) {
            return false;
        }
        if (this.plugged != batteryInfo.plugged) {
            return false;
        }
        if (this.present != batteryInfo.present) {
            return false;
        }
        if (this.status != batteryInfo.status) {
            return false;
        }
        if (this.technology == null) {
            if (batteryInfo.technology != null) {
                return false;
            }
        } else if (!this.technology.equals(batteryInfo.technology)) {
            return false;
        }
        if (this.temperature != batteryInfo.temperature) {
            return false;
        }
        return this.voltage == batteryInfo.voltage;
    }

    /**
     * Uses the same fields as equals, combined with the multiply-by-31 pattern. 1231 and 1237 are
     * the values Boolean.hashCode gives for true and false.
     */
    public int hashCode() {
        return ((((((((((((((((((this.chargePercentage + 31) * 31) + this.health) * 31) + this.invalidCharger) * 31) + (this.lowBattery ? 1231 : 1237)) * 31) + this.plugged) * 31) + (this.present ? 1231 : 1237)) * 31) + this.status) * 31) + (this.technology == null ? 0 : this.technology.hashCode())) * 31) + this.temperature) * 31) + this.voltage;
    }

    /**
     * Lists every field that equals compares, in the order the broadcast extras are read.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BatteryInfo [present=").append(this.present).append(", technology=").append(this.technology).append(", voltage=").append(this.voltage).append(", temperature=").append(this.temperature).append(", plugged=").append(this.plugged).append(", status=").append(this.status).append(", health=").append(this.health).append(", chargePercentage=").append(this.chargePercentage).append(", invalidCharger=").append(this.invalidCharger).append(", lowBattery=").append(this.lowBattery).append("]");
        return builder.toString();
    }
}
