/*
 * Keeps the boot splash image in step with a server configuration. resolveJson stores the image's
 * start time, end time, request URL and network strategy in settings. checkAndstart later starts
 * one background download when the stored request URL differs from the last downloaded URL. The
 * download writes a .bak file next to filesDir/bootimag/bootimag.jpg and renames it into place,
 * and only then records the URL as downloaded, so a failed download is retried on a later check.
 * The settings keys are the state shared by the JSON, download and delete paths, and the single
 * instance owns the one download thread.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class SplashPhotoService extends ConfigBaseService {
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile ConfigBaseService splashPhotoService = null;
	private Context context;
	private Thread singleThread;

	private SplashPhotoService(Context context) {
		this.context = context;
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance and
	 * ignore their argument.
	 */
	public static ConfigBaseService getInstance(Context context) {
		if (splashPhotoService == null) {
			synchronized (SplashPhotoService.class) {
				if (splashPhotoService == null) {
					splashPhotoService = new SplashPhotoService(context);
				}
			}
		}
		return splashPhotoService;
	}

	@Override
	public void resolveJson(JSONObject json) {
		// Old values are removed first, so a response whose result is not 0 leaves no schedule
		// stored; result 1 also removes the downloaded image, and any other result keeps it.
		clearSetting();
		if (json.optInt("result") == 0) {
			// When result is 0 the response is expected to carry a boot_image object; missing
			// string fields are saved as empty strings and a missing network_strategy is saved as
			// 0.
			JSONObject bootImage = json.optJSONObject("boot_image");
			String start = bootImage.optString("start");
			SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_START_TIME", start);

			String end = bootImage.optString("end");
			SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_END_TIME", end);

			String bootUrl = bootImage.optString("url");
			SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", bootUrl);

			Integer networkStrategyInt = bootImage.optInt("network_strategy");
			SettingTools.saveInt(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY", networkStrategyInt);

			// An incomplete schedule removes the current image and the downloaded-URL record, so
			// no old picture stays on disk.
			if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end) || TextUtils.isEmpty(bootUrl)) {
				deleteBootImage();
			}
		} else if (json.optInt("result") == 1) {
			deleteBootImage();
		}
	}

	private void clearSetting() {
		SettingTools.remove(context, "AUTO_SPLASH_PHOTO_START_TIME");
		SettingTools.remove(context, "AUTO_SPLASH_PHOTO_END_TIME");
		SettingTools.remove(context, "AUTO_SPLASH_PHOTO_REQUEST_URL");
		SettingTools.remove(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY");

	}

	/**
	 * The downloaded-URL record is always dropped, so a later check sees a mismatch; the request
	 * URL is dropped only when an image file existed, which then makes checkAndstart return false.
	 */
	private void deleteBootImage() {
		SettingTools.remove(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL");
		File targetFile = getMainPhotoUrlPath(context);
		if (targetFile.exists()) {
			targetFile.delete();
			SettingTools.remove(context, "AUTO_SPLASH_PHOTO_REQUEST_URL");
		}

	}

	/**
	 * Builds filesDir/bootimag/bootimag.jpg and creates the bootimag directory when needed;
	 * returns null only when that directory is absent and cannot be created. The jpg file itself
	 * is not created here.
	 */
	public static File getMainPhotoUrlPath(Context context) {
		String photoName = "bootimag";
		File systemDir = context.getFilesDir();
		String mainPhotoRootPath = systemDir + File.separator + photoName + File.separator;
		File dir = new File(mainPhotoRootPath);
		File file;
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				file = null;
			} else {
				String filePath = dir + File.separator + photoName + ".jpg";
				file = new File(filePath);
			}
		} else {
			String filePath = dir + File.separator + photoName + ".jpg";
			file = new File(filePath);
		}
		return file;
	}

	/**
	 * Starts a thread only if none is alive and the network and URL check passes; returns true
	 * only when a new thread was started. The background-task count goes up before the thread
	 * starts and down inside it after startDownload, even when startDownload throws.
	 */
	private boolean start() {
		boolean flag = false;
		if (singleThread == null || !singleThread.isAlive()) {
			if (checkConnectionAndDownloadUrl()) {
				ApplicationUtil.increaseBackgroundTask();
				singleThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							startDownload();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ApplicationUtil.decreaseBackgroundTask(context);

					}
				});
				singleThread.start();
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * True only when the connection allowed by the stored strategy (0 if none is saved) is up and
	 * a non-empty request URL is stored.
	 */
	private boolean checkConnectionAndDownloadUrl() {
		Integer networkStrategyInt = SettingTools.readInt(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY", 0);
		NetworkStrategyEnum networkStrategy = NetworkStrategyEnum.getEnum(networkStrategyInt);

		String bootUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", null);
		return Networks.isConnectionByNetworkStrategy(context, networkStrategy) && !TextUtils.isEmpty(bootUrl);
	}

	public void startDownload() throws STAuthorizationException, IOException, UserCancelException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException {
		// Checked again on the worker thread because connectivity or settings may have changed
		// since start() ran.
		if (checkConnectionAndDownloadUrl()) {
			String bootUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", null);
			String downloadUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL", "");
			// Example: request URL u2 with downloaded URL u1 triggers a download; after success
			// the downloaded URL becomes u2, so later calls do nothing.
			if (downloadUrl != null && !downloadUrl.equals(bootUrl)) {
				if (doDownloadImage(bootUrl)) {
					// Recorded only after the rename succeeds, so a failed download keeps the
					// mismatch and is retried.
					SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL", bootUrl);
				}
			}
		}
	}

	@Override
	public boolean checkAndstart() {
		// The downloaded URL defaults to an empty string, so the first non-empty request URL
		// differs from it and leads to start().
		String downloadUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL", "");
		String bootUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", null);
		if (downloadUrl != null && !downloadUrl.equals(bootUrl) && !TextUtils.isEmpty(bootUrl)) {
			return start();
		} else {
			return false;
		}
	}

	/**
	 * Synchronized so two calls on this instance never write the same .bak file at once. A null or
	 * non-200 response returns false and leaves the current image untouched.
	 */
	private synchronized boolean doDownloadImage(String url) throws STAuthorizationException, IOException,
			UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException {
		HttpResponse response = BaseNetWorker.doGetResponse(context, url);

		boolean renameTo = false;
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			InputStream inputStream = response.getEntity().getContent();
			File filePathWithSuffix = null;
			try {
				File realFile = getMainPhotoUrlPath(context);
				// 原图和bak文件都被修改了才是最后结果
				filePathWithSuffix = new File(realFile.getAbsoluteFile() + ".bak");
				FileOutputStream os = new FileOutputStream(filePathWithSuffix);
				StreamUtil.fromTo(inputStream, os);
				// The old image is deleted only after the new data has been copied, so a failed
				// copy leaves it in place; a failed rename is returned as false.
				realFile.delete();
				renameTo = filePathWithSuffix.renameTo(realFile);
			} catch (FileNotFoundException e) {
				// Partial .bak data is deleted before the exception is passed on to the caller of
				// startDownload.
				if (filePathWithSuffix != null && filePathWithSuffix.exists()) {
					filePathWithSuffix.delete();
				}
				throw e;
			} catch (IOException e) {
				if (filePathWithSuffix != null && filePathWithSuffix.exists()) {
					filePathWithSuffix.delete();
				}
				throw e;
			}
		}
		return renameTo;

	}

}
