package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.request.ReportManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.List;

/**
 * Reports the stored events of one priority in batches, oldest first, and deletes each batch the
 * server kept, so every event is reported once. Stops at the first failure; the rest stays stored.
 * Nothing is sent while data reporting is disabled.
 */
public class EventReportTask implements Runnable {

    private static final String TAG = "EventReportTask";

    private static final int BATCH_SIZE = 100;

    private EventStorage eventStorage;

    private Constants.StorageQueue.Priority priority;

    private ReportManager reportManager;

    private ServerConfigManager serverConfig;

    @Override
    public void run() {
        if (!AnalyticsTracker.getInstance().isPermitReportData()) {
            return;
        }
        String address = serverConfig.getReportUrl();
        if (address == null) {
            TLog.i(TAG, "no report address yet.");
            return;
        }
        List<Event> events;
        do {
            events = eventStorage.getEvents(priority, BATCH_SIZE);
            if (events.isEmpty() || !reportManager.reportEvents(address, events)) {
                return;
            }
            eventStorage.deleteEvents(events);
        } while (events.size() == BATCH_SIZE);
    }

    public void setEventStorage(EventStorage eventStorage) {
        this.eventStorage = eventStorage;
    }

    public void setPriority(Constants.StorageQueue.Priority priority) {
        this.priority = priority;
    }

    public void setReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    public void setServerConfig(ServerConfigManager serverConfig) {
        this.serverConfig = serverConfig;
    }
}
