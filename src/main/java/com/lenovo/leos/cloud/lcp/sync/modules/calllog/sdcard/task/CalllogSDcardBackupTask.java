/*
 * Backs up the device call log to an SD-card package file. It counts rows in the call-log provider
 * and stops early with a no-data result when there are none. Otherwise it resolves an optional
 * target path, visits every entry through the DAO into one CalllogBackupRequest, and writes meta
 * info followed by that request as a single part. The finally block always closes the writer, then
 * either deletes the temp file or converts it to the real file, and records tracking. fileNameTime
 * and fileFullPath are set during the build and reused by the write, delete and cancel paths.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

/**
 * <p>
 * 1 查询本地日志数量
 * </p>
 * <p>
 * 2 建立对应日志的json数据对照表
 * </p>
 * <p>
 * 3 写入文件
 * </p>
 */
public class CalllogSDcardBackupTask extends CalllogSDCardTask {

    private static final String TAG = "CalllogSDcardBackupTask";

    /**
     * Key asked of problemResolver for a caller-chosen output path. beforeTask uses it as well.
     */
    private static final String CALLLOG_BACKUP_FILE_FULL_PATH = "CalllogBackupFileFullPath";
    private String fileFullPath;
    private long fileNameTime;

    /**
     * Projection for the count query only. The entries themselves are read through the DAO.
     */
    private static final String[] CALLLOG_FIELDS = { "_id", "type", "date", "duration",
            "number", "name", "numberlabel", "numbertype", "new" };

    private PackageFileWriter writer;
    private int calllogCount = 0;  
    private int localTotalNumber = 0;

    public CalllogSDcardBackupTask(Context context) {
        super(TaskID.BackupTaskID.CALLLOG, context);
        // One writer per task instance, with prefix "CALLLOG-" and suffix ".zip.tmp".
        writer = new PackageFileWriter(MODE_NAME, TMP_EXPORT_FORMAT);
    }

