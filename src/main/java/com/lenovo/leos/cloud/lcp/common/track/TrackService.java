/*
 * Puts analytics reporting behind one interface: process initialization and user id, activity and
 * page pause/resume pairs, user actions, categorized events and advice messages. trackEvent still
 * takes the tracking library's ParamMap, so callers of that method depend on the library type.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

public interface TrackService {
	public void initialize(Context context) ;
	public void setUserId(String userId, String customUserId);
	public void trackPause(Context context);
	public void trackResume(Context context);
	public void trackPagePause(String pageName);
	public void trackPageResume(String pageName);
	public void trackUserAction(String userActionName, String customPageName);
	public void trackEvent(String category, String action, String label,
			int value, ParamMap params);
	public void trackUserAdvice(String msgHead, String msgBody);
}
