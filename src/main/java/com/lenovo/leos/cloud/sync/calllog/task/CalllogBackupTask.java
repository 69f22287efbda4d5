package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogTask;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Date;

/**
 * Call log backup for the task managers of this layer. The work is done by the LCP call log backup
 * task (checksum, then upload of the months and numbers the server lacks or holds differently);
 * this task runs it, passes its progress and counts on and reports its result.
 */
public class CalllogBackupTask extends CalllogTaskAdapter {

    private final com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask cloudTask;
    private int countOfAdd = 0;
    private int countOfUpdate = 0;

    public CalllogBackupTask(Context context) {
        super(context);
        cloudTask = new com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask(context);
    }

    @Override
    public int start() {
        progressStatus = STATUS_START;
        cloudTask.setProgressListener(new ProgressListener() {
            @Override
            public void onStart(Bundle params) {
            }

            @Override
            public void onProgress(long progress, long totalProgress, Bundle params) {
                readCounts(params);
                // The step of the LCP task picks the text shown with the progress.
                progressStatus = params.getInt(CalllogTask.KEY_PROGRESS_STATE, progressStatus);
                if (totalProgress > 0) {
                    notifyProgress((int) (progress * 100 / totalProgress));
                }
            }

            @Override
            public void onSubProgress(long progress, long totalProgress, Bundle params) {
            }

            @Override
            public void onFinish(Bundle params) {
                readCounts(params);
            }
        });
        cloudTask.start();
        result = cancelled ? RESULT_CANCEL : cloudTask.getResult();
        // A finished backup, or one with nothing to back up, is remembered with its time.
        if (result == RESULT_OK || result == RESULT_OK_NO_DATA) {
            SettingTools.saveBoolean(context, "CHECK_CALLLOG_BACKED", true);
            SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", new Date().getTime());
        }
        notifyFinish();
        return result;
    }

    private void readCounts(Bundle params) {
        if (params != null) {
            countOfAdd = params.getInt("countOfAdd", countOfAdd);
            countOfUpdate = params.getInt("countOfUpdate", countOfUpdate);
        }
    }

    @Override
    public void cancel() {
        cloudTask.cancel();
        super.cancel();
    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
    }

    /**
     * Progress comes from the LCP task, so there is no stage of this task to map.
     */
    @Override
    protected void notifySubProgress(float subProgress) {
    }

    @Override
    public String getStatusDiscription(int status) {
        Resources res = context.getResources();
        switch (status) {
        case CalllogTask.STATUS_CALLLOG_DIFF_DB:
        case CalllogTask.STATUS_CALLLOG_DIFF_NET:
            return res.getString(R.string.progress_calllog_backup_check);
        case CalllogTask.STATUS_CALLLOG_TASK_ENCRPYT:
            return res.getString(R.string.progress_calllog_backup_encrpty);
        case CalllogTask.STATUS_CALLLOG_TASK_GZIP:
            return res.getString(R.string.progress_calllog_backup_gzip);
        case CalllogTask.STATUS_CALLLOG_TASK_DB:
        case CalllogTask.STATUS_CALLLOG_TASK_NET:
            return res.getString(R.string.progress_calllog_backup_doing);
        default:
            return "";
        }
    }
}
