package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;

/**
 * Version check stub: it always answers false, so checkForNewVersion is always false.
 * BackupRemindTask gets its update flag from VersionUpdateUtil instead.
 */
public final class NewVersionCheck implements ICheck<Boolean> {

    private static NewVersionCheck check;

    private NewVersionCheck() {

    }

    public static NewVersionCheck getInstance() {
        if (check == null) {
            check = new NewVersionCheck();
        }
        return check;
    }

    @Override
    public Boolean check(Context context) {
        return false;
    }
}
