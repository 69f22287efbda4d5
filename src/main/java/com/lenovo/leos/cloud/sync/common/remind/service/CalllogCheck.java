/*
 * Exposes the call-log metadata manager's regular backup result as an ICheck singleton.
 * BackupRemindManager applies its newTimeSum rule to this result when it decides on a call-log
 * reminder.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public final class CalllogCheck implements ICheck<BackupResult> {
    
    private static CalllogCheck check;
    
    private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
    
    private CalllogCheck() {
        
    }

    /**
     * Created on the first call; later calls return the same instance and its manager.
     */
    public static CalllogCheck getInstance() {
        if(check == null) {
            check = new CalllogCheck();
        }
        return check;
    }
    
    @Override
    public BackupResult check(Context context) {
        return manager.checkBackup(context);
    }
}
