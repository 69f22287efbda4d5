/*
 * Brings the device in line with the server using every list of the checksum response. ContactSAdd
 * and ContactCDel go into the add request, and ContactSDiff and ContactCDiff go into the diff
 * request. Ids in ContactCAdd are deleted from the device before the inherited server-delete step
 * runs. Progress for those deletions shares restoreCur and restoreTotal with the base class, and
 * the restore count sums all six lists. The backup-side builders do nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ContactSyncCloudPerformer
 * @Description: 从云端恢复数据到本地的performer
 */
public class ContactSyncCloudPerformer extends ContactSyncPerformer {

    public ContactSyncCloudPerformer(Context mContext, StepProgressListener stepProgressListener, ContactChecksumPerformer checksumPerformer) {
        super(mContext, stepProgressListener, checksumPerformer);
    }

    @Override
    protected int getRestoreCount() {
        // Counts all six lists; for example 1, 0, 2, 3, 0 and 4 give 10, and the ContactCAdd share
        // covers the local deletions made in buildSDelete.
        return contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size()
                + contactChecksumResponse.getContactSAdd().size()
                + contactChecksumResponse.getContactCDiff().size()
                + contactChecksumResponse.getContactCDel().size()
                + contactChecksumResponse.getContactCAdd().size();
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
        // The passed sids are ignored; the request is built from ContactSDiff and then
        // ContactCDiff.
        super.buildSDiffRequest(requestBody, contactChecksumResponse.getContactSDiff());
        super.buildSDiffRequest(requestBody, contactChecksumResponse.getContactCDiff());
    }

    @Override
    protected void buildSDelete(List<Long> sids) throws BusinessException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        //同步恢复需要删除的contact_id
        List<Integer> cids = contactChecksumResponse.getContactCAdd();
        for(Integer cid : cids){
            // Progress advances for every entry, including skipped null or non-positive ids; with
            // restoreCur 3 and restoreTotal 12 the reported fraction is 0.25, and the 1.0f forces
            // float division.
            restoreCur++;
            notifyStepProgress(1.0f*restoreCur/restoreTotal);
            // Only positive ids become delete operations and are recorded in deletedCids.
            if(cid != null && cid > 0) {
                opRestoreDeleteCount++;
                ops.add(contactDao.newDeleteOpertion(cid));
                //记录已删除的contactId
                deletedCids.add(cid);
            }
            // Hands the batch to digestDBBatchOperation once more than 100 operations are queued.
            if (ops.size() > 100) {
                digestDBBatchOperation(ops);
            }
        }
        // Flushes whatever is left after the loop, and is skipped when nothing was queued.
        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
        // Local deletions are applied before the inherited server-side delete handles sids.
        super.buildSDelete(sids);
    }

    @Override
    protected void buildSAddRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
        // The passed sids are ignored in favour of ContactSAdd, followed by ContactCDel in the
        // same request.
        super.buildSAddRequest(requestBody, contactChecksumResponse.getContactSAdd());
        super.buildSAddRequest(requestBody, contactChecksumResponse.getContactCDel());
    }

    @Override
    protected void buildCDeleteContactsX(ContactBackupRequest requestBody, List<Long> sids) {
        return;
    }
    @Override
    protected void buildCAddContactsX(ContactBackupRequest request, List<Integer> addCids) throws UserCancelException {
        return;
    }
    @Override
    protected void buildCDiffContactsX(ContactBackupRequest requestBody, List<Long> sids) throws UserCancelException {
        return;
    }
}
