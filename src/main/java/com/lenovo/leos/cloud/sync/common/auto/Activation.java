/*
 * Reports this device and app to a remote activation endpoint on a background thread, and keeps a
 * stored boolean under KEY_ACTIVATION that records whether the report succeeded. checkAndRun is
 * the entry point. It reads the flag, sets it true at once, and starts an Activation thread when
 * no earlier one is alive. run optionally waits after boot and checks connectivity. doInBackground
 * then posts the JSON built by getSystemInfo through runActivate and writes the flag back as true
 * only for an HTTP 200.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.lds.ServerAddressManager;

import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Activation implements Runnable {
	/**
	 * Service id passed to ServerAddressManager to look up the report server address.
	 */
	private static final String REPORT_SID = "rrpt001";

	private static final String TAG = "Activation";

	/**
	 * Application meta-data key whose value, when non-empty, is sent as spread_channel_id.
	 */
	public static final String KEY_STORE_ID = "lenovo:channel";

	/**
	 * Settings key for the activation flag; it also reads true while an attempt is in flight,
	 * since checkAndRun sets it before starting the thread.
	 */
	public static final String KEY_ACTIVATION = "_activation_";

	public static final String ACTION_ACTIVATION = "com.lenovo.leos.cloud.sync.ACTION_ACTIVATION";

	/**
	 * Fallback base address used when ServerAddressManager returns nothing; "/activate.action" is
	 * appended to it.
	 */
	private static final String DEFAULT_SERVER_URL = "http://pim.example/report";
	/**
	 * Wait before the single retry after a 502: 1000 * 60 * 15 = 900000 ms, fifteen minutes.
	 */
	private static final long MIN_INTERVAL = 1000 * 60 * 15;

	/**
	 * When true, run sleeps three minutes before its first network check.
	 */
	private boolean boot;
	private Context ctx;

	/**
	 * Last started activation thread, shared by all callers of checkAndRun and guarded by that
	 * method's class lock.
	 */
	private static Thread thread;

	public Activation(Context context, boolean boot) {
		this.ctx = context;
		this.boot = boot;
	}

	/**
	 * Makes at most two attempts and always writes the final flag. Status starts at 0, so if
	 * anything escapes runActivate the finally block stores false. Example: 502 then 200 stores
	 * true; 502 then 502, or a first -1 or 500, stores false.
	 */
	protected void doInBackground(Context... params) {
		Context context = params[0];
		// activate
		Integer status = 0;
		try {
			status = runActivate(context);
			if (status == 502) {
				try {
					// An interrupt only cuts the wait short; the retry still runs.
					Thread.sleep(MIN_INTERVAL);
				} catch (InterruptedException e) {
				}
				status = runActivate(context);
			}
		} finally {
			setActivate(context, status == 200);
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Do activate...");

		if (boot) {
			try {
				// Boot-time runs wait 1000 * 60 * 3 = 180000 ms, three minutes.
				Thread.sleep(1000 * 60 * 3);
			} catch (InterruptedException e) {
			}
		}
		
		// When offline, no attempt is made and the flag set by checkAndRun is cleared, so a later
		// checkAndRun can try again.
		if (isConnected(ctx)) {
			doInBackground(ctx);
		} else {
			setActivate(ctx, false);
		}
		// Balances the increaseBackgroundTask call made in checkAndRun before this thread started.
		ApplicationUtil.decreaseBackgroundTask(ctx);
	}

	/**
	 * Returns true only when it starts a new thread. The flag is set true before the thread
	 * exists, so a second call while one runs sees an activated device and returns false; the
	 * thread later stores the real outcome. If the flag is false but the previous thread is still
	 * alive, nothing starts and false is returned, though the flag is still set true.
	 */
	public static synchronized boolean checkAndRun(Context context, boolean boot) {
		boolean ret = false;
		if (!isActivated(context)) {
			setActivate(context, true);
			if (thread == null) {
				ApplicationUtil.increaseBackgroundTask();
				thread = new Thread(new Activation(context, boot), "ActivationThread");
				thread.start();

				ret = true;
			} else {
				Thread.State ts = thread.getState();
				// A finished thread cannot be restarted, so a fresh one replaces it.
				if (ts == Thread.State.TERMINATED) {
					ApplicationUtil.increaseBackgroundTask();
					thread = new Thread(new Activation(context, boot), "ActivationThread");
					thread.start();

					ret = true;
				}
			}

		}
		return ret;
	}

	private static boolean isActivated(Context context) {
		return SettingTools.readBoolean(context, KEY_ACTIVATION, false);
	}

	protected static void setActivate(Context context, boolean active) {
		SettingTools.saveBoolean(context, KEY_ACTIVATION, active);
	}

	/**
	 * Returns the HTTP status code of the POST. It returns -1 when no network is connected just
	 * before sending, and 500 when any exception is thrown on the way, whether while building the
	 * body or during the request. The finally block runs on every path, including the early
	 * returns. It aborts the request and shuts down this call's own client.
	 */
	protected Integer runActivate(Context context) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = null;
		try {
			String server = getServerUrl(context);
			httpPost = new HttpPost(server + "/activate.action");

			JSONObject body = getSystemInfo(context);
			String data = body.toString();
			// The request URL and body are logged only when debug logging is enabled for this tag.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Request host: " + httpPost.getURI());
				Log.d(TAG, "Request data: " + body);
			}

			StringEntity entity = new StringEntity(data, "UTF-8");
			httpPost.setEntity(entity);
			// Connectivity is checked again right before sending because the retry can come
			// fifteen minutes after run's check.
			if (!isConnected(context)) {
				return -1;
			}
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			return statusLine.getStatusCode();

		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
			httpclient.getConnectionManager().shutdown();
		}
		return 500;
	}

	/**
	 * Builds the request body, with device and app fields at the top level and SIM and account
	 * fields under "properties". SIM fields are added only when the SIM is ready. A failure in the
	 * SIM group or in the user-name lookup just leaves those keys out. Other failures propagate to
	 * runActivate, which returns 500.
	 */
	private JSONObject getSystemInfo(Context context) throws JSONException, NameNotFoundException {
		JSONObject obj = new JSONObject();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		obj.put("device_id", imei); // 移动设备国际身份码
		obj.put("device_model", Build.MODEL); // 移动设备型号

		obj.put("brand", Build.BOARD); // 设备品牌
		obj.put("manufacturer", Build.MANUFACTURER); // 制造商
		obj.put("lang", getLanguage(context)); // 语言版本
		obj.put("android_version", android.os.Build.VERSION.SDK_INT); // / 系统版本号
		obj.put("version_release", android.os.Build.VERSION.RELEASE); // / 系统版本别名
		obj.put("android_sdk", android.os.Build.VERSION.SDK); // Android SDK版本
		obj.put("mac", getMacAddr(context)); // MAC
		JSONObject props = new JSONObject();
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			try {
				props.put("phone_line_1", tm.getLine1Number());
				props.put("network", tm.getNetworkOperator());
				props.put("network_name", tm.getNetworkOperatorName());
				props.put("sim_operator", tm.getSimOperator());
				props.put("sim_serial_number", tm.getSimSerialNumber());
				props.put("sim_subscriber_id", tm.getSubscriberId()); // 当前用户的IMSI号码
			} catch (Exception e) {
			}
		}
		try {
			props.put("lenovo_user_name", PsAuthenServiceL.getUserName(context));
		} catch (Exception e) {
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm != null) {
			obj.put("dpi", dm.densityDpi);
			obj.put("screen", String.format("%d*%d", dm.widthPixels, dm.heightPixels));
		}
		ApplicationInfo application = context.getApplicationInfo();
		obj.put("package_name", application.packageName);

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(application.packageName, 0);
		int flag = application.flags;
		// True when the FLAG_SYSTEM bit is set in the application flags.
		obj.put("in_system", (flag & ApplicationInfo.FLAG_SYSTEM) != 0);
		obj.put("version_code", pi.versionCode);
		obj.put("version_name", pi.versionName);
		// 通过反射读取安装时间，失败时使用当前时间
		try {
			Field field = pi.getClass().getField("firstInstallTime");
			if (field != null) {
				obj.put("install_time", field.getLong(pi));
			}
		} catch (Exception e) {
			obj.put("install_time", System.currentTimeMillis());
		}
		ApplicationInfo appInfo = pm.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA);
		Bundle metaData = appInfo.metaData;
		if (metaData != null) {
			String storeId = metaData.getString(KEY_STORE_ID);
			if (!TextUtils.isEmpty(storeId)) {
				obj.put("spread_channel_id", storeId);
			}

			obj.put("channel", metaData.getString("SUS_VERTYPE"));
		}
		obj.put("properties", props);
		return obj;
	}

	/**
	 * Uses the first address ServerAddressManager returns for REPORT_SID; a null or empty array
	 * falls back to DEFAULT_SERVER_URL.
	 */
	private static String getServerUrl(Context context) {
		String urls[] = ServerAddressManager.getServerAddresses(context, REPORT_SID);
		String server;
		if (urls != null && urls.length > 0) {
			server = urls[0];
		} else {
			server = DEFAULT_SERVER_URL;
		}
		return server;
	}

	/**
	 * Turns the locale's underscore form into a hyphenated tag, e.g. zh_CN becomes zh-CN; "zh-CN"
	 * is also the result if reading the configuration fails.
	 */
	private String getLanguage(Context context) {
		String ret = "zh-CN";
		try {
			Configuration config = context.getResources().getConfiguration();
			ret = config.locale.toString().replace('_', '-');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns "unknown" for a null or empty address; otherwise, e.g., "ab:cd:ef:01:23:45" becomes
	 * "ABCDEF012345".
	 */
	private String getMacAddr(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		if (TextUtils.isEmpty(mac)) {
			return "unknown";
		}
		return mac.toUpperCase().replaceAll("[:\\. ]+", ""); // uppercase and
																// remove separators
	}

	/**
	 * True as soon as any network reports CONNECTED; false when the connectivity service or its
	 * network list is null, or when none is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean connected = false;

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						connected = true;
						break;
					}
				}
			}
		}

		return connected;
	}

}
