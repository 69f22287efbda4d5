/*
 * Declares the checks that report, as a BackupResult, what has changed since the last manual or
 * automatic SMS backup.
 */
package com.lenovo.leos.cloud.sync.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public interface SmsMetadataManager {
    
    public BackupResult checkBackup(Context context);
    public BackupResult checkAutoBackup(Context context);

}
