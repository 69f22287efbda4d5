package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.sync.app.installer.AppInstaller;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs apps up to, or restores them from, the app server (rpca001).
 *
 * Backup: v3/backupcheck sorts the phone's apps; an app whose APK the server keeps already
 * ("exist") is linked to the user with v3/applink, one the server lacks ("not_exist") is uploaded
 * with v3/appupload (and its icon with v3/iconupload when the server asks for it, "up_icon").
 * Restore: v3/appquery lists the user's apps; each newer than the phone's copy is downloaded from
 * its version's url, each not installed and downloaded already is taken as it is, and both are
 * installed silently; an app that cannot be installed silently is handed to the problem
 * resolver (PROBLEM_SILENT_INSTALL_FAILED, with its path), for the user to install.
 * The resolver may name the apps to work on (PROBLEM_SELECT_APPS: a list of package names);
 * without an answer every candidate is taken. countOfAdd tells how many apps were backed up or
 * installed; result 2 means some failed.
 */
public class AppDistributedController extends CloudTask {
	public static final String PROBLEM_SELECT_APPS = "PROBLEM_SELECT_APPS";
	public static final String PROBLEM_SILENT_INSTALL_FAILED = "silentInstallFailed";
	public static final String PROBLEM_KEY_PATH = "path";

	private static final String REALM = "contact.cloud.lps.lenovo.com";
	private static final int BUFFER_SIZE = 8 * 1024;

	private int countOfAdd;
	/** The app being uploaded; its description goes in the upload's headers. */
	private LocalAppInfo uploading;

	public AppDistributedController(Context context, TaskID taskId) {
		super(taskId, context);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		long start = System.currentTimeMillis();
		Devices.checkOrInit(mContext);
		try {
			if (taskId instanceof TaskID.BackupTaskID) {
				backup();
			} else {
				restore();
			}
		} finally {
			reaperRecord("LCPApp", taskId instanceof TaskID.BackupTaskID ? "CLOUD_APP_BACKUP" : "CLOUD_APP_RESTORE",
					getUserName(mContext), result, System.currentTimeMillis() - start, "3", countOfAdd);
		}
	}

	private void backup() throws IOException {
		Map<AppStatus, List<AppInfo>> lists = new AppManagerImpl(mContext, getHttpMachine()).queryCheksumAppList(false);
		notifyProgress(10);
		List<AppInfo> link = selected(lists.get(AppStatus.EXISTS));
		List<AppInfo> upload = selected(lists.get(AppStatus.NOT_EXISTS));
		int total = link.size() + upload.size();
		int done = 0;
		if (!link.isEmpty()) {
			checkCancelOperation();
			if (link(link)) {
				countOfAdd += link.size();
			} else {
				result = RESULT_ERROR;
			}
			done += link.size();
			notifyProgress(10 + 90f * done / total);
		}
		for (AppInfo app : upload) {
			checkCancelOperation();
			try {
				if (upload((LocalAppInfo) app)) {
					countOfAdd++;
				} else {
					result = RESULT_ERROR;
				}
			} catch (IOException e) {
				if (isCancelled()) {
					throw e;
				}
				LogUtil.w(e);
				result = RESULT_ERROR;
			}
			done++;
			notifyProgress(10 + 90f * done / total);
		}
		notifyProgress(100);
	}

	private boolean link(List<AppInfo> apps) throws IOException {
		try {
			JSONArray list = new JSONArray();
			for (AppInfo app : apps) {
				list.put(app.asJson());
			}
			JSONObject body = new JSONObject().put("applist", list);
			String answer = postForText(AppUtil.getAppURIRoller(mContext, "v3/applink"), AppUtil.getBytes(body), false);
			return new JSONObject(answer).optInt("result", -1) == 0;
		} catch (JSONException e) {
			throw new IOException("bad answer to applink", e);
		}
	}

	private boolean upload(LocalAppInfo app) throws IOException {
		File apk = app.asFile();
		if (!apk.isFile()) {
			return false;
		}
		String query = "?package_name=" + app.getPackageName() + "&version_code=" + app.getVersionCode();
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("file", new FileBody(apk, "application/vnd.android.package-archive"));
		String answer;
		uploading = app;
		try {
			answer = postForText(AppUtil.getAppURIRoller(mContext, "v3/appupload" + query), entity);
		} finally {
			uploading = null;
		}
		try {
			JSONObject json = new JSONObject(answer);
			if (json.optInt("result", -1) != 0) {
				return false;
			}
			if (json.optBoolean("up_icon", false)) {
				uploadIcon(app, query);
			}
			return true;
		} catch (JSONException e) {
			throw new IOException("bad answer to appupload", e);
		}
	}

