/*
 * Backs up installed apps to the cloud as one progressable job that runs on the calling thread.
 * start checks that the server is reachable, asks the server which apps need backing up, then
 * uploads or links each one in turn, waiting for every network executer before starting the next.
 * Progress runs from 5 after the check to 100 after the last app. Every failure is turned into a
 * result code, and cancellation takes priority. cancel also stops the executer currently in
 * flight, which is held in the task field shared with startAppBackup.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AppNetBackupTask extends AppTaskAdapter {
    
    /**
     * The executer for the app being processed now, kept so cancel can interrupt it.
     */
    private AsyncTaskExecuter task;
    
    /**
     * Number of apps selected by checkAppState, used as the divisor for progress.
     */
    private int total;
    private int count;
    private long startTime;
    
    public AppNetBackupTask(Context context) {
        super(context, new ArrayList<>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        
        setProgressStatus(STATUS_START);
        try {
            
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            
            setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
            
            checkAppState();
            notifyProgress(5);
            
            startAppBackup();
            
            setProgressStatus(STATUS_END);
        } catch (STAuthorizationException e) {
            result = RESULT_EXCEPTION_AUTHORIZATION;
        } catch (SocketException se) {
            // This catch must stay before the IOException one. SocketException is an IOException
            // and would otherwise be mapped to the network result instead of code 6.
            result = 6;
        } catch (IOException e) {
            result = RESULT_EXCEPTION_NETWORK;
        } catch (UserCancelException e) {
            result = RESULT_CANCEL;
        } catch (Exception e) {
            result = RESULT_EXCEPTION;
        } finally {
            // A cancel overrides whatever result the try produced before listeners are notified,
            // and the same check is repeated after notifyFinish for the returned value.
            result = isCancelled() ? RESULT_CANCEL : result;
            notifyFinish();
        }
        
        result = isCancelled() ? RESULT_CANCEL : result;
        return result;
    }

    /**
     * 获取App在服务端的备份状态
     */
    private void checkAppState() throws STAuthorizationException,
            IOException, UserCancelException {
        // Cleared along with count so a repeated start does not keep apps from an earlier run.
        appInfos.clear();
        count = 0;
        AppBackupService backupService = AppBackupService.getInstance(context);
        BackupCheckResult result = backupService.backupCheck();
        List<BackupStatus> list = result.getAppstatus();

        if (list != null) {
            for (BackupStatus status : list) {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                
                Status s = status.getStatus();
                LocalAppInfo app = Devices.getAppInfoFromCache(
                        context, status.getPackageName());
                // Packages the device cache cannot resolve are skipped. Only NOT_EXISTS and EXISTS
                // statuses are queued, so other states never reach factoryCreate.
                if (app != null) {
                    app.setStatus(s);
                    if (s == Status.NOT_EXISTS || s == Status.EXISTS) {
                        appInfos.add(app);
                    }
                }

            }
        }
        total = appInfos.size();
    }

    /**
     * 上传、链接
     */
    private void startAppBackup() throws UserCancelException, IOException,
            InterruptedException, ExecutionException {
        // Gives the calling thread a Looper before executers are started from it.
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            if (isCancelled()) {
                throw new UserCancelException();
            }
            
            task = AsyncTaskExecuter.execute(context, factoryCreate((LocalAppInfo)appInfo));
            // Connectivity is checked after launch. If it is gone, the new executer is cancelled
            // and a SocketException ends the run with code 6.
            if (!Networks.isConnected(context)) {
                task.cancel(true);
                throw new SocketException();
            }
            // get blocks until this app's executer finishes, so apps are processed strictly one at
            // a time. Any unsuccessful result aborts the rest with an IOException.
            HttpResult httpResult = (HttpResult)task.get();
            if (!HttpResult.isSuccessful(httpResult)) {
                throw new IOException();
            }
            
            count++;
            // For example, with 4 apps the value after the second one is 5 + (int)(0.5 * 95) = 52.
            // With no apps the loop never runs, so total is never used as a zero divisor.
            notifyProgress(5 + (int)((count / (double)total) * 95));
        }
    }

    @SuppressWarnings("rawtypes")
    private AsyncTaskExecuter.NetworkExecute<?,Integer> factoryCreate(LocalAppInfo appInfo) {
      AsyncTaskExecuter.AppUploadExecute execute;
      Status status = appInfo.getStatus();
      // An app the server already has (EXISTS) is only linked; every other status is uploaded.
      if (status == Status.EXISTS) {
          execute = new AsyncTaskExecuter.AppLinkExecute(appInfo);
      } else {
          execute = new AsyncTaskExecuter.AppUploadExecute(appInfo);
      }
      return execute;
    }
    
    @Override
    public void cancel() {
        super.cancel();
        // Only a running executer is cancelled, with interruption allowed; a finished or pending
        // one is left alone.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle fi) {
        // countOfAdd is the number of apps queued, not how many finished. costTime covers the
        // whole start call.
        fi.putInt("countOfAdd", appInfos.size());
        fi.putLong("costTime", System.currentTimeMillis() - startTime);
    }
}
