/*
 * A thin wrapper over android.util.Log with a single static switch: while logEnable is false,
 * every call returns without logging anything. Each level also has a one-argument form that logs
 * under the shared tag.
 */
package com.solnevik.core.utils;

import android.util.Log;

/**
 * android.util.Log behind one switch, on until the game turns it off.
 */
public class LogUtils {
    private static final String TAG = "SolneVik";
    private static boolean logEnable = true;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text "null" instead of passing null on to Log.
        if (logEnable) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logEnable) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (logEnable) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (logEnable) Log.w(tag, String.valueOf(msg));
    }
}
