/*
 * Restores contacts from the cloud onto the device as a one-way operation built on
 * ContactSyncPerformer. startTask runs the inherited doRestore and then stores the current day and
 * a false sync-type flag in settings; this happens only if doRestore returns without throwing. The
 * server-side add and diff builders widen the inherited requests with the checksum's ContactCDel
 * and ContactCDiff lists. The three backup-side builders are emptied, so nothing is uploaded. The
 * restore count covers the five lists these requests consume, and the backup count is fixed at
 * zero to match.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName: ContactRestorePerformer
 * @Description: 执行通讯录的 本地恢复云端数据逻辑
 */
public class ContactRestorePerformer extends ContactSyncPerformer {

    public ContactRestorePerformer(Context mContext, StepProgressListener stepProgressListener, ContactChecksumPerformer checksumPerformer) {
        super(mContext, stepProgressListener, checksumPerformer);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        doRestore();

        // Runs only after doRestore returns normally, so a failed or cancelled restore leaves the
        // previously saved time and type untouched.
        recordRestoreTime();
    }

    private void recordRestoreTime() {
        // The date has day precision in the device locale, so several restores on the same day
        // write the same string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SettingTools.saveString(mContext, "CONTACT_SYNC_TIME", format.format(new Date()));
        // CONTACT_SYNC_TYPE is set to false on every successful restore, overwriting whatever an
        // earlier run stored.
        SettingTools.saveBoolean(mContext, "CONTACT_SYNC_TYPE", false);
    }

    @Override
    protected int getRestoreCount() {
        // Sums five checksum lists and leaves out ContactCAdd; for example CDiff 2, CDel 1, SAdd
        // 3, SDiff 0 and SDel 4 give 10.
        return contactChecksumResponse.getContactCDiff().size()
                + contactChecksumResponse.getContactCDel().size()
                + contactChecksumResponse.getContactSAdd().size()
                + contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size();
    }

    @Override
    protected int getBackupCount() {
        return 0;
    }

    @Override
    protected void buildSAddRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
        super.buildSAddRequest(requestBody, sids);
        // The ContactCDel ids are appended to the same add request after sids, so the base builder
        // handles them exactly like server additions.
        super.buildSAddRequest(requestBody, contactChecksumResponse.getContactCDel());
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
        super.buildSDiffRequest(requestBody, sids);
        super.buildSDiffRequest(requestBody, contactChecksumResponse.getContactCDiff());
    }

    @Override
    protected void buildCAddContactsX(ContactBackupRequest request, List<Integer> addCids) throws UserCancelException {
        return;
    }

    @Override
    protected void buildCDeleteContactsX(ContactBackupRequest requestBody, List<Long> sids) {
        return;
    }

    @Override
    protected void buildCDiffContactsX(ContactBackupRequest requestBody, List<Long> sids) throws UserCancelException {
        return;
    }

}
