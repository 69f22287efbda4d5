/*
 * Supplies the check objects that BackupRemindManager stores in its fields. Each method returns
 * the shared singleton of one check class, so every manager reuses the same instances and their
 * metadata managers.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import com.lenovo.leos.cloud.sync.common.remind.service.CalllogAutoBackupCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.CalllogCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.ContactCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.NewVersionCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.SmsAutoBackupCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.SmsCheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public class CheckFactory {
    
    
    /**
     * Returns the same ContactCheck singleton as getContactCheckInstance, so the never-backup test
     * reads the backuped flag of the contact backup result.
     */
    public static ICheck<BackupResult> getNeverCheckInstance() {
        return ContactCheck.getInstance();
    }
    
    public static ICheck<Boolean> getNewVersionCheckInstance() {
        return NewVersionCheck.getInstance();
    }
    
    
    public static ICheck<BackupResult> getContactCheckInstance() {
        return ContactCheck.getInstance();
    }
    
    public static ICheck<BackupResult> getSmsCheckInstance() {
        return SmsCheck.getInstance();
    }
    
    public static ICheck<BackupResult> getCalllogCheckInstance() {
        return CalllogCheck.getInstance();
    }
    
    public static ICheck<BackupResult> getCalllogAutoCheckInstance() {
        return CalllogAutoBackupCheck.getInstance();
    }
    
    public static ICheck<BackupResult> getSmsCheckAutoInstance() {
        return SmsAutoBackupCheck.getInstance();
    }
    
}
