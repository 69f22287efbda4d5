/*
 * Keeps device and app facts in static fields, fills them once in checkOrInit, and returns them
 * through getters. It also provides locale strings, free-space queries, a list of installed apps
 * backed by a weak-reference cache keyed by package name, selection of apk download paths between
 * the phone data directory and mounted external storage, byte-size formatting, and masking of a
 * URL token. checkOrInit should run first. Until it does, the getters return null or zero (dpi and
 * icon size keep their defaults), and isAppInstalled(String, int) has no context to use.
 */
package com.lenovo.leos.cloud.sync.common.util;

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

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Devices {

    private static final String TAG = "Devices";
    static private String userId;
    static private String deviceId;
    static private String deviceModel;
    static private int sdk;
    /**
     * Default bucket that stays in place until checkOrInit classifies the screen density; it is
     * also restored if reading resources fails.
     */
    static private String dpi = "mdpi";
    static private String screen;
    static private String packageName;
    static private String channel;
    static private String versionName;
    static private int versionCode;
    /**
     * The 48-pixel defaults stay in place until checkOrInit replaces both with one square
     * dimension resource.
     */
    static private int iconWidth = 48;
    static private int iconHeight = 48;
    /**
     * Set in checkOrInit to true only when the package is debuggable and the channel equals one
     * specific literal; it stays public and writable afterwards.
     */
    public static boolean debug = false;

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

    public static Context getsApplicationContext() {
        return sApplicationContext;
    }

    private static Context sApplicationContext;


    /**
     * Set at the very start of checkOrInit, so every later call returns immediately, even if the
     * first call stopped partway.
     */
    static private boolean inited = false;

    /**
     * Stores the application context, then reads the package version and channel from manifest
     * metadata, the device id, model and SDK level, and finally the screen metrics and icon size.
     */
    public static void checkOrInit(Context context) {
        if (inited) {
            return;
        }
        inited = true;
        sApplicationContext = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // Any failure while reading package info is swallowed, leaving packageName, versions or
        // channel null or zero and debug unchanged.
        try {
            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // The first metadata key wins when it is non-empty; otherwise the second key is
                // used, even if that is null. With no metadata bundle, channel stays null.
                String storeId = metaData.getString("lenovo:channel");
                if (!TextUtils.isEmpty(storeId)) {
                    channel = storeId;
                } else {
                    channel = metaData.getString("SUS_VERTYPE");
                }
            }
            // The literal is on the left of equals, so a null channel yields false instead of
            // throwing.
            debug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && "dev_team".equals(channel);
        } catch (Exception e) {
        }
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tManager.getDeviceId();
        deviceModel = android.os.Build.MODEL;
        sdk = Build.VERSION.SDK_INT;
        try {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (metrics != null) {
                iconWidth = iconHeight = resources.getDimensionPixelSize(R.dimen.app_backup_list_icon);
                // Width and height in pixels joined by an asterisk, e.g. 1080 by 1920 gives
                // "1080*1920".
                screen = String.format("%d*%d", metrics.widthPixels, metrics.heightPixels);
                int density = metrics.densityDpi;
                // Buckets: below 160 is ldpi, 160–239 mdpi, 240–319 hdpi, 320 and up xhdpi. For
                // example, 213 gives mdpi and 480 gives xhdpi.
                if (density < 160) {
                    dpi = "ldpi";
                } else if (density < 240) {
                    dpi = "mdpi";
                } else if (density < 320) {
                    dpi = "hdpi";
                } else {
                    dpi = "xhdpi";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only dpi is reset here; the icon size and screen keep whatever was assigned before
            // the exception.
            dpi = "mdpi";
        }
    }

    /**
     * Weak references let cached app info be garbage-collected. Cleared entries are removed lazily
     * by getAppInfoFromCache. The concurrent map allows access from several threads without extra
     * locking.
     */
    private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    /**
     * Removing the entry makes the next lookup rebuild the info from PackageManager.
     */
    public static void cleanPackageCache(String packageName) {
        apps.remove(packageName);
    }

    /**
     * Binary units: MB is 1,048,576 and GB is 1,073,741,824 bytes.
     */
    private static final long KB = 1024;
    private static final long MB = KB * KB;
    private static final long GB = MB * KB;

    public static String getLanguage() {
        return getLanguage(Locale.getDefault());
    }

    static String getLanguage(Context ctx) {
        // Returned unchanged if reading the configuration throws. Otherwise underscores in the
        // locale string become hyphens, e.g. en_US becomes en-US.
        String str = "zh-CN";
        try {
            Configuration config = ctx.getResources().getConfiguration();
            str = config.locale.toString().replace('_', '-');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Locale("en", "US") gives "en-US"; a locale with an empty country gives just "en".
     */
    public static String getLanguage(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            language = language + '-' + country;
        }
        return language;
    }

    public static Long getDataAvailable() {
        File root = Environment.getDataDirectory();
        return getAvailableSize(root);
    }

    public static Long getExternalAvailable() {
        String sdcard = Environment.MEDIA_MOUNTED;
        // Stays 0 when external storage is not mounted, so size comparisons against it fail.
        Long AvailableSize = 0l;
        String state = Environment.getExternalStorageState();
        if (sdcard.equals(state)) {
            File dir = Environment.getExternalStorageDirectory();
            AvailableSize = getAvailableSize(dir);
        }
        return AvailableSize;
    }

    private static Long getAvailableSize(File file) {
        long size = 0l;
        if (file != null) {
            StatFs fs = new StatFs(file.getPath());
            long blockSize = fs.getBlockSize();
            long avaliableBlocks = fs.getAvailableBlocks();
            // Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000. Both
            // are held as long, so large volumes don't overflow int.
            long avaliableSize = blockSize * avaliableBlocks;
            size = avaliableSize;
        }
        return size;
    }

    /**
     * Drops entries whose size is 0. The cast holds because localAppList only adds LocalAppInfo
     * instances.
     */
    public static List<LocalAppInfo> loadLocalApp(Context ctx, boolean containSysApp) {
        List<LocalAppInfo> list = new ArrayList<LocalAppInfo>();
        List<SelectableAppInfo> allList = localAppList(ctx, containSysApp);
        for (final SelectableAppInfo appInfo : allList) {
            if (appInfo.getSize() != 0) {
                list.add((LocalAppInfo) appInfo);
            }
        }
        return list;
    }

    /**
     * Walks every installed application, reuses cached info when the map has the package, skips
     * this app's own package, and includes system apps only when containSysApp is true.
     */
    public static List<SelectableAppInfo> localAppList(Context ctx, boolean containSysApp) {
        PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);

        List<SelectableAppInfo> list = new ArrayList<SelectableAppInfo>();
        for (ApplicationInfo appInfo : appList) {
            boolean isSysApp = isSystemApp(appInfo);
            LocalAppInfo localApp;
            if (apps.containsKey(appInfo.packageName)) {
                // The cache lookup may reload the info when the weak reference was cleared or the
                // size is 0, and returns null if the package is gone.
                localApp = getAppInfoFromCache(ctx,appInfo.packageName);
            } else {
                localApp = LocalAppInfo.newAppInfo(ctx, appInfo);
            }
            if (localApp != null
                    && !localApp.getPackageName().equals(ctx.getPackageName()) /* don't backup our self */) {
                if (!isSysApp) {
                    list.add(localApp);
                    String pName = localApp.getPackageName();
                    // Only non-system apps are cached in this loop.
                    if (!apps.containsKey(pName)) {
                        addCache(pName, localApp);
                    }
                } else {
                    // system apps are only listed when requested
                    if (containSysApp) {
                        list.add(localApp);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 应用是否安装
     *
     * @param ctx         上下文
     * @param packageName 应用包名
     * @param version     应用版本号
     */
    public static boolean isAppInstalled(Context ctx, String packageName, String version) {

        // A null version matches any installed version. Otherwise the string is compared with
        // versionCode in decimal, so "42" matches versionCode 42; versionName is never checked.
        boolean result = false;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            if (pi != null) {
                if (null == version) {
                    result = true;
                } else if (String.valueOf(pi.versionCode).equals(version)) {
                    result = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "APP not installed");
        }
        return result;
    }
    
    public static boolean isAppInstalled(Context ctx, String packageName) {
        return isAppInstalled(ctx, packageName, null);
    }
    

    private static void addCache(String pName, LocalAppInfo localApp) {
        apps.put(pName, new WeakReference<LocalAppInfo>(localApp));
    }

    public static int getLocalAppCount(Context ctx, boolean containSysApp) {
        return loadLocalApp(ctx, containSysApp).size();
    }

    public static boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Returns the cached info while it is still referenced and has a non-zero size. Otherwise it
     * drops the entry and, if ctx is non-null, reloads from PackageManager and caches the result.
     * It returns null when the package is missing or ctx is null.
     */
    public static LocalAppInfo getAppInfoFromCache(Context ctx,String pName) {
        if (apps.containsKey(pName)) {
            WeakReference<LocalAppInfo> ref = apps.get(pName);
            if (ref != null) {
                LocalAppInfo appInfo = ref.get();
                if (appInfo != null && !isMoved(appInfo)) {
                    return appInfo;
                }
                apps.remove(pName);
            } else {
                apps.remove(pName);
            }
        }
        if (ctx != null) {
            LocalAppInfo appInfo = tryToLoad(ctx, pName);
            if (appInfo != null) {
                addCache(pName, appInfo);
                return appInfo;
            }
        }
        return null;
    }

    /**
     * A size of 0 marks the cached entry as stale, so getAppInfoFromCache reloads it.
     */
    private static boolean isMoved(LocalAppInfo appInfo) {
        return appInfo.getSize() == 0;
    }

    /**
     * Picks the unit by threshold. With dot 2, 512 gives "0.50KB" and 1,572,864 gives "1.50MB".
     * String.format uses the default locale, so the decimal separator can vary.
     */
    public static String toLargeUnit(long size, int dot) {
        if (size < MB) {
            return String.format("%." + dot + "fKB", (size) / (double) KB);
        }
        if (size < GB) {
            return String.format("%." + dot + "fMB", (size) / (double) MB);
        }
        return String.format("%." + dot + "fGB", (size) / (double) GB);
    }

    public static String toLargeUnit(long size) {
        return toLargeUnit(size, 2);
    }

    public static double getMBSize(long size) {
        BigDecimal byteSize = new BigDecimal(size);
        // MB is a power of two, so the quotient always terminates and divide without a rounding
        // mode cannot throw. For example, 1,000,000 → 0.9536… → 0.95.
        return byteSize.divide(new BigDecimal(MB)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static String getMBSizeStr(long size) {
        // Returns toLargeUnit's automatic unit, so the result may be in KB or GB as well.
        return toLargeUnit(size);
    }

    /**
     * Returns null when the package is not installed.
     */
    public static LocalAppInfo tryToLoad(Context ctx, String packageName) {
        LocalAppInfo info = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            info = LocalAppInfo.newAppInfo(ctx, appInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    /**
     * An existing internal file wins. If there is none and size is below external free space, the
     * external path is used; otherwise the missing internal path is returned.
     */
    public static File getTempDownloadFile(String pName, long size) {
        String filename = pName + ".apktemp";
        File f = getInternalFile(filename);
        if (!f.exists() && size < getExternalAvailable()) {
            f = getExternalFile(filename, f);
        }
        return f;
    }

    public static File getDownloadFile(String pName, long size) {
        String filename = pName + ".apk";
        File f = getInternalFile(filename);
        if (!f.exists() && size < getExternalAvailable()) {
            f = getExternalFile(filename, f);
        }
        return f;
    }

    /**
     * Unlike the sized overload, this one does no space check: any missing internal file switches
     * to the external path whenever storage is mounted.
     */
    public static File getDownloadFile(String pName) {
        String filename = pName + ".apk";
        File f = getInternalFile(filename);
        if (!f.exists()) {
            f = getExternalFile(filename, f);
        }
        return f;
    }


    /**
     * A relative path, resolved under the data directory or under the external public storage
     * root.
     */
    private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync/apps";

    private static File getInternalFile(String filename) {
        File phoneDir = getPhoneAppDataDirectory();
        if (!phoneDir.exists()) {
            // Creates the directory ahead of time so callers can write the returned file directly.
            phoneDir.mkdirs();
        }
        return new File(phoneDir, filename);
    }

    public static File getPhoneAppDataDirectory() {
        return new File(Environment.getDataDirectory(), DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns null when storage is not mounted, and it never creates the directory.
     */
    public static File getExternalAppDataDirectory() {
        File res = null;
        String state = android.os.Environment.getExternalStorageState();
        if (TextUtils.equals(android.os.Environment.MEDIA_MOUNTED, state)) {
            res = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
        }
        return res;
    }

    /**
     * Returns the given fallback file unchanged when external storage is not mounted.
     */
    public static File getExternalFile(String filename, File f) {
        String state = Environment.getExternalStorageState();
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
            File externalDir = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }
            f = new File(externalDir, filename);
        }
        return f;
    }

    /**
     * 该方法适用于单文件保存在单个位置时使用
     * 如果APK包和DATA数据包都需要检测，请使用
     *
     * @see Devices#isApkDownload(String, long)
     */
    public static boolean isDownload(AppInfo app, Version version) {
        // Only checks whether the apk exists at the location chosen by getDownloadFile(String).
        File file = getDownloadFile(app.getPackageName());
        return file.exists();
    }

    /**
     * 在外置存储器和内置存储器分别检测该app的apk是否已经下载，如果都没有下载则返回true.
     *
     * @param packageName apk包名
     * @return true：需要下载。false：不需要重新下载
     */
    public static boolean isApkDownload(String packageName, long apkSize) {
        // Returns true when the apk is missing or its length differs from apkSize, e.g. 999 bytes
        // against an expected 1000. An empty package name returns false.
        boolean needDownload = false;
        if (TextUtils.isEmpty(packageName)) {
            return needDownload;
        }
        File apk = getDownloadFile(packageName);
        if (apk.exists() != true || apk.length() != apkSize) {
            needDownload = true;
        }
        return needDownload;
    }

    private static final float ENOUGH_RATE = 1.1f;

    public static boolean hasEnoughSpaceForSingleFile(long fileSize) {
        // Adds 10% headroom, and a single volume must hold it: 100 MB needs more than 110 MB free
        // on either external or data storage.
        long c = (long) (fileSize * ENOUGH_RATE);
        return (c < getExternalAvailable() || c < getDataAvailable());
    }

    public static boolean hasEnoughSpace(long requireSpace) {
        float ENOUGH_RATE = 1.1f;
        // Here free space on both volumes is summed: 100 MB needs more than 110 MB in total, so 60
        // MB on each volume passes.
        return (requireSpace * ENOUGH_RATE < (getDataAvailable() + getExternalAvailable()));
    }

    public static boolean isReceiverAvailable(Context ctx, String action) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(action);
        // True when at least one broadcast receiver resolves for the action.
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, PackageManager.GET_ACTIVITIES);
        return resolveInfos.size() > 0;
    }

    /**
     * 检查是否支持静默安装
     */
    public static boolean isSurpportSilentInstall(Context context) {
        // Checks the package-install permission for either the calling process or this app.
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES");
    }


    //删除已安装应用的安装包, 节约空间
    public static void recycleAppFileSpace(String packageName) {
        try {
            // Deletes the apk at the location getDownloadFile chooses and logs the freed size; any
            // exception is swallowed.
            File apk = Devices.getDownloadFile(packageName);
            if (apk.exists() && apk.isFile()) {
                long size = apk.length();
                String path = apk.getPath().toLowerCase();
                path.startsWith(Environment.getDataDirectory().getPath());
                boolean isInPhone = true;
                if (isInPhone) {
                    boolean deleted = apk.delete();
                    if (deleted) {
                        Log.d("AUTO", "Recycled size: " + toLargeUnit(size));
                    }
                }
            }

        } catch (Exception ignore) {

        }
    }

    /**
     * Masks the lpsust token value in the given text.
     */
    public static String replaceUST(String url) {
        // &lpsust=xxx&
        // lpsust=xxx&
        // &lpsust=xxx$
        // lpsust=xxx$
        return null != url ? url.replaceAll("lpsust=[^&=]+", "lpsust=[protected]") : url;
    }

    public static String replaceUST(URI uri) {
        // Masks the token in the URI's string form.
        return replaceUST(uri.toString());
    }

    /**
     * Uses the context stored by checkOrInit, and requires an exact versionCode match; a missing
     * package returns false after printing the stack trace.
     */
    public static boolean isAppInstalled(String pn, int vc) {
        PackageManager pm = sApplicationContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pn, PackageManager.GET_PERMISSIONS);
            if(packageInfo.versionCode == vc){
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
