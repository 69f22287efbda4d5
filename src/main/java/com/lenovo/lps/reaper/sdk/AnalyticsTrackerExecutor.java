/*
 * Turns the SDK's tracking calls into stored analytics events: it builds an Event and either
 * queues its save task on the shared TaskHandler or runs it inline when sync is requested.
 * Initialization happens once through AnalyticsTrackerBuilder, after which postInitialize fills
 * the config, storage and task factory fields that most other methods read. Nearly every track
 * method funnels into trackEvent. trackEvent drops the call before initialization and, on
 * asynchronous calls, also queues config and message refresh tasks when online. Parameters set
 * through setParam sit in a shared map until the next event that passes no parameters of its own
 * consumes them.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.message.MsgManager;
import com.lenovo.lps.reaper.sdk.message.OnMsgListener;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.ReaperAppManager;
import com.lenovo.lps.reaper.sdk.util.TLog;
import com.lenovo.lps.reaper.sdk.util.TrafficItem;

import java.util.List;

public class AnalyticsTrackerExecutor {

	private final static String TAG = "AnalyticsTracker";

	private Context applicationContext;

	private final ReaperAppManager appManager = ReaperAppManager.getInstance();

	private TaskFactory taskFactory;
	private ServerConfigManager serverConfig = ServerConfigManager
			.getInstance();
	private LocalConfigManager localConfig;
	private EventStorage eventStorage;

	/**
	 * Starts as Normal; smartInitialize switches it to Smart, after which initialize(Context) only
	 * stores the context and skips the initial and session-visit events.
	 */
	private Constants.InitializeMode initializeMode = Constants.InitializeMode.Normal;

	private static final AnalyticsTrackerExecutor tracker = new AnalyticsTrackerExecutor();

	/**
	 * Filled by setParam and copied into the next event whose parameters are null; cleared
	 * whenever it is copied or an event is dropped.
	 */
	private ParamMap oldVersionParams = new ParamMap();

	private final AnalyticsTrackerBuilder builder = AnalyticsTrackerBuilder
			.getInstance();

	private AnalyticsTrackerExecutor() {
	}

	static AnalyticsTrackerExecutor getInstance() {
		return tracker;
	}

	/**
	 * Smart mode is set before initialize, so a later initialize(Context) call will not queue a
	 * second initial event.
	 */
	void smartInitialize(Context appContext) {

		applicationContext = appContext.getApplicationContext();

		initializeMode = Constants.InitializeMode.Smart;
		initialize();

		// Session visits are queued before the initial event is tracked, matching the order the
		// original comment asks for.
		addSessionVisits();  //先存入sessionVisits，再发送initial事件

		trackInitial();
	}

	void initialize(Context appContext) {

		applicationContext = appContext.getApplicationContext();

		// 如果不是自动模式，在初始化的时候需要发送initial事件和sessionVisits事件
		if (initializeMode == Constants.InitializeMode.Normal) {
			initialize();
			addSessionVisits();
			trackInitial();
		}
	}

	/**
	 * Synchronized, with the isInitialized guard, so concurrent first calls build the SDK only
	 * once; the finally block marks it initialized even after an exception, so a failed attempt is
	 * not retried.
	 */
	private synchronized void initialize() {

		try {
			// 配置已初始化过
			if (appManager.isInitialized()) {
				return;
			}

			TLog.v(TAG, "AnalyticsTracker is Initializing.................");

			builder.initialize(applicationContext);

			// 设置本地变量
			postInitialize();

			// 设置UncaughtExceptionHandler
			setUncaughtExceptionHandler();

			TLog.v(TAG, "AnalyticsTracker is Initialized.................");
		} catch (Exception e) {
			TLog.e(TAG, "some error occured when initital AnalyticsTracker. "
					+ e.getMessage());
			TLog.e(TAG, e.getMessage(), e);
		} finally {
			appManager.recordInitialize();
		}
	}

	private void postInitialize() {

		localConfig = builder.getConfiguration();
		eventStorage = builder.getEventStorage();
		taskFactory = builder.getTaskFactory();
	}

	void trackEvent(final String evtCategory, final String evtAction,
			final String evtLabel, final double evtValue,
			final ParamMap parameters, boolean sync) {

		if (!appManager.isInitialized()) {
			TLog.i(TAG, "not initialize.");
			clearParam();
			return;
		}

		// Synchronous calls, used only for uncaught crashes, skip the config and message refresh
		// and just store the event.
		if (!sync) {
			addCfgTask();
			addMsgTask();
		}

		addEventTask(evtCategory, evtAction, evtLabel, evtValue, parameters,
				sync);

	}

	void trackNetworkDetectEvent(String url, Constants.NETWORK_DETECT_TYPE type) {

		// Unlike trackEvent, this path also checks the server's SDK switch up front and bypasses
		// Event validation.
		if (appManager.isInitialized() && serverConfig.isEnableSDK()) {
			TaskHandler.getInstance().addTask(
					TaskHandler.TASK_TYPE_EVENT_SAVE,
					taskFactory.genNetworkEventSaveTask(url, type));
		} else {
			TLog.i(TAG, "not read for tracking event.");
		}
	}

	/**
	 * Duration events put the elapsed time into the label as text and use -1.0 as the value when
	 * no data size is given, e.g. ("load", 250) becomes label "250", value -1.0.
	 */
	void trackEventDuration(String evtAction, long duration) {

		trackEvent("__DURA__",
				evtAction, String.valueOf(duration), -1.0, null, false);

	}

	void trackEventDuration(String evtAction, double dataSize, long duration) {

		trackEvent("__DURA__",
				evtAction, String.valueOf(duration), dataSize, null, false);
	}

	void trackEventBegin(String evtAction) {

		appManager.recordEventBegin(evtAction);
	}

	void trackEventEnd(String evtAction) {

		long duration = 0;
		// recordEventEnd supplies the duration for this action, paired with an earlier
		// trackEventBegin; the initial 0 is always overwritten.
		duration = appManager.recordEventEnd(evtAction);
		trackEvent("__DURA__",
				evtAction, String.valueOf(duration), -1.0, null, false);

	}

	void trackEventEnd(String evtAction, double dataSize) {

		long duration = 0;
		duration = appManager.recordEventEnd(evtAction);
		trackEvent("__DURA__",
				evtAction, String.valueOf(duration), dataSize, null, false);

	}

	void trackResume(String activityName, String frameName) {
		// 自动模式下，到时间时补充添加sessionVisits
		if (initializeMode == Constants.InitializeMode.Smart
				&& appManager.isTimeForAddSessionVisits()) {
			addSessionVisits();
		}

		appManager.recordResume(activityName);

		// Slots 2 to 4 carry page sequence, optional frame name and user-action sequence; the
		// value 2.0 marks a resume, while trackPause uses 3.0.
		ParamMap parameters = new ParamMap();
		parameters.put(2, "PAGE_QUEUE_NO",
				String.valueOf(appManager.getCurrentActivitySeqNumber()));

		if (frameName != null) {
			parameters.put(3, "FRAME_PAGE",
					frameName);
		}

		parameters.put(4, "USER_ACTION_QUEUE_NO",
				String.valueOf(appManager.getCurrentUserActionSeqNumber()));

		trackEvent("__PAGEVIEW__", activityName,
				null, 2.0, parameters, false);
	}

	void trackPause(String activityName, String frameName) {

		ParamMap parameters = new ParamMap();
		// Slot 1 uses the activity name itself as the key, with whatever recordPause returns as
		// its value.
		parameters.put(1, activityName,
				String.valueOf(appManager.recordPause(activityName)));
		parameters.put(2, "PAGE_QUEUE_NO",
				String.valueOf(appManager.getCurrentActivitySeqNumber()));

		if (frameName != null) {
			parameters.put(3, "FRAME_PAGE",
					frameName);
		}

		trackEvent("__PAGEVIEW__", activityName,
				null, 3.0, parameters, false);
	}

	void trackUserAction(String useractionName, String activityName) {

		// 更新当前行为排序号
		appManager.addCurrentUserActionSeqNumber();

		ParamMap parameters = new ParamMap();
		parameters.put(4, "USER_ACTION_QUEUE_NO",
				String.valueOf(appManager.getCurrentUserActionSeqNumber()));

		trackEvent("__NEWUA__",
				useractionName, activityName, 4.0, parameters, false);
	}

	void trackThrowable(Throwable throwable) {
		// Flag 1 marks throwables the caller reports; the uncaught-exception handler uses 0.
		trackThrowable(throwable, 1);
	}

	void trackFeedback(String feedback) {
		// The label carries the phone number from local configuration, not anything the caller
		// passes.
		trackEvent("__FEEDBACK__", feedback,
				localConfig.getPhoneNumber(), 1.0, null, false);
	}

	void trackInstalledApps(boolean trackSystemApp) {
		addTrackInstalledAppTask(trackSystemApp);
	}

	void setUserId(String userId, String userIdClass) {
		localConfig.setUserId(userId, userIdClass);
	}

	void setOnMsgListener(OnMsgListener listener) {
		MsgManager.getInstance().setOnAppMsgListener(listener);
	}

	void addUploadMsg(String msgType, String msg) {
		// Ensures initialization (a no-op if already done) because the task factory is needed even
		// if no track call has happened yet.
		initialize();
		TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_EVENT_SAVE,
				taskFactory.genMessageSaveTask(msgType, msg));
	}

	void setAppToken(String appToken) {
		localConfig.setAppToken(appToken);
	}

	void setAppChannel(String channel) {
		localConfig.setAppChannel(channel);
	}

	void setAppVersionName(String versionName) {
		localConfig.setAppVersionName(versionName);
	}

	void setAppVersionCode(int versionCode) {
		localConfig.setAppVersionCode(versionCode);
	}

	void dispatch() {

		if (!appManager.isInitialized()) {

			TLog.i(TAG, "not initialize.");

			return;
		}

		// Reports are only queued on demand when custom dispatch is configured, one task for each
		// of the LV0 and LV1 queues.
		if (localConfig.isCustomDispatch()) {

			TaskHandler.getInstance().addTask(
					TaskHandler.TASK_TYPE_EVENT_REPORT,
					taskFactory
							.genEventReportTask(Constants.StorageQueue.Priority.LV0));

			TaskHandler.getInstance().addTask(
					TaskHandler.TASK_TYPE_EVENT_REPORT,
					taskFactory
							.genEventReportTask(Constants.StorageQueue.Priority.LV1));
		}
	}

	/**
	 * set app wide UncaughtExceptionHandler
	 */
	private void setUncaughtExceptionHandler() {

		if (!appManager.isInitialized()) {

			// The previous default handler is captured so crashes are passed on to it after
			// tracking.
			final Thread.UncaughtExceptionHandler defaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();

			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {

					try {
						// Flag 0 makes trackThrowable store synchronously, so the event is saved
						// on the crashing thread before the default handler runs.
						trackThrowable(throwable, 0);
					} finally {
						// Chain to the handler that was installed before, so the platform's normal
						// crash handling still runs after the event is stored, or fails to be.
						defaultHandler.uncaughtException(thread, throwable);
					}

				}
			});
		}
	}

	/**
	 * combine at most 20 requested permissions into a comma separated string
	 * 
	 * @param packageInfo package to read the permissions from
	 * @return the permissions, or null if the package requests none
	 */
	private String combinePermissions(PackageInfo packageInfo) {

		String permissions = null;

		if (packageInfo.requestedPermissions == null) {
			permissions = null;
		} else {

			String[] pers = packageInfo.requestedPermissions;

			StringBuilder buffer = new StringBuilder(400);

			// Caps the list at 20 entries; with 25 permissions only the first 20 are joined, and
			// the substring drops the trailing comma.
			int max = 20 > pers.length ? pers.length
					: 20;

			for (int i = 0; i < max; i++) {
				buffer.append(pers[i]).append(",");
			}

			permissions = buffer.substring(0, buffer.length() - 1);
		}

		return permissions;
	}

	private void addCfgTask() {

		// A config refresh is queued only when online, no update is in progress and the server
		// config's timestamp check allows it.
		if (PlusUtil.NetworkStatus.isOnline() && !serverConfig.isUpdating()
				&& serverConfig.checkUpdateTimestamp()) {

			serverConfig.addConfigTask(localConfig);
		}
	}

	private void addMsgTask() {
		if (PlusUtil.NetworkStatus.isOnline()) {
			MsgManager.getInstance().addMsgTask(localConfig);
		}
	}

	/**
	 * 
	 * @param sync
	 *            true--- sync or false--- asynch
	 */
	private void addEventTask(String evtCategory, String evtAction,
			String evtLabel, double evtValue, ParamMap parameters, boolean sync) {

		// When the server disables the SDK, the event is discarded along with any pending setParam
		// values.
		if (!serverConfig.isEnableSDK()) {
			clearParam();
			return;
		}

		ParamMap paramMapTmp = null;
		// With no explicit parameters, the setParam values are snapshotted and cleared so they
		// apply to exactly one event; cloning keeps later setParam calls from changing it.
		if (parameters == null) {
			paramMapTmp = oldVersionParams.clone();
			clearParam();
		} else {
			paramMapTmp = parameters.clone();
		}

		// Priority comes from server config per category and action, and decides which storage
		// queue the event lands in.
		Constants.StorageQueue.Priority prio = serverConfig.getPriority(evtCategory,
				evtAction);

		// 验证参数
		Event evt = new Event(localConfig.getApplicationToken(), evtCategory,
				evtAction, evtLabel, evtValue, localConfig.getUserId(),localConfig.getUserIdClass(),
				prio, paramMapTmp);
		// Events failing validation are dropped, and pending parameters are cleared too.
		if (!evt.check()) {
			clearParam();
			return;
		}

		Runnable storeEventTask = taskFactory.genEventSaveTask(evt);

		if (sync) {
			// Sync mode stores on the calling thread instead of the save queue.
			storeEventTask.run();
		} else {
			TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_EVENT_SAVE,
					storeEventTask);
		}
	}

	private void trackInitial() {

		TrafficItem traffic = appManager.saveTrafficNumber(applicationContext);

		// Counters that are missing or not positive stay 0; received bytes go into the label as
		// text and sent bytes into the numeric value, e.g. rx 1024 and tx 512 give label "1024",
		// value 512.0.
		long rxbytes = 0, txbytes = 0;
		if (traffic != null) {

			if (traffic.getRxBytes() > 0) {
				rxbytes = traffic.getRxBytes();
			}

			if (traffic.getTxBytes() > 0) {
				txbytes = traffic.getTxBytes();
			}
		}
		trackEvent("__INITIAL__",
				"initial",
				String.valueOf(rxbytes), txbytes, null, false);
	}

	private void trackThrowable(Throwable throwable, int flag) {

		// throwable must not be null and flag must be 0 or 1
		if (throwable == null
				|| !(flag == 0 || flag == 1)) {
			TLog.e(TAG,
					"action of throwable event should not be null or empty. OR flag is not appropriate");
			return;
		}

		Throwable tmp = throwable;
		// Walks to the innermost cause, so the event reports the root exception's class, message
		// and stack.
		while (tmp.getCause() != null) {
			tmp = tmp.getCause();
		}

		String causeName = tmp.getClass().getName();
		String causeMessage = tmp.getMessage();

		if (causeName == null || causeName.length() == 0) {
			return;
		}

		StringBuilder buffer = new StringBuilder(
				4096);

		buffer.append(causeMessage).append("\n");

		for (StackTraceElement e : tmp.getStackTrace()) {

			buffer.append(e.getClassName()).append(".")
					.append(e.getMethodName()).append("() ")
					.append(e.getFileName()).append(":")
					.append(e.getLineNumber()).append("\n");
		}

		// The label is the message plus one line per frame, cut to 3600 characters, e.g. a
		// 5000-character buffer keeps its first 3600; the flag doubles as the event value.
		trackEvent("__THROWABLE__", causeName,
				(buffer.length() >= 3600) ? buffer
						.toString().substring(
								0,
								3600)
						: buffer.toString(), flag, null, flag == 0);
	}

	private void addTrackInstalledAppTask(final boolean trackSystemApp) {

		// Scanning all installed packages runs on the common task queue, not the caller's thread.
		TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_COMMON,
				new Runnable() {

					@Override
					public void run() {

						PackageManager packageManager = applicationContext
								.getPackageManager();

						List<PackageInfo> packageInfos = packageManager
								.getInstalledPackages(PackageManager.GET_PERMISSIONS);

						ParamMap parameters;
						boolean isSystemApp;
						String permissions;

						for (PackageInfo packageInfo : packageInfos) {

							try {

								permissions = combinePermissions(packageInfo);

								// Updated system apps count as non-system, so only untouched
								// FLAG_SYSTEM packages are treated as system apps.
								if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
									isSystemApp = false;
								} else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
									isSystemApp = false;
								} else {
									isSystemApp = true;
								}

								parameters = new ParamMap();

								// System apps are reported only on request, with value 0;
								// non-system apps are always reported with value 1, both carrying
								// permissions as label and version code in slot 1.
								if (isSystemApp && trackSystemApp) {
									parameters
											.put(1,
													"appVersionCode",
													String.valueOf(packageInfo.versionCode));
									trackEvent(
											"__APPINFO__",
											packageInfo.packageName,
											permissions, 0, parameters, false);
									continue;
								}

								if (!isSystemApp) {
									parameters
											.put(1,
													"appVersionCode",
													String.valueOf(packageInfo.versionCode));
									trackEvent(
											"__APPINFO__",
											packageInfo.packageName,
											permissions, 1, parameters, false);
								}

							} catch (Exception e) {
								TLog.e(TAG,
										"TrackApp is Error. " + e.getMessage());
							}
						}
					}
				});
	}

	private void addSessionVisits() {
		TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_COMMON,
				new Runnable() {

					@Override
					public void run() {
						eventStorage.addSessionVisits();
					}

				});
		// 更新session visits时间
		appManager.recordAddSessionVisits();
	}

	/**
	 * Values stay in the shared map until an event without parameters consumes them or an event is
	 * dropped.
	 */
	void setParam(int index, String key, String value) {
		oldVersionParams.put(index, key, value);
	}

	private void clearParam() {
		oldVersionParams.clear();
	}

}
