/*
 * Small helpers for the app module: one builds the URI roller for the app server from the server
 * address, a path prefix, the user identity held by the config hub and a fixed string; the other
 * turns any object into the UTF-8 bytes of its toString text.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

public class AppUtil {
    private AppUtil() {
    }

    public static URIRoller getAppURIRoller(Context context, String urlPrefix) {
        LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
        return new BizURIRoller(LDSUtil.getAppServer(context), urlPrefix,
                lenovoId, "contact.cloud.example");
    }

    /**
     * A null object yields null rather than an empty array; for example the Integer 42 becomes the
     * two bytes of "42".
     */
    public static byte[] getBytes(Object obj) {
        byte[] bs;
        if (obj == null) {
            bs = null;
        } else {
            String s = obj.toString();
            try {
                bs = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
                throw new IllegalArgumentException(e);
            }
        }
        return bs;
    }

}
