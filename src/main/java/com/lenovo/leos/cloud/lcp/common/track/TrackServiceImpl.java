/*
 * Forwards every TrackService call to the AnalyticsTracker singleton. Each method wraps the call
 * in a try/catch that logs any Exception under TAG and swallows it, so a failure inside the
 * tracker never reaches the caller. getInstance exposes one lazily created instance, and the
 * private constructor keeps other code from making more. trackUserAdvice is the only method that
 * adds logic of its own: it forwards a message only when both parts have text.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

public final class TrackServiceImpl implements TrackService {
	
	private static TrackServiceImpl instance = null;
	
	private static final String TAG = "TrackServiceImpl";
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TrackServiceImpl getInstance() {
		if (instance == null) {
			instance = new TrackServiceImpl();
		}
		return instance;
	}
	
	private TrackServiceImpl() {
	}

	@Override
	public void initialize(Context context) {
		try {
			AnalyticsTracker.getInstance().initialize(context);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void setUserId(String userId, String customUserId) {
		try {
			AnalyticsTracker.getInstance().setUserId(userId, customUserId);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackEvent(String category, String action, String label,
			int value, ParamMap params) {
		try {
			AnalyticsTracker.getInstance().trackEvent(category,action, label, value, params);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackPause(Context context) {
		try {
			AnalyticsTracker.getInstance().trackPause(context);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackResume(Context context) {
		try {
			AnalyticsTracker.getInstance().trackResume(context);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackPagePause(String pageName) {
		try {
			AnalyticsTracker.getInstance().trackPagePause(pageName);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackPageResume(String pageName) {
		try {
			AnalyticsTracker.getInstance().trackPageResume(pageName);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void trackUserAction(String userActionName, String customPageName) {
		try {
			AnalyticsTracker.getInstance().trackUserAction(userActionName, customPageName);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public void trackUserAdvice(String msgHead, String msgBody) {
		try {
			// TextUtils.isEmpty is true for both null and "", so a message with either part null
			// or empty is dropped silently rather than sent.
			if (!TextUtils.isEmpty(msgHead) && !TextUtils.isEmpty(msgBody)) {
				AnalyticsTracker.getInstance().addUploadMsg(msgHead, msgBody);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
