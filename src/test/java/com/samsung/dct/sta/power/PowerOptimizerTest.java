package com.samsung.dct.sta.power;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PowerOptimizerTest {

    static class Recorder implements PowerOptimizable {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public void onPowerSave(boolean state) { calls.add("save:" + state); }
        public void onPowerStateChange(int level) { calls.add("level:" + level); }
        public void onUserActivity(boolean screenOn) { calls.add("activity:" + screenOn); }
        int count(String call) { waitForWorkers(); return Collections.frequency(new ArrayList<String>(calls), call); }
    }

    static void waitForWorkers() {
        try { Thread.sleep(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private static void battery(Context app, int percent) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void powerSaveBatteryBandsAndMotionReachEachManagerOnce() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        Recorder a = new Recorder(), b = new Recorder();
        PowerOptimizer optimizer = new PowerOptimizer(app, Arrays.<PowerOptimizable>asList(a, b));

        // Off: battery changes are not passed on.
        for (int i = 0; i < 4; i++) battery(app, 95);
        assertEquals(0, a.count("level:3"));

        optimizer.setPowerSaveMode(true);
        assertEquals(1, a.count("save:true"));
        assertEquals(1, b.count("level:3"));

        // A new band is applied on its fourth straight reading only.
        for (int i = 0; i < 3; i++) battery(app, 15);
        assertEquals(0, a.count("level:0"));
        battery(app, 15);
        assertEquals(1, a.count("level:0"));

        // The first sample seeds gravity; motion then starts one user-activity period.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
        assertEquals(0, a.count("activity:true"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {3, 0, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 3, 9.8f}).build());
        assertEquals(1, a.count("activity:true"));
        assertEquals(1, b.count("activity:true"));
    }
}
