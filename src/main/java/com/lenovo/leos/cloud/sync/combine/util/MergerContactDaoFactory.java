/*
 * Keeps one shared MergeContactDao, created on the first getMergeContactDao call with
 * double-checked locking; later calls refresh it with the given context instead of building a new
 * one. setTaskListener does nothing until that first call has created the DAO.
 */
package com.lenovo.leos.cloud.sync.combine.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.impl.MergeContactDaoImpl;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

public class MergerContactDaoFactory {

    private static MergeContactDao mergeContactDao;

    public static MergeContactDao getMergeContactDao(Context context){
        if(mergeContactDao == null){
            synchronized (MergerContactDaoFactory.class) {
                if(mergeContactDao == null){
                    mergeContactDao = new MergeContactDaoImpl(context);
                }
            }
        }else{
            // Runs only on calls after creation; the creating call does not refresh.
            mergeContactDao.refreshDaoForUsername(context);
        }
        return mergeContactDao;
    }

    public static void setTaskListener(ProgressListener taskListener){
        if(mergeContactDao != null){
            mergeContactDao.setTaskListener(taskListener);
        }
    }
}
