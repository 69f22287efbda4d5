/*
 * Process-wide single instance of the API backed by a LocalDispatcher; sync is not overridden, so
 * it always throws UnSupportedTaskTypeException.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.LocalDispatcher;

public final class LCPSyncAPILocalImpl extends LCPSyncAPIBase {

    private static LCPSyncAPILocalImpl syncApi;

    private LCPSyncAPILocalImpl(Context context){
        super();
      
        dispatcher = new LocalDispatcher(context);
    }

    /**
     * Only the first call's context is kept.
     */
    public static LCPSyncAPILocalImpl getInstance(Context context) {
        if (syncApi == null) {
            syncApi = new LCPSyncAPILocalImpl(context);
        }
        return syncApi;
    }
}
