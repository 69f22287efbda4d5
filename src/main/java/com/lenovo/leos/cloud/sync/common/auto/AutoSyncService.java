/*
 * Android service that, on creation, runs the shared AppInitWork setup so the contact observer
 * gets registered, and exposes an ILesyncService binder to bound clients. Its one call,
 * getContactDiff, checks local contacts against the backup state and returns the counts as a
 * BackupDiffInfo.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;

public class AutoSyncService extends Service {
    public static final String AUTO_SYNC_WORKER_THREAD = "AutoSyncWorkerThread";
    
    private static final String TAG = "AutoSyncService";
    private AppInitWork initWork;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"AutoSyncService onCreate start");
        initWork = AppInitWork.getInstance(this);
        initWork.init();
        Log.d(TAG,"AutoSyncService onCreate end");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    /**
     * Each call builds a new ContactMetadataManagerImpl and copies the add, update and delete
     * counts from checkBackup; neverBackup is the inverse of backuped.
     */
    private final ILesyncService.Stub binder = new ILesyncService.Stub() {
        
        @Override
        public BackupDiffInfo getContactDiff() throws RemoteException {
            ContactMetadataManager  contactMetadataManager = new ContactMetadataManagerImpl();
            BackupResult res = contactMetadataManager.checkBackup(getApplicationContext());
            BackupDiffInfo info = new BackupDiffInfo();
            info.setNeverBackup(!res.backuped);
            info.opUpdate = res.opUpdate;
            info.opDelete = res.opDelete;
            info.opAdd = res.opAdd;
            return info;
        }
    };
    
}
