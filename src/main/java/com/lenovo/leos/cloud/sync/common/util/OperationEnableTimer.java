package com.lenovo.leos.cloud.sync.common.util;

import android.os.SystemClock;

/**
 * Guards the screens against repeated taps: after a disable call, isEnable answers false until
 * the given time has passed or clearEnable runs.
 */
public final class OperationEnableTimer {

    private static final long DEFAULT_DURATION = 1000L;
    private static final long MULTI_CLICK_DURATION = 500L;
    private static final long CLICK_BACK_DURATION = 1500L;

    private static long enableAt = 0L;

    private OperationEnableTimer() {
    }

    public static synchronized boolean isEnable() {
        return SystemClock.elapsedRealtime() >= enableAt;
    }

    /**
     * Disables operations for durationMillis from now; 0 enables them again at once.
     */
    public static synchronized void disableOperation(long durationMillis) {
        enableAt = SystemClock.elapsedRealtime() + durationMillis;
    }

    public static void disableOperation() {
        disableOperation(DEFAULT_DURATION);
    }

    /** For a tap that opens another screen, until the user can be back on this one. */
    public static void disableClickBackOperation() {
        disableOperation(CLICK_BACK_DURATION);
    }

    /** Against a quick second tap on the same control. */
    public static void disableMuiltyClick() {
        disableOperation(MULTI_CLICK_DURATION);
    }

    public static synchronized void clearEnable() {
        enableAt = 0L;
    }
}
