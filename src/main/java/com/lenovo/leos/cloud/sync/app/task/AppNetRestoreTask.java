/*
 * Restores apps from the cloud by downloading selected packages one after another on the calling
 * thread. start checks the server, and checkAppState picks entries from the recovery listing and
 * sums their sizes into totalSize. startAppRestore then downloads each entry, feeding the
 * executer's progress values into a progress figure that starts at 5. Storage failures are told
 * apart from network failures so the result can report a missing SD card or lack of space. cancel
 * interrupts the download in flight through the shared task field.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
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

public class AppNetRestoreTask extends AppTaskAdapter {

    /**
     * Download executer currently running; cancel uses it to interrupt the transfer.
     */
    private AsyncTaskExecuter task;

    /**
     * Sum of getSize over the queued apps, used as the denominator for progress.
     */
    private long totalSize;
    private int count;
    
    /**
     * Total size of apps whose download reported a value equal to their full size; it is also
     * reported as flow.
     */
    private long doneSize;
    
    private long startTime;
    
    public AppNetRestoreTask(Context context) {
        super(context, new ArrayList<AppInfo>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        
        setProgressStatus(STATUS_START);

        try {
            
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            
            setProgressStatus(1005);
            
            checkAppState();
            notifyProgress(5);

            startAppRestore();
            
        } catch (STAuthorizationException e) {
            result = RESULT_EXCEPTION_AUTHORIZATION;
        } catch (SocketException se) {
            // This catch must precede the IOException one, because SocketException is an
            // IOException and would otherwise be treated as a network or storage error.
            result = 6;
        } catch (IOException e) {
            // When ExceptionUtils treats the IOException as a storage failure, unmounted external
            // storage gives RESULT_ERROR_NO_SDCARD and mounted storage gives
            // RESULT_ERROR_NO_SPACE. Other IOExceptions count as network errors.
            if (ExceptionUtils.onNoneSpaceIOException(context, e)) {
                result = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? RESULT_ERROR_NO_SDCARD : RESULT_ERROR_NO_SPACE;
            } else {
                result = RESULT_EXCEPTION_NETWORK;
            }
        } catch (UserCancelException e) {
            result = RESULT_CANCEL;
        } catch (Exception e) {
            result = RESULT_EXCEPTION;
        } finally {
            result = isCancelled() ? RESULT_CANCEL : result;
            notifyFinish();
        }

        result = isCancelled() ? RESULT_CANCEL : result;
        return result;
    }

    /**
     * 获取备份在服务端的状态
     */
    private void checkAppState() throws STAuthorizationException,
            IOException, UserCancelException {
        AppBackupService backupService = AppBackupService.getInstance(context);
        RecoveryCheckResult result = backupService.recoveryCheck();
        List<AppInfo> list = result.getBaklist();
        if (list != null) {
            for (AppInfo appInfo : list) {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                CloudAppInfo app = (CloudAppInfo)appInfo;
                LocalAppInfo localApp = Devices.tryToLoad(context, app.getPackageName());
                boolean isInstall;
                if (localApp != null) {
                    isInstall = true;
                } else {
                    isInstall = false;
                }
                Version lastVersion = app.getVersion();
                // 未安装或者安装了非最新版本
                if(!Devices.isDownload(app, lastVersion)){
                	// An installed app qualifies only if its versionCode is below the cloud one
                	// and its package MD5 equals the cloud entry's. For example, local 10 and
                	// cloud 12 with matching MD5 is queued as NEW_VERSION and its size added to
                	// totalSize.
                	if (isInstall && isNewerThanLastVersion(localApp, lastVersion) && localApp.getPKMD5().equals(app.getPKMD5(context))) {
                		app.setVersion(lastVersion);
                		app.setStatus(Status.NEW_VERSION);
                        appInfos.add(app);
    					totalSize += app.getSize();
                	} else if (!isInstall && validateVersionMatch(lastVersion)) {
                		app.setVersion(lastVersion);
                    	app.setStatus(Status.NEW_VERSION);
                    	totalSize += app.getSize();
                        appInfos.add(app);
                    }
                }
            }
        }
    }

    private boolean validateVersionMatch(Version lastVersion) {
    	// Accepts only match values 0 and 2.
    	return lastVersion.getMatch() == 0 || lastVersion.getMatch() == 2; 
	}

	/**
	 * True when the installed versionCode is strictly lower than v's, for example 10 against 12;
	 * equal codes give false.
	 */
	boolean isNewerThanLastVersion(LocalAppInfo localApp, Version v) {
		Integer appVersionCode = localApp.getVersionCode();
		Integer targetVerionCode = v.getVersionCode();
    	
    	return appVersionCode.compareTo(targetVerionCode) < 0;
	}

	/**
     * 下载
     */
    private void startAppRestore() throws IOException, InterruptedException,
            ExecutionException {
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            final CloudAppInfo app = (CloudAppInfo)appInfo;
            
            // Free space is checked before each download, and a shortfall ends the run with an
            // IOException before the executer starts.
            if (!Devices.hasEnoughSpace(app.getSize())) {
                throw new IOException("enough space");
            }
            
            AsyncTaskExecuter.AppDownloadExecute execute = new AsyncTaskExecuter.AppDownloadExecute(app) {

                @Override
                public void onProgressUpdate(Integer... values) {
                    // Progress combines finished apps with the current one. With doneSize 100, a
                    // reported 50 and totalSize 400, the value is 5 + (int)(0.375 * 95) = 40.
                    notifyProgress(5 + (int)(((doneSize + values[0]) / (double)totalSize) * 95));
                    // doneSize grows only when the reported value equals the app's full size, so a
                    // partial download never adds to it.
                    if (values[0] == app.getSize()) {
                        doneSize += app.getSize();
                    }
                }
                
            };
            task = AsyncTaskExecuter.execute(context, execute);
            // If the network dropped after launch, the executer is cancelled and a SocketException
            // gives code 6.
            if (!Networks.isConnected(context)) {
                task.cancel(true);
                throw new SocketException();
            }
            // Blocks until the download ends. Success increments count, and a no-space result
            // aborts the run. Any other failure is passed over, so the next app is still tried.
            HttpResult httpResult = (HttpResult)task.get();
            if (HttpResult.isSuccessful(httpResult)) {
                count++;
            } else if (httpResult.getResult() == HttpResult.RESULT_NONE_ENOUGH_SPACE) {
                throw new IOException("enough space");
            }
        }
    }
    
    @Override
    public void cancel() {
        super.cancel();
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle fi) {
        // countOfTotal is the number queued and countOfAdd the number that succeeded. realFlow and
        // flow both carry doneSize.
        fi.putInt("countOfTotal", appInfos.size());
        fi.putInt("countOfAdd", count);
        fi.putLong("realFlow", doneSize);
        fi.putLong("flow", doneSize);
        fi.putLong("timeCost", System.currentTimeMillis() - startTime);
    }
}
