package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * Stores one event. Unless the app dispatches reports itself, a stored event is followed by a
 * report of its priority's queue while the phone is online.
 */
public class EventSaveTask implements Runnable {

    private static final String TAG = "EventSaveTask";

    protected Event event;

    protected LocalConfigManager localConfig;

    protected EventStorage eventStorage;

    protected TaskFactory taskFactory;

    @Override
    public void run() {
        processEvent();
        if (event == null || !event.check()) {
            TLog.i(TAG, "event is not valid, not stored.");
            return;
        }
        if (!eventStorage.saveEvent(event)) {
            return;
        }
        if (!localConfig.isCustomDispatch() && PlusUtil.NetworkStatus.isOnline()) {
            TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_EVENT_REPORT,
                    taskFactory.genEventReportTask(event.getPriority()));
        }
    }

    /**
     * Runs first; a subclass that builds its event when the task runs sets it here.
     */
    protected void processEvent() {
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setLocalConfig(LocalConfigManager localConfig) {
        this.localConfig = localConfig;
    }

    public void setEventStorage(EventStorage eventStorage) {
        this.eventStorage = eventStorage;
    }

    public void setTaskFactory(TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }
}
