/*
 * Gets one device location by racing GPS and network listeners against a timeout. getLocation
 * checks which providers are enabled and starts a private looper thread. It registers a listener
 * for each enabled provider on that thread's looper. Then it schedules LocationTimeoutTask, using
 * the "location_timeout" setting or the default. Whichever listener or timeout first flips
 * mLocationDelivered reports to mLocationResult, unregisters both listeners and quits the thread;
 * later arrivals return without a callback. On timeout the newer last-known fix is reported, or
 * null when neither provider has one.
 */
package com.samsung.dct.sta.reporting;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LegacyLocationFetcher extends LocationFetcher {

    private static final String LOG_TAG = "LocationFetcher";

    private LocationManager mLocationManager;
    private boolean mGPSEnabled;
    private boolean mNetworkEnabled;
    private Timer mLocationTimer;
    /**
     * Makes delivery happen at most once per getLocation call; it is reset to false at the start
     * of each call and claimed by compareAndSet in both listeners and the timeout task.
     */
    private final AtomicBoolean mLocationDelivered = new AtomicBoolean();

    /**
     * Created lazily by startLocationListenerThread and cleared by stopLocationListenerThread, so
     * each delivery ends the thread and the next call starts a new one.
     */
    LocationListenerReceiverThread mLocationListenerReceiverThread = null;

    @Override
    public void getLocation(Context context, LocationResult result) {
        Log.d(LOG_TAG, "getLocation");
        mLocationResult = result;
        // Without this reset, a second call would never deliver because the flag is still true
        // from the previous result.
        mLocationDelivered.set(false);
        // The manager is cached across calls; getLastBestLocation shares the same field.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        mGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!mGPSEnabled && !mNetworkEnabled) {
            Log.e(LOG_TAG, "Unable to find location providers");
            // With no provider enabled, the callback runs synchronously on the caller's thread,
            // and no thread or timer is created.
            mLocationResult.gotLocation(null);
        } else {
            // Must run before the requests below, because getLocationListenerThreadLooper returns
            // this thread's looper and blocks until it exists; listener callbacks are then
            // dispatched on that thread.
            startLocationListenerThread();
            if (mGPSEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener,getLocationListenerThreadLooper());
            }
            if (mNetworkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener,getLocationListenerThreadLooper());
            }
            // A value above zero is used as the delay in milliseconds, so 15000 fires the timeout
            // after 15 s; zero or less falls back to ReportingConstants.LOCATION_TIMEOUT (60000
            // ms).
            int location_timeout = RMSettings.getInstance(context).getSettingAsInteger(
                    "location_timeout");
            int timeout;
            if (location_timeout > 0) {
                Log.d(LOG_TAG, "Location timeout : " + location_timeout);
                timeout = location_timeout;
            } else {
                timeout = ReportingConstants.LOCATION_TIMEOUT;
            }
            // A new Timer is made per call; its cancel in either a listener or the timeout task
            // ends its background thread.
            mLocationTimer = new Timer();
            mLocationTimer.schedule(new LocationTimeoutTask(), timeout);
        }
    }

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged");
            // Only the first of the two listeners and the timeout task passes this check, so the
            // result is never reported twice.
            if (!mLocationDelivered.compareAndSet(false, true)) {
                return;
            }
            // Stops the pending timeout task from firing after a real fix was delivered.
            if (mLocationTimer != null) {
                mLocationTimer.cancel();
            }
            mLocationResult.gotLocation(location);
            // Both listeners may be registered, so both are removed before the looper thread is
            // quit.
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(networkLocationListener);
            stopLocationListenerThread();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // unused
        }

        @Override
        public void onProviderEnabled(String provider) {
            // unused
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // unused
        }
    };

    /**
     * Mirrors the GPS listener; it removes itself and the GPS listener after winning the race.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged");
            if (!mLocationDelivered.compareAndSet(false, true)) {
                return;
            }
            if (mLocationTimer != null) {
                mLocationTimer.cancel();
            }
            mLocationResult.gotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(gpsLocationListener);
            stopLocationListenerThread();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // unused
        }

        @Override
        public void onProviderEnabled(String provider) {
            // unused
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // unused
        }
    };

    /**
     * Runs on the Timer's thread, not on the looper thread.
     */
    class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.t(LOG_TAG, "Location fetch timeout");
            // Cancelled before the race check so the Timer thread ends even when a listener
            // already delivered.
            mLocationTimer.cancel();
            if (!mLocationDelivered.compareAndSet(false, true)) {
                return;
            }
            // Listeners are removed first so no live fix can arrive while the last-known fallback
            // is chosen.
            mLocationManager.removeUpdates(gpsLocationListener);
            mLocationManager.removeUpdates(networkLocationListener);
            Location gpsLocation = null;
            Location networkLocation = null;
            // Only providers found enabled in getLocation are asked for a last-known fix.
            if (mGPSEnabled) {
                gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mNetworkEnabled) {
                networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (gpsLocation != null && networkLocation != null) {
                // two values, use the more recent
                if (gpsLocation.getTime() > networkLocation.getTime()) {
                    mLocationResult.gotLocation(gpsLocation);
                } else {
                    mLocationResult.gotLocation(networkLocation);
                }
            } else {
                // return one of the 2 (whichever one is available) or
                // return null for both if they are not available
                if (gpsLocation != null) {
                    mLocationResult.gotLocation(gpsLocation);
                } else if (networkLocation != null) {
                    mLocationResult.gotLocation(networkLocation);
                } else {
                    mLocationResult.gotLocation(null);
                }
            }
            // Quits the looper thread in the timeout path just as the listeners do.
            stopLocationListenerThread();
        }
    }

    /**
     * Returns the newer last-known fix without registering listeners, querying both providers
     * whether enabled or not. A missing fix counts as time 0, and GPS wins only if strictly newer.
     * GPS at 5000 and no network fix gives 5000 - 0 > 0, so GPS wins. Both missing gives 0, which
     * returns the null network fix.
     */
    public Location getLastBestLocation(Context context) {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;
        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }

    /**
     * Owns a Looper so provider callbacks run on a background thread, without needing a looper on
     * the thread that calls getLocation.
     */
    private class LocationListenerReceiverThread extends Thread {
        private Looper mLooper = null;
        /**
         * Poll interval in milliseconds while getLooper waits for run to publish the looper.
         */
        private int THREAD_INIT_DELAY = 200;
        private final Object looperLock = new Object();

        @Override
        public void run() {
            Log.d(LOG_TAG, "LocationListenerReceiverThread: run()");
            Looper.prepare();
            // Publishes the looper under the same monitor that getLooper and exit hold.
            // getLooper's wait releases that monitor so this block can enter.
            synchronized (this) {
                mLooper = Looper.myLooper();
            }
            // Blocks here dispatching callbacks until exit calls quit.
            Looper.loop();
        }

        /**
         * Nothing calls notify, so the loop wakes on each 200 ms timeout and rechecks.
         * Interruptions are logged and waiting continues, so this blocks until run has created the
         * looper.
         */
        public synchronized Looper getLooper() {

            if (mLooper == null) {
                while(mLooper == null) {
                    Log.d(LOG_TAG, "LocationListenerReceiverThread: getLooper() - Looper NOT ready");
                    try {
                        wait(THREAD_INIT_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return mLooper;
            }
            Log.d(LOG_TAG, "LocationListenerReceiverThread: getLooper() - Looper ready");
            return mLooper;
        }

        /**
         * Quitting ends Looper.loop so run returns and the thread finishes; if the looper is not
         * yet created, nothing is quit.
         */
        public synchronized void exit() {
            Log.d(LOG_TAG, "LocationListenerReceiverThread: exit()");
            if (mLooper != null) {
                Log.d(LOG_TAG, "LocationListenerReceiverThread: Calling quit");
                mLooper.quit();
            }
        }
    }

    private synchronized void startLocationListenerThread() {
        Log.d(LOG_TAG, "startLocationListenerThread()");
        // An existing thread is reused rather than a second one being started.
        if (mLocationListenerReceiverThread == null) {
            mLocationListenerReceiverThread = new LocationListenerReceiverThread();
            mLocationListenerReceiverThread.start();
        }
    }

    private synchronized void stopLocationListenerThread() {
        Log.d(LOG_TAG, "stopLocationListenerThread()");
        if (mLocationListenerReceiverThread != null) {
            mLocationListenerReceiverThread.exit();
            mLocationListenerReceiverThread = null;
        }
    }

    private synchronized Looper getLocationListenerThreadLooper() {
        Log.d(LOG_TAG, "getLocationListenerThreadLooper");
        // Returns null when no thread is running; otherwise it may block until the thread's looper
        // is ready.
        return mLocationListenerReceiverThread != null ? mLocationListenerReceiverThread.getLooper() : null;
    }
}
