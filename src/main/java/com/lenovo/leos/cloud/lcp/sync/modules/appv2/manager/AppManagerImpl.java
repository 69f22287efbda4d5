/*
 * Sorts apps into status groups by asking a cloud service over HTTP and matching each answer
 * against what is on the device. The checksum path posts the installed app list as JSON to
 * "v3/backupcheck" and fills EXISTS, NOT_EXISTS and BACKUPED lists from three traversals of the
 * response. The restore path sends a GET to "v3/appquery". It puts each cloud entry in NEW_VERSION
 * when the cloud version is newer, or when the app is neither installed nor downloaded. It puts
 * the entry in NOT_INSTALL when its APK is already on disk. Both paths use the Context and
 * HttpRequestMachine passed to the constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerImpl implements AppManager {
	private static final String TAG = "AppManagerImpl";
	/**
	 * Relative path used two ways: appended to the device data directory, and passed as the type
	 * name for the public external storage directory.
	 */
	private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync/apps";
	private HttpRequestMachine httpMachine;
	private Context context;

	/**
	 * The context is used to look up installed and cached apps and to build request URIs; the
	 * machine sends the HTTP requests.
	 */
	public AppManagerImpl(Context context, HttpRequestMachine machine) {
		this.context = context;
		this.httpMachine = machine;
	}

	/**
	 * Build the request, fetch the response, then classify; a network IOException propagates
	 * unchanged.
	 */
	@Override
	public Map<AppStatus, List<AppInfo>> queryCheksumAppList(boolean isShowDatalist) throws IOException {
		String req = this.buildLocalAppListReq(isShowDatalist);
		AppChecksumResponse resp = this.getAppChecksumResp(req);
		return this.parseAppListForResp(resp);
	}

	/**
	 * The request is a plain query string, for example "v3/appquery?dl=true&lang=" followed by the
	 * device language when isShowDataList is true.
	 */
	@Override
	public Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean isShowDataList) throws IOException {
		String req = "v3/appquery?dl="+isShowDataList+"&lang="+Devices.getLanguage();
		AppChecksumResponse resp = this.getAppRestoreChecksumResp(req);
		return this.parseRestoreAppListForResp(resp);
	}

	
	/**
	 * A null result means the package could not be loaded, which the callers below treat as not
	 * installed.
	 */
	private LocalAppInfo tryGetInstalledAppInfo(AppInfo appInfo) {
		return Devices.tryToLoad(context, appInfo.getPackageName());
	}

	/**
	 * Installed with a higher cloud versionCode gives true. Installed but not newer gives false
	 * and copies the local icon and version onto the cloud entry. Not installed gives true unless
	 * its APK file already exists.
	 */
	private boolean isAppNewer(CloudAppInfo appInfo) {
		boolean up = false;

		Version newVer = null;
		LocalAppInfo temp = tryGetInstalledAppInfo(appInfo);
		if (temp != null) {
			// 本地存在该应用
			if (appInfo.getVersionCode() > temp.getVersionCode()) {
				// 发现新版本
				newVer = appInfo.getVersion();
			} else {
				// 更新icon和 versionName
				Version version = temp.getVersion();
				// The cloud entry now shows the installed app's icon and version instead of the
				// cloud ones.
				appInfo.setIcon(temp.getIcon());
				appInfo.setVersion(version);
			}
		} else {
			// 本地不存在该应用，未安装的情况
			if(!isAppDownloaded(appInfo)){
				newVer = appInfo.getVersion();
			}
		}

		// In both branches newVer is the entry's own cloud version, so the returned flag is the
		// result that matters.
		if (newVer != null) {
			appInfo.setVersion(newVer);
			up = true;
		}

		return up;
	}
	
	/**
	 * Checks the internal directory first and uses external storage only when that file is
	 * missing. If external storage is not mounted, the internal path is returned even though no
	 * file exists there. For package "a.b" the name is "a.b.apk".
	 */
	private File getDownloadFile(String pkname) {
		String fileName = pkname + ".apk";
		File file = getInternalFile(fileName);
		if(!file.exists()){
			file = getExternalFile(fileName, file);
		}
		return file;
	}
	
	/**
	 * Creates the directory as a side effect if it is absent; the result of mkdirs is not checked.
	 */
	private File getInternalFile(String fileName) {
		File file = getPhoneAppDataDirectory();
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(file, fileName);
		return file;
	}
	
	private File getPhoneAppDataDirectory() {
        File file = Environment.getDataDirectory();
        file = new File(file, DIRECTORY_DOWNLOADS);
        return file;
    }
	
	/**
	 * Returns null when external storage is not in the mounted state.
	 */
	public static File getExternalAppDataDirectory() {
        final String state = Environment.getExternalStorageState();
        File file = null;
        if(TextUtils.equals(Environment.MEDIA_MOUNTED, state)){
            file = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
        }
        return file;
    }
	
	/**
	 * Leaves the given file unchanged when storage is not mounted. Otherwise it creates the public
	 * directory if needed and points into it.
	 */
	public static File getExternalFile(String fileName, File file) {
        final String state = Environment.getExternalStorageState();
        if(TextUtils.equals(Environment.MEDIA_MOUNTED, state)){
            file = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
            if (!file.exists()) {
				file.mkdirs();
			}
            file = new File(file, fileName);
        }
        return file;
    }
	
	/**
	 * Only looks for a downloaded APK when the app is not installed, so an installed app always
	 * yields false.
	 */
	private boolean isAppDownloaded(AppInfo app) {
		LocalAppInfo temp = tryGetInstalledAppInfo(app);
		boolean ret = false;
		if (temp == null) {
			// 本地无该app 判断安装包是否已下载
			File downloadFile = getDownloadFile(app.getPackageName());
			if (downloadFile.exists()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Both keys are always present, possibly with empty lists. Entries that are installed and not
	 * newer go in neither list.
	 */
	private Map<AppStatus, List<AppInfo>> parseRestoreAppListForResp(AppChecksumResponse resp) {
		Map<AppStatus, List<AppInfo>> backupedAppList = new HashMap<AppStatus, List<AppInfo>>();
		final List<AppInfo> updateableAppInfos = new ArrayList<AppInfo>();
		final List<AppInfo> notInstallAppInfos = new ArrayList<AppInfo>();
		// Here the visitor's string argument is a JSON object per cloud app, not a bare package
		// name; entries that fail to parse are logged and skipped.
		resp.traverseRestoreAppList(new AppChecksumResponse.Visitor() {
            @Override
            public void onVisitPkname(float progress, String pkVerJson) {
                try {
                    CloudAppInfo appInfo = CloudAppInfo.fromJson(new JSONObject(pkVerJson));
                    // Order matters: an entry counted as newer is never checked for a download. An
                    // uninstalled, undownloaded entry is already taken by isAppNewer.
                    if (isAppNewer(appInfo)) {
                        updateableAppInfos.add(appInfo);
                    } else if (isAppDownloaded(appInfo)) {
                    	notInstallAppInfos.add(appInfo);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            @Override
            public void onVisitBackuped(float progress, String pkname, String datatime) {
            }
        });
		
		backupedAppList.put(AppStatus.NEW_VERSION, updateableAppInfos);
		backupedAppList.put(AppStatus.NOT_INSTALL, notInstallAppInfos);
		return backupedAppList;
	}
	
	/**
	 * Unlike the restore path, a status key is added only when at least one app matches it, so
	 * callers may get null for a status. Packages missing from the device cache are skipped.
	 */
	private Map<AppStatus, List<AppInfo>> parseAppListForResp(AppChecksumResponse resp) {
		Map<AppStatus, List<AppInfo>> categoryAppList = new HashMap<AppStatus, List<AppInfo>>();
		fillExistApp2CategoryList(resp, categoryAppList);
		fillNoExistApp2CategoryList(resp, categoryAppList);
		fillBackupedApp2CategoryList(resp, categoryAppList);
		return categoryAppList;
	}

	/**
	 * Besides the BACKUPED status, this attaches the backup time, which AppInfo reformats on the
	 * way in.
	 */
	private void fillBackupedApp2CategoryList(AppChecksumResponse resp, final Map<AppStatus, List<AppInfo>> applist) {
		resp.traverseAppBackuped(new AppChecksumResponse.Visitor() {
			@Override
			public void onVisitPkname(float progress, String pkname) {
			}

			@Override
			public void onVisitBackuped(float progress, String pkname, String datetime) {
				LocalAppInfo app = Devices.getAppInfoFromCache(context, pkname);
				if (app != null) {
					app.setAppStatus(AppStatus.BACKUPED);
					app.setDataBackupTime(datetime);
					// The list is created on first use and put back after each add, so the key
					// appears with the first matching app.
					List<AppInfo> vec = applist.get(AppStatus.BACKUPED);
					if (vec == null) {
						vec = new ArrayList<AppInfo>();
					}
					vec.add(app);
					applist.put(AppStatus.BACKUPED, vec);
				}
			}
		});
	}

	private void fillNoExistApp2CategoryList(AppChecksumResponse resp, final Map<AppStatus, List<AppInfo>> applist) {
		resp.traverseAppNotExist(new AppChecksumResponse.Visitor() {
			@Override
			public void onVisitPkname(float progress, String pkname) {
				LocalAppInfo app = Devices.getAppInfoFromCache(context, pkname);
				if (app != null) {
					app.setAppStatus(AppStatus.NOT_EXISTS);
					List<AppInfo> vec = applist.get(AppStatus.NOT_EXISTS);
					if (vec == null) {
						vec = new ArrayList<AppInfo>();
					}
					vec.add(app);
					applist.put(AppStatus.NOT_EXISTS, vec);
				}
			}

			@Override
			public void onVisitBackuped(float progress, String pkname, String dbt) {
			}

		});
	}

	private void fillExistApp2CategoryList(AppChecksumResponse resp, final Map<AppStatus, List<AppInfo>> applist) {
		resp.traverseAppExist(new AppChecksumResponse.Visitor() {
			@Override
			public void onVisitPkname(float progress, String pkname) {
				LocalAppInfo app = Devices.getAppInfoFromCache(context, pkname);
				if (app != null) {
					app.setAppStatus(AppStatus.EXISTS);
					List<AppInfo> vec = applist.get(AppStatus.EXISTS);
					vec = vec == null ? new ArrayList<AppInfo>() : vec;
					vec.add(app);
					applist.put(AppStatus.EXISTS, vec);
				}
			}

			@Override
			public void onVisitBackuped(float progress, String pkname, String dbt) {
			}

		});
	}

	/**
	 * Sends a GET for the given command path and wraps the text reply.
	 */
	private AppChecksumResponse getAppRestoreChecksumResp(String cmd) throws IOException {
		URIRoller urir = AppUtil.getAppURIRoller(context, cmd);
		String respstr = this.httpMachine.getForText(urir);
		return new AppChecksumResponse(respstr);
	}
	
	/**
	 * Sends a POST whose body is the JSON request string converted to bytes by AppUtil.
	 */
	private AppChecksumResponse getAppChecksumResp(String req) throws IOException {
		URIRoller urir = AppUtil.getAppURIRoller(context, "v3/backupcheck");
		String respstr = this.httpMachine.postForText(urir, AppUtil.getBytes(req));
		return new AppChecksumResponse(respstr);
	}

	/**
	 * Produces {"applist":[...], "datalist":bool}, where each element comes from the app's own
	 * asJson.
	 */
	private String buildLocalAppListReq(boolean isShowDatalist) {
		JSONObject root;
		try {
			root = new JSONObject();

			List<AppInfo> localapplist = Devices.localAppList(this.context, false);
			JSONArray applistjson = new JSONArray();
			for (AppInfo appInfo : localapplist) {
				applistjson.put(appInfo.asJson());
			}
			root.put("applist", applistjson);
			root.put("datalist", isShowDatalist);
		} catch (JSONException e) {
			// Rethrows as the unchecked IllegalStateException, which the query methods do not
			// declare.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}

		return root.toString();
	}


}
