package com.lenovo.leos.cloud.lcp;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.LenovoId;

/**
 * The LCP library's settings that depend on the app: one instance per process, bound to the
 * application context on the first init.
 */
public final class LcpConfigHub {

    private static LcpConfigHub instance;

    private final LenovoId lenovoId;

    private LcpConfigHub(Context context) {
        lenovoId = new LenovoId(context);
    }

    public static synchronized LcpConfigHub init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LcpConfigHub(app != null ? app : context);
        }
        return instance;
    }

    public LenovoId getLenovoId() {
        return lenovoId;
    }
}
