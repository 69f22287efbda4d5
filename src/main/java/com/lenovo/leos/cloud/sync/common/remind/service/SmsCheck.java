/*
 * Exposes the SMS metadata manager's regular backup result as an ICheck singleton.
 * BackupRemindManager.checkForSmsBackup applies the newTimeSum rule to it.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.sms.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.sms.manager.impl.SmsMetadataManagerImpl;

public final class SmsCheck implements ICheck<BackupResult> {
    
    private static SmsCheck check;
    
    private SmsMetadataManager manager = new SmsMetadataManagerImpl();
    
    private SmsCheck() {
        
    }
    
    public static SmsCheck getInstance() {
        if(check == null) {
            check = new SmsCheck();
        }
        return check;
    }

    @Override
    public BackupResult check(Context context) {
        // Uses checkBackup, whereas SmsAutoBackupCheck uses checkAutoBackup on the same manager
        // type.
        return manager.checkBackup(context);
    }
}
