/*
 * Performs a one-way backup on top of ContactSyncPerformer, using the checksum response from the
 * shared ContactChecksumPerformer to push the local copy of every differing contact to the server.
 * Client adds and diffs are uploaded, and contacts the server changed or deleted are sent again
 * from the phone's side. The restore builders have empty bodies, so nothing flows from server to
 * phone. After doBackup returns, the date and a sync-type flag are written to settings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All contacts are cloned to the cloud.
 */
public class ContactBackupPerformer extends ContactSyncPerformer {

    public ContactBackupPerformer(Context mContext,
            StepProgressListener stepProgressListener, ContactChecksumPerformer cp) {
        super(mContext, stepProgressListener, cp);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // The date and type are saved only after doBackup returns, so a failed or cancelled
        // backup leaves the previous values.
        doBackup();
        recordBackupTime();
    }

    /**
     * Stores today's date, formatted yyyy-MM-dd in the device's default locale, under
     * CONTACT_SYNC_TIME and sets CONTACT_SYNC_TYPE to true.
     */
    private void recordBackupTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        SettingTools.saveString(mContext,
                "CONTACT_SYNC_TIME",
                dateFormat.format(new Date()));
        SettingTools.saveBoolean(mContext,
                "CONTACT_SYNC_TYPE", true);
    }

    @Override
    protected int getBackupCount() {
        // Server-side diffs and deletes count as uploads because this class re-sends them from the
        // phone; for example 2 adds, 1 client diff, 0 client deletes, 3 server diffs and 1 server
        // delete give 7.
        return contactChecksumResponse.getContactCAdd().size()
                + contactChecksumResponse.getContactCDiff().size()
                + contactChecksumResponse.getContactCDel().size()
                + contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size();
    }

    // no restore operation
    @Override
    protected int getRestoreCount() {
        return 0;
    }

    // CAdd列表可以增加服务器上多余的C
    @Override
    protected void buildCAddContactsX(ContactBackupRequest body,
            List<Integer> contactCAddCids) throws UserCancelException {
        // The client's own new contacts go in first; the second call below appends the re-added
        // ones.
        super.buildCAddContactsX(body, contactCAddCids);
        String currentUser = LSFUtil.getUserName(mContext);
        List<Long> sdels = contactChecksumResponse.getContactSDel();
        List<Integer> dels = new ArrayList<Integer>();
        for (Long sdel : sdels) {
            // Each server-deleted sid is mapped back to the local cid stored for the current user,
            // so the contact still on the phone is uploaded again as a new add.
            dels.add(PrivateContactData.getContactCid(mContext,
                    String.valueOf(sdel.toString()), currentUser));
        }
        // 这些数据C还存在再加进去
        super.buildCAddContactsX(body, dels);
    }

    @Override
    protected void buildCDiffContactsX(ContactBackupRequest requestBody,
            List<Long> contactCDiffSids) throws UserCancelException {
        super.buildCDiffContactsX(requestBody, contactCDiffSids);
        // Contacts changed on the server are queued as client diffs as well, so the phone's
        // version replaces the server's.
        super.buildCDiffContactsX(requestBody,
                contactChecksumResponse.getContactSDiff());
    }

    // SAdd列表多余时不处理
    @Override
    protected void buildSAddRequest(ContactRestoreRequest restoreRequest,
            List<Long> sAddSids) throws UserCancelException {
    }

    // SDiff列表多余时不处理
    @Override
    protected void buildSDiffRequest(ContactRestoreRequest restoreRequest,
            List<Long> sDiffSids) throws UserCancelException {
    }

    // SDel列表多余时不处理
    @Override
    protected void buildSDelete(List<Long> sDelete)
            throws UserCancelException {
    }

}
