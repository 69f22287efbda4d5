/*
 * Builds a Resources object for an APK file other than the running app, so that file's own
 * resources can be looked up. It creates an AssetManager through reflection and points it at the
 * file path with addAssetPath. It then calls the Resources constructor with that manager and the
 * caller context's display metrics and configuration. Each reflection failure is logged with its
 * exception type and rethrown wrapped in ApkParseException, so callers handle a single checked
 * exception.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.exception.ApkParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class APKUtil {
    private static final String TAG = "APKUtil";

    private APKUtil() {
    }

    /**
     * apkName is passed to addAssetPath as a filesystem path to the package file; the returned
     * Resources resolve lookups against that file, with screen and locale settings taken from
     * context.
     */
    public static Resources getResources(Context context, String apkName) throws ApkParseException {
        Resources res = null;
        String pathAssetManager = "android.content.res.AssetManager";
        try {
            @SuppressWarnings("rawtypes")
            Class assetMagCls = Class.forName(pathAssetManager);
            // The null class array selects the no-argument constructor, so the manager starts with
            // no asset paths until the call below adds one.
            Constructor assetMagCt = assetMagCls.getConstructor((Class[]) null);
            Object assetMag = assetMagCt.newInstance((Object[]) null);

            Class[] typeArgs = {String.class};
            Method assetMagAddAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
            Object[] valueArgs = {apkName};
            assetMagAddAssetPathMtd.invoke(assetMag, valueArgs);


            @SuppressWarnings("rawtypes")
            Class c = Resources.class;
            // res first holds the context's own Resources only to borrow its metrics and
            // configuration, then is replaced by the new instance built below.
            res = context.getResources();
            typeArgs = new Class[3];
            typeArgs[0] = assetMag.getClass();
            typeArgs[1] = res.getDisplayMetrics().getClass();
            typeArgs[2] = res.getConfiguration().getClass();
            // getConstructor matches parameter types exactly, so the array is filled from the
            // runtime classes of the same objects passed as arguments next.
            Constructor resCt = c.getConstructor(typeArgs);
            valueArgs = new Object[3];
            valueArgs[0] = assetMag;
            valueArgs[1] = res.getDisplayMetrics();
            valueArgs[2] = res.getConfiguration();
            res = (Resources) resCt.newInstance(valueArgs);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException", e);
            throw new ApkParseException(e);
        } catch (SecurityException e) {
            Log.w(TAG, "SecurityException", e);
            throw new ApkParseException(e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException", e);
            throw new ApkParseException(e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException", e);
            throw new ApkParseException(e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException", e);
            throw new ApkParseException(e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException", e);
            throw new ApkParseException(e);
        } catch (InstantiationException e) {
            Log.w(TAG, "InstantiationException", e);
            throw new ApkParseException(e);
        }
        return res;
    }
}
