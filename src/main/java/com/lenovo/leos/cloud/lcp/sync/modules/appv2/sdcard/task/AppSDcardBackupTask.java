/*
 * Backs up the installed apps to a package file on external storage. The constructor loads the
 * local app list. startTask runs the base busybox setup and then writes the meta info and a JSON
 * list of the apps. It copies each app into a file marked with a "-tmp" suffix and reports
 * progress while doing so. Whatever the outcome, the finally block closes the task: success turns
 * the temporary file into the real one, any other result deletes it, and the run is tracked.
 * cancel also deletes the temporary file, on its own thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppInfoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileWriterV2;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppSDCardTask {
    public static final String APP_PACKAGE_NAME_NEED_FILTER = "appPackageNameNeedFilter";

    public static final String APP_BACKUP_FILE_FULL_PATH = "APPBackupFileFullPath";
    
    /**
     * The "-tmp" suffix given here matches the one appended to fileFullPath when the unfinished
     * file is deleted.
     */
    private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, "-tmp");

    /**
     * Taken once at construction, so the meta info, the JSON body and every writer call share one
     * timestamp for this backup.
     */
    private long time = System.currentTimeMillis();

    private String fileFullPath;

    private int count;
    public AppSDcardBackupTask(Context context) {
        super(TaskID.BackupTaskID.APP, context);
        // If the loader returns null, appInfos stays null and count stays 0.
        appInfos = AppInfoLoader.localAppInfos(context);
        if (appInfos != null) {
            count = appInfos.size();
        }
    }

    @Override
    protected void startTask() throws IOException, BusinessException {
        start = System.currentTimeMillis();
        super.startTask();
        try {
            setProgressStep(1);
            startAppSDCardBackup();
        } finally {
            notifyFinish();
            // Any result other than RESULT_OK deletes the temporary file, including
            // RESULT_TASK_OK_NO_DATA, when no file was started.
            if (result != RESULT_OK) {
                try {
                    writer.deleteFile(mContext, time, fileFullPath + "-tmp");
                } catch (FileNotFoundException e) {
                    Log.w(TAG, e.getMessage());
                }
            } else {
                writer.convert2RealFile();
            }
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPApp", "SDCARD_APP_BACKUP", LSFUtil.getUserName(mContext), result, cost, "0", countOfAdd);
        }
    }

    private void startAppSDCardBackup() throws IOException {
        setProgressStep(STATUS_PROGRESS);

        AppBackupRequest requestBody = new AppBackupRequest();
        // The check uses a fresh app list from localAppList, not the appInfos loaded at
        // construction. When that list is empty, the task ends with RESULT_TASK_OK_NO_DATA and
        // writes nothing.
        if (AppInfoLoader.localAppList(mContext, false).size() < 1) {
            result = RESULT_TASK_OK_NO_DATA;
        } else {
            // The path must be known before the meta, write and copy calls, because all of them
            // receive fileFullPath. Without a resolver it stays null.
            resovleBackupFilePath();
            for (int i = 0; i < appInfos.size(); i++) {
                requestBody.addApp(appInfos.get(i));
            }

            // The meta info and the root fields go in first, so the body passed to writeToFile
            // already holds the count, time and category.
            writeMetaInfo(requestBody);
            writer.writeToFile(mContext, requestBody, 1, time, appInfos.size(), true, fileFullPath);

            // The listener checks for cancellation on each progress update; throwing
            // UserCancelException from it is how a cancel interrupts the copy.
            writer.copyToFile(mContext, appInfos, time, new AppPackageFileWriterV2.ProgressListener() {
                @Override
                public void onUpdate(int progress) throws BusinessException {
                    if (isCancelled()) {
                        throw new UserCancelException();
                    }
                    notifyProgress(progress);
                }

                @Override
                public void onAppUpdate(int count) {
                    // Replaces the count with the writer's figure rather than adding to it.
                    countOfAdd = count;
                }
            }, fileFullPath);

            requestBody.clearData();
        }
    }

    /**
     * The resolver's answer is cast to String, so any other type would raise ClassCastException.
     */
    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(APP_BACKUP_FILE_FULL_PATH, null);
        }
    }

    /**
     * Writes the same count, time and category twice: once as separate meta data through the
     * writer, and once as root fields of the JSON body.
     */
    private void writeMetaInfo(AppBackupRequest requestBody) throws IOException {
        SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
        metaInfo.backupTime = time;
        metaInfo.fileFullPath = fileFullPath;
        metaInfo.dataNumber = appInfos.size();
        metaInfo.moduleName = AppSDCardTask.APP_DIR;
        writer.writeMetaData(mContext, metaInfo);
        try {
            requestBody.putNumberToJSONroot(appInfos.size());
            requestBody.putTimeToJSONroot(time);
            requestBody.putCatogaryToJSONroot(AppSDCardTask.APP_DIR);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Deleting on a new thread keeps the caller of cancel from waiting on file I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, time, fileFullPath + "-tmp");
                } catch (FileNotFoundException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }).start();
    }
    
}
