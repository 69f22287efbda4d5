/*
 * Contract for checking call-log backup state, returning BackupResult for manual and automatic
 * backups.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public interface CalllogMetadataManager {
    public BackupResult checkBackup(Context context);
    public BackupResult checkAutoBackup(Context context);
}
