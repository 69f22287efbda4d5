package com.lenovo.lsf.common;

import android.content.SharedPreferences;

/**
 * How long a value from a server may be used: a number of seconds from the time it arrived.
 */
public class TimeToLive {

    private static final String KEY_EXPIRES = "TTLExpires";

    private final long expiresAt;

    public TimeToLive(int seconds) {
        this(System.currentTimeMillis() + seconds * 1000L);
    }

    private TimeToLive(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putLong(KEY_EXPIRES, expiresAt);
    }

    /**
     * @return the saved time to live, or null when none was saved
     */
    public static TimeToLive restore(SharedPreferences share) {
        if (!share.contains(KEY_EXPIRES)) {
            return null;
        }
        return new TimeToLive(share.getLong(KEY_EXPIRES, 0L));
    }
}
