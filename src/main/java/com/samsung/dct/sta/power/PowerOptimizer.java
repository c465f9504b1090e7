/*
 * Turns battery broadcasts and accelerometer motion into callbacks for one or more
 * PowerOptimizable listeners. Battery level and user activity are forwarded only while power-save
 * mode is on. The constructors register both sources, and release() unregisters them. Battery
 * percentages fall into four buckets, and a bucket is committed only after it repeats over several
 * broadcasts. Motion above a threshold reports activity once and arms a 30 s timer whose expiry
 * sends the battery level again. Every listener call runs on a newly started thread while holding
 * the class-wide powerLock, so callbacks from different sources run one at a time but off the
 * caller's thread.
 */
package com.samsung.dct.sta.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.samsung.dct.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PowerOptimizer {

    /**
     * Delay in milliseconds, passed to Timer.schedule, after the latest detected motion before the
     * listeners are sent the battery level again.
     */
    private static final int USER_ACTIVITY_TIMEOUT = 30000;

    /**
     * Class-wide monitor guarding the power-save flag, the sequence counter, the activity flag and
     * the timer; every listener callback runs while holding it.
     */
    private static final Object powerLock = new Object();

    private final List<PowerOptimizable> managers;
    private final Context context;
    /**
     * Committed battery bucket, static so it is shared by every instance; it changes only through
     * the persistence check in batteryReceiver and is the value listeners receive.
     */
    private static int currentBatteryLevel = PowerOptimizer.BATTERY_LEVEL2;
    /**
     * Bucket from the previous broadcast. Because it starts at BATTERY_LEVEL2, a first reading in
     * that bucket already counts as a repeat.
     */
    private int prevBatteryLevel = BATTERY_LEVEL2;


    public static final int BATTERY_LEVEL0  = 0;
    public static final int BATTERY_LEVEL1  = 1;
    public static final int BATTERY_LEVEL2  = 2;
    public static final int BATTERY_LEVEL3  = 3;

    private SensorManager sensorManager;
    // to count persistence
    public int stateCount = 0 ;
    /**
     * Commit happens on the broadcast after stateCount reaches this value. After a higher bucket,
     * readings 45, 44, 44, 43 (all BATTERY_LEVEL1) give counts 0, 1, 2 and commit on the fourth.
     */
    private static final int BATTERY_STATE_COUNT = 2;
    private static Timer timer = null;

    private static boolean isPowerSaveMode = false;
    // Order of setPowerSaveMode calls; only the latest request is applied.
    private static long powerSaveSeq = 0;
    /**
     * Set once a motion burst has been reported, so listeners get a single onUserActivity(true)
     * until the timeout or a power-save change clears it.
     */
    private static boolean  isUserActivity = false;

    /**
     * Both constructors register the battery receiver and the accelerometer listener at once, and
     * these stay registered until release().
     */
    public PowerOptimizer(Context context, PowerOptimizable manager) {
        this.context = context;
        List<PowerOptimizable> managers = new ArrayList<PowerOptimizable>();
        managers.add(manager);
        this.managers = managers;
        registerBatteryReceiver();
        registerAccelReceiver();
    }

    public PowerOptimizer(Context context, List<PowerOptimizable> managers) {
        this.context = context;
        this.managers = managers;
        registerBatteryReceiver();
        registerAccelReceiver();
    }

    /**
     * Each call takes the next sequence number and hands the work to a new thread. If a later call
     * bumps the sequence before that thread gets the lock, the thread returns without acting, so
     * overlapping calls collapse to the last one.
     */
    public void setPowerSaveMode(final boolean enable) {
        final long seq;
        synchronized(powerLock) {
            seq = ++powerSaveSeq;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(powerLock) {
                    if(seq != powerSaveSeq) {
                        return;
                    }
                    isPowerSaveMode = enable;
                    // Clearing the flag lets the next motion after a mode change notify the
                    // listeners again.
                    isUserActivity = false;
                    for(PowerOptimizable manager : managers) {
                        manager.onPowerSave(enable);
                    }
                    // The enable path also sends the committed level; onPowerStateChange starts
                    // another thread, which blocks on powerLock until this block is left.
                    if(enable) {
                        onPowerStateChange(currentBatteryLevel);
                    }
                }
            }
        }, "oonPowerSaveThread");
        t.start();
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
    }

    private void registerAccelReceiver(){
        sensorManager= (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerormeterSensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(accelerormeterListner, accelerormeterSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stops the battery broadcasts and accelerometer samples; the owner calls it when it is
     * destroyed.
     */
    public void release() {
        context.unregisterReceiver(batteryReceiver);
        sensorManager.unregisterListener(accelerormeterListner);
    }

    private BroadcastReceiver batteryReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to 50 of 100. The percentage uses integer division, e.g.
            // level 37 on scale 50 gives 74, which lands in BATTERY_LEVEL2.
            int level= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
            int scale= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int battery= level*100/scale;
            Log.d("Battery Level", "battery : " + battery);


            int batteryLevel;
            if (battery > 80) {
                batteryLevel = BATTERY_LEVEL3;
            }
            else if (battery > 50) {
                batteryLevel = BATTERY_LEVEL2;
            }
            else if (battery > 20) {
                batteryLevel = BATTERY_LEVEL1;
            }
            else {
                batteryLevel = BATTERY_LEVEL0;
            }

            // A bucket change restarts the count and repeats raise it up to BATTERY_STATE_COUNT.
            // Because the count is not reset after a commit, every later broadcast in the same
            // bucket commits and sends the level again.
            if (batteryLevel != prevBatteryLevel) {
                stateCount = 0;
            } else if(stateCount < BATTERY_STATE_COUNT) {
                ++stateCount;
            } else if(stateCount == BATTERY_STATE_COUNT) {
                currentBatteryLevel = batteryLevel;
                Log.d("Battery Level", "onPowerStateChange : " + currentBatteryLevel);
                onPowerStateChange(currentBatteryLevel);

            }
            prevBatteryLevel = batteryLevel ;
        }
    };

    private SensorEventListener accelerormeterListner= new SensorEventListener() {
        // Low-pass estimate of gravity, seeded from the first sample so that the first reading
        // does not look like motion.
        private float[] gravity= new float[] { 0, 0, 0 };
        private boolean isFirstSample = true;
        private static final float alpha = 0.8F;
        private static final double ACCEL_THTESHOLD = 50;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if(isFirstSample) {
                    gravity[0]= event.values[0];
                    gravity[1]= event.values[1];
                    gravity[2]= event.values[2];
                    isFirstSample = false;
                } else {
                    // With alpha 0.8 each sample moves the estimate 20% toward itself. Subtracting
                    // the estimate leaves the fast-changing part, whose magnitude is scaled by
                    // 100, so the threshold of 50 means more than 0.5 in sensor units; a deviation
                    // of (0.4, 0.3, 0) gives exactly 50 and does not count.
                    gravity[0]= alpha * gravity[0] + (1 - alpha) * event.values[0];
                    gravity[1]= alpha * gravity[1] + (1 - alpha) * event.values[1];
                    gravity[2]= alpha * gravity[2] + (1 - alpha) * event.values[2];

                    float x = event.values[0] - gravity[0];
                    float y = event.values[1] - gravity[1];
                    float z = event.values[2] - gravity[2];
                    double vect = Math.sqrt((x*x + y*y + z*z)) * 100;
                    if(vect > ACCEL_THTESHOLD) {
                        com.samsung.dct.utils.Log.d("AccelerorMeter", "vect = " + vect);
                        onUserActivity();
                    }
                }
            } else if(event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                double vect = Math.sqrt((x*x + y*y + z*z)) * 100;
                if(vect > ACCEL_THTESHOLD) {
                    com.samsung.dct.utils.Log.d("AccelerorMeter", "vect2 = " + vect);
                }
            }
        }
    };

    /**
     * Forwards only if power-save mode is on when the new thread gets the lock. Listeners receive
     * currentBatteryLevel as read at that moment, not the level argument.
     */
    private void onPowerStateChange(final int level) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(powerLock) {
                    if(!isPowerSaveMode) {
                        return;
                    }
                    for(PowerOptimizable manager : managers) {
                        manager.onPowerStateChange(currentBatteryLevel);
                    }
                }
            }
        }, "onPowerStateChangeThread");
        t.start();
    }

    /**
     * Each detected motion cancels any pending timer and starts a new daemon timer, so the timeout
     * counts from the latest motion. When it fires with power-save on, it clears the activity flag
     * and sends the battery level again, which is how the end of activity reaches the listeners.
     */
    private void onUserActivity() {
        synchronized(powerLock) {
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer("user activity timeout", true);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized(powerLock) {
                        if(!isPowerSaveMode) {
                            return;
                        }

                        isUserActivity = false;
                        onPowerStateChange(currentBatteryLevel);
                    }
                }
            }, USER_ACTIVITY_TIMEOUT);
        }

        // Notification runs on its own thread and is skipped while the activity flag is set, so a
        // burst of motion yields one onUserActivity(true) per listener.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(powerLock) {
                    if(!isPowerSaveMode) {
                        return;
                    }
                    if(!isUserActivity) {
                        for(PowerOptimizable manager : managers) {
                            manager.onUserActivity(true);
                            isUserActivity = true;
                        }
                    }
                }
            }
        }, "onPowerStateChangeThread");
        t.start();
    }

}
