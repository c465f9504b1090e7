/*
 * Turns the device NFC adapter on or off, and turns on its push-sharing feature, by looking up
 * NfcAdapter methods by name and calling them through reflection. Both public methods share one
 * retry pattern: up to RETRY_CNT attempts, leaving the loop after the first attempt that finishes
 * without throwing, which includes the case of no adapter at all. When a failure's cause is
 * DeadObjectException, the next attempt waits 20 ms; other failures retry at once. enableSbeam
 * also writes an on flag into the Settings package's preferences before it picks a call based on
 * the adapter state.
 */
package com.samsung.dct.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.DeadObjectException;

import java.lang.reflect.Method;

public class NfcUtil {
    /**
     * SBEAM_ONOFF and PREFERENCE_NAME locate the boolean that enableSbeam sets to true.
     */
    public static final String SBEAM_SUPPORT = "SBeam_support";
    public static final String SBEAM_ONOFF = "SBeam_on_off";
    public static final String PREFERENCE_NAME = "pref_sbeam";
    
    /**
     * Codes compared with the Integer returned by the reflected getAdapterState; in enableSbeam
     * any code other than 5, 3 or 2 (for example 1 or 4) falls through to enable().
     */
    private static final int STATE_OFF = 1;
    private static final int STATE_TURNING_ON = 2;
    private static final int STATE_ON = 3;
    private static final int STATE_TURNING_OFF = 4;
    private static final int STATE_CARD_MODE_ON = 5;

    /**
     * The loops test cnt-- != 0, so with 3 the body runs for cnt values 3, 2 and 1, at most three
     * attempts.
     */
    private final static int RETRY_CNT = 3;

    /**
     * The flag selects the no-argument NfcAdapter method named "enable" or "disable"; a null
     * adapter only logs a warning, and the break after it still ends the loop.
     */
    public static void enable(Context context, boolean enable){
        int cnt = RETRY_CNT;

        while(cnt-- != 0){
            try {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter == null) {
                    Log.w("NfcUtil", "this platform doesn't support NFC! ");
                } else {
                    String methodName = enable ? "enable" : "disable";
                    // A missing method throws NoSuchMethodException into the catch and is retried
                    // like any other failure.
                    Method method = NfcAdapter.class.getMethod(methodName);
                    method.invoke(nfcAdapter);
                }
                break;
            } catch (Throwable throwable) {
                Log.e("NfcUtil", ((enable ? "enable" : "disable") + "Failed"), throwable);
                // Method.invoke wraps a target's exception in InvocationTargetException, so the
                // cause is checked as well; DeadObjectException there means the remote NFC service
                // process is gone.
                if (throwable instanceof DeadObjectException || throwable.getCause() instanceof DeadObjectException) {
                    Log.e("NfcUtil", "NFC Service is died!!");
                    // An interruption during the pause is swallowed and the loop goes on to the
                    // next attempt.
                    try {
                        //wait for 20ms
                        Thread.sleep(20);
                    } catch (InterruptedException exception) {
                    }
                }
            }
        }
    }

    /**
     * All five methods are resolved first, so a missing one fails the attempt before the
     * preference is touched.
     */
    public static void enableSbeam(Context context) {
        int cnt = RETRY_CNT;

        while (cnt-- != 0) {
            try {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter == null) {
                    Log.w("NfcUtil", "this platform doesn't support NFC! ");
                } else {
                    Method getState = NfcAdapter.class.getMethod("getAdapterState");
                    Method enable = NfcAdapter.class.getMethod("enable");
                    Method readerEnable = NfcAdapter.class.getMethod("readerEnable");
                    Method enableNdefPush = NfcAdapter.class.getMethod("enableNdefPush");
                    Method isNdefPushEnabled = NfcAdapter.class.getMethod("isNdefPushEnabled");

                    // The result of this call is not used; every comparison below invokes
                    // getAdapterState again.
                    getState.invoke(nfcAdapter);

                    // S Beam state is stored in the Settings app's preferences
                    Context settingsContext = context.createPackageContext("com.android.settings", 0);
                    // The flag is committed as true before any adapter call, so it stays set even
                    // if a later invoke throws; commit writes synchronously.
                    SharedPreferences sbeamPref = settingsContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sbeamPref.edit();
                    editor.putBoolean(SBEAM_ONOFF, true);
                    editor.commit();

                    // Card-mode-only state gets readerEnable; on or turning-on state enables push
                    // only when isNdefPushEnabled reports false; any other state turns the whole
                    // adapter on.
                    if (((Integer) getState.invoke(nfcAdapter)).intValue() == STATE_CARD_MODE_ON) {
                        readerEnable.invoke(nfcAdapter);
                    } else if (((Integer) getState.invoke(nfcAdapter)).intValue() == STATE_ON || ((Integer) getState.invoke(nfcAdapter)).intValue() == STATE_TURNING_ON) {
                        boolean isEnabled = (Boolean) isNdefPushEnabled.invoke(nfcAdapter);
                        if (!isEnabled) {
                            enableNdefPush.invoke(nfcAdapter);
                        }
                    } else {
                        enable.invoke(nfcAdapter);
                    }
                }
                break;
            } catch (Throwable throwable) {
                Log.e("NfcUtil", "enable Failed", throwable);
                if (throwable instanceof DeadObjectException || throwable.getCause() instanceof DeadObjectException) {
                    Log.e("NfcUtil", "NFC Service is died!!");
                    try {
                        //wait for 20ms
                        Thread.sleep(20);
                    } catch (InterruptedException exception) {
                    }
                }
            }
        }
    }
    
}
