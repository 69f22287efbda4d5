/*
 * Copies installed apk files into the SD card backup's app directory, one file per app, named by
 * package name plus version code. Overall byte progress is reported to a listener as the copy
 * runs. When the loop finishes, every app is recorded with AppSDCardCounter. An apk already
 * present under that name is not copied again, and a copy that fails midway has its partial file
 * deleted.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.sdcard.AppSDCardCounter;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 写APP本地导出的逻辑类
 * 
 */
public class AppPackageFileWriter extends PackageFileWriter {

	public static final String APP_DIR = "app";
	private static final byte[] BUFFER = new byte[4096];

	public AppPackageFileWriter(String modeName, String format) {
		super(modeName, format);
	}

	public void copyToFile(List<LocalAppInfo> appInfos, ProgressListener listener) throws IOException, JSONException {
		List<AppSDCardCounter.MiniPackageInfo> miniInfos = new ArrayList<AppSDCardCounter.MiniPackageInfo>();
		
		int index = 0;
		long total = 0, cur = 0;
		for (LocalAppInfo localAppInfo : appInfos) {
			// The total is the sum of the reported sizes. Apps skipped because their file already
			// exists still count toward it, so the percentage can end below 100.
			total += localAppInfo.getSize();
		}

		while (index < appInfos.size()) {
			LocalAppInfo appInfo = appInfos.get(index++);
			miniInfos.add(new AppSDCardCounter.MiniPackageInfo(appInfo));
			File exportFile = new File(SDCardBackupUtil.getAppDir(), appInfo.getPackageName() + appInfo.getVersionCode() + ".apk");
			// An existing file means no copy, but the app was already added to miniInfos and is
			// still recorded.
			if (!exportFile.exists()) {
				exportFile.createNewFile();
				boolean done = false;
				try {
					FileInputStream fis = new FileInputStream(appInfo.asFile());
					FileOutputStream fos = new FileOutputStream(exportFile);
					try {
						int len = 0;
						while ((len = fis.read(BUFFER)) != -1) {
							fos.write(BUFFER, 0, len);
							cur += len;
							// The percentage covers all apps together. For example, 2048 bytes
							// copied out of a total of 8192 gives 25.
							listener.onUpdate((int) (100.0 * cur / total));
						}
					} finally {
						IOUtils.cleanup(fis, fos);
					}
					// done is set only after both streams close without error, so the finally
					// block below deletes the partial export on any failure.
					done = true;
				} finally {
					if (!done) {
						exportFile.delete();
					}
				}
			}
		}
		// Runs only after every app has been handled; an exception midway means none of the apps
		// are recorded.
		AppSDCardCounter.add(miniInfos);

	}

	public interface ProgressListener {
		void onUpdate(int percentage);
	}

}
