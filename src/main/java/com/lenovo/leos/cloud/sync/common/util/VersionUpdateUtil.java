/*
 * Drives the app's self-update through the SUS SDK. Each public entry point picks a prompt mode
 * and registers a SUSListener with SUS.setSUSListener, then calls checkUpdate, which sets the
 * download directory and starts an asynchronous version query. The listener must be set before
 * checkUpdate so the reply reaches it. The listener turns the JSON reply into a dialog, toast,
 * handler message or background download, and on download completion starts an install. The
 * interactive, listener-callback and forced-update flows differ only in which listener they
 * register and how much they show.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.sync.app.installer.AppInstaller;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.view.AutoUpdateDialog;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class VersionUpdateUtil {

	/**
	 * Metadata key for the channel name, which autoUpdateVersion compares against "BU".
	 */
	public static final String CHANNEL_ID = "lenovo:channel";
	/**
	 * Metadata key for the build time, read by findPackageDatetime.
	 */
	public static final String PACKAGE_DATETIME = "package_datetime";
	/**
	 * Message.what values sent to the caller's Handler after an interactive query: 3 when an
	 * update dialog was shown, 4 for every other outcome.
	 */
	public static final int NOTIFY_MAINACTIVTY_SHOW_POINT = 3;
	public static final int NOTIFY_MAINACTIVTY_HIDE_POINT = 4;
	private static final String SUS_DOWNLOAD_PATH = "SUSDownload";
	/**
	 * Grace period in milliseconds for BU-channel builds; at 0, autoUpdateVersion skips the check
	 * only when the build time is not in the past.
	 */
	public static final long SUB_TIME = 0;
	
	static {
		// Runs once at class load, so every entry point starts with the network check mode set and
		// SDK prompts disabled.
		SUS.setCheckNetworkMode(1, false);
		SUS.setSDKPromptDisableFlag(true);
	}
	
	/**
	 * Turns off the SDK's own prompts but leaves the rest on; used by the interactive entry
	 * points.
	 */
	private static void disableSomePrompt() {
		SUS.setSDKPromptDisableFlag(true);
		SUS.setAllPromptDisableFlag(false);
	}
	
	/**
	 * Turns off all prompts, for the background forced update.
	 */
	private static void disableAllPrompt() {
		SUS.setSDKPromptDisableFlag(true);
		SUS.setAllPromptDisableFlag(true);
	}
	
	/**
	 * Runs a quiet check only when the AUTO_UPDATE_APK setting is false; a missing setting reads
	 * as false.
	 */
	public static void autoUpdateVersion(final Context mContext, final Handler handler) {
		disableSomePrompt();
		boolean notify = SettingTools.readBoolean(mContext, "AUTO_UPDATE_APK", false);
		if(!notify) {
			try {
				String channel = Utility.getMetaData(mContext).getString(CHANNEL_ID);
				long current = System.currentTimeMillis();
				long packageTime = findPackageDatetime(mContext);
				// Example: with packageTime 1000 and current 999 the difference is -1 <= 0, so the
				// check is skipped. An unparsed time of -1 always gives a positive difference, so
				// the check runs.
				if("BU".equalsIgnoreCase(channel) && current - packageTime <= SUB_TIME) {
					return;
				}
				doUpdate(mContext, handler, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the checking toast first and passes showToast true, so result messages are toasted as
	 * well.
	 */
	public static void autoVersionByMenu(final Context mContext, final Handler handler) throws PackageManager.NameNotFoundException {
		disableSomePrompt();
		ToastUtil.showMessage(mContext, mContext.getString(R.string.check_update));
		doUpdate(mContext, handler, true);
	}
	
	/**
	 * The listener is registered before the query starts so the reply is handled; any exception
	 * from either step ends in SUS.finish.
	 */
	private static void doUpdate(final Context mContext, final Handler handler, boolean showToast) {
		try {
			SUS.setDebugModeFlag(true);
			setListener(mContext, handler, showToast);
			checkUpdate(mContext);
		} catch (Exception e) {
			e.printStackTrace();
			SUS.finish();
		}
	}

	/**
	 * Returns -1 when the metadata is missing, empty or unparseable. The last character is dropped
	 * first, so 15 characters become 14, the length of the yyyyMMddHHmmss pattern. A value
	 * starting with "20" is parsed with that pattern in the default time zone; anything else is
	 * read as epoch milliseconds.
	 */
	private static long findPackageDatetime(Context mContext) {
		long packageTime = -1l;
		try {
			String time = Utility.getMetaData(mContext).getString(PACKAGE_DATETIME);
			if(!TextUtils.isEmpty(time)) {
				time = time.substring(0, time.length() -1);
				if(time.startsWith("20")) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					Date parse = format.parse(time);
					packageTime = parse.getTime();
				} else {
					packageTime = Long.parseLong(time);
				}
	 		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageTime;
	}

	/**
	 * Reports the outcome to listener instead of showing a dialog; only a NameNotFoundException
	 * from checkUpdate is caught.
	 */
	public static void notifyCheckUpdate(final Context context, final UpdateVersionListener listener) {
		try {
			disableSomePrompt();
			SUS.setSUSListener(new SUSListener(){
				@Override
				public void onUpdateNotification(EventType eventType, String param, Object obj) {
					switch (eventType) {
					case SUS_QUERY_RESP:// 业务查询版本结果。
						// Tests the raw reply text rather than a parsed RES field, so any reply
						// containing SUCCESS anywhere counts as an available update.
						if (!TextUtils.isEmpty(param) && param.contains("SUCCESS"))
							listener.onVersionUpdate(true, param);
						else
							listener.onVersionUpdate(false, param);
						break;
					case SUS_FAIL_INSUFFICIENTSTORAGESPACE:// 空间不足。
						String msg = context.getString(R.string.app_installed_insufficient_storage_fail);
						ToastUtil.showMessage(context, msg);
						break;
					case SUS_DOWNLOADSTART:// 开始下载。
						break;
					case SUS_DOWNLOADCOMPLETE:// 下载完成。
						// param carries the downloaded file's path for this event.
						final File apkFile = new File(param);
						installApkFile(context, apkFile);
						break;
					// Every other event, including network and download failures, is reported as
					// no update with a null second argument.
					default:
						listener.onVersionUpdate(false, null);
					}
				}
			});
			checkUpdate(context);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one message per event and toasts it only when showToast is true, so a quiet check
	 * still updates the handler but shows nothing.
	 */
	private static void setListener(final Context context, final Handler handler, final boolean showToast) {
		SUS.setSUSListener(new SUSListener(){
			@Override
			public void onUpdateNotification(EventType eventType, String param, Object obj) {
				String msg="";
				switch (eventType) {
				case SUS_QUERY_RESP:// 业务查询版本结果。
					msg=processSUSQueryResult(context, param, showToast, handler);
					break;
				case SUS_FAIL_INSUFFICIENTSTORAGESPACE:// 空间不足。
					msg = context.getString(R.string.app_installed_insufficient_storage_fail);
					break;
				case SUS_DOWNLOADSTART:// 开始下载。
					break;
				case SUS_DOWNLOADCOMPLETE:// 下载完成。
					final File apkFile = new File(param);
					installApkFile(context, apkFile);
					break;
				case SUS_FAIL_NETWORKUNAVAILABLE:
					// what=2 tells the caller's handler the network was unavailable; the handler
					// is null for downloads started by downloadUpdateApk.
					Message m =new Message();
					m.what=2;
					if(handler!=null){
						handler.sendMessage(m);
					}
					msg = context.getString(R.string.net_conn_error);
					break;
				case SUS_FAIL_DOWNLOAD_EXCEPTION://下载异常
					msg=context.getString(R.string.version_update_message2);
			    default:
				    break;
				}
				if (!TextUtils.isEmpty(msg) && showToast) {
					ToastUtil.showMessage(context, msg);
				}
			}
		});
	}


    /**
     * 不查询最新版本，直接下载指定的 apk，下载完成后启动安装。
     *
     * @param context
     * @param url 下载地址
     * @param apkName 下载到本机的文件名
     * @param size
     * @param packageName
     * @param chanelKey
     * @param packageId
     */
	public static void downloadUpdateApk(Context context,String url, String apkName, long size,String packageName, String chanelKey,String packageId){
		// Uses the interactive listener with no handler, so a completed download goes to
		// installApkFile and failures are toasted; no version query is made first.
		try {
			disableSomePrompt();
			setListener(context, null, true);
			SUS.downloadApp(context, url,apkName, size, packageName, chanelKey, packageId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Raises the background-task count before starting. The listener lowers it on the query reply
	 * and on storage, network and download outcomes, and the catch lowers it if starting fails.
	 */
	public static void autoForceUpdate(final Context mContext) {
		try {
			ApplicationUtil.increaseBackgroundTask();
			disableAllPrompt();
			setForceUpdateListener(mContext, false);
			checkUpdate(mContext);
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationUtil.decreaseBackgroundTask(mContext);
		}
	}
	
	/**
	 * Records the forced-update outcome in AUTO_FORCE_UPDATE_RESULT: true only after a download
	 * completes, false on storage, network or download failure and on a pending warning.
	 */
	private static void setForceUpdateListener(final Context context, final boolean showToast) {
		SUS.setSUSListener(new SUSListener(){
			@Override
			public void onUpdateNotification(EventType eventType, String param, Object obj) {
				String msg = "";
				switch (eventType) {
				case SUS_QUERY_RESP:
					// The query reply releases the count taken in autoForceUpdate. A download
					// started from it takes its own count, which a later download event releases.
					msg=processForceUpdateQueryResult(context, param, showToast);
					ApplicationUtil.decreaseBackgroundTask(context);
					break;
				case SUS_FAIL_INSUFFICIENTSTORAGESPACE:// 空间不足。
					msg = context.getString(R.string.app_installed_insufficient_storage_fail);
					SettingTools.saveBoolean(context , "AUTO_FORCE_UPDATE_RESULT" , false);
					ApplicationUtil.decreaseBackgroundTask(context);
					break;
				case SUS_DOWNLOADCOMPLETE:// 下载完成。
					installForceUpgradeApk(context, param);
					SettingTools.saveBoolean(context , "AUTO_FORCE_UPDATE_RESULT" , true);
					ApplicationUtil.decreaseBackgroundTask(context);
					break;
				case SUS_FAIL_NETWORKUNAVAILABLE:
					SettingTools.saveBoolean(context , "AUTO_FORCE_UPDATE_RESULT" , false);
					ApplicationUtil.decreaseBackgroundTask(context);
					break;
				case SUS_FAIL_DOWNLOAD_EXCEPTION://下载异常
					msg=context.getString(R.string.version_update_message2);
					SettingTools.saveBoolean(context , "AUTO_FORCE_UPDATE_RESULT" , false);
					ApplicationUtil.decreaseBackgroundTask(context);
				    break;
				case SUS_WARNING_PENDING:
					SettingTools.saveBoolean(context , "AUTO_FORCE_UPDATE_RESULT" , false);
					break;
				default:
				}
				if (!TextUtils.isEmpty(msg) && showToast) {
					ToastUtil.showMessage(context, msg);
				}
			}
		});
	}
	
	/**
	 * Installs only when no UI is running; while the UI is up nothing is installed. If the silent
	 * install reports anything but success, a notification is raised instead.
	 */
	private static void installForceUpgradeApk(Context context, String param) {
		final File apkFile = new File(param);
		if (!AppInitWork.getInstance(context).isUiRuning()) {
			AppInstallerProxy installer = new AppInstallerProxy();
			int installOk= installer.tryLeStoreSlientInstall(context.getApplicationContext(),apkFile);
			//静默安装失败时显示通知提示。
			if(installOk!=AppInstaller.INSTALL_RESULT_SUCCESS){
				String ticker = context.getString(R.string.auto_update_failed_ticker);
				String content = context.getString(R.string.auto_update_failed_description);
				NotificationUtil.showNotification(context, NotificationUtil.ID_AUTO_INSTALL_FAILED,ticker, ticker, content);
			}
		}
	}
	
	/**
	 * Starts a download only when RES is SUCCESS and no UI is running. While the UI is running, a
	 * SUCCESS reply falls to the last branch and yields version_update_message1. A missing key
	 * makes getString throw, which clears msg and runs the network check.
	 */
	private static String processForceUpdateQueryResult(final Context context,
			String param, boolean showToast) {
		String msg="";
		try {
			JSONObject jsonObject = new JSONObject(param);
			String result = jsonObject.getString("RES");
			if ("SUCCESS".equals(result) && !AppInitWork.getInstance(context).isUiRuning()) {
				String jsonObjectStr=jsonObject.getString("DownloadURL");
				final String downloadURL;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					// Each field is URL-decoded with the platform default charset. Empty values
					// fall back to empty text, or to "0" for Size.
					downloadURL=URLDecoder.decode(jsonObjectStr);
				}else{
					downloadURL="";
				}
				
				jsonObjectStr=jsonObject.getString("Size");
				final String size;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					size=URLDecoder.decode(jsonObjectStr);
				}else{
					size="0";
				}
					
				jsonObjectStr=jsonObject.getString("FileName");
				final String fileName;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					fileName=URLDecoder.decode(jsonObjectStr);
				}else{
					fileName="";
				}
					
				jsonObjectStr=jsonObject.getString("PackageId");
				final String packageId;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					packageId=URLDecoder.decode(jsonObjectStr);
				}else{
					packageId="";
				}
					
				jsonObjectStr=jsonObject.getString("ChannelKey");
				final String channelKey;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					channelKey=URLDecoder.decode(jsonObjectStr);
				}else{
					channelKey="";
				}
					
				ApplicationUtil.increaseBackgroundTask();	
				// SUS.downloadApp is posted to the UI thread. The count raised just before it is
				// released by the listener's download events.
				ThreadUtil.runOnUiThread(new Runnable() {
						public void run() {
							SUS.downloadApp(context, downloadURL, fileName, Long.valueOf(size), context.getPackageName(), channelKey, packageId);
						}
					});
			} else if ("LATESTVERSION".equals(result)) {
				msg=context.getString(R.string.version_update_message4);
			} else if ("NOTFOUND".equals(result)) {
				msg=context.getString(R.string.version_update_message3);
			} else {
				msg=context.getString(R.string.version_update_message1);
			}
		} catch (Exception e) {
			msg="";
			checkIsNetworkError(context, showToast);
		}
		return msg;
	}
	
	/**
	 * On SUCCESS, fills the update dialog with the decoded reply fields, shows it and sends
	 * what=3. Every other reply and every parse failure sends what=4. A missing key, or a Size
	 * that Long.valueOf cannot parse, throws into the catch, which clears msg and runs the network
	 * check.
	 */
	private static String processSUSQueryResult(final Context context,
			String param, boolean showToast ,  Handler handler ) {
		String msg="";
		Message message = new Message();
		try {
			JSONObject jsonObject = new JSONObject(param);
			String result = jsonObject.getString("RES");
			if ("SUCCESS".equals(result)) {
				String jsonObjectStr=jsonObject.getString("ChannelKey");
				final String channelKey;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					channelKey=URLDecoder.decode(jsonObjectStr);
				}else{
					channelKey="";
				}
				
				jsonObjectStr=jsonObject.getString("VerName");
				final String VerName;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					VerName=URLDecoder.decode(jsonObjectStr);
				}else{
					VerName="";
				}
				
				jsonObjectStr=jsonObject.getString("DownloadURL");
				final String DownloadURL;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					DownloadURL=URLDecoder.decode(jsonObjectStr);
				}else{
					DownloadURL="";
				}
				
				jsonObjectStr=jsonObject.getString("Size");
				final String Size;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					Size=URLDecoder.decode(jsonObjectStr);
				}else{
					Size="0";
				}
					
				jsonObjectStr=jsonObject.getString("UpdateDesc");				
				final String UpdateDesc;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					UpdateDesc=URLDecoder.decode(jsonObjectStr);
				}else{
					UpdateDesc="";
				}
				
				jsonObjectStr=jsonObject.getString("FileName");
				final String FileName;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					FileName=URLDecoder.decode(jsonObjectStr);
				}else{
					FileName="";
				}
				
				jsonObjectStr=jsonObject.getString("PackageId");
				final String packageId;
				if(jsonObjectStr!=null && jsonObjectStr.length()>0){
					packageId=URLDecoder.decode(jsonObjectStr);
				}else{
					packageId="";
				}
				AutoUpdateDialog updateNotifyDialog =DialogUtil.createUpdateVersionDialog(context);
				updateNotifyDialog.url=DownloadURL;
				updateNotifyDialog.fileName=FileName;
				updateNotifyDialog.newVersion=VerName;
				updateNotifyDialog.packageId=packageId;
				updateNotifyDialog.chanelKey=channelKey;
				updateNotifyDialog.size=Long.valueOf(Size);
				updateNotifyDialog.desc=UpdateDesc;
				updateNotifyDialog.resetNofityMessage();
				DialogUtil.showAutoUpdateDialog(context,context.getString(R.string.update_log));	
				message.what=NOTIFY_MAINACTIVTY_SHOW_POINT;	
				
			} else if ("LATESTVERSION".equals(result)) {
				msg=context.getString(R.string.version_update_message4);
				message.what=NOTIFY_MAINACTIVTY_HIDE_POINT;	
			} else if ("NOTFOUND".equals(result)) {
				msg=context.getString(R.string.version_update_message3);
				message.what=NOTIFY_MAINACTIVTY_HIDE_POINT;	
			} else if ("EXCEPTION".equals(result)) {
				msg=context.getString(R.string.version_update_message1);
				message.what=NOTIFY_MAINACTIVTY_HIDE_POINT;	
			} 
			else {
				msg=context.getString(R.string.version_update_message1);
				message.what=NOTIFY_MAINACTIVTY_HIDE_POINT;	
			}
		} catch (Exception e) {
			msg="";
			message.what=NOTIFY_MAINACTIVTY_HIDE_POINT;	
			checkIsNetworkError(context, showToast);
		}
		// Sent for every outcome, including the catch path, whenever a handler was given.
		if(handler!=null){
			handler.sendMessage(message);
		}
		return msg;
	}
	
	/**
	 * Runs on the WeakRunUtil pool so the reachability check does not block the caller. A
	 * reachable server yields version_update_message1, otherwise photo_network_failure; if the
	 * check itself throws, nothing is shown.
	 */
	private static void checkIsNetworkError(final Context context, final boolean showToast) {
		WeakRunUtil.execute(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				try {
					if (Utility.isServerReachable(context)) {
						msg = context.getString(R.string.version_update_message1);
					} else {
						msg = context.getString(R.string.photo_network_failure);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (showToast && !TextUtils.isEmpty(msg))
					ToastUtil.showMessage(context, msg);
			}
		});
	}
	
	/**
	 * Does nothing if the file is missing. Files under the data directory get directory mode 705
	 * and file mode 604, which give others read access so the separate package installer can open
	 * them. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an activity.
	 */
	private static void installApkFile(Context context, final File apkFile) {
		if (apkFile.exists()) {
			if (apkFile.getPath().startsWith(Environment.getDataDirectory().toString())) {
				Installer.run("chmod", "705", apkFile.getParent());
				Installer.run("chmod", "604", apkFile.toString());
			}      	
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("apk_from", "com.lenovo.appstore");
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
	
	/**
	 * Download file on internal storage; assigned only when external storage is not mounted.
	 */
	private static File apkDownFile;
	/**
	 * Points SUS downloads at internal storage when external storage is not mounted, otherwise at
	 * SUSDownload under the available storage root. It then queries with this package's name,
	 * versionCode and the SUS_VERTYPE metadata. Results arrive through whichever listener was set
	 * beforehand.
	 */
	private static void checkUpdate(Context mContext) throws PackageManager.NameNotFoundException {

		if (!Environment.getExternalStorageState().equals("mounted")){
			apkDownFile = Devices.getDownloadFile(mContext.getPackageName());
			SUS.setDownloadPath(apkDownFile.getParent(),Devices.getDataAvailable(),0);
		}else {
			ExternalStorage.StorageInfo storageInfo = ExternalStorage.getAvailableStorageInfo(mContext);
			if(storageInfo != null){
				String downloadDir = storageInfo.rootPath + File.separator + SUS_DOWNLOAD_PATH;
				File d = new File(downloadDir);
				// If the directory neither exists nor can be created, the download path is left as
				// it was.
				if (d.exists() || d.mkdirs())
					SUS.setDownloadPath(downloadDir, storageInfo.availableSpace*1024L, 0);
			}
		}
		String packageName = mContext.getPackageName();
		int versionCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		String susChanell = Utility.getMetaData(mContext).getString("SUS_VERTYPE");
		SUS.AsyncQueryLatestVersionByPackageName(mContext,
				packageName, versionCode, susChanell);
	}

	/**
	 * needUpdate is true when the reply contains SUCCESS. The second argument carries the raw
	 * reply text, or null for other events, not a URL.
	 */
	public interface UpdateVersionListener {
		public void onVersionUpdate(boolean needUpdate, String url);
	}
}
