/*
 * Holds the shared collaborators (report manager, server config, event storage, local config) and
 * injects them into each new task it builds. The setters must run before any gen method, or tasks
 * receive null references. Each task gets only what it uses. Message save tasks get the local
 * config alone. Event and network save tasks also get storage and this factory. Report tasks get
 * storage, the report manager, server config and the queue priority, but no local config. Each
 * call returns a new, unstarted Runnable for TaskHandler.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.ReportManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.util.Constants;

public class TaskFactory {

    private ReportManager reportManager;

    private ServerConfigManager serverConfig;

    private EventStorage eventStorage;

    private LocalConfigManager localConfig;

    public Runnable genMessageSaveTask(String msgHead, String msgBody) {
        MessageSaveTask messageSaveTask = new MessageSaveTask();
        messageSaveTask.setLocalConfig(localConfig);
        messageSaveTask.setMsgHead(msgHead);
        messageSaveTask.setMsgBody(msgBody);
        return messageSaveTask;
    }

    /**
     * The event is passed through unchecked; this factory is handed along as the task's factory.
     */
    public Runnable genEventSaveTask(Event event) {
        EventSaveTask eventSaveTask = new EventSaveTask();
        eventSaveTask.setEvent(event);
        eventSaveTask.setLocalConfig(localConfig);
        eventSaveTask.setEventStorage(eventStorage);
        eventSaveTask.setTaskFactory(this);
        return eventSaveTask;
    }

    /**
     * Only network tasks receive server config among the save tasks, since they look up event
     * priority.
     */
    public Runnable genNetworkEventSaveTask(String detectUrl, Constants.NETWORK_DETECT_TYPE detectType) {
        NetworkEventSaveTask networkEventSaveTask = new NetworkEventSaveTask();
        networkEventSaveTask.setDetectType(detectType);
        networkEventSaveTask.setDetectUrl(detectUrl);
        networkEventSaveTask.setLocalConfig(localConfig);
        networkEventSaveTask.setServerConfig(serverConfig);
        networkEventSaveTask.setEventStorage(eventStorage);
        networkEventSaveTask.setTaskFactory(this);
        return networkEventSaveTask;
    }

    /**
     * The priority selects which storage queue this report task works on.
     */
    public Runnable genEventReportTask(Constants.StorageQueue.Priority priority) {
        EventReportTask eventReportTask = new EventReportTask();
        eventReportTask.setEventStorage(eventStorage);
        eventReportTask.setPriority(priority);
        eventReportTask.setReportManager(reportManager);
        eventReportTask.setServerConfig(serverConfig);
        return eventReportTask;
    }

    public void setReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    public void setServerConfig(ServerConfigManager serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void setEventStorage(EventStorage eventStorage) {
        this.eventStorage = eventStorage;
    }

    public void setLocalConfig(LocalConfigManager localConfig) {
        this.localConfig = localConfig;
    }

}
