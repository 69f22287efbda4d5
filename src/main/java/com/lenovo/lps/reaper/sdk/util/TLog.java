package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

/**
 * The SDK's logging, on top of android.util.Log.
 */
public final class TLog {

    private TLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
