/*
 * Stand-in for the update service SDK: answers the latest-version query from local settings
 * and downloads nothing.
 *
 * Settings it reads: SharedPreferences file "sus_standin" (Context.MODE_PRIVATE), keys
 *   "latest_version_code" (int)    latest version code on offer; absent means none
 *   "latest_version_name" (String) its version name, default ""
 *   "download_url"        (String) its download URL, default ""
 * Tests, or the app's start, may write these to make an update appear.
 *
 * AsyncQueryLatestVersionByPackageName posts one SUS_QUERY_RESP to the listener on the main
 * looper. Its param is a JSON object whose "RES" is "SUCCESS" when latest_version_code is
 * greater than the version code asked about, and "LATESTVERSION" otherwise (also when nothing
 * is set). A SUCCESS result also holds VerName, DownloadURL, Size ("0"), UpdateDesc (""),
 * FileName (package name + ".apk"), PackageId ("") and ChannelKey (the version type asked
 * about), each URL-encoded, as the callers decode them.
 *
 * downloadApp fetches nothing: it posts SUS_FAIL_DOWNLOAD_EXCEPTION (param and obj null).
 * The flag, mode and path setters are accepted and have no effect.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SUS {

    private static final String PREFS_NAME = "sus_standin";
    private static final String KEY_LATEST_VERSION_CODE = "latest_version_code";
    private static final String KEY_LATEST_VERSION_NAME = "latest_version_name";
    private static final String KEY_DOWNLOAD_URL = "download_url";

    private static volatile SUSListener listener;

    private SUS() {
    }

    public static void setSUSListener(SUSListener l) {
        listener = l;
    }

    public static void setCheckNetworkMode(int mode, boolean flag) {
    }

    public static void setSDKPromptDisableFlag(boolean flag) {
    }

    public static void setAllPromptDisableFlag(boolean flag) {
    }

    public static void setDebugModeFlag(boolean flag) {
    }

    public static void setDownloadPath(String path, long availableSpace, int reserved) {
    }

    /** Ends the session: the listener set so far gets no further events. */
    public static void finish() {
        listener = null;
    }

    public static void AsyncQueryLatestVersionByPackageName(Context context, String packageName,
            int versionCode, String versionType) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String result;
        try {
            JSONObject json = new JSONObject();
            if (prefs.contains(KEY_LATEST_VERSION_CODE)
                    && prefs.getInt(KEY_LATEST_VERSION_CODE, 0) > versionCode) {
                json.put("RES", "SUCCESS");
                json.put("VerName", encode(prefs.getString(KEY_LATEST_VERSION_NAME, "")));
                json.put("DownloadURL", encode(prefs.getString(KEY_DOWNLOAD_URL, "")));
                json.put("Size", "0");
                json.put("UpdateDesc", "");
                json.put("FileName", encode(packageName + ".apk"));
                json.put("PackageId", "");
                json.put("ChannelKey", encode(versionType));
            } else {
                json.put("RES", "LATESTVERSION");
            }
            result = json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(EventType.SUS_QUERY_RESP, result);
    }

    public static void downloadApp(Context context, String url, String fileName, long size,
            String packageName, String channelKey, String packageId) {
        post(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(final EventType type, final String param) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SUSListener l = listener;
                if (l != null) {
                    l.onUpdateNotification(type, param, null);
                }
            }
        });
    }
}
