/*
 * Exposes the call-log metadata manager's auto-backup result as an ICheck singleton. CheckFactory
 * hands it to BackupRemindManager, which reports a due backup only when some count changed and
 * newTimeSum is set.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public final class CalllogAutoBackupCheck implements ICheck<BackupResult> {
    
    private static CalllogAutoBackupCheck check;
    
    private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
    
    private CalllogAutoBackupCheck() {
        
    }

    /**
     * Created on the first call and reused afterwards, together with the manager it holds.
     */
    public static CalllogAutoBackupCheck getInstance() {
        if(check == null) {
            check = new CalllogAutoBackupCheck();
        }
        return check;
    }
    
    @Override
    public BackupResult check(Context context) {
        // Uses checkAutoBackup, whereas CalllogCheck uses checkBackup on the same kind of manager.
        return manager.checkAutoBackup(context);
    }
}