	/** The icon as PNG; its failure is logged only, the app is backed up either way. */
	private void uploadIcon(LocalAppInfo app, String query) {
		Drawable icon = app.getIcon();
		if (icon == null && app.getAppInfo() != null) {
			icon = app.getAppInfo().loadIcon(mContext.getPackageManager());
		}
		if (!(icon instanceof BitmapDrawable)) {
			return;
		}
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("file", new InputStreamBody(new ByteArrayInputStream(png.toByteArray()), "image/png", "icon.png"));
			uploading = app;
			try {
				postForText(AppUtil.getAppURIRoller(mContext, "v3/iconupload" + query), entity);
			} finally {
				uploading = null;
			}
		} catch (IOException e) {
			LogUtil.w(e);
		}
	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception e) {
		LocalAppInfo app = uploading;
		if (app != null) {
			request.setHeader("Upload-Offset", "0");
			request.setHeader("Apk-Length", Long.toString(app.getSize()));
			request.setHeader("Apk-PublicKey", String.valueOf(app.getPKMD5()));
			request.setHeader("Apk-Dpi", String.valueOf(Devices.getDpi()));
			try {
				request.setHeader("Apk-Name", URLEncoder.encode(String.valueOf(app.getName()), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
			String versionName = app.getVersionName();
			request.setHeader("Version-Name", TextUtils.isEmpty(versionName) ? "0" : versionName);
		}
		return super.beforeRequest(request, e);
	}

	private void restore() throws IOException {
		Map<AppStatus, List<AppInfo>> lists = new AppManagerImpl(mContext, getHttpMachine()).queryRestoreAppList(false);
		notifyProgress(10);
		List<AppInfo> newer = selected(lists.get(AppStatus.NEW_VERSION));
		List<AppInfo> downloaded = selected(lists.get(AppStatus.NOT_INSTALL));
		int total = newer.size() + downloaded.size();
		int done = 0;
		AppInstallerProxy installer = new AppInstallerProxy();
		List<AppInfo> all = new ArrayList<AppInfo>(newer);
		all.addAll(downloaded);
		for (AppInfo app : all) {
			checkCancelOperation();
			CloudAppInfo cloudApp = (CloudAppInfo) app;
			try {
				File apk = newer.contains(app) ? download(cloudApp) : Devices.getDownloadFile(app.getPackageName());
				if (apk != null && apk.isFile()) {
					if (installer.slientInstallApk(mContext, apk) == AppInstaller.INSTALL_RESULT_SUCCESS) {
						countOfAdd++;
					} else {
						askToInstall(apk);
					}
				} else {
					result = RESULT_ERROR;
				}
			} catch (IOException e) {
				if (isCancelled()) {
					throw e;
				}
				LogUtil.w(e);
				result = RESULT_ERROR;
			}
			done++;
			notifyProgress(10 + 90f * done / total);
		}
		notifyProgress(100);
	}

	/**
	 * Downloads the app's version into the download place; the file is taken only when it is
	 * complete (as long as the version says).
	 */
	private File download(CloudAppInfo app) throws IOException {
		String url = app.getVersion() == null ? null : app.getVersion().getUrl();
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		long size = app.getSize();
		File file = Devices.getDownloadFile(app.getPackageName(), size);
		File tmp = Devices.getTempDownloadFile(app.getPackageName(), size);
		BizURIRoller roller = new BizURIRoller(new String[] {url}, "", LcpConfigHub.init(mContext).getLenovoId(), REALM);
		HttpResponse response = getHttpMachine().get(roller);
		InputStream in = response.getEntity().getContent();
		OutputStream out;
		try {
			out = new FileOutputStream(tmp);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		long count = 0;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int n; (n = in.read(buffer)) != -1;) {
				if (isCancelled()) {
					throw new IOException("cancelled");
				}
				out.write(buffer, 0, n);
				count += n;
			}
		} finally {
			IOUtil.close(in, out);
		}
		if (size > 0 && count != size) {
			tmp.delete();
			throw new IOException("download of " + app.getPackageName() + " ended after " + count + " of " + size);
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot keep " + file);
		}
		return file;
	}

	private void askToInstall(File apk) {
		if (problemResolver != null) {
			Map<String, Object> context = new HashMap<String, Object>();
			context.put(PROBLEM_KEY_PATH, apk.getPath());
			problemResolver.resolve(PROBLEM_SILENT_INSTALL_FAILED, context);
		}
	}

	/** The candidates the resolver picked, or all of them. */
	@SuppressWarnings("unchecked")
	private List<AppInfo> selected(List<AppInfo> candidates) {
		List<AppInfo> result = new ArrayList<AppInfo>();
		if (candidates == null) {
			return result;
		}
		Object answer = problemResolver == null ? null : problemResolver.resolve(PROBLEM_SELECT_APPS, null);
		if (!(answer instanceof List)) {
			result.addAll(candidates);
			return result;
		}
		List<Object> names = (List<Object>) answer;
		for (AppInfo app : candidates) {
			if (names.contains(app.getPackageName())) {
				result.add(app);
			}
		}
		return result;
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("countOfAdd", countOfAdd);
		return bundle;
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
		ParamMap paramMap = new ParamMap();
		paramMap.put(1, "userName", userName);
		paramMap.put(2, "appNum", String.valueOf(changeNum));
		paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result),
				Long.valueOf(cost).intValue(), paramMap);
	}
}
