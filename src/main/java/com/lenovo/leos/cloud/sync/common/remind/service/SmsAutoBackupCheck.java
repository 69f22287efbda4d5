/*
 * Exposes the SMS metadata manager's auto-backup result as an ICheck singleton.
 * BackupRemindManager treats it as a due backup only when some count changed and newTimeSum is
 * set.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.sms.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.sms.manager.impl.SmsMetadataManagerImpl;

public final class SmsAutoBackupCheck implements ICheck<BackupResult> {
    
    private static SmsAutoBackupCheck check;
    
    private SmsMetadataManager manager = new SmsMetadataManagerImpl();
    
    private SmsAutoBackupCheck() {
        
    }
    
    /**
     * Created on the first call and reused afterwards, together with its SMS metadata manager.
     */
    public static SmsAutoBackupCheck getInstance() {
        if(check == null) {
            check = new SmsAutoBackupCheck();
        }
        return check;
    }

    @Override
    public BackupResult check(Context context) {
        return manager.checkAutoBackup(context);
    }
}
