/*
 * Handles removing backed-up apps from the cloud. loadData fetches the recovery listing on a
 * background executer, stores both the app list and the app-data list in the shared
 * AppRegainContext singleton, and signals the UI with Handler codes 0, 1 or 401.
 * onStartRestoreTask marks the selected items as regaining in that context and starts a
 * DeleteTaskAdapter over them. It chooses the removal endpoint by task mode and reports progress
 * through a ProgressProxy.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppDeleteTaskHolder extends AppTaskHolder {
    
    /**
     * Filled lazily by getAppContext. onStartRestoreTask goes through that getter, so the field is
     * set before it is used there.
     */
    private AppRegainContext regainContext;

    private ProgressProxy proxy = new ProgressProxy();
        
    @Override
    public AppContext getAppContext() {
        if (regainContext == null) {
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(final Context context, Object... objects) {
        
        AppRegainContext appContext = (AppRegainContext)getAppContext();
        
        List<ListItem> restoreList = getParams(objects);
        appContext.intoRegaining(restoreList);
        String deleteUrl="v3/removelink";
        String taskMod=getTaskModle(objects);
        // Only APP_DATA_BACKUP_MOD switches to the data-link removal endpoint. An empty, null or
        // any other mode keeps v3/removelink.
        if (!TextUtils.isEmpty(taskMod)&&"APP_DATA_BACKUP_MOD".equals(taskMod)) {
            deleteUrl="v3/removedatalink";
        }
        DeleteTaskAdapter task = new DeleteTaskAdapter(context,deleteUrl, restoreList);
        // The same proxy instance is reused across runs, unlike the other holders, which create a
        // new one each time.
        task.setProgressListener(proxy);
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
            protected RecoveryCheckResult exetuce(AppBackupService appService) throws IOException, STAuthorizationException {
                return appService.recoveryCheck(true);
            }
            
            @Override
            protected void onUnauthorized(HttpResult result) {
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, RecoveryCheckResult result) {
                super.onUpdateUI(context, result);
                // On success, the app list is stored with the extra true flag, then the app-data
                // list, and message 0 is sent. Any result that isSuccessful rejects sends message
                // 1 instead.
                if (HttpResult.isSuccessful(result)) {
                    List<AppInfo> baklist = result.getBaklist();
                    getRegainContext().updateRecoveryCheck(context, baklist, true);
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
