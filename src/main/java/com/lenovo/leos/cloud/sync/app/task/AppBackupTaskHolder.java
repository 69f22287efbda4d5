/*
 * Drives the app-backup screen. loadData clears local data files, asks AppBackupService for each
 * app's backup state on a background executer, stores the statuses in the shared AppBackupContext
 * singleton, and reports the outcome to the UI through Handler message codes. onStartBackupTask
 * marks the chosen list items in that context, builds an AppBackupTask for the plain app mode, and
 * attaches a ProgressProxy to it as its progress listener. getAppContext fills backupContext
 * lazily, and the loading path calls it before results are applied.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupTask;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppBackupTaskHolder  extends AppTaskHolder {
    
    /**
     * Set lazily to the AppBackupContext singleton by getAppContext, and null until that first
     * call.
     */
    private AppBackupContext backupContext;

    /**
     * Replaced on each start, so its list and mode flag match the current run.
     */
    private ProgressProxy proxy = new ProgressProxy();
        
    @Override
    public AppContext getAppContext() {
        if (backupContext == null) {
            backupContext = AppBackupContext.getInstance();
        }
        return backupContext;
    }

    @Override
    protected ProgressableTask onStartBackupTask(final Context context, Object... objects) {
        
        List<ListItem> backupList = getParams(objects);
        backupContext.setSpecialState(backupList);
        String taskMod=getTaskModle(objects);
        ProgressableTask task =null;
        // An empty or missing mode, or APP_BACKUP_MOD, runs the app backup task. Any other mode
        // only builds a ProgressProxy with its flag set to true, and the method returns null as
        // the task.
        if (TextUtils.isEmpty(taskMod)||"APP_BACKUP_MOD".equals(taskMod)) {
            task = new AppBackupTask(context, backupList);
            proxy = new ProgressProxy(backupList, false);
        }else{
            proxy = new ProgressProxy(backupList, true);
        }
        
        if (task != null) {
            task.setProgressListener(proxy);
        }
        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, 
            final Handler handler) {
        AsyncTaskExecuter.AppExecute<BackupCheckResult> invoke = new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {
            @Override
            protected BackupCheckResult newResult() {
                return new BackupCheckResult();
            }
            
            @Override
            protected BackupCheckResult exetuce(AppBackupService appService) throws IOException {
                
                BackupUtils backupUtils = new BackupUtils(context);
                // Local data files are removed before every server check.
                backupUtils.deleteDataFiles();
                
                // Called only for its side effect of filling backupContext if it is still null;
                // the returned context is discarded.
                AppBackupTaskHolder.this.getAppContext();
                return appService.backupCheck(false);
            }
            
            @Override
            protected void onUpdateUI(Context context, BackupCheckResult result) {
                if (result != null) {
                    int code = result.getResult();
                    // Result code 0 stores the statuses and sends message 0. Code 500 is forwarded
                    // as message 500, and any other code becomes message 1. A null result sends no
                    // message at all.
                    switch (code) {
                    case 0:
                        List<BackupStatus> s = result.getAppstatus();
                        getBackupContext().updateBackupCheckup(context, s);
                        handler.sendEmptyMessage(0);
                        break;
                    case 500:
                        handler.sendEmptyMessage(code);
                        break;
                    default:
                        handler.sendEmptyMessage(1);
                        break;
                    }
                }
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                // An unauthorized reply is reported as message 401, the same number as the HTTP
                // status.
                handler.sendEmptyMessage(401);
            }

            @Override
            public void cancel() {
                
            }
        };
        return AsyncTaskExecuter.execute(context, invoke);
    }

}
