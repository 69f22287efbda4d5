package com.lenovo.leos.cloud.lcp;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.LenovoId;

/**
 * The LCP library's settings that depend on the app: one instance for the application context.
 */
public final class LcpConfigHub {

    private static LcpConfigHub instance;

    private final Context context;
    private final LenovoId lenovoId;

    private LcpConfigHub(Context context) {
        this.context = context;
        lenovoId = new LenovoId(context);
    }

    public static synchronized LcpConfigHub init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new LcpConfigHub(app);
        }
        return instance;
    }

    public LenovoId getLenovoId() {
        return lenovoId;
    }
}
