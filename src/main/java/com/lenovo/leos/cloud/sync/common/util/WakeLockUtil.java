package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a task runs. One lock for the app: acquiring it again while it is held
 * changes nothing, and one release frees it.
 */
public final class WakeLockUtil {

    private static final String TAG = "sync:task";

    private static PowerManager.WakeLock wakeLock;

    private WakeLockUtil() {
    }

    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
