package com.samsung.sdraw;

import android.util.Log;

/** The library's log: messages are formatted with String.format and go to logcat under "SDraw". */
final class Log2 {
    private static final String TAG = "SDraw";

    private Log2() {
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object a : args) {
                sb.append(' ').append(a);
            }
            return sb.toString();
        }
    }

    static void log(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void debug(String tag, String format, Object... args) {
        Log.d(TAG, tag + ": " + format(format, args));
    }

    static void debugTagged(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    static void info(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void warning(String tag, String format, Object... args) {
        Log.w(TAG, tag + ": " + format(format, args));
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }
}
