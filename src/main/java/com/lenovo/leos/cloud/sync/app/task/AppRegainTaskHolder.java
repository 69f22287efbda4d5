/*
 * Drives the app-restore screen. loadData clears local data files, fetches the recovery listing on
 * a background executer, and stores the app and app-data lists in the shared AppRegainContext
 * singleton, reporting 0, 1 or 401 to the UI through the Handler. onStartRestoreTask marks the
 * chosen items as regaining and, for the plain app mode, builds an AppRegainTask attached to a
 * fresh ProgressProxy.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainTask;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppRegainTaskHolder extends AppTaskHolder {
    
    /**
     * Set lazily by getAppContext. onStartRestoreTask reads this field directly, so it expects
     * getAppContext to have filled it already.
     */
    private AppRegainContext regainContext;

    /**
     * Replaced on each start so the listener's list and mode flag match the current run.
     */
    private ProgressProxy proxy = new ProgressProxy();
        
    @Override
    public AppContext getAppContext() {
        if (regainContext == null) {
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... objects) {
        List<ListItem> restoreList = getParams(objects);
        regainContext.intoRegaining(restoreList);
        ProgressableTask task = null;
        String taskMod=getTaskModle(objects);
        // An empty mode or APP_BACKUP_MOD builds the restore task. Other modes get only a
        // ProgressProxy flagged true, and null is returned as the task.
        if (TextUtils.isEmpty(taskMod)||"APP_BACKUP_MOD".equals(taskMod)) {
            task = new AppRegainTask(context, restoreList);
            proxy = new ProgressProxy(restoreList, false);
        }else{
            proxy = new ProgressProxy(restoreList, true);	
        }
        
        if (task != null) {
            task.setProgressListener(proxy);
        }
        
        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {
            @Override
            protected RecoveryCheckResult newResult() {
                return new RecoveryCheckResult();
            }
            
            @Override
            protected RecoveryCheckResult exetuce(AppBackupService appService) throws IOException {
                
                // 在线恢复时，清除多余的缓存
                BackupUtils backupUtils = new BackupUtils(context);
                backupUtils.deleteDataFiles();
                
                // Unlike the delete screen, this check passes false.
                return appService.recoveryCheck(false);
            }
            
            @Override
            protected void onUnauthorized(HttpResult result) {
                // An unauthorized reply becomes message 401.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, RecoveryCheckResult result) {
                super.onUpdateUI(context, result);
                // On success, the app list is stored without the extra flag the delete screen
                // passes, then the data list, and message 0 is sent. Any result isSuccessful
                // rejects sends message 1.
                if (HttpResult.isSuccessful(result)) {
                    List<AppInfo> baklist = result.getBaklist();
                    getRegainContext().updateRecoveryCheck(context, baklist);
                    
                    List<AppInfo> dataBaklist=result.getDataBaklist();
                    getRegainContext().updateDataRecoveryCheck(context, dataBaklist);
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void cancel() {

            }
        };
        return AsyncTaskExecuter.execute(context, invoke);
    }
}
