package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Restores the settings last backed up: fetches them and their package, then writes them to the
 * phone. With nothing backed up, the task ends with result 0 and changes nothing.
 */
public class SettingRestoreTask extends SettingTask {

	public SettingRestoreTask(Context context) {
		super(TaskID.RestoreTaskID.SETTING, context);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		int count = 0;
		try {
			JSONObject answer = new JSONObject(getForText(roller("v1/setting/restore"), false));
			int code = answer.optInt("result", 2);
			if (code == 1) {
				return;
			}
			JSONObject settings = answer.optJSONObject("settings");
			if (code != 0 || settings == null) {
				throw new ServerRuntimeException("settings restore refused: " + answer);
			}
			count = settings.length();
			notifyProgress(30);
			checkCancelOperation();
			byte[] zip = getForBytes(roller("v1/setting/package"), false);
			String path = SettingFileUtil.getPackageFilePath(mContext);
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(zip);
			} finally {
				out.close();
			}
			notifyProgress(60);
			SettingPackageFileReader reader = new SettingPackageFileReader(path);
			try {
				new SettingService(mContext).putSettingValue(settings, reader);
			} finally {
				reader.close();
				reader.removePackageFile();
			}
			notifyProgress(100);
		} catch (JSONException e) {
			throw new ServerRuntimeException(e);
		} finally {
			reaperRecord("Setting", "SETTING_RESTORE", getUserName(mContext), result,
					System.currentTimeMillis() - start, "3", count);
		}
	}
}
