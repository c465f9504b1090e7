/*
 * Delivers delayed messages through AlarmManager wake-up alarms instead of the message queue, so
 * they still fire while the device sleeps. sendRTMessageDelayed flattens a Message into a
 * broadcast Intent, records a token in mTokens and sets an RTC_WAKEUP alarm. The receiver
 * registered in the constructor rebuilds the Message, accepts it only if its token is still
 * recorded, and calls handleMessage. handleMessage wraps the subclass's handleMessageAwake in an
 * optional partial wake lock. The remove methods drop tokens, so alarms already set still fire but
 * are ignored.
 */
package com.samsung.dct.sta.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.samsung.dct.sta.utils.Log;

import java.util.Collections;
import java.util.HashMap;

public abstract class RTHandler extends Handler {
    private static final String LOG_TAG = "RTHandler";
    private String mName = null;
    private Context mContext = null;
    private AlarmManager mAlarmMgr = null;
    private String mAction = null;
    private static final String ALARM_SUFFIX = ".ALARM_INTENT_ACTION";
    /**
     * Maps each pending token to its message's what code; senders on any thread and the receiver
     * on this Looper both synchronize on the map itself.
     */
    HashMap<Integer, Integer> mTokens = null;
    private BroadcastReceiver mAlarmReceiver = null;
    private PowerManager.WakeLock mWakeLock = null;

    public RTHandler(String name, Context context, Looper looper, boolean enableWakeLock) {
        super(looper);
        mName = name;
        mContext = context;
        mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // A name of "Sync" gives the action "Sync.ALARM_INTENT_ACTION"; if two handlers share a
        // name, each still accepts only tokens found in its own map.
        mAction = mName+ALARM_SUFFIX;
        mTokens = new HashMap<Integer, Integer>();
        createBroadcastReceiver();
        createWakeLock(enableWakeLock);
    }

