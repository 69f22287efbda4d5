/*
 * Pushes the device's contact state to the cloud. Only the backup-side builders do work; the three
 * server-to-device builders return at once, so nothing is downloaded or deleted locally. The
 * delete builder sends sids plus ContactSAdd. The diff builder sends sids plus ContactSDiff and
 * ContactSDel. The backup count sums all six checksum lists to size progress for those requests.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.util.List;

public class ContactSyncLocalPerformer extends ContactSyncPerformer {

    public ContactSyncLocalPerformer(Context mContext, StepProgressListener stepProgressListener, ContactChecksumPerformer checksumPerformer) {
        super(mContext, stepProgressListener, checksumPerformer);
    }

    @Override
    protected int getBackupCount() {
        // For example CAdd 2, CDiff 1, CDel 0, SAdd 3, SDiff 1 and SDel 1 give 8 steps.
        return contactChecksumResponse.getContactCAdd().size()
                + contactChecksumResponse.getContactCDiff().size()
                + contactChecksumResponse.getContactCDel().size()
                + contactChecksumResponse.getContactSAdd().size()
                + contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size();
    }

    @Override
    protected void buildCDeleteContactsX(ContactBackupRequest requestBody, List<Long> sids) {
        super.buildCDeleteContactsX(requestBody, sids);
        // ContactSAdd ids go into the same cloud delete request, after sids.
        super.buildCDeleteContactsX(requestBody, contactChecksumResponse.getContactSAdd());
    }

    @Override
    protected void buildCDiffContactsX(ContactBackupRequest requestBody, List<Long> sids) throws UserCancelException {
        super.buildCDiffContactsX(requestBody, sids);
        // ContactSDiff and then ContactSDel are built as diffs after sids, all into one request,
        // so server-deleted ids are sent as changes rather than dropped.
        super.buildCDiffContactsX(requestBody, contactChecksumResponse.getContactSDiff());
        super.buildCDiffContactsX(requestBody, contactChecksumResponse.getContactSDel());
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids) throws UserCancelException {
        return;
    }

    @Override
    protected void buildSAddRequest(ContactRestoreRequest requestBody, List<Long> sids) throws UserCancelException {
        return;
    }

    @Override
    protected void buildSDelete(List<Long> sids) throws UserCancelException {
        return;
    }
}
