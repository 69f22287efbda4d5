package com.lenovo.lps.reaper.sdk.util;

/**
 * Bytes the app received and sent.
 */
public final class TrafficItem {

    private final long rxBytes;
    private final long txBytes;

    public TrafficItem(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
