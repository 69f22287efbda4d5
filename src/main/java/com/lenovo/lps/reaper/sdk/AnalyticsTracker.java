package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.message.OnMsgListener;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.ReaperAppManager;
import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * Facade over the AnalyticsTrackerExecutor singleton. Most methods catch every Exception and only
 * log it, so SDK failures do not reach the host app. The setters, setParam, trackActivity,
 * needReport and isTrackerInitialized are not wrapped, and their exceptions reach the caller.
 */
public final class AnalyticsTracker {
	private static final String TAG = "AnalyticsTracker";
	/**
	 * Static, so it is shared process-wide. It starts true, so reporting is permitted until
	 * disableReport is called. The track methods here never read it; it is only exposed through
	 * isPermitReportData.
	 */
	private static boolean reportFlag = true;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final AnalyticsTracker tracker = new AnalyticsTracker();

	public static AnalyticsTracker getInstance() {
		return tracker;
	}

	/**
	 * Initialize Reaper SDK. The method MUST be called in at least one
	 * <strong>Activity</strong> or <strong>Service</strong> or
	 * <strong>Receiver</strong>.The best practice is to execute it in the first
	 * activity's onCreate.
	 * 
	 * @param context
	 *            The <strong>Context</strong> object of the Android application.
	 */
	public void initialize(Context context) {
		try {
			AnalyticsTrackerExecutor.getInstance().initialize(context);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when initialize.", e);
		}
	}

	/**
	 * smartInitialize Reaper SDK
	 * <P>
	 * 方便Jar包用户、只有一个onCreate方法的第三方开发者，可以直接在onCreate使用。
	 * </P>
	 * <span style="color:Red;">For Android jar module use.</span>
	 * 
	 * @param applicationContext
	 */
	public void smartInitialize(Context applicationContext) {
		try {
			AnalyticsTrackerExecutor.getInstance().smartInitialize(applicationContext);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when smartInitialize.", e);
		}
	}

	/**
	 * <span style="color:Red;"><strong>Deprecated, kept for compatibility.</strong></span><P>
	 * Initialize Reaper SDK. The method MUST be called in at least one
	 * <strong>Activity</strong> or <strong>Service</strong> or
	 * <strong>Receiver</strong>.The best practice is to execute it in the first
	 * activity's onCreate.
	 * </P>
	 * @param context
	 *            The <strong>Context</strong> object of the Android application.
	 * @param appToken
	 *            The token for the Reaper-Server.
	 * @param reportIntervalInSeconds
	 *            Not used.
	 */
	@Deprecated
	public synchronized void initialize(Context context, String appToken, int reportIntervalInSeconds) {
		// initialize(Context) swallows its own exceptions, so the token is still set even if
		// initialization failed. reportIntervalInSeconds is ignored.
		initialize(context);
		setAppToken(appToken);
	}

	/**
	 * <span style="color:Red;"><strong>Deprecated, kept for compatibility.</strong></span>
	 * <P>
	 * Initialize Reaper SDK. The method MUST be called in at least one
	 * <strong>Activity</strong> or <strong>Service</strong> or
	 * <strong>Receiver</strong>.The best practice is to execute it in the first
	 * activity's onCreate.
	 * </P>
	 * 
	 * @param context
	 *            The <strong>Context</strong> object of the Android application.
	 * @param appToken
	 *            The identify for the Reaper-Server.
	 * @param appChannel
	 *            user defined: label for the Reaper-Server.
	 */
	@Deprecated
	public synchronized void initialize(Context context, String appToken, String appChannel) {
		// Context first, then token, then channel; a failed initialize does not stop the two
		// setters.
		initialize(context);
		setAppToken(appToken);
		setAppChannel(appChannel);
	}

	/**
	 * @deprecated The method SHOULD NOT be used.
	 */
	@Deprecated
	public boolean needReport(String category, String action) {
		ServerConfigManager serverConfigMgr = ServerConfigManager.getInstance();
		// Not wrapped in try, so exceptions reach the caller.
		return serverConfigMgr.needReport(category, action, 0.0);
	}

	/**
	 * @deprecated Does nothing, use "trackUserAction(String, String)".
	 */
	@Deprecated
	public void trackUserAction(String userActionName) {
		// no-op
	}

