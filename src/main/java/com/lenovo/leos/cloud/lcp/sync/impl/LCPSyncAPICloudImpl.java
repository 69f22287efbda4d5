/*
 * Process-wide single instance of the API backed by a CloudDispatcher; it is the variant that lets
 * sync tasks be started.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.CloudDispatcher;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

public final class LCPSyncAPICloudImpl extends LCPSyncAPIBase {

    private static LCPSyncAPICloudImpl syncApi;

    private LCPSyncAPICloudImpl(Context context) {
        super();
        dispatcher = new CloudDispatcher(context);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static LCPSyncAPICloudImpl getInstance(Context context) {
        if (syncApi == null) {
            syncApi = new LCPSyncAPICloudImpl(context);
        }
        return syncApi;
    }

    @Override
    public void sync(TaskID.SyncTaskID... sync) throws UnSupportedTaskTypeException, DuplicateTaskException {
        dispatchTask(sync);
    }
}
