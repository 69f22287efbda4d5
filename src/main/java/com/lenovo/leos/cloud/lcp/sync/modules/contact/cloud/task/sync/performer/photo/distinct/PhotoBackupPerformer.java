/*
 * Backs up contact photos from the device to the server by filling the hooks of
 * PhotoSyncPerformerForDistinctNfs from a PhotoChecksumResponse. startTask reports progress 0,
 * runs doPortraitBackup and then reports 100. The base class calls the build hooks to fill its
 * upload requests. The count hooks set backupPortraitCount to the upload total and
 * restorePortraitCount to zero.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;

import java.io.IOException;
import java.util.List;

/**
 * 照片备份 本地->远端
 */
public class PhotoBackupPerformer extends PhotoSyncPerformerForDistinctNfs{

    public PhotoBackupPerformer(Context mContext, StepProgressListener stepListener,
            PhotoSyncCache  photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, photoSyncCache, portraitChecksumResponse);
    }


    protected void startTask() throws BusinessException, IOException
    {
        notifyProgress(0);
        //照片
        doPortraitBackup();
        notifyProgress(100);
    }

    @Override
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest fastBackupRequest)
    {
        List<String> sDiff = portraitChecksumResponse.getPortraitSDiffList();
        // Entries that the server reports as differing go into the fast backup request through
        // buildExistFastBackpRequest.
        buildExistFastBackpRequest(sDiff, fastBackupRequest);        
    }
    
    @Override
    protected void buildSubBackupRequest(List<String> cDiffList) {

        // The server-diff entries are appended to the caller's cDiffList, so they are uploaded
        // together with the client-side differences. A null or empty list leaves cDiffList
        // unchanged.
        List<String> sDiff = portraitChecksumResponse.getPortraitSDiffList();
        //pilot备份的文件
        if(sDiff != null && sDiff.size() > 0)
            cDiffList.addAll(sDiff);

    }
   
    @Override
    protected void computeBackupPortraitCount()
    {
        // The upload total is the sum of three list sizes. For example, 2 client adds, 3 server
        // diffs and 1 client diff give 6.
        backupPortraitCount = portraitChecksumResponse.getPortraitCAdd().size()
        + portraitChecksumResponse.getPortraitSDiffList().size()
        + portraitChecksumResponse.getPortraitCDiff().size();
    }


    @Override
    protected void computeRestorePortraitCount()
    {
        //无恢复,直接置0
        restorePortraitCount = 0;
    }

}
