/*
 * Keeps an application-wide singleton that holds the application Context and a Handler, so any
 * thread can show a toast by posting a message to that Handler. createInstance must run first:
 * until then getInstance returns null and showToast does nothing. showToast puts the text in a
 * Bundle under KEY_TOAST_MSG and sets what to the short or long code. The Handler turns that
 * message into a Toast on its own thread.
 */
package com.samsung.dct.sta.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

public class HelperUtils {
    private final static String LOG_TAG = "HelperUtils";

    public static final int SHOW_TOAST_SHORT = 1;
    public static final int SHOW_TOAST_LONG = 2;
    public static final String KEY_TOAST_MSG = "ToastMsg";

    public final Context mAppContext;
    public final Handler mHandler;
    private static HelperUtils gObject = null;

    /**
     * This is the wall-clock time of device boot, fixed when the class loads: a current time of
     * 1,000,000 ms and 400,000 ms since boot give 600,000.
     */
    public static long mSystemTime = System.currentTimeMillis()-SystemClock.elapsedRealtime();

    /**
     * Create singleton object for this class, and initializes
     * its required dependencies. Should be called once from the application context.
     * @param context
     */
    public synchronized static HelperUtils createInstance(Context context) {
        if (gObject == null) {
            // Keeping only the application context means the singleton never holds the Activity or
            // Service that called it, whatever context is passed in.
            gObject = new HelperUtils(context.getApplicationContext());
        }
        return gObject;
    }

    /**
     * Returns singleton for this class. It should be initialized
     * before through call to createInstance
     */
    public synchronized static HelperUtils getInstance() {
        return gObject;
    }

    private HelperUtils(final Context context) {
        mAppContext = context;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the first createInstance call must come from a thread that has a Looper, and toasts are
        // shown on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    // Messages with any other what code, with no Bundle, or with no text are
                    // dropped without effect.
                    switch(msg.what) {
                    case SHOW_TOAST_SHORT:
                    case SHOW_TOAST_LONG:
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String txt = bundle.getString(KEY_TOAST_MSG);
                            if (txt != null) {
                                int duration = Toast.LENGTH_SHORT;
                                if (msg.what == SHOW_TOAST_LONG) {
                                    duration = Toast.LENGTH_LONG;
                                }
                                Toast.makeText(mAppContext, txt, duration).show();
                            }
                        }
                        break;
                    }
                }
            }
        };
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * Locking on the class, as createInstance and getInstance do, gives a consistent read of
     * gObject; the text is copied into a fresh Bundle for each call.
     */
    public synchronized static void showToast(String txt, boolean long_msg) {
        if (gObject != null) {
            Message msg = Message.obtain();
            if (long_msg) {
                msg.what = SHOW_TOAST_LONG;
            }
            else {
                msg.what = SHOW_TOAST_SHORT;
            }
            Bundle data = new Bundle();
            data.putString(KEY_TOAST_MSG, txt);
            msg.setData(data);
            gObject.sendMessage(msg);
        }
    }
}
