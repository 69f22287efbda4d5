/*
 * Lists the apps installed on the device as LocalAppInfo models and keeps a cache of them keyed by
 * package name and held through weak references. localAppList walks the package manager's
 * installed applications, reusing a cached model when the package name is in the map and building
 * a fresh one otherwise. Only non-system apps are put in the cache. A cached model whose size is 0
 * is treated as moved and dropped, as is an entry whose referent has been collected, after which
 * getAppInfoFromCache reloads the package by name. The two filtering entry points also drop models
 * of size 0 from their lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppInfoLoader {
    /**
     * Weak references let the collector reclaim a model that no list still holds; the concurrent
     * map allows lookups from several threads.
     */
    private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    private AppInfoLoader() {
    }

    public static List<AppInfo> localAppInfos(Context context) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        // System apps are not requested here, so the result holds only non-system apps with a
        // nonzero size.
        List<AppInfo> appList = localAppList(context, false);
        for (AppInfo appInfo : appList) {
            if (appInfo.getSize() != 0)
                result.add(appInfo);
        }
        return result;
    }

    public static List<LocalAppInfo> loadLocalApp(Context context, boolean containSysApp) {
        List<LocalAppInfo> result = new ArrayList<LocalAppInfo>();
        List<AppInfo> appList = localAppList(context, containSysApp);
        for (AppInfo appInfo : appList) {
            if (appInfo.getSize() != 0)
                result.add((LocalAppInfo) appInfo);
        }
        return result;
    }

    public static List<AppInfo> localAppList(Context context, boolean containSysApp) {
        List<AppInfo> result = null;
        PackageManager packageManager = context.getPackageManager();
        // With no package manager the method returns null, not an empty list.
        if (packageManager == null) {
            return result;
        }
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
        result = new ArrayList<AppInfo>();
        for (ApplicationInfo applicationInfo : installedApplications) {
            boolean sysApp = Devices.isSystemApp(applicationInfo);
            LocalAppInfo app;
            if (apps.containsKey(applicationInfo.packageName)) {
                app = getAppInfoFromCache(context, applicationInfo.packageName);
            } else {
                app = LocalAppInfo.newAppInfo(context, applicationInfo);
            }
            if (app != null) {
                if (!sysApp) {
                    result.add(app);
                    String pName = app.getPackageName();
                    // When the cache branch above ran, getAppInfoFromCache has already kept or
                    // stored an entry, so this put only happens for freshly built models.
                    if (!apps.containsKey(pName)) {
                        addCache(pName, app);
                    }
                } else if (containSysApp) {
                    result.add(app);
                }
            }
        }

        return result;
    }

    private static void addCache(String pName, LocalAppInfo localAppInfo) {
        apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
    }

    public static boolean isMoved(LocalAppInfo app) {
        return app.getSize() == 0;
    }

    public static LocalAppInfo getAppInfoFromCache(Context context, String pName) {
        LocalAppInfo info = null;
        // Every path that finds the entry unusable removes it, so a stale key does not outlive
        // this call; only a live model with a nonzero size is returned straight away.
        if (apps.containsKey(pName)) {
            WeakReference<LocalAppInfo> weakInfo = apps.get(pName);
            //App 已经移动
            if (weakInfo != null) {
                info = weakInfo.get();
                if (info != null) {
                    if (!isMoved(info))
                        return info;
                    else
                        apps.remove(pName);
                } else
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

    public static LocalAppInfo tryToLoad(Context context, String packageName) {
        LocalAppInfo appInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // A package that is not installed throws NameNotFoundException, which is swallowed
                // so the method returns null.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                appInfo = LocalAppInfo.newAppInfo(context, applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInfo;
    }

}