    @Override
    protected void startTask() throws UserCancelException, IOException {
        start = System.currentTimeMillis();

        setProgressStep(PROGRESS_STATUS_START);

        try {
            // 请求前的检测
            beforeTask();

            int localCount = doQuaryLocalCalllogNumber(mContext);
            // A null cursor also counts as 0. The early return happens before fileNameTime is set,
            // but the finally block still runs.
            if (localCount <= 0) {
                result = RESULT_TASK_OK_NO_DATA;
                return;
            }

            // 写文件
            resovleBackupFilePath();
            CalllogBackupRequest requestBody = buildSDCardBackupCalllog();

            // Nothing is written when the traversal added no entry.
            if (requestBody.hasBackupData()) {
                writeToFile(requestBody);
            }

        } finally {
            // Marks the final step, which notifyStepProgress maps to 100.
            setProgressStep(Integer.MAX_VALUE);

            try {
                // The writer is closed before the file is deleted or renamed below. A close
                // failure sets RESULT_ERROR, so the temp file is then deleted rather than kept.
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "startTask IOException", e);
                result = RESULT_ERROR;
            }

            // 如果失败或取消，则删除文件，否则临时文件重命名为真实文件
            if (result != RESULT_OK) {
                deleteBackupFile();
            } else {
                writer.convert2RealFile();
            }

            cost = System.currentTimeMillis() - start;
            String userName = LSFUtil.getUserName(mContext);
            // "0" marks a backup, and the restore task passes "1".
            reaperRecord("LCPCalllog", "SDCARD_CALLLOG_BACKUP", userName, result, cost, "0", countOfUpdate + countOfAdd);
        }
    }

    /**
     * fileFullPath stays null when there is no resolver or the resolver returns null.
     */
    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(CALLLOG_BACKUP_FILE_FULL_PATH, null);
        }
    }

    private void deleteBackupFile() {
        try {
            // Without an explicit path, the writer locates the temp file from fileNameTime. With a
            // path, the ".tmp" file next to it is deleted directly.
            if (TextUtils.isEmpty(fileFullPath)) {
                writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
            } else {
                File backupFile = new File(fileFullPath + ".tmp");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
            }

        } catch (FileNotFoundException ex) {
            Log.e(TAG, "clearIncompleteFile FileNotFoundException", ex);
        }
    }

    /**
     * 写入备份meta信息及数据文件
     * 
     * @param requestBody 备份数据
     */
    private void writeToFile(CalllogBackupRequest requestBody) {
        try {
            // Cancellation is checked before the meta data is written, so a cancelled task writes
            // nothing.
            if (isCancelled()) {
                throw new UserCancelException();
            }
            writeMetaInfo();

            // The whole backup is one part, numbered 1 and flagged as the last part.
            boolean isLastPart = true;
            writer.writeToFile(mContext, requestBody, 1, fileNameTime, localTotalNumber,
                    isLastPart, fileFullPath);
        } catch (IOException e) {
            // The I/O failure is stored as result code 7 and not rethrown.
            result = 7;
        } catch (UserCancelException e) {
            result = RESULT_CANCEL;
        }
    }

    private void writeMetaInfo() throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = fileNameTime;
        info.fileFullPath = fileFullPath;
        info.dataNumber = localTotalNumber;
        info.moduleName = "Calllog";
        writer.writeMetaData(mContext, info);
    }

    private CalllogBackupRequest buildSDCardBackupCalllog() throws UserCancelException {
        final CalllogBackupRequest requestBody = new CalllogBackupRequest("-1");
        try {
            // This single timestamp is stored in the JSON and reused for the meta info, the file
            // name and deletion.
            fileNameTime = System.currentTimeMillis();
            requestBody.putTimeToJSONroot(fileNameTime);
            requestBody.putCatogaryToJSONroot("Calllog");
        } catch (JSONException e1) {
            result = RESULT_ERROR;
        }

        // Switching to the DB step makes the visitor's progress map to the 20–100 range.
        setProgressStep(PROGRESS_STATUS_DB);

        calllogDao.traverseAllCalllog(mContext, new CalllogDao.Visitor() {

            @Override
            public boolean onVisit(Calllog entity, int i, int size) {
                // Example: i = 4, size = 10 gives 0.5, which reports 20 + 0.5 × 80 = 60.
                notifyStepProgress((i + 1) * 1F / size);
                requestBody.addCalllog(entity);
                calllogCount = i + 1;

                // The total is taken from the first visit's size and written to the root as
                // "local_number".
                if (localTotalNumber == 0) { // 只在第一次调用
                    localTotalNumber = size;
                    try {
                        requestBody.putLocalTotalNumber(localTotalNumber);
                    } catch (JSONException e) {
                        Log.e(TAG, "buildSDCardBackupCalllog JSONException", e);
                        result = RESULT_ERROR;
                    }
                }

                // Returns false once the task is cancelled. writeToFile then sees the cancellation
                // and sets RESULT_CANCEL.
                return !isCancelled();
            }
        }, "date");

        return requestBody;
    }

    public int doQuaryLocalCalllogNumber(Context context) {

        ContentResolver cr = context.getContentResolver();
        // Queries the system call-log provider. Only the row count is used.
        Uri callUri = Uri.parse("content://call_log/calls");
        Cursor cursor = cr.query(callUri, CALLLOG_FIELDS, null, null, "date");
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            // The cursor is closed even when getCount throws.
            DBUtil.close(cursor);
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // Reports the number of entries added to the request in this run.
        params.putInt("countOfAdd", calllogCount);
        return params;
    }

    @Override
    public void cancel() {
        super.cancel();
        // The temp file is deleted on a background executor, so cancel returns without waiting. It
        // uses the fileNameTime and fileFullPath values set so far.
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "cancel JSONException", e);
                }
            }
        });
    }

    @Override
    protected void beforeTask() throws IOException {
        // Checks for a leftover temp file at the resolved path, or at the default location when
        // there is no resolver.
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(
                    CALLLOG_BACKUP_FILE_FULL_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

    @Override
    protected void notifyStepProgress(float percent) {
        // START reports 0, DB reports 20–100 from the fraction, and the final step reports 100.
        switch (progressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0);
            break;
        case PROGRESS_STATUS_DB:
            notifyProgress(20 + percent * 80);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            // An unknown step only logs and reports no progress.
            Log.e(TAG, "CalllogSDcardBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }
}