	public void trackEvent(String eventCategory, String eventAction, String eventLabel, int eventValue) {
		try {
			// false selects the asynchronous path; no ParamMap is attached.
			AnalyticsTrackerExecutor.getInstance().trackEvent(eventCategory, eventAction, eventLabel, eventValue, null, false);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEvent.", e);
		}
	}

	/**
	 * para is forwarded as given; only the trackEvent overload without it passes null.
	 */
	public void trackEvent(String eventCategory, String eventAction, String eventLabel, int eventValue, ParamMap para) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackEvent(eventCategory, eventAction, eventLabel, eventValue, para, false);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEvent.", e);
		}
	}

	/**
	 * Report the event synchronously.
	 */
	public void trackEventBySync(String eventCategory, String eventAction, String eventLabel, int eventValue, ParamMap para) {
		try {
			// true is the only difference from trackEvent, and it makes the report synchronous.
			AnalyticsTrackerExecutor.getInstance().trackEvent(eventCategory, eventAction, eventLabel, eventValue, para, true);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEvent.", e);
		}
	}

	/**
	 * Send the domain name test event.
	 * 
	 * @param testDomain
	 *            the domain name which will be tested.
	 */
	public void trackDomainDetectEvent(String testDomain) {
		try {
			// Null or empty input returns silently, with no log entry.
			if (testDomain == null || testDomain.length() == 0) {
				return;
			}
	
			String prex = "http://";
			int start = testDomain.indexOf(prex);
			if (start != -1) {
				testDomain = testDomain.substring(prex.length());
			}
			prex = "https://";
			start = testDomain.indexOf(prex);
			if (start != -1) {
				testDomain = testDomain.substring(prex.length());
			}
			AnalyticsTrackerExecutor.getInstance().trackNetworkDetectEvent(testDomain, Constants.NETWORK_DETECT_TYPE.Domain);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackDomainDetectEvent.", e);
		}
	}

	/**
	 * Send the HTTP protocol test event.
	 * 
	 * @param testHttpUri
	 *            the HTTP URI which will be tested.
	 */
	public void trackHttpDetectEvent(String testHttpUri) {
		try {
			if (testHttpUri == null || testHttpUri.length() == 0) {
				return;
			}
			// Unlike trackDomainDetectEvent, the scheme is kept because the whole URI is what gets
			// tested.
			AnalyticsTrackerExecutor.getInstance().trackNetworkDetectEvent(testHttpUri, Constants.NETWORK_DETECT_TYPE.Http);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackHttpDetectEvent.", e);
		}
	}

	/**
	 * Report event with duration.
	 * 
	 * @param eventAction
	 *            Action of this event.
	 * @param duration
	 *            The duration of this event(millisecond).
	 */
	public void trackEventDuration(String eventAction, long duration) {
		// Arguments are checked before the try block. Null or empty action is rejected, and so is
		// a negative duration; zero is accepted. Rejections are logged and nothing is sent.
		if (eventAction == null || eventAction.length() == 0) {
			TLog.e(TAG, "error parameter value, eventAction: " + eventAction);
			return;
		}
		if (duration < 0) {
			TLog.e(TAG, "error parameter value, duration: " + duration);
			return;
		}
		
		try {
			AnalyticsTrackerExecutor.getInstance().trackEventDuration(eventAction, duration);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEventDuration.", e);
		}
	}

	/**
	 * Report event with data length and duration.
	 * 
	 * @param eventAction
	 *            Action of this event.
	 * @param dataLength
	 *            The data length.
	 * @param duration
	 *            The duration of this event(millisecond).
	 */
	public void trackEventDuration(String eventAction, double dataLength, long duration) {
		if (eventAction == null || eventAction.length() == 0) {
			TLog.e(TAG, "error parameter value, eventAction: " + eventAction);
			return;
		}
		// Only negative lengths are rejected; zero passes.
		if (dataLength < 0) {
			TLog.e(TAG, "error parameter value, dataLength: " + dataLength);
			return;
		}
		if (duration < 0) {
			TLog.e(TAG, "error parameter value, duration: " + duration);
			return;
		}
		
		try {
			AnalyticsTrackerExecutor.getInstance().trackEventDuration(eventAction, dataLength, duration);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEventDuration.", e);
		}
	}

	/**
	 * Start to measure the duration of the event.
	 * 
	 * @param eventAction
	 *            Action of this event.
	 */
	public void trackEventBegin(String eventAction) {
		// Begin and end are matched by the same eventAction string, so both calls need an
		// identical non-empty name.
		if (eventAction == null || eventAction.length() == 0) {
			TLog.e(TAG, "error parameter value, eventAction: " + eventAction);
			return;
		}
		
		try {
			AnalyticsTrackerExecutor.getInstance().trackEventBegin(eventAction);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEventBegin.", e);
		}
	}

	/**
	 * Report event which calculate the duration automatically.
	 * 
	 * @param eventAction
	 *            Action of this event.
	 */
	public void trackEventEnd(String eventAction) {
		// Null or empty action is logged and dropped, so no end is recorded.
		if (eventAction == null || eventAction.length() == 0) {
			TLog.e(TAG, "error parameter value, eventAction: " + eventAction);
			return;
		}
		
		try {
			AnalyticsTrackerExecutor.getInstance().trackEventEnd(eventAction);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEventEnd.", e);
		}
	}

	/**
	 * Report event which calculate the duration automatically.
	 * 
	 * @param eventAction
	 *            Action of this event.
	 * @param dataLength
	 *            The data length.
	 */
	public void trackEventEnd(String eventAction, double dataLength) {
		if (eventAction == null || eventAction.length() == 0) {
			TLog.e(TAG, "error parameter value, eventAction: " + eventAction);
			return;
		}
		// Same rule as trackEventDuration: only negative lengths are rejected.
		if (dataLength < 0) {
			TLog.e(TAG, "error parameter value, dataLength: " + dataLength);
			return;
		}
		
		try {
			AnalyticsTrackerExecutor.getInstance().trackEventEnd(eventAction, dataLength);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackEventEnd.", e);
		}
	}

	/**
	 * activity must be non-null, because getClass() runs outside any try block. Only the simple
	 * name is sent, e.g. com.foo.MainActivity is reported as "MainActivity", with no frame
	 * activity.
	 */
	public void trackResume(Context activity) {
		String resumeActivity = activity.getClass().getSimpleName();
		trackPageResume(resumeActivity, null);
	}
	
	/**
	 * No frame activity is passed; the page name is sent as given.
	 */
	public void trackPageResume(String pageName) {
		trackPageResume(pageName, null);
	}
	
	/**
	 * page path
	 * 
	 * @param pageName
	 * 
	 * Activity name (eg. .MyActivity); 
	 * Fragment name (eg. MyFragment); 
	 * Fragment in frame Activity (eg. .MyActivity#MyFragment); 
	 * custom string.
	 */
	public void trackPageResume(String pageName, String frameActivity) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackResume(pageName, frameActivity);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackPageResume.", e);
		}
	}

	/**
	 * Same naming and null rule as trackResume.
	 */
	public void trackPause(Context activity) {
		String pauseActivity = activity.getClass().getSimpleName();
		trackPagePause(pauseActivity, null);
	}

	/**
	 * Pairs with trackPageResume(String); both pass a null frame activity.
	 */
	public void trackPagePause(String pageName) {
		trackPagePause(pageName, null);
	}
	
	/**
	 * page path
	 * 
	 * @param pageName
	 * 
	 * Activity name (eg. .MyActivity); 
	 * Fragment name (eg. MyFragment); 
	 * Fragment in frame Activity (eg. .MyActivity#MyFragment); 
	 * custom string.
	 */
	public void trackPagePause(String pageName, String frameActivity) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackPause(pageName, frameActivity);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackPagePause.", e);
		}
	}

	/**
	 * track user operation log
	 * 
	 * @param userActionName
	 * @param pageName 
	 * 		Activity name (eg. .MyActivity); 
	 * 		Fragment name (eg. MyFragment); 
	 * 		Fragment in frame Activity (eg. .MyActivity#MyFragment); 
	 * 		custom string.
	 */
	public void trackUserAction(String userActionName, String pageName) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackUserAction(userActionName, pageName);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackUserAction.", e);
		}
	}

	public void trackThrowable(Throwable e) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackThrowable(e);
		} catch (Exception ex) {
			TLog.e(TAG, "Exception when trackThrowable.", ex);
		}
	}

	/**
	 * Report the installed apps, include system App or not.
	 * 
	 * @param includeSystemApp
	 *            whether include the system App.
	 */
	public void trackInstalledApps(boolean includeSystemApp) {
		try {
			AnalyticsTrackerExecutor.getInstance().trackInstalledApps(includeSystemApp);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when trackInstalledApps.", e);
		}
	}

	/**
	 * 
	 * @param userInfo
	 *            user's opinion.
	 */
	public void trackFeedback(String userInfo) {
		// The feedback text becomes the event action under the fixed category "__FEEDBACK__", with
		// no label and value 1.
		this.trackEvent("__FEEDBACK__", userInfo, null, 1);
	}

	/**
	 * Set LenovoId,the same as UserId.
	 * 
	 * @param lenovoUserId
	 */
	public void setUserId(long lenovoUserId) {
		// -1 means no user and is sent as null. Any other value, including 0, is sent as its
		// decimal string, e.g. 12345 becomes "12345".
		this.setUserId(lenovoUserId==-1 ? null : String.valueOf(lenovoUserId), "LenovoID");
	}
	
	/**
	 * Set application user ID, which can be get when generating report. This is
	 * optional.
	 * 
	 * @param userId
	 *            inputed by user.
	 */
	public void setUserId(String userId, String userIdDef) {
		try {
			AnalyticsTrackerExecutor.getInstance().setUserId(userId, userIdDef);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when setUserId.", e);
		}
	}

	public void setOnMsgListener(OnMsgListener l) {
		try {
			AnalyticsTrackerExecutor.getInstance().setOnMsgListener(l);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when setOnMsgListener.", e);
		}
	}

	public void addUploadMsg(String msgHead, String msgBody) {
		try {
			AnalyticsTrackerExecutor.getInstance().addUploadMsg(msgHead, msgBody);
		} catch (Exception e) {
			TLog.e(TAG, "Exception when addUploadMsg.", e);
		}
	}

	/**
	 * Disable the data report.
	 */
	public void disableReport() {
		reportFlag = false;
	}

	/**
	 * Enable the data report.
	 */
	public void enableReport() {
		reportFlag = true;
	}

	public boolean isPermitReportData() {
		return reportFlag;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean isTrackerInitialized() {
		return ReaperAppManager.getInstance().isInitialized();
	}

	/**
	 * Set the Application's token.
	 * 
	 * @param token
	 */
	public void setAppToken(String token) {
		// Not wrapped in try, so exceptions from the executor reach the caller.
		AnalyticsTrackerExecutor.getInstance().setAppToken(token);
	}

	/**
	 * Set the appication's channel name.
	 * 
	 * @param channelName
	 */
	public void setAppChannel(String channelName) {
		AnalyticsTrackerExecutor.getInstance().setAppChannel(channelName);
	}

	/**
	 * Set the application's version.
	 * 
	 * @param versionName
	 * @param versionCode
	 */
	public void setAppVersion(String versionName, int versionCode) {
		// Name is set before code, through two separate calls. If the first throws, the code is
		// not set.
		setAppVersionName(versionName);
		setAppVersionCode(versionCode);
	}

	/**
	 * Set the application's version name.
	 * 
	 * @param versionName
	 */
	public void setAppVersionName(String versionName) {
		AnalyticsTrackerExecutor.getInstance().setAppVersionName(versionName);
	}

	/**
	 * Set the application's version code.
	 * 
	 * @param versionCode
	 */
	public void setAppVersionCode(int versionCode) {
		AnalyticsTrackerExecutor.getInstance().setAppVersionCode(versionCode);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void setParam(int paramIndex, String paramKey, String paramValue) {
		AnalyticsTrackerExecutor.getInstance().setParam(paramIndex, paramKey, paramValue);
	}

	/**
	 * Does nothing.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void shutdown() {
		// Noop.
	}

	@Deprecated
	public void trackActivity(String pageName) {
		// Called directly rather than through trackEvent, so any exception reaches the caller.
		AnalyticsTrackerExecutor.getInstance().trackEvent("__PAGEVIEW__", pageName, null, 1.0, null, false);
	}

	public void dispatch() {
		try {
			AnalyticsTrackerExecutor.getInstance().dispatch();
		} catch (Exception e) {
			TLog.e(TAG, "Exception when dispatch.", e);
		}
	}

	/**
	 * Set LenovoId,the same as UserId.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void setUserId(String lenovoUserId) {
		// Uses the same "LenovoID" definition as the long overload, but passes null and -1 through
		// unchanged.
		setUserId(lenovoUserId, "LenovoID");
	}
}