    private void createBroadcastReceiver() {
        Log.d(LOG_TAG, "createBroadcastReceiver: action="+mAction);
        mAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOG_TAG, "BroadcastReceiver:onReceive: ");
                String action = intent.getAction();
                if (action.equals(mAction)) {
                    boolean sendMessage = false;
                    Message msg = extractMessage(intent);
                    // getInt returns 0 when the key is absent, so a 0 token is treated as having
                    // no token.
                    if ((msg != null) && (msg.getData() != null) && (msg.getData().getInt(MESSAGE_TOKEN) != 0)) {
                        Integer token = msg.getData().getInt(MESSAGE_TOKEN);
                        // The token is removed before delivery, so the subclass sees the data
                        // Bundle without it.
                        msg.getData().remove(MESSAGE_TOKEN);
                        Log.d(LOG_TAG, "BroadcastReceiver:onReceive: token="+token);
                        synchronized(mTokens) {
                            // Each token is accepted only once: a repeated broadcast, or one whose
                            // token was cleared by a remove method, finds no entry and is dropped.
                            if (mTokens.containsKey(token)) {
                                mTokens.remove(token);
                                Log.d(LOG_TAG, "BroadcastReceiver:onReceive: token found & removed");
                                sendMessage = true;
                            }
                            else {
                                Log.d(LOG_TAG, "BroadcastReceiver:onReceive: incorrect token found, skipping");
                            }
                        }
                        if (sendMessage) {
                            // onReceive already runs on this handler's Looper, so the message is
                            // handled here while the alarm wake lock is still held.
                            handleMessage(msg);
                        }
                    }
                    else {
                        Log.d(LOG_TAG, "BroadcastReceiver:onReceive: no token not found, skipping");
                    }
                }
            }
        };
        IntentFilter alarmFilter=new IntentFilter();
        alarmFilter.addAction(mAction);
        // Registered with this handler as scheduler, so onReceive runs on its Looper.
        // Unregistration happens only in finalize.
        mContext.registerReceiver(mAlarmReceiver, alarmFilter, null, this);
    }

    private void createWakeLock(boolean enableWakeLock) {
        if (enableWakeLock) {
            PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (mgr != null) {
                mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
                // Reference counting matches each acquire in handleMessage with one release, so
                // nested or overlapping deliveries do not release one another's hold.
                mWakeLock.setReferenceCounted(true);
            }
        }
        else {
            mWakeLock = null;
        }
    }

    public void sendRTEmptyMessageDelayed(final int what, long delayMillis) {
        Log.d(LOG_TAG, "sendRTEmptyMessageDelayed: what="+what+" delayMillis="+delayMillis);
        final Message message = new Message();
        message.what = what;
        sendRTMessageDelayed(message, delayMillis);
    }

    public void sendRTMessageDelayed(final Message message, long delayMillis) {
        Log.d(LOG_TAG, "sendRTMessageDelayed: message="+message+" delayMillis="+delayMillis);
        Log.d(LOG_TAG, "sendRTMessageDelayed: what="+message.what+" arg1="+message.arg1+" arg2="+message.arg2+" obj="+message.obj+" data="+message.getData());
        // The Message's hashCode is the token that ties the alarm back to its entry in mTokens.
        Integer token = message.hashCode();

        Intent intent=new Intent(mAction);
        intent.putExtra(MESSAGE_WHAT, message.what);
        intent.putExtra(MESSAGE_ARG1, message.arg1);
        intent.putExtra(MESSAGE_ARG2, message.arg2);
        // getData creates an empty Bundle when none is set, so the token can always be stored; it
        // is written into the caller's own Message data as well.
        Bundle data = message.getData();
        data.putInt(MESSAGE_TOKEN, token);
        intent.putExtra(MESSAGE_DATA, data);
        // Only Boolean, String and Integer objects travel in the Intent; any other object becomes
        // the UNSUPPORTED_DATATYPE marker, which extractMessage turns back into null.
        if (message.obj != null) {
            if (message.obj instanceof Boolean) {
                intent.putExtra(MESSAGE_OBJ, (Boolean)message.obj);
            }
            else if (message.obj instanceof String) {
                intent.putExtra(MESSAGE_OBJ, (String)message.obj);
            }
            else if (message.obj instanceof Integer) {
                intent.putExtra(MESSAGE_OBJ, (Integer)message.obj);
            }
            else {
                intent.putExtra(MESSAGE_OBJ, UNSUPPORTED_DATATYPE);
            }
        }
        else {
            intent.putExtra(MESSAGE_OBJ, (String)null);
        }

        // Every alarm uses the same action, and PendingIntent matching ignores extras, so the
        // request code taken from this Intent's hash keeps successive alarms from being treated as
        // one; FLAG_ONE_SHOT allows each to be sent once.
        PendingIntent pintent = PendingIntent.getBroadcast(mContext, intent.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        // The token is recorded before the alarm is set, so even a zero-delay alarm finds it.
        synchronized(mTokens) {
            mTokens.put(token, message.what);
        }

        Log.d(LOG_TAG, "sendRTMessageDelayed: token="+token+" added to known tokens");

        long crtAt = System.currentTimeMillis();
        // Wall-clock time is used, so a current time of 1,000,000 ms with a 5,000 ms delay
        // triggers at 1,005,000, and a change to the device clock shifts delivery.
        long triggerAt = crtAt+delayMillis;
        // From API 19, set may be deferred and batched, so setExact is used there to keep the
        // requested time.
        if (Build.VERSION.SDK_INT <= 18) {
            mAlarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pintent);
            Log.d(LOG_TAG, "sendRTMessageDelayed: set crtAt="+crtAt+" triggerAt="+triggerAt);
        }
        else {
            mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pintent);
            Log.d(LOG_TAG, "sendRTMessageDelayed: setExact crtAt="+crtAt+" triggerAt="+triggerAt);
        }
    }

    public static final String MESSAGE_WHAT = "what";
    public static final String MESSAGE_ARG1 = "arg1";
    public static final String MESSAGE_ARG2 = "arg2";
    public static final String MESSAGE_OBJ = "obj";
    public static final String MESSAGE_DATA = "data";
    public static final String MESSAGE_TOKEN = "token";
    public static final String UNSUPPORTED_DATATYPE = "<unsupported-datatype>";

    public static Message extractMessage(Intent intent) {
        Message message = null;
        Log.d(LOG_TAG, "extractMessage: ");
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Keys that are missing read as 0, so a foreign Intent still yields a Message with
                // zeroed fields.
                int what = extras.getInt(MESSAGE_WHAT);
                int arg1 = extras.getInt(MESSAGE_ARG1);
                int arg2 = extras.getInt(MESSAGE_ARG2);
                Bundle data = extras.getBundle(MESSAGE_DATA);
                Object obj = extras.get(MESSAGE_OBJ);
                if ((obj != null) && (obj instanceof String) && ((String)obj).equals(UNSUPPORTED_DATATYPE)) {
                    obj = null;
                }
                // The result is null only when the Intent or its extras are null.
                message = new Message();
                message.what = what;
                message.arg1 = arg1;
                message.arg2 = arg2;
                message.setData(data);
                message.obj = obj;
                Log.d(LOG_TAG, "extractMessage: what="+message.what+" arg1="+message.arg1+" arg2="+message.arg2+" obj="+message.obj+" data="+message.getData());
            }
        }
        return message;
    }

    public void removeAllRTMessages() {
        Log.d(LOG_TAG, "removeAllRTMessages: ");
        // This clears plain queued messages; pending alarms are not cancelled, but once their
        // tokens are cleared the receiver skips them.
        removeCallbacksAndMessages(null);
        synchronized(mTokens) {
            mTokens.clear();
        }
    }

    public void removeRTMessages(int what) {
        Log.d(LOG_TAG, "removeRTMessages: what="+what);
        removeMessages(what);
        synchronized(mTokens) {
            // Every token with this what code is removed through the live values view; for
            // example, {11→3, 12→3, 13→5} with what 3 leaves {13→5}.
            mTokens.values().removeAll(Collections.singleton(what));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            // Both queued messages and alarm deliveries reach handleMessageAwake through this
            // path, so the wake lock covers every message; the finally block releases it even when
            // handleMessageAwake throws.
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            handleMessageAwake(msg);
        }
        finally {
            if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                mWakeLock.release();
            }
        }
    }

    /**
     * This method will be called by superclass when handling its messages and after acquiring wake lock.
     *
     * @param msg
     *  The original message object received.
     */
    public abstract void handleMessageAwake(Message msg);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The receiver is unregistered only when the garbage collector finalizes this handler, so
        // it keeps receiving broadcasts until then.
        if ((mContext != null) && (mAlarmMgr != null)) {
            mContext.unregisterReceiver(mAlarmReceiver);
        }
    }
}
