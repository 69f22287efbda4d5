/*
 * Holds facts about the device and the host app in static fields, and offers helpers for installed
 * apps, storage space and APK download paths. checkOrInit fills the fields once, from the package
 * manager, telephony service, build info and display metrics. The getters return whatever it
 * stored, so before it runs they yield null, zero or the defaults. The app helpers list installed
 * packages and keep a weak-reference cache keyed by package name, in which a model of size 0
 * counts as moved. The file helpers place an APK under the internal data directory and can switch
 * to the same relative path on mounted external storage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Devices {
	private static final String TAG = "Devices";
	
	/**
	 * Relative path used both under the data directory and as the public external directory type,
	 * so both locations share one subpath.
	 */
	private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync/apps";

    private static String userId;
	private static int sdk;
	/**
	 * Defaults in use until checkOrInit reads the real density; nothing in this class changes the
	 * icon size fields.
	 */
	private static String dpi = "mdpi";
	private static int iconWidth = 48;
	private static int iconHeight = 48;

	public static String getUserId() {
		return userId;
	}
	public static void setUserId(String userId) {
		Devices.userId = userId;
	}
	public static int getSdk() {
		return sdk;
	}
	public static String getDpi() {
		return dpi;
	}
	public static String getDeviceId() {
		return deviceId;
	}
	public static String getDeviceModel() {
		return deviceModel;
	}
	public static String getScreen() {
		return screen;
	}
	public static String getPackageName() {
		return packageName;
	}
	
	public static String getChannel() {
		return channel;
	}
	public static String getVersionName() {
		return versionName;
	}
	public static int getVersionCode() {
		return versionCode;
	}
	public static int getIconWidth() {
		return iconWidth;
	}
	public static int getIconHeight() {
		return iconHeight;
	}
	public static Context getsApplicationContext(){
		return sApplicationContext;
	}
	
	private static String deviceId;
	private static String deviceModel;
	private static String screen;
	private static String packageName;
	private static String channel;
	private static String versionName;
	private static int versionCode;
	private static Context sApplicationContext;

	private static boolean inited = false;

	public static void checkOrInit(Context context) {
		if (inited == false) {
			// The flag is set before the work, so any later call returns at once even if this one
			// threw part-way.
			inited = true;
			sApplicationContext=context.getApplicationContext();
			PackageManager pm = context.getPackageManager();
			// Package lookup failures are ignored and leave the version fields at null and 0;
			// packageName is assigned before the lookups, so it is kept either way.
			try {
				packageName = context.getPackageName();
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				versionName = pi.versionName;
				versionCode = pi.versionCode;
				ApplicationInfo ai = pm.getApplicationInfo(packageName,
						PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
			} catch (Exception e) {
			}
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			deviceModel = Build.MODEL;

			sdk = Build.VERSION.SDK_INT;

			try {
				Resources res = context.getResources();
				DisplayMetrics dm = res.getDisplayMetrics();

				if (dm != null) {
					// Formats the pixel size as width*height, e.g. "1080*1920".
					screen = String.format("%d*%d", dm.widthPixels,
							dm.heightPixels);

					int ddpi = dm.densityDpi;
					// Density buckets by threshold: 240 dpi fails the first two tests and becomes
					// hdpi, while 320 and above all map to xhdpi.
					if (ddpi < 160)
						dpi = "ldpi";
					else if (ddpi < 240)
						dpi = "mdpi";
					else if (ddpi < 320)
						dpi = "hdpi";
					else
						dpi = "xhdpi";
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Keeps the medium default when reading the display metrics fails.
				dpi = "mdpi";
			}
		};
	}
	
	public static String getLanguage(){
		return getLanguage(Locale.getDefault());
	}
	
	/**
	 * Turns the locale's toString form into hyphenated form, e.g. zh_CN becomes zh-CN, and falls
	 * back to zh-CN when reading the configuration throws.
	 */
	static String getLanguage(Context context){
		String language="zh-CN";
		try {  
            // 系统语言  
			Configuration config = context.getResources().getConfiguration();
			Locale locale=config.locale;
			language = locale.toString().replace('_', '-');
        } catch (Exception ex) {  
            ex.printStackTrace();  
        }
        return language;
	}
	
	/**
	 * Joins language and country with a hyphen, e.g. en and US give en-US; an empty country leaves
	 * just en.
	 */
	public static String getLanguage(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (TextUtils.isEmpty(country)==false) {
			language+= "-" + country;
		}

		return language;
	}

	/**
	 * Returns 0 when external storage is not mounted, so a size compared against it never fits.
	 */
	public static Long getExternalAvailable() {
		Long AvailableSize=0L;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = Environment.getExternalStorageDirectory();
			AvailableSize=getAvailableSize(file);
		}
		return AvailableSize;
	}

	private static Long getAvailableSize(File file){
		Long size=0L;
		if (file != null) {
			StatFs statFs = new StatFs(file.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			// The product is taken in long, so free space above 2 GiB is not cut off here.
			size=availableBlocks * blockSize;
		} 
		
		return size;
	}
	
	private Devices() {
	}

	// app
	private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

	/**
	 * Filters installed applications by the system flag and also drops the calling app's own
	 * package; fresh models built here are not cached, only reloads done through
	 * getAppInfoFromCache are.
	 */
	public static List<AppInfo> localAppList(Context context, boolean containSysApp) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> installedApplications = packageManager
				.getInstalledApplications(0);
		List<AppInfo> result = new ArrayList<AppInfo>();
		for (ApplicationInfo applicationInfo : installedApplications) {
			boolean sysApp = Devices.isSystemApp(applicationInfo);
			LocalAppInfo app;
			if(apps.containsKey(applicationInfo.packageName)){
				app = getAppInfoFromCache(context, applicationInfo.packageName);
			}else {
				app = LocalAppInfo.newAppInfo(context, applicationInfo);
			}
			if (app != null) {
					if ((!sysApp || containSysApp) && !app.getPackageName().equals(context.getPackageName()))
						result.add(app);
			}
		}
		return result;
	}

	/**
	 * 判断应用是否已安装
	 * @param context
	 * @param packageName
	 * @param versionCode
	 * @return
	 */
	public static boolean isAppInstalled(Context context, String packageName, String versionCode) {
		boolean installed = false;
		try {
			PackageManager pm = context.getPackageManager();
			if(null != pm){
				PackageInfo app = pm.getPackageInfo(packageName, 0);
				//判断应用的版本号与应用安装的版本号是否一致
				if(null != app){
					// Compares as text: an installed versionCode of 12 matches "12" but not "012";
					// a null versionCode only checks that the package exists.
					if(null != versionCode && String.valueOf(app.versionCode).equals(versionCode)){
						installed =  true;
					}else if(null == versionCode){
						//未指定版本号时只判断是否已安装
						installed =  true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(Devices.TAG, "APP not installed");
		}
		return installed;
	}

	private static void addCache(String pName, LocalAppInfo localAppInfo) {
		apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
	}

	public static boolean isSystemApp(ApplicationInfo applicationInfo) {
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Returns a live cached model with a nonzero size; otherwise drops the entry, reloads the
	 * package by name, then caches and returns it, or returns null when the context is null or the
	 * package is not found.
	 */
	public static LocalAppInfo getAppInfoFromCache(Context context, String pName) {
		LocalAppInfo info = null;
		if (apps.containsKey(pName)) {
			WeakReference<LocalAppInfo> weakInfo = apps.get(pName);
			//App 已经移动
			if (weakInfo != null) {
				info = weakInfo.get();
				if (info != null){
					if(!isMoved(info))
						return info;
					else
						apps.remove(pName);
				}else
					apps.remove(pName);
			} else {
				apps.remove(pName);
			}
		}
		//缓存没有
		if (context != null) {
			info = tryToLoad(context, pName);
			if (info != null) {
				addCache(pName, info);
				return info;
			}
		}
		return null;
	}

	public static boolean isMoved(LocalAppInfo app) {
		return app.getSize() == 0;
	}

	/**
	 * 返回App Storage Size,单位是M
	 * @param size 大小，单位byte
	 * @return App Storage Size,单位是M
	 */
	public static double getMBSize(long size){
		// Dividing by 2^20 always terminates, so the exact BigDecimal division does not throw;
		// 1572864 bytes gives 1.50 and 1234567 bytes gives 1.18 after half-up rounding to two
		// places.
		BigDecimal byteSize = new BigDecimal(size);
		BigDecimal m = byteSize.divide(new BigDecimal(1024*1024));
		return m.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static LocalAppInfo tryToLoad(Context context, String packageName) {
		LocalAppInfo appInfo = null;
		try {
			// A missing package throws NameNotFoundException, which is swallowed so the result is
			// null.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			appInfo = LocalAppInfo.newAppInfo(context, applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appInfo;
	}

	// app

	public static File getDownloadFile(String packageName,long fileSize) {
		String fileName = packageName + ".apk";
		File file=getInternalFile(fileName);
		if(file.exists()==false && fileSize<getExternalAvailable()){
			file=getExternalFile(fileName,file);
		}
		return file;
	}

	/**
	 * Same choice without the space check: an absent internal file switches to the external path
	 * whenever storage is mounted.
	 */
	public static File getDownloadFile(String packageName) {
		String fileName = packageName + ".apk";
		File file=getInternalFile(fileName);
		if(file.exists()==false){
			file=getExternalFile(fileName,file);
		}
		return file;
	}

	private static File getInternalFile(String name){
		File directory = getPhoneAppDataDirectory();
		if (!directory.exists()) {
			// Creates the directory chain before the file is handed out, so a later write finds
			// its parent.
			directory.mkdirs();
		}
		File file=new File(directory, name);
		return file;
	}
	
	public static File getPhoneAppDataDirectory(){	
		File dataDirectory = Environment.getDataDirectory();
		File file = new File(dataDirectory, DIRECTORY_DOWNLOADS);
		return file;
	}
	
	/**
	 * Returns null when external storage is not mounted.
	 */
	public static File getExternalAppDataDirectory(){
		File file=null;
		String state = Environment.getExternalStorageState();
		if(TextUtils.equals(Environment.MEDIA_MOUNTED, state)){
			file = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
		}
		return file;
	}
	
	/**
	 * Returns defaults unchanged when external storage is not mounted; otherwise returns a file of
	 * that name in the public external directory, creating the directory if needed.
	 */
	public static File getExternalFile(String name, File defaults){
		File file=defaults;
		String state = Environment.getExternalStorageState();
		if(TextUtils.equals(Environment.MEDIA_MOUNTED, state)){
			File directory = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			file=new File(directory, name);
		}
		return file;
	}
	
	
	
	/**
	 * Same location rule as the sized getDownloadFile, for a name ending in .apktemp.
	 */
	public static File getTempDownloadFile(String packageName,long fileSize) {
		String fileName = packageName + ".apktemp";
		File file=getInternalFile(fileName);
		if(file.exists()==false && fileSize<getExternalAvailable()){
			file=getExternalFile(fileName,file);
		}
		return file;
	}

	public static boolean isDownload(AppInfo app, Version version) {
		File file = getDownloadFile(app.getPackageName());
		// Counts as downloaded only when the file at the unsized download path exists and its
		// length equals the size given by the version.
		if (file.exists() && file.length() == version.getSize())
			return true;

		return false;
	}

    public static boolean isReceiverAvailable(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos = null;
        if(packageManager != null){
            resolveInfos = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_ACTIVITIES);
        }
        // True only when at least one broadcast receiver matches the action; a null package
        // manager gives false.
        return !(resolveInfos == null || resolveInfos.size() <= 0);
    }
}
