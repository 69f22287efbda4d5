/*
 * Static helpers shared by the sync client: resolving server addresses, fetching service tickets,
 * building a cached user-agent string, reading package and device details, posting exception
 * reports, and small threading and timing aids. Address lookups go through PsServerInfo, with a
 * debug override read from a string resource and a built-in default when the result is empty. The
 * user agent is built once into the static ua field and reused. Exception reports flow from
 * errorFeedBack into commitFeedback, which posts JSON through BaseNetWorker. The HttpURIMaker
 * factories at the end differ only in the server key, realm and flag they pass.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.lds.PsServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * 公共工具类
 *
 */
public final class Utility {
	/**
	 * Process-wide cache filled by the first getUserAgent call that has a context; while empty,
	 * each such call rebuilds it.
	 */
	private static String ua;
	private static final String APP_NAME = "EasySync ";
	/**
	 * Maximum number of stack-trace characters sent in one exception report.
	 */
	private static final int LOG_TOTAL = 2000;
	/**
	 * Suffix placed at the end of every exception-report title.
	 */
	private static final String _EXCEPTIONS = "System Exception";

	private Utility() {
	}

	@Deprecated
	public static boolean isNetworkConnected(Context context) {
		return true;
	}

	/**
	 * Compares this app's package with the package of the top activity of the most recent task;
	 * returns false when the task list is empty.
	 */
	public static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		if (rti.size() > 0)
			return packageName.equals(rti.get(0).topActivity.getPackageName());
		return false;
	}

	public static boolean isServerReachable(Context context)
			throws UserCancelException, ServiceException, BadHttpCodeException,
			IOException {
		return isServerReachable(context, null);
	}

	public static boolean isServerReachable(Context context,
			BaseNetWorker.OnCancelListenner cancel) throws UserCancelException,
			ServiceException, BadHttpCodeException, IOException {
		return true;
	}

	/**
	 * Runs r once on AsyncTask's executor and returns the started task so that stopAsync can
	 * cancel it later.
	 */
	public static AsyncTask<Void, Void, Void> runAsync(final Runnable r) {
		AsyncTask<Void, Void, Void> aync = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				r.run();
				return null;
			}
		};
		return aync.execute();
	}

	/**
	 * Cancels, with interruption, only while the task is RUNNING; a null task, or one that is
	 * still PENDING or already FINISHED, is left as it is.
	 */
	public static void stopAsync(AsyncTask<Void, Void, Void> aync) {
		if (aync != null) {
			if (aync.getStatus() == AsyncTask.Status.RUNNING) {
				aync.cancel(true);
			}
		}
	}

	public static String getContactAPIServerPath(Context context) {
	    // Unlike getAppAPIServerPath, an exception from this lookup is not caught and reaches the
	    // caller.
	    String s = PsServerInfo.queryServerUrl(context, "rpim001");
	    // The debug check comes after the lookup, so in debug mode the test address always
	    // replaces the looked-up one, and the default is used only when neither gives a non-empty
	    // value.
	    if(isDebug(context))
	    	s = "http://test.sync.example/pimapi/";
	    if(TextUtils.isEmpty(s)) {
            s = "http://cloud.sync.example/pimapi/";
        }
	    return s;
	}
	
	public static String getAppAPIServerPath(Context context) {
        String s = null;
        // If the lookup throws, the debug override and the default address still apply.
        try {
            s = PsServerInfo.queryServerUrl(context, "rpca001");
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        
        if(isDebug(context))
        	s = "http://test.sync.example/appapi/";
        if(TextUtils.isEmpty(s)) {
            s = "http://api.sync.example/appapi/";
        }
        return s;
    }

	/**
	 * 获取缓存的ST
	 * 
	 * @param isGetFromServer
	 *            未使用
	 * @return ST的缓存数据
	 */
	public static String getServiceTicket(Context context,
			boolean isGetFromServer) {
		// The flag is ignored; this passes false for a fixed default realm, while
		// forceGetServiceTicket passes true.
		return PsAuthenServiceL.getStData(context, "contact.cloud.lps.lenovo.com", false);
	}

	/**
	 * 获取指定realm的缓存ST
	 * 
	 * @param isGetFromServer
	 *            未使用
	 * @return ST的缓存数据
	 */
	public static String getServiceTicket(Context context,
			String reamId,
			boolean isGetFromServer) {
		return PsAuthenServiceL.getStData(context, reamId, false);
	}

	/**
	 * 强制重新获取指定realm的ST
	 * 
	 * @return ST数据
	 */
	public static String forceGetServiceTicket(Context context, String reamId) {
		return PsAuthenServiceL.getStData(context, reamId, true);
	}

	/**
	 * 将一个长整型时间转换成一个字符串，字符串时间格式为：yyyy-MM-dd
	 * 
	 * @param ldate
	 *            长整型时间
	 * @return 表示时间的字符串
	 */
	public static String getStringDate(long ldate) {
		String returnDate = "";
		// Zero and negative times give an empty string. A new formatter is made on each call, and
		// the default time zone applies, e.g. 86400000 gives "1970-01-02" under UTC.
		if (ldate > 0) {
			Date dt = new Date(ldate);
			SimpleDateFormat date = new SimpleDateFormat(
					"yyyy-MM-dd");
			returnDate = date.format(dt);
		}

		return returnDate;
	}

	/**
	 * 是否为debug模式
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean isDebug(Context mContext) {
		// Any case of "debug" in the app_runMode string resource turns on the test server
		// addresses.
		String mode = mContext.getString(R.string.app_runMode);
		return "debug".equalsIgnoreCase(mode);
	}

	/**
	 * 联网提示框
	 */
	public static Dialog getNetDialog(Activity ctx) {
		return Dialogs.createNetworkTipsDialog(ctx);
	}

	/**
	 * app的userAgent的工具类
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getUserAgent(Context mContext) {
		// Builds e.g. "EasySync 2.1/21 (Linux; U; Android 4.4; en-us; MODEL; Build/ID; Channel/x)
		// <device id>". With a null context and no cached value, it returns null.
		if (TextUtils.isEmpty(ua) && mContext != null) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageInfo(mContext.getPackageName(), 0);
			} catch (Exception e) {

			}
			Locale locale = Locale.getDefault();
			StringBuffer buff = new StringBuffer();
			buff.append(APP_NAME);
			// If the package lookup failed, the version part is left out and the text goes
			// straight from the app name to the platform block.
			if (info != null) {
				buff.append(info.versionName).append('/')
						.append(info.versionCode);
			}
			buff.append(" (Linux; U; Android ").append(Build.VERSION.RELEASE)
					.append("; ");
			buff.append(locale.getLanguage() == null ? "en" : locale
					.getLanguage().toLowerCase());
			buff.append('-');
			buff.append(locale.getCountry() == null ? "" : locale.getCountry()
					.toLowerCase()).append("; ");
			buff.append(Build.MODEL).append("; Build/").append(Build.ID);
			try {
				ApplicationInfo app = pm.getApplicationInfo(
						mContext.getPackageName(),
						PackageManager.GET_META_DATA);
				if (app != null && app.metaData != null) {
					// The channel part is added only when the manifest meta-data has a non-empty
					// value for this key; any lookup error skips it.
					String storeId = app.metaData.getString("lenovo:channel");
					if (!TextUtils.isEmpty(storeId)) {
						buff.append("; Channel/").append(storeId);
					}
				}
			} catch (Exception e) {
			}
			buff.append(") ");
			// 添加设备号
			try {
				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// A failure here leaves the string ending in ") "; a null device id is appended as
				// the text "null" by StringBuffer.
				buff.append(telephonyManager.getDeviceId());
			} catch (Exception e) {
			}
			// The result is cached even when parts are missing, so later calls never retry them.
			ua = buff.toString();
		}
		return ua;
	}

	/**
	 * 异常反馈 记录客户端出现的异常 SMS模块异常反馈 直接通过http接口上传到服务器
	 */
	public static void errorFeedBack(Context context, Exception ex, String model) {
		// Never throws; any failure while building or sending the report is printed and dropped,
		// and the result of commitFeedback is not used.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(out);
			ex.printStackTrace(pw);
			pw.close();
			String strException = out.toString();

			// E.g. a 3500-character trace keeps only its first 2000 characters.
			if (strException.length() >= LOG_TOTAL) {
				strException = strException.substring(0, LOG_TOTAL);
			}
			/**
			 * 提交反馈
			 * Request：application/json
			 * 组装Json提交Post到Url：/feedback/api/submit
    		 */
			JSONObject object = new JSONObject();
			object.put("model", model);
			object.put("content", strException);
			String user = Devices.getUserId();
			// submitMail is sent only when a user id is recorded in Devices, for example one set
			// by getUserName or getUserId.
			if (!TextUtils.isEmpty(user))
				object.put("submitMail", user);
			object.put("title", String.format(
					"%s(%d): %s\t%s",
					Devices.getVersionName(),
					Devices.getVersionCode(),
					Devices.getDeviceModel(),
					_EXCEPTIONS));
			String json = object.toString();
			commitFeedback(context, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for HTTP 200; a null response gives false, and any other status is logged
	 * at warning level and also gives false.
	 */
	private static boolean commitFeedback(Context context, String json)
			throws STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException, UserCancelException {

		boolean success = false;
		HttpURIMaker maker = new HttpURIMaker(context, "feedback/api/submit", "rpms001",
				"sms.cloud.lps.lenovo.com", false);
		maker.addHeader("x-request-by", "ajax");
		maker.addHeader("Content-Type", "application/json");
		HttpResponse resp = BaseNetWorker.doPostResponse(context, maker, json);
		if (resp != null) {
			StatusLine status = resp.getStatusLine();
			if (status.getStatusCode() == 200) {
				Log.d("Feedback", "Commit successful");
				success = true;
			} else
				Log.w("Feedback", "Commit response: " + status.toString());
		}
		return success;
	}

	/**
	 * 获取异常反馈提交地址（已废弃）
	 */
	@Deprecated
	public static String getFeedbackURL(Context context) {
		// Builds the address from the server key and the fixed feedback path, with the debug test
		// address replacing the lookup in debug mode.
		String urlString = PsServerInfo.queryServerUrl(context, "rpms001");
		if (isDebug(context)) {
			urlString = "http://test.sync.example/smsapi/";
		}

		urlString += "feedback/api/submit";
		return urlString;

	}

	/**
	 * 获取客户端自身版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name gives "0.1.0", but a failed package lookup gives "".
			if (versionName == null || versionName.length() <= 0) {
				return "0.1.0";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * 获取客户端自身应用名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppName(Context context) {
		try {
			String appName = "";
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// A null label or any lookup failure gives an empty string.
			CharSequence nameChar = pm.getApplicationLabel(pi.applicationInfo);
			if (nameChar == null) {
				appName = "";
			} else {
				appName = String.valueOf(nameChar);
			}
			return appName;
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * 用于获取differ的log信息
	 * 
	 * @param context
	 * @param end
	 * @param strings
	 * @return
	 */
	public static String getAllLog(Context context, String end, int... strings) {
		// Needs at least one resource id. With ids a, b, c the result is
		// text(a)+text(b)+end+text(c); with a single id a it is text(a)+end.
		StringBuffer _sb = new StringBuffer();
		int size = strings.length;
		if (size > 1) {
			_sb = new StringBuffer();
			for (int i = 0; i < size - 1; i++) {
				_sb.append(context.getString(strings[i]));
			}
			_sb.append(end);
			_sb.append(context.getString(strings[size - 1]));
		} else {
			_sb = new StringBuffer();
			_sb.append(context.getString(strings[0]));
			_sb.append(end);
		}
		return _sb.toString();
	}

	/**
	 * 获取关联的账号
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context) {

		String username = null;

		try
		{
			// A non-empty account name is returned at once; otherwise the cached service ticket of
			// the default realm is used, and null becomes "".
			username = PsAuthenServiceL.getUserName(context);
			if(!TextUtils.isEmpty(username))
			{
				return username;
			}
			username = getServiceTicket(context, false);
			if (username == null)
				username = "";
		}finally
		{
			// Runs on every path, so Devices always holds the last value, and that value is null
			// if the lookup above threw.
			Devices.setUserId(username);
		}
		return username;
	}

	public static String getUserId(Context context) {
		String userid = null;
		try{
			userid = PsAuthenServiceL.getUserId(context);
			// A null id becomes "" before the finally block records it in Devices.
			if(userid==null)userid="";
		}finally{
			Devices.setUserId(userid);
		}
		return userid;

	}

	/**
	 * 获取meta信息
	 *
	 * @throws PackageManager.NameNotFoundException
	 */
	public static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		// May be null when the manifest declares no meta-data; an unknown package throws
		// NameNotFoundException.
		return app.metaData;
	}

	/**
	 * 获取系统版本号的整数值
	 *
	 * @return
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// Parses the legacy string SDK field; a non-numeric value leaves 0.
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {

		}
		return version;
	}

	/**
	 * 获取进程ID
	 *
	 * @param context
	 * @return
	 */
	public static String getPID(Context context) {
		return "-1";
	}

	/**
	 * 获取设备ID
	 *
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// No null check or catch here, so a missing telephony service or a failed call reaches the
		// caller.
		return telephonyManager.getDeviceId();
	}

	public static void newImageViewShow(View v, Context context, int totalNum, String key) {

		// Counts calls per key in the stored settings. With totalNum 3, the first four calls read
		// 0 to 3 and leave the view as it is, while the fifth reads 4 and hides it; the count
		// still rises each time, and nothing here makes the view visible again.
		int num = SettingTools.readInt(context, key, 0);
		if (num > totalNum)
			v.setVisibility(View.INVISIBLE);
		SettingTools.saveInt(context, key, ++num);
	}

	public static void sleepForSeconds(int second) {
		try {
			// The int product overflows above about 2147483 seconds. An interrupt ends the sleep
			// early and is not rethrown.
			Thread.sleep(1000 * second);
		} catch (Exception e) {
		}
	}

	public static void sleepForMilliseconds(int milliseconds) {
		try {
			// An interrupt or a negative value ends the call at once without an error.
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		}
	}

	/**
	 * Each factory passes the caller's business path with a fixed server key and realm to
	 * HttpURIMaker; the four-argument form uses that constructor's default for the flag that the
	 * NoLpsust and Oss variants set to false.
	 */
	public static HttpURIMaker getActivityURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpat001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getAppURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpca001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getPhotoURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpcp001", "photo.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getNetdiskURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpng001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getPhotoNoLpsustURIMaker(Context context, String bizUrl) {
		// The same key and realm as getPhotoURIMaker, but passing false as the extra HttpURIMaker
		// argument.
		return new HttpURIMaker(context, bizUrl, "rpcp001", "photo.cloud.lps.lenovo.com",
				false);
	}

	public static HttpURIMaker getContactURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpim001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getCalendarURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpcd001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getContactNoLpsustURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpim001", "contact.cloud.lps.lenovo.com",
				false);
	}

	public static HttpURIMaker getSmsURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpms001", "sms.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getDocURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpdo001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getCalllogURIMaker(Context context, String bizUrl) {
		// Call-log requests use the same server key and realm as getSmsURIMaker.
		return new HttpURIMaker(context, bizUrl, "rpms001", "sms.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getMmsURIMaker(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rmms001", "contact.cloud.lps.lenovo.com");
	}

	public static HttpURIMaker getOssNoLpsustURIMaker1(Context context, String bizUrl) {
		// This and getOssNoLpsustURIMaker2 differ only in their server key.
		return new HttpURIMaker(context, bizUrl, "rpnd001", "photo.cloud.lps.lenovo.com", false);
	}

	public static HttpURIMaker getOssNoLpsustURIMaker2(Context context, String bizUrl) {
		return new HttpURIMaker(context, bizUrl, "rpnd002", "photo.cloud.lps.lenovo.com", false);
	}
}
