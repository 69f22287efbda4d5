package com.lenovo.lsf.lds;

import android.content.Context;

public final class PsServerInfo {

    private PsServerInfo() {
    }

    /**
     * The first address the address service gives for the server id, or null.
     */
    public static String queryServerUrl(Context context, String sid) {
        return ServerAddressManager.getServerAddress(context, sid);
    }
}
