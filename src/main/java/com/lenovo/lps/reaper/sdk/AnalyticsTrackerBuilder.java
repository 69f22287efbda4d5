package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.ReportManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.task.ReadAssignedDeviceIdTask;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;

/**
 * Makes the SDK's managers for one application context and wires them into the task factory.
 * The getters return null until initialize has run.
 */
public final class AnalyticsTrackerBuilder {

	private static final AnalyticsTrackerBuilder builder = new AnalyticsTrackerBuilder();

	private LocalConfigManager configuration;
	private EventStorage eventStorage;
	private TaskFactory taskFactory;

	private AnalyticsTrackerBuilder() {
	}

	public static AnalyticsTrackerBuilder getInstance() {
		return builder;
	}

	/**
	 * Also queues reading the assigned device id.
	 */
	public synchronized void initialize(Context context) {
		PlusUtil.NetworkStatus.initialize(context);
		ServerConfigManager serverConfig = ServerConfigManager.getInstance();
		serverConfig.initialize(context);

		configuration = new LocalConfigManager(context);
		eventStorage = new EventStorage(context, configuration);

		taskFactory = new TaskFactory();
		taskFactory.setLocalConfig(configuration);
		taskFactory.setEventStorage(eventStorage);
		taskFactory.setServerConfig(serverConfig);
		taskFactory.setReportManager(new ReportManager(configuration));

		TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_COMMON,
				new ReadAssignedDeviceIdTask(configuration));
	}

	public LocalConfigManager getConfiguration() {
		return configuration;
	}

	public EventStorage getEventStorage() {
		return eventStorage;
	}

	public TaskFactory getTaskFactory() {
		return taskFactory;
	}
}
