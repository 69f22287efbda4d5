/*
 * Runs only the backup half of the distinct photo sync: startTask reports 0 and 100 around the
 * inherited backup and never calls restore. It widens the backup with the server-side delete and
 * diff sid lists. Their sids go into the fast-backup request, are appended to the list that drives
 * full uploads, and are added to the backup total. The restore count is forced to zero.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;

import java.io.IOException;
import java.util.List;

public class PhotoSyncLocalPerformerForDistinctNfs extends PhotoSyncPerformerForDistinctNfs {
    
    public PhotoSyncLocalPerformerForDistinctNfs(Context mContext,
            StepProgressListener stepListener, PhotoSyncCache photoSyncCache,
            PhotoChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, photoSyncCache, portraitChecksumResponse);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        notifyProgress(0.0F);
        doPortraitBackup();
        notifyProgress(100.0F);
    }
    
    @Override
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest fastBackupRequest) {
        // buildExistFastBackpRequest removes each sid it matches from the list it is given, so a
        // sid appearing in several exist items is paired only once.
        List<String> sDel = portraitChecksumResponse.getPortraitSDel();
        buildExistFastBackpRequest(sDel, fastBackupRequest);
        List<String> sDiff = portraitChecksumResponse.getPortraitSDiffList();
        buildExistFastBackpRequest(sDiff, fastBackupRequest);
    }
    
    @Override
    protected void buildSubBackupRequest(List<String> cDiffList) {
        List<String>  sDel = portraitChecksumResponse.getPortraitSDel();
        if (sDel != null && sDel.size() > 0) {
           cDiffList.addAll(sDel);
        }
        List<String> sDiff = portraitChecksumResponse.getPortraitSDiffList();
        if (sDiff != null && sDiff.size() > 0) {
           cDiffList.addAll(sDiff);
        }
    }

    @Override
    protected void computeBackupPortraitCount() {
        // Unlike buildSubBackupRequest, this sum needs all four getters to return non-null lists.
        backupPortraitCount = portraitChecksumResponse.getPortraitCDiff().size()
                + portraitChecksumResponse.getPortraitCAdd().size()
                + portraitChecksumResponse.getPortraitSDel().size()
                + portraitChecksumResponse.getPortraitSDiffList().size();
    }
    
    /**
     * Zero because this variant performs no restore.
     */
    protected void computeRestorePortraitCount() {
        restorePortraitCount = 0;
    }


}
