package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogTask;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Date;

/**
 * Call log backup for the task managers of this layer. The work is done by the LCP call log backup
 * task (checksum, then upload of the months and numbers the server lacks or holds differently).
 */
public class CalllogBackupTask extends CalllogCloudTaskAdapter {

    public CalllogBackupTask(Context context) {
        super(context, new com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask(context));
    }

    /** A finished backup, or one with nothing to back up, is remembered with its time. */
    @Override
    protected void onCloudTaskDone() {
        if (result == RESULT_OK || result == RESULT_OK_NO_DATA) {
            SettingTools.saveBoolean(context, "CHECK_CALLLOG_BACKED", true);
            SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", new Date().getTime());
        }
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
