package com.lenovo.lps.reaper.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the tracking: whether setup ran, the begin times of timed events, the
 * resume times of pages, the page and user action sequence numbers, and the session times.
 */
public final class ReaperAppManager {

    /**
     * A page resumed this long after the last pause starts a new session.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 30 * 1000L;

    private static final ReaperAppManager appManager = new ReaperAppManager();

    private volatile boolean initialized = false;

    private final Map<String, Long> eventBeginTimes = new HashMap<String, Long>();

    private final Map<String, Long> resumeTimes = new HashMap<String, Long>();

    private int activitySeqNumber = 0;

    private int userActionSeqNumber = 0;

    private long lastPauseTime = 0;

    private long lastAddSessionVisitsTime = 0;

    private ReaperAppManager() {
    }

    public static ReaperAppManager getInstance() {
        return appManager;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void recordInitialize() {
        initialized = true;
    }

    public synchronized void recordEventBegin(String eventAction) {
        eventBeginTimes.put(eventAction, System.currentTimeMillis());
    }

    /**
     * Milliseconds since the matching recordEventBegin, or 0 when there was none.
     */
    public synchronized long recordEventEnd(String eventAction) {
        Long begin = eventBeginTimes.remove(eventAction);
        return begin == null ? 0 : System.currentTimeMillis() - begin;
    }

    public synchronized void recordResume(String activityName) {
        activitySeqNumber++;
        resumeTimes.put(activityName, System.currentTimeMillis());
    }

    /**
     * Milliseconds the page was shown since its resume, or 0 when it was not resumed.
     */
    public synchronized long recordPause(String activityName) {
        lastPauseTime = System.currentTimeMillis();
        Long resume = resumeTimes.remove(activityName);
        return resume == null ? 0 : lastPauseTime - resume;
    }

    public synchronized int getCurrentActivitySeqNumber() {
        return activitySeqNumber;
    }

    public synchronized int getCurrentUserActionSeqNumber() {
        return userActionSeqNumber;
    }

    public synchronized void addCurrentUserActionSeqNumber() {
        userActionSeqNumber++;
    }

    /**
     * True when a page was paused after the last session visit and has stayed paused longer
     * than the session timeout.
     */
    public synchronized boolean isTimeForAddSessionVisits() {
        return lastPauseTime > lastAddSessionVisitsTime
                && System.currentTimeMillis() - lastPauseTime > SESSION_TIMEOUT_MILLIS;
    }

    public synchronized void recordAddSessionVisits() {
        lastAddSessionVisitsTime = System.currentTimeMillis();
    }

    /**
     * Saves the app's traffic counters and returns the bytes received and sent since the last
     * save. The counters restart at boot, so a counter below the saved one is returned whole.
     * Where the platform does not count, it gives -1.
     */
    public TrafficItem saveTrafficNumber(Context context) {
        int uid = context.getApplicationInfo().uid;
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        SharedPreferences sp = context.getSharedPreferences(Constants.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        long lastRx = sp.getLong("trafficRx", 0);
        long lastTx = sp.getLong("trafficTx", 0);
        sp.edit().putLong("trafficRx", rx).putLong("trafficTx", tx).commit();
        return new TrafficItem(rx >= lastRx ? rx - lastRx : rx, tx >= lastTx ? tx - lastTx : tx);
    }
}
