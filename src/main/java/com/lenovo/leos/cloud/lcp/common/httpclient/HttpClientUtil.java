/*
 * Builds the User-Agent string from the app version, Android release, default locale, device model
 * and build, an optional channel from manifest meta-data, and the device id. Each optional lookup
 * that fails is skipped, and the string is still returned.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;

import java.util.Locale;

public final class HttpClientUtil {
    private static final String TAG = "HttpClientUtil";

    private HttpClientUtil() {
    }

    public static String getUserAgent(Context context, String defaultModel) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
        }

        Locale locale = Locale.getDefault();
        StringBuffer buff = new StringBuffer();
        // No separator follows defaultModel. With model "M", version 1.2 and code 12, the string
        // starts "M1.2/12 (Linux; U; Android ", and for channel C and device id D it ends ";
        // Channel/C) D".
        buff.append(defaultModel);
        if (info != null) {
        	buff.append(info.versionName).append('/').append(info.versionCode);
        }
        buff.append(" (Linux; U; Android ")
                .append(Build.VERSION.RELEASE).append("; ");
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language == null) {
            language = "en";
        }
        buff.append(language);
        buff.append('-');
        if (country == null) {
            country = "";
        }
        buff.append(country).append("; ");
        buff.append(Build.MODEL).append("; Build/").append(Build.ID);
        try {
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                String storeId = app.metaData.getString("lenovo:channel");
                // The channel part is added only when the channel meta-data value is non-empty.
                if (!TextUtils.isEmpty(storeId)) {
                    buff.append("; Channel/").append(storeId);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Add channel info to userAgent failed", e);
        }
        buff.append(") ");
        try {
            // If the device-id lookup fails, the string ends in ") ".
            buff.append(DeviceUtil.getDeviceId(context));
        } catch (Exception e) {
        }
        return buff.toString();
    }
}
