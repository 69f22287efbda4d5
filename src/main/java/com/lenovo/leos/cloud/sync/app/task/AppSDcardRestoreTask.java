package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.io.File;
import java.util.List;

/**
 * Restores only APKs whose signing key matches the installed package's key. Result 110 means no
 * local apps, 2 an error; a cancel becomes 1 in start().
 */
public class AppSDcardRestoreTask extends AppTaskAdapter {

	private AppInstallerProxy installer = new AppInstallerProxy();

	public AppSDcardRestoreTask(Context context, List<AppInfo> appInfo) {
		super(context, appInfo);
	}

	@Override
	public int start() {
		try {
			startTime = System.currentTimeMillis();
			setProgressStatus(STATUS_START);
			startAppSDCardRestore();
		} finally {
			notifyFinish();
			reaperRecord("SAPR");
		}
		result = isCancelled() ? RESULT_CANCEL : result;
		return result;
	}

	private void startAppSDCardRestore() {
		setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
		
		List<? extends AppInfo> localAppInfos = Devices.localAppList(this.context, false);
		if (localAppInfos.size() < 1) {
			result = 110;
			return;
		}
		
		try {
			for (AppInfo app : appInfos) {
				if (!isCancelled()) {
					// The APK the app was read from (the backup's own folder); otherwise the one in
					// the old app folder, named package name plus version code, e.g.
					// "com.example.app" and 12 give "com.example.app12.apk".
					File file = app instanceof LocalAppInfo ? ((LocalAppInfo) app).asFile()
							: new File(AppPackageFileReader.getAppDir(), getPackageKey(app) + ".apk");
					if (file.exists()) {
						String currentSignature = SignatureUtil.getAPKPublicKey(context, app
								.getPackageName());
						String signatureInAPK = SignatureUtil.getAPKPublicKey(context, file);
						// An app that is not installed goes to the installer; an installed one is
						// skipped, without changing the result, unless the signatures match.
						if (TextUtils.isEmpty(currentSignature)
								|| SignatureUtil.checkSignature(currentSignature, signatureInAPK)) {
							installer.normalInstallApk(context, file);
						}
					}
				} else {
					// Leaves result untouched; start() turns the cancel into 1.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
		}
	}
	
	private String getPackageKey(AppInfo appInfo) {
		return appInfo.getPackageName() + appInfo.getVersionCode();
	}

}
