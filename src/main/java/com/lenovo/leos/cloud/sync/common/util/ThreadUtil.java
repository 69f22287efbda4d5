package com.lenovo.leos.cloud.sync.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ThreadUtil {

    private static final String TAG = "ThreadUtil";

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /**
     * Runs on the main thread: at once when called there, else as soon as the main thread gets to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            UI_HANDLER.post(runnable);
        }
    }

    /**
     * Runs on the main thread after delayMillis.
     */
    public static void runOnUiThread(long delayMillis, Runnable runnable) {
        UI_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Logs which thread the caller runs on.
     */
    public static void logThreadSignature() {
        Thread t = Thread.currentThread();
        Log.d(TAG, "thread name: " + t.getName() + ", id: " + t.getId());
    }
}
