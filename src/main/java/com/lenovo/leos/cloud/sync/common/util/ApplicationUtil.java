/*
 * Holds process-wide helpers: screen size and density taken from the default display when the
 * class loads, a cached SDK level, a manifest meta-data lookup, dp/px conversion and a stored
 * application context. It also counts background tasks. decreaseBackgroundTask calls
 * killBackgroudProcess when the count drops to zero, and that method ends the process only if
 * AppInitWork reports no UI or notification work running. The count is read and changed under one
 * reentrant lock.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.system.LeSyncApp;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 类名称：ApplicationUtil
 * 类描述：获取应用程序的一些信息
 */
public final class ApplicationUtil {
	public final static String LENOVO_CHANNEL = "lenovo:channel";

	public final static int OS_1_5 = 3;
	public final static int OS_1_6 = 4;
	public final static int OS_2 = 5;
	public final static int OS_2_0_1 = 6;
	public final static int OS_2_1 = 7;
	public final static int OS_2_2 = 8;
	public final static int OS_2_3 = 9;
	public final static int OS_3 = 11;// android 3.0
	public final static int OS_4_0 = 14;// android 4.0
	public final static int OS_4_0_3 = 15;// android 4.0.3
	public final static int OS_4_1 = 16;// android 4.1 
	public final static int OS_4_2 = 17;// Android 4.2 

	/**
	 * 手机屏幕宽高
	 **/
	public static int screenWidth = 480;
	public static int screenHight = 800;
	public static float density = 1.5f;// 屏幕密度
	
	private static Context appContext=null;
	
	private static int sdkVersion = -1;
	
	private static final ReentrantLock reentrantLock = new ReentrantLock();	

	/**
	 * 初始化屏幕分辨率的尺寸
	 */
	static {
		// Runs at class load, so LeSyncApp's application must exist by then. It overwrites the
		// defaults above with the real display metrics.
		WindowManager wm = (WindowManager) LeSyncApp.getApplication().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHight = metric.heightPixels;
		density=metric.density;
	}

	private ApplicationUtil() {
	}

	public static int getSDKVersion() {
		// Parsed once from the string Build.VERSION.SDK and then cached; -1 marks it as not yet
		// read.
		if (sdkVersion < 0) {
			sdkVersion = new Integer(Build.VERSION.SDK);;
		}
		return sdkVersion;
	}

	/**
	 * 获取当前项目的包信息
	 **/
	public static PackageInfo getCurPackageInfo(Context context)
			throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		return pm.getPackageInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
	}

	/**
	 * 获取AndroidManifest.xml文件中的meta-data值
	 **/
	public static String getMetaData(Context context, String key) {
		// Returns "" if the package lookup fails or there is no meta-data bundle, because the
		// resulting exception is caught. Returns null if the bundle lacks the key.
		String ret = "";
		try {
			PackageInfo pi = ApplicationUtil.getCurPackageInfo(context);
			ApplicationInfo ai= pi.applicationInfo;
			Bundle bundle=ai.metaData;
			ret = bundle.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 结束后台进程
	 */
	// NOTE: 无需要使用该方法容错，KillBackgroudProcess代码内部需要容错
	public static void killBackgroudProcess(Context context) {
		try {
			Log.d("ApplicationUtil", "KillBackgroudProcess");
			// Any running UI, notification work or outstanding background task keeps the process
			// alive.
			if (AppInitWork.getInstance(context).isUiRuning()
					|| AppInitWork.getInstance(context).isNotifyRuning()
					|| getBackgroundTaskCount() != 0) {
				return;
			}
			Log.d("ApplicationUtil", "KillBackgroudProcess ongoing ...");
			String packageName = context.getPackageName();
			ActivityManager actManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			actManager.killBackgroundProcesses(packageName);
			// Ends the whole VM right after asking the system to kill the package's background
			// processes.
			System.exit(0);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	private static AtomicInteger backgroundTaskCount = new AtomicInteger(0);
	public static void increaseBackgroundTask() {
		reentrantLock.lock();
		try {
			backgroundTaskCount.incrementAndGet();
		} finally {
			reentrantLock.unlock();
		}
	}
	
	public static void decreaseBackgroundTask(Context context) {
		reentrantLock.lock();
		try {
			// -1 means the count was already zero, so an extra decrease neither goes negative nor
			// triggers a kill. Only the call that takes it from 1 to 0 does.
			int count = -1;
			if (backgroundTaskCount.get() > 0) {
				count = backgroundTaskCount.decrementAndGet();
			}
			if (count == 0) {
				// Called while the lock is held. getBackgroundTaskCount locks it again inside,
				// which works because the lock is reentrant.
				killBackgroudProcess(context);
			}
		} finally {
			reentrantLock.unlock();
		}
	}
	
	public static int getBackgroundTaskCount() {
		reentrantLock.lock();
		try { 
			return backgroundTaskCount.get();
		} finally {
			reentrantLock.unlock();
		}
	}
	
	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		ApplicationUtil.appContext = appContext;
	}	
	
	 public static int dip2px(Context context, float dipValue) {
		 // A density of zero is replaced by the context's display density before use.
		 if(density==0){
			 density=context.getResources().getDisplayMetrics().density;
		 }
		 // Adding 0.5 rounds positive values to the nearest integer: 3dp at density 1.5 gives 4.5
		 // + 0.5 = 5.
		 return (int) (dipValue * density + 0.5f);
	 }

	 public static int px2dip(Context context, float pxValue) {
		 if(density==0){
			 density=context.getResources().getDisplayMetrics().density;
		 }
		 // Example: 100px at density 1.5 is 66.67, plus 0.5 gives 67.17, truncated to 67.
		 return (int) (pxValue / density + 0.5f);
	 }
	
	
}
