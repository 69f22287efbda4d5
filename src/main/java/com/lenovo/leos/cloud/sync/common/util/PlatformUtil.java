/*
 * Detects MediaTek platform features at run time by looking up the FeatureOption class through
 * reflection, so devices without the class still run. Any failure during the lookup is logged and
 * read as false.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Field;

public final class PlatformUtil {

    private PlatformUtil() {
    }

    /**
     * 查看当前平台是否是MTK平台
     *
     * @return
     */
    public static boolean getMTKPlatformSupport() {
        boolean result = false;
        try {
            // When the class is absent, Class.forName throws ClassNotFoundException, and the catch
            // returns false.
            Class<?> clz = Class.forName("com.mediatek.common.featureoption.FeatureOption");
            if(clz != null) {
                result = true;
            } else {
                result = false;
            }
            Log.d("PlatformUtil","getMTKPlatformSupport result:"+result);
        } catch(Exception e) {
            LogUtil.w(e);
            result = false;
        }
        return result;
    }

    /**
     * mtk单卡多卡的显示
     * 
     * @return
     */
    public static boolean getMTKGeminiSupport() {
        boolean result = false;
        try {
            Class<?> clz = Class.forName("com.mediatek.common.featureoption.FeatureOption");
            // MTK_GEMINI_SUPPORT is read as a static boolean, so the object passed to getBoolean
            // is ignored. A missing or non-boolean field ends in the catch as false.
            Field field = clz.getField("MTK_GEMINI_SUPPORT");
            result = field.getBoolean(clz);
            Log.d("PlatformUtil","getMTKGeminiSupport result:"+result);
        } catch(Exception e) {
            LogUtil.w(e);
            result = false;
        }
        return result;
    }

}
