/*
 * Keeps one process-wide cache of each package's icon bitmap and label, keyed by package name.
 * Every public lookup, whether by Intent, ResolveInfo, PackageInfo, ApplicationInfo or package
 * name, takes the monitor on mCache and then goes through a cacheLocked overload. On a miss, that
 * overload loads the label and the full-resolution icon, turns the icon into a bitmap with
 * IconUtilities, and stores the entry until remove or flush drops it. The getFullResIcon chain
 * falls back to the system default app icon whenever a package, resource or icon id is missing.
 * getIconCacheInstance must be called with a Context before any lookup, because only that call
 * sets the PackageManager.
 */
package galdevio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

public final class IconLableCache {
    private static final String TAG = "IconCache";
    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    /**
     * Built when the class loads, before any Context exists, so the constructor may only use
     * system resources.
     */
    private static IconLableCache sInstance = new IconLableCache();

    /**
     * Only package-name Strings are put here, so entries from ResolveInfo lookups and
     * ApplicationInfo lookups share one key space.
     */
    private final HashMap<Comparable<?>, CacheEntry> mCache =
            new HashMap<Comparable<?>, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);
    private Context mContext;
    private PackageManager mPackageManager;
    private final Bitmap mDefaultIcon;

    private static final class CacheEntry {
        private Bitmap icon;
        private CharSequence lable;
    }

    private IconLableCache() {
        this.mDefaultIcon = makeDefaultIcon();
    }

    /**
     * Stores the application context and the package manager only on the first call, or while
     * either is still null; later calls ignore their argument.
     */
    public static IconLableCache getIconCacheInstance(Context context) {
        if (sInstance.mContext == null || sInstance.mPackageManager == null) {
            sInstance.mContext = context.getApplicationContext();
            sInstance.mPackageManager = context.getPackageManager();
        }

        return sInstance;
    }

    private Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(), android.R.drawable.sym_def_app_icon);
    }

    /**
     * 
     * @return 指定资源中的图标，如果所提供的图片没找到，返回系统提供的默认app图标
     */
    private Drawable getFullResIcon(Resources resources, int iconId) {
        // A missing resource is caught here and treated like a null result, so this method always
        // ends at some drawable.
        Drawable d = null;
        try {
            d = resources.getDrawable(iconId);
        } catch (Resources.NotFoundException e) {
        }

        if (d == null) {
            d = getFullResDefaultActivityIcon();
        }

        return d;
    }

    /**
     * 传入指定的package和resource ID 获取相应的图标，如果包资源不存在或ID为0，将返回系统默认图标
     */
    public Drawable getFullResIcon(String packageName, int iconId) {
        // An unknown package leaves resources null, which gives the system default icon instead of
        // an exception.
        Resources resources = null;
        try {
            resources = mPackageManager.getResourcesForApplication(packageName);
        } catch (NameNotFoundException e) {
        }

        if (resources != null && iconId != 0) {
            return getFullResIcon(resources, iconId);
        } else {
            return getFullResDefaultActivityIcon();
        }
    }

    /**
     * @param info
     *            activity相关信息descriptor
     * @return drawable传入描述所代表的图标
     */
    private Drawable getFullResIcon(ResolveInfo info) {
        return getFullResIcon(info.activityInfo);
    }

    /**
     * @param info
     *            一个activity相关的信息描述
     * @return 从传入的 activityinfo中获取的图标，资源从其applicaitonInfo中获取
     */
    private Drawable getFullResIcon(ActivityInfo info) {
        Resources resources = null;
        try {
            resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
        } catch (NameNotFoundException e) {
        }
        if (resources != null) {
            // getIconResource returns the activity's own icon, or the application's icon when the
            // activity sets none; 0 means neither is set.
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }

        return getFullResDefaultActivityIcon();
    }

    /**
     * @param applicationInfo
     *            应用信息
     * @return 从applicaitonInfo中获取的图标
     */
    private Drawable getFullResIcon(ApplicationInfo applicationInfo) {
        Resources resources = null;
        try {
            resources = mPackageManager.getResourcesForApplication(applicationInfo);
        } catch (NameNotFoundException e) {
        }
        if (resources != null) {
            int iconId = applicationInfo.icon;
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon();
    }

    /**
     * 创建一个默认图标，这将用于没有查询到的对应的图标
     */
    private Bitmap makeDefaultIcon() {
        Drawable d = getFullResDefaultActivityIcon();
        // The intrinsic size is -1 for drawables without one, and a bitmap must be at least 1x1,
        // so each side is clamped to 1.
        Bitmap b = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(
                d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(c);

        // Detaches the bitmap from the canvas once drawing is done; this call is only made on API
        // levels above 10.
        if (Build.VERSION.SDK_INT > 10) {
            c.setBitmap(null);
        }
        return b;
    }

    /**
     * 从缓存中移除一个包的缓存项
     */
    public void remove(String packageName) {
        synchronized (mCache) {
            // Keys are package names, so this drops the single shared entry for every activity of
            // that package.
            mCache.remove(packageName);
        }
    }

    /**
     * 清空缓存
     */
    public void flush() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * Returns the icon of the activity resolved for the intent, or the default icon.
     */
    public Bitmap getIcon(Intent intent) {
        synchronized (mCache) {
            // Resolves with flags 0 before anything else.
            final ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
            Bitmap icon = null;

            // Only an explicit intent gives a package name here; an implicit intent gets the
            // default icon even when it resolves to an activity.
            final String packageName = intent.getComponent() != null ? intent.getComponent()
                    .getPackageName() : null;
            if (resolveInfo != null && packageName != null) {
                // The entry is keyed by the resolved package name, not by the intent's component
                // package.
                CacheEntry entry = cacheLocked(resolveInfo);
                icon = entry.icon;
            } else {
                icon = mDefaultIcon;
            }

            return icon;
        }
    }

    /**
     * Returns the label of the activity resolved for the intent, or null.
     */
    public CharSequence getLable(Intent intent) {
        synchronized (mCache) {
            final ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
            CharSequence lable = null;

            final String packageName = intent.getComponent() != null ? intent.getComponent()
                    .getPackageName() : null;
            if (resolveInfo != null && packageName != null) {
                CacheEntry entry = cacheLocked(resolveInfo);
                lable = entry.lable;
            }

            return lable;
        }
    }

    /**
     * @param resolveInfo
     *            活动描述
     * @return 相应的活动描述 所表示的图标
     */
    public Bitmap getIcon(ResolveInfo resolveInfo) {
        synchronized (mCache) {
            // A null argument gives null, not the default icon.
            if (resolveInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(resolveInfo);

            return entry.icon;
        }
    }

    public CharSequence getLable(ResolveInfo resolveInfo) {
        synchronized (mCache) {
            if (resolveInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(resolveInfo);

            return entry.lable;
        }
    }

    /**
     * @param packageInfo
     *            Install package Info
     * @return 安装包表示的图标
     */
    public Bitmap getIcon(PackageInfo packageInfo) {
        synchronized (mCache) {
            if (packageInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(packageInfo);
            return entry.icon;
        }
    }

    /**
     * @param packageInfo
     *            Install package info
     * @return 安装包page Info对象相应表明的名字
     */
    public CharSequence getLable(PackageInfo packageInfo) {
        synchronized (mCache) {
            if (packageInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(packageInfo);
            return entry.lable;
        }
    }

    /**
     * @param applicationInfo
     *            包信息
     * @return 包信息表明的图标
     */
    public Bitmap getIcon(ApplicationInfo applicationInfo) {
        synchronized (mCache) {
            if (applicationInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(applicationInfo);
            return entry.icon;
        }
    }

    /**
     * @param applicationInfo
     *            安装包信息
     * @return 表明安装包相应的名字信息
     */
    public CharSequence getLable(ApplicationInfo applicationInfo) {
        synchronized (mCache) {
            if (applicationInfo == null) {
                return null;
            }

            final CacheEntry entry = cacheLocked(applicationInfo);
            return entry.lable;
        }
    }

    /**
     * @param packageName
     *            安装包包名
     * @return 包信息依赖的图标信息，包不存在时返回默认图标
     */
    public Bitmap getIcon(String packageName) {
        synchronized (mCache) {
            // Null or empty names give null, an unknown package gives mDefaultIcon, and an
            // installed package gives its cached icon.
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }

            ApplicationInfo applicationInfo;

            try {
                applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            } catch (NameNotFoundException e) {
                return mDefaultIcon;
            }
            final CacheEntry entry = cacheLocked(applicationInfo);
            return entry.icon;
        }
    }

    /**
     * @param packageName
     *            安装包包名
     * @return 安装包的名字，包不存在时返回包名
     */
    public CharSequence getLable(String packageName) {
        synchronized (mCache) {
            ApplicationInfo applicationInfo = null;
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }

            try {
                applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            } catch (NameNotFoundException e) {
                // An uninstalled package gets its own name back as the label, and nothing is
                // cached for it.
                return packageName;
            }

            final CacheEntry entry = cacheLocked(applicationInfo);
            return entry.lable;
        }
    }

    /**
     * 判断图标是不是默认图标
     * 
     * @return 如果icon是默认的图标，返回true
     */
    public boolean isDefaultIcon(Bitmap icon) {
        // True for the bitmap that getIcon(Intent) or getIcon(String) hands back when no package
        // can be used.
        return mDefaultIcon.equals(icon);
    }

    private String packageNameFromResolveInfo(ResolveInfo info) {
        // Picks the first available of resolvePackageName, the activity's package, then the
        // service's package; this becomes the cache key.
        return info.resolvePackageName != null ? info.resolvePackageName
                : (info.activityInfo != null ? info.activityInfo.packageName
                        : info.serviceInfo.packageName);
    }

    private String nameFromResolveInfo(ResolveInfo info) {
        // Gives the component's class name, used only as a label fallback.
        return info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name;
    }

    /**
     * 从缓存中，加载应用的icon和标签，如果没有也通过其ApplicationInfo获取
     */
    private CacheEntry cacheLocked(PackageInfo packageInfo) {
        // A package's entry is shared with its ApplicationInfo lookups, so both return the same
        // icon and label.
        return cacheLocked(packageInfo.applicationInfo);
    }

    /**
     * 从缓存中，加载应用的icon和标签，如果没有也通过ApplicationInfo获取
     */
    private CacheEntry cacheLocked(ApplicationInfo applicationInfo) {
        final String key = applicationInfo.packageName;
        CacheEntry entry = mCache.get(key);

        if (entry == null) {
            entry = new CacheEntry();
            entry.lable = applicationInfo.loadLabel(mPackageManager);
            if (entry.lable == null) {
                // The fallback is the Application class name, which may itself be null.
                entry.lable = applicationInfo.name;
            }
            // The icon is decoded and converted once per package; later hits reuse this bitmap.
            entry.icon = IconUtilities.createIconBitmap(getFullResIcon(applicationInfo), mContext);
            mCache.put(key, entry);
        }
        return entry;
    }

    /**
     * 从缓存中，加载应用的icon和标签，如果没有也通过activityInfo、servicInfo获取
     */
    private CacheEntry cacheLocked(ResolveInfo activityInfo) {
        // Every activity of one package maps to one key, so the first one resolved decides the
        // icon and label that all of them get until the entry is removed.
        final String key = packageNameFromResolveInfo(activityInfo);

        CacheEntry entry = mCache.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            entry.lable = activityInfo.loadLabel(mPackageManager);
            if (entry.lable == null) {
                entry.lable = nameFromResolveInfo(activityInfo);
            }
            // Uses the activity's icon, or its application's icon when the activity sets none.
            entry.icon = IconUtilities.createIconBitmap(getFullResIcon(activityInfo), mContext);
            mCache.put(key, entry);
        }
        return entry;
    }

    public HashMap<Comparable<?>, Bitmap> getAllIcons() {
        synchronized (mCache) {
            // Returns a new map, so changes to it leave the cache alone, but the bitmaps in it are
            // the cached ones.
            HashMap<Comparable<?>, Bitmap> set = new HashMap<Comparable<?>, Bitmap>();
            for (Comparable<?> key : mCache.keySet()) {
                final CacheEntry e = mCache.get(key);
                set.put(key, e.icon);
            }
            return set;
        }
    }
}
