package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

/**
 * Base of the settings backup and restore. The phone's settings travel as one JSON object (key to
 * value, per SettingKey) with a package (zip) of the files they name (ringtones, wallpaper), kept
 * per user by the app configuration server (rpco001):
 * - POST v1/setting/backup, multipart: "settings" (the JSON) and "package" (the zip); answers
 *   {"result":0};
 * - GET v1/setting/restore answers {"result":0,"settings":{...}} (result 1: nothing backed up);
 * - GET v1/setting/package answers the zip.
 */
abstract class SettingTask extends CloudTask {
	protected static final String REALM = "contact.cloud.lps.lenovo.com";

	protected long start;

	SettingTask(TaskID taskId, Context context) {
		super(taskId, context);
	}

	protected URIRoller roller(String path) {
		return new BizURIRoller(LDSUtil.getAppConfigServer(mContext), path,
				LcpConfigHub.init(mContext).getLenovoId(), REALM);
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
		ParamMap paramMap = new ParamMap();
		paramMap.put(1, "userName", userName);
		paramMap.put(2, "settingNum", String.valueOf(changeNum));
		paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result),
				Long.valueOf(cost).intValue(), paramMap);
	}
}
