/*
 * Backup-only portrait sync. startTask reports 0, runs just doPortraitBackup, then reports 100, so
 * no restore happens. buildSubRequest appends the portrait checksum's s-diff sids to the list it
 * receives.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;
import java.util.List;

public class PhotoSyncLocalPerformer extends PhotoSyncPerformerForNfsOptimized {

    public PhotoSyncLocalPerformer(Context mContext,
                                   StepProgressListener stepListener,
                                   SyncChecksumResponse contactChecksumResponse,
                                   SyncChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, contactChecksumResponse, portraitChecksumResponse);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // Progress is reported directly here rather than through progress steps, so it starts at 0
        // and ends at 100 around the single backup.
        notifyProgress(0);
        doPortraitBackup();
        notifyProgress(100);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void buildSubRequest(List<Long>contactSidList) {
        // Extends the caller's list in place, so the caller sees the extra sids after this
        // returns.
        contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
    }
}
