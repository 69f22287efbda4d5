package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Backs the phone's settings up to the cloud: reads them (and packs the files they name), then
 * sends both in one request.
 */
public class SettingBackupTask extends SettingTask {

	public SettingBackupTask(Context context) {
		super(TaskID.BackupTaskID.SETTING, context);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		int count = 0;
		SettingPackageFileWriter writer = new SettingPackageFileWriter(mContext);
		try {
			JSONObject settings = new SettingService(mContext).buildAllSettingKey(writer);
			count = settings.length();
			writer.close();
			notifyProgress(40);
			checkCancelOperation();
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("settings", new StringBody(settings.toString(), Charset.forName("UTF-8")));
			entity.addPart("package", new FileBody(new File(writer.getPackageFilePath()), "application/zip"));
			String response = postForText(roller("v1/setting/backup"), entity);
			int code = new JSONObject(response).optInt("result", 2);
			if (code != 0) {
				throw new ServerRuntimeException("settings backup refused: " + response);
			}
			notifyProgress(100);
		} catch (JSONException e) {
			throw new ServerRuntimeException(e);
		} finally {
			writer.close();
			writer.removePackageFile();
			reaperRecord("Setting", "SETTING_BACKUP", getUserName(mContext), result,
					System.currentTimeMillis() - start, "3", count);
		}
	}
}
