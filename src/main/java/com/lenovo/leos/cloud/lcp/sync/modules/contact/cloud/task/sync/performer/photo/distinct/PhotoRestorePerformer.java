/*
 * Restores contact photos from the server to the device and never uploads. startTask reports
 * progress 0, runs doPortraitRestore and then reports 100. buildSubRestoreRequest fills the
 * inherited pSid2CSidsList from the client-diff list. The count hooks set restorePortraitCount to
 * the download total and backupPortraitCount to zero.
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

/**
 * 照片恢复   远端 -> 本地
 */
public class PhotoRestorePerformer extends PhotoSyncPerformerForDistinctNfs{

    public PhotoRestorePerformer(Context mContext, StepProgressListener stepListener,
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
            // Each sid in the client-diff list is looked up as a local contact cid for the current
            // user. A null or non-positive cid means there is no local contact, so the sid is
            // logged and skipped.
            Integer cid=PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));
            if( cid==null || cid <= 0 ){
                Log.d("DEBUG_TAG","sid:"+sid+",can't find cid");
                continue;
            }
            // The set for a sid is created on first use, and the sid itself is added to it. Each
            // kept sid therefore maps to a set that holds that same sid, and a repeated sid adds
            // nothing.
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
        // The restore total is the length of the server-add value plus the sizes of the
        // server-diff and client-diff lists, for example 4 + 2 + 1 = 7.
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length()
        + portraitChecksumResponse.getPortraitSDiffList().size()
        + portraitChecksumResponse.getPortraitCDiff().size();

    }

}
