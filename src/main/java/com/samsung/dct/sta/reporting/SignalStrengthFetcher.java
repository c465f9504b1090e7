/*
 * Reports cellular signal strength to a SignalStrengthResult. It registers a PhoneStateListener
 * for signal-strength changes and schedules a Timer that reports 99 after
 * ReportingConstants.STOP_COLLECTION_TIMER (30 s). Results can arrive many times until
 * turnOffListener unregisters the listener and cancels the timer. isFetching is true from
 * getSignalStrength until turnOffListener, and the timeout task does not unregister the listener.
 */
package com.samsung.dct.sta.reporting;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.samsung.dct.sta.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SignalStrengthFetcher {

    private static final String LOG_TAG = "SignalStrengthFetcher";
    private SignalStrengthListener ssListener = null;
    private Timer ssListenerTimer;
    SignalStrengthResult ssResults;
    private boolean isFetching;
    
    public void getSignalStrength(Context context, SignalStrengthResult result) {
        ssResults = result;
        if (ssListener == null) {
            ssListener = new SignalStrengthListener();
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From here each signal change calls ssResults with a new reading.
        telephonyManager.listen(ssListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        ssListenerTimer = new Timer();
        ssListenerTimer.schedule(new SSListenerTimeoutTask(), ReportingConstants.STOP_COLLECTION_TIMER);
        isFetching = true;
    }
    
    public void turnOffListener(Context context) {
        if (ssListenerTimer != null) {
            ssListenerTimer.cancel();
        }
        if (ssListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE unregisters the listener; the field is cleared so the next fetch creates
            // a new one.
            telephonyManager.listen(ssListener, PhoneStateListener.LISTEN_NONE);
            ssListener = null;
        }
        isFetching = false;
    }
    
    public boolean isFetching() {
        return isFetching;
    }

    public class SignalStrengthListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int strength = 0;
            if (signalStrength.isGsm()) {
                // 99 is the "unknown" GSM ASU value and is passed through; any other ASU becomes
                // dBm, so ASU 20 gives 20 * 2 - 113 = -73.
                if (signalStrength.getGsmSignalStrength() != 99) {
                    strength = signalStrength.getGsmSignalStrength() * 2 - 113;
                } else {
                    strength = signalStrength.getGsmSignalStrength();
                }
            } else {
                // On CDMA the reading is already in dBm.
                strength = signalStrength.getCdmaDbm();
            }
            Log.d(LOG_TAG, "Signal Strength Listener : " + strength);
            ssResults.gotStrength(strength);
        }

    }

    public static abstract class SignalStrengthResult {
        public abstract void gotStrength(int strength);
    }
    
    class SSListenerTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.t(LOG_TAG, "SignalStrength fetch timeout");
            // Reports 99, the same value passed through for an unknown GSM reading.
            ssResults.gotStrength(99);
        }
    }
}
