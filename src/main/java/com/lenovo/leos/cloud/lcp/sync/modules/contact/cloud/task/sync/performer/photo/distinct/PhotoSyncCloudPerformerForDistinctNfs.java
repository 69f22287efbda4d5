/*
 * Pulls contact photos from the server onto the device as a restore-only sync built on
 * PhotoSyncPerformerForDistinctNfs. startTask reports progress 0, runs doPortraitRestore and then
 * reports 100. The restore hook fills the inherited pSid2CSidsList from the client-diff list. The
 * count hooks set the restore total and set backupPortraitCount to zero.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoSyncCloudPerformerForDistinctNfs extends PhotoSyncPerformerForDistinctNfs{

    public PhotoSyncCloudPerformerForDistinctNfs(Context mContext, StepProgressListener stepListener,
            PhotoSyncCache  photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, photoSyncCache, portraitChecksumResponse);
    }


    protected void startTask() throws BusinessException, IOException
    {
        notifyProgress(0);
        //照片
        doPortraitRestore();
        notifyProgress(100);
    }

    @Override
    protected void buildSubRestoreRequest()
    {

        //服务器未更新本地的照片
        List<String> cdiff = portraitChecksumResponse.getPortraitCDiff();
        if(cdiff  == null || cdiff.size() == 0)return;
        for(String sid : cdiff){
            // Each client-diff sid is resolved to a local contact cid for the current user. A null
            // or non-positive cid means there is no matching contact, so the sid is logged and
            // passed over.
            Integer cid=PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));
            if( cid==null || cid <= 0 ){
                Log.d("DEBUG_TAG","sid:"+sid+",can't find cid");
                continue;
            }
            // The sid's set is created the first time the sid is seen, and the sid itself goes
            // into it. A kept sid thus maps to a set that holds only that sid, and a repeated sid
            // changes nothing.
            Set<String> csidsSet = pSid2CSidsList.get(sid);
            if( csidsSet == null ){
                csidsSet=new HashSet<String>();
                pSid2CSidsList.put(sid, csidsSet); 
            }
            csidsSet.add(sid);
        }        

    }

    @Override
    protected void computeBackupPortraitCount()
    {
        //无备份,直接置0
        backupPortraitCount = 0;
    }


    @Override
    protected void computeRestorePortraitCount()
    {
        // The download total adds the length of the server-add value to the sizes of the
        // server-diff and client-diff lists. For example, 3 + 1 + 2 gives 6.
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length()
        + portraitChecksumResponse.getPortraitSDiffList().size()
        + portraitChecksumResponse.getPortraitCDiff().size();

    }

}
