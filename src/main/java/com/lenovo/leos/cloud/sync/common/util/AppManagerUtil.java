/*
 * Opens a web portal page for the user's lpsust value in an external viewer. requestCloud checks
 * its inputs; if no APP_CONFIG setting is stored, it first asks ServerAppConfig to fetch one and
 * builds the URL in that callback, otherwise it builds at once. buildUrl takes the base URL from
 * the config or the built-in default, appends the encoded lpsust and hands the result to loadUrl.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.lps.cloud.sync.row.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppManagerUtil {

	private static final String TAG = AppManagerUtil.class.getSimpleName();
	
	public static final String DOWNLOAD_URL_EMPTY = "url can't empty!";
	public static final String NETWORK_UNAVAILABLE = "Current network has exception!";
	public static final String UNEXTEND_INSTALL_APP_HANDLER = "It must implements InstallAppHandler class.";
	
	public static final int CLOUD_RESULT = 999;
	
	public static final int REQUEST_TIMEOUT = 5 * 1000;
	public static final String DEFAULT_APP_NAME = "default_app_name.apk";
	
	private static final String mobliePortalIndexUrl="http://cloud.portal.example/contact/mobile/index.shtml";

	private AppManagerUtil(){}
	
	/**
	 * Returns the config's mobilePortalIndexUrl. The built-in default is returned when the setting
	 * is absent, is not JSON, or lacks that key, since getString then throws JSONException.
	 */
	private static String readBaseUrlFormConfig(Context context) {
		String config = SettingTools.readString(context, "APP_CONFIG",
				null);
		if (config != null) {
			try {
				JSONObject json = new JSONObject(config);
				String retUrl = json.getString("mobilePortalIndexUrl");
				if (retUrl != null) {
					return retUrl;
				}
			} catch (JSONException e) {
				Log.d(TAG, "Config is not a JSON String, config: " + config);
			}
		}
		return mobliePortalIndexUrl;
	}
	
	private static void loadUrl(Activity context, String url) {
		Uri uri = Uri.parse(url);
		// Logs the URL with its query removed, so the lpsust value is not written to the log.
		Log.d(TAG, "load url : " + uri.buildUpon().clearQuery().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			// The result comes back to the activity with request code CLOUD_RESULT. If no app can
			// handle the view intent, a toast is shown instead.
			context.startActivityForResult(intent, CLOUD_RESULT);
		} catch (ActivityNotFoundException e) {
			String toastText = context
					.getString(R.string.lenovouser_forget_text20)
					+ context.getString(R.string.dialog_fail_title);
			ToastUtil.showMessage(context, toastText);
		}
	}
	
	private static void buildUrl(Activity context, String lpsust) {
		String url = readBaseUrlFormConfig(context);
		// Example: lpsust "a b" is encoded to "a%20b", giving the base URL plus "?lpsust=a%20b".
		loadUrl(context, url + "?lpsust=" + Uri.encode(lpsust));
	}

	public static void requestCloud(final Activity context, final String lpsust) {
		if (context == null) {
			Log.e(TAG, "context is null");
			return;
		}
		if (TextUtils.isEmpty(lpsust)) {
			Log.e(TAG, "lpsust is null");
			return;
		}
		String config = SettingTools.readString(context, "APP_CONFIG",
				null);
		// With no stored config, the URL is built in the fetch callback rather than now. If the
		// fetch call throws, nothing is opened.
		if (config == null) {
			try {
				ServerAppConfig.readConfigFromNetwork(context, new ServerAppConfig.Callback() {
					@Override
					public void onFinish() {
						buildUrl(context, lpsust);
					}
				});
			} catch (Exception e) {
			}
		} else {
			buildUrl(context, lpsust);
		}
	}
}
