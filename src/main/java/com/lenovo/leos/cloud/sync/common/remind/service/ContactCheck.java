package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;

/**
 * Serves as both the never-backup check and the contact change check.
 */
public final class ContactCheck implements ICheck<BackupResult> {

    private static ContactCheck check;

    private ContactMetadataManager manager = new ContactMetadataManagerImpl();

    private ContactCheck() {

    }

    public static ContactCheck getInstance() {
        if (check == null) {
            check = new ContactCheck();
        }
        return check;
    }

    /**
     * BackupRemindManager reads backuped, opAdd, opUpdate and opDelete from this result.
     */
    @Override
    public BackupResult check(Context context) {
        return manager.checkBackup(context);
    }
}
