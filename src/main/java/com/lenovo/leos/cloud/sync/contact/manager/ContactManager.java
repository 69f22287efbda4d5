/*
 * Declares starting a contact backup or restore, each taking a context and progress listener and
 * returning an LCPSyncAPI handle, or throwing for an unsupported task type or duplicate task.
 */
package com.lenovo.leos.cloud.sync.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;

public interface ContactManager {
    public LCPSyncAPI startBackup(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException;
    public LCPSyncAPI startRestore(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException;
}
