/*
 * Stand-in for the update service SDK: answers the latest-version query from local settings
 * and downloads the version on offer over HTTP.
 *
 * Settings it reads: SharedPreferences file "sus_standin" (Context.MODE_PRIVATE), keys
 *   "latest_version_code" (int)    latest version code on offer; absent means none
 *   "latest_version_name" (String) its version name, default ""
 *   "download_url"        (String) its download URL, default ""
 * Tests, or the app's start, may write these to make an update appear.
 *
 * Every event goes to the listener on the main looper; the network work runs on a thread of its
 * own.
 *
 * AsyncQueryLatestVersionByPackageName posts one SUS_QUERY_RESP. Its param is a JSON object
 * whose "RES" is "SUCCESS" when latest_version_code is greater than the version code asked
 * about, and "LATESTVERSION" otherwise (also when nothing is set). A SUCCESS result also holds
 * VerName, DownloadURL, Size (the length of the file that download_url serves; "0" when it
 * can't be fetched), UpdateDesc (""), FileName (package name + ".apk"), PackageId ("") and
 * ChannelKey (the version type asked about), each URL-encoded, as the callers decode them.
 *
 * downloadApp fetches the URL into fileName under the folder that setDownloadPath gave: it posts
 * SUS_DOWNLOADSTART, then SUS_DOWNLOADCOMPLETE with the downloaded file's path as param. It
 * posts SUS_FAIL_INSUFFICIENTSTORAGESPACE when the size exceeds the space given with the path
 * (less the reserve), and SUS_FAIL_DOWNLOAD_EXCEPTION (param null) when no path was set or the
 * fetch fails. The flag and mode setters are accepted and have no effect.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class SUS {

    private static final String PREFS_NAME = "sus_standin";
    private static final String KEY_LATEST_VERSION_CODE = "latest_version_code";
    private static final String KEY_LATEST_VERSION_NAME = "latest_version_name";
    private static final String KEY_DOWNLOAD_URL = "download_url";

    private static volatile SUSListener listener;
    private static volatile String downloadPath;
    private static volatile long downloadSpace;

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
        downloadPath = path;
        downloadSpace = availableSpace - reserved;
    }

    /** Ends the session: the listener set so far gets no further events. */
    public static void finish() {
        listener = null;
    }

    public static void AsyncQueryLatestVersionByPackageName(final Context context, final String packageName,
            final int versionCode, final String versionType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(EventType.SUS_QUERY_RESP, queryLatestVersion(context, packageName, versionCode, versionType));
            }
        }).start();
    }

    private static String queryLatestVersion(Context context, String packageName, int versionCode,
            String versionType) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject();
            if (prefs.contains(KEY_LATEST_VERSION_CODE)
                    && prefs.getInt(KEY_LATEST_VERSION_CODE, 0) > versionCode) {
                String url = prefs.getString(KEY_DOWNLOAD_URL, "");
                json.put("RES", "SUCCESS");
                json.put("VerName", encode(prefs.getString(KEY_LATEST_VERSION_NAME, "")));
                json.put("DownloadURL", encode(url));
                json.put("Size", String.valueOf(sizeOf(url)));
                json.put("UpdateDesc", "");
                json.put("FileName", encode(packageName + ".apk"));
                json.put("PackageId", "");
                json.put("ChannelKey", encode(versionType));
            } else {
                json.put("RES", "LATESTVERSION");
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The length of the file at url, as its server gives it; 0 when it can't be fetched. */
    private static long sizeOf(String url) {
        try {
            HttpURLConnection connection = open(url);
            long size = connection.getContentLengthLong();
            connection.disconnect();
            return Math.max(0, size);
        } catch (IOException e) {
            return 0;
        }
    }

    public static void downloadApp(Context context, final String url, final String fileName, final long size,
            String packageName, String channelKey, String packageId) {
        final String dir = downloadPath;
        if (dir != null && size > downloadSpace) {
            post(EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dir == null) {
                    post(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
                    return;
                }
                File file = new File(dir, fileName);
                post(EventType.SUS_DOWNLOADSTART, file.getPath());
                try {
                    file.getParentFile().mkdirs();
                    InputStream in = open(url).getInputStream();
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1;) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    post(EventType.SUS_DOWNLOADCOMPLETE, file.getPath());
                } catch (IOException e) {
                    file.delete();
                    post(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
                }
            }
        }).start();
    }

    /** A GET of url; an answer other than 200 is an IOException. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(url + " answered " + status);
        }
        return connection;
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
