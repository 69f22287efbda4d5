package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogTask;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * Call log restore for the task managers of this layer. The work is done by the LCP call log
 * restore task (checksum, then download of the months and numbers the phone lacks or holds
 * differently).
 */
public class CalllogRestoreTask extends CalllogCloudTaskAdapter {

    public CalllogRestoreTask(Context context) {
        super(context, new com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogRestoreTask(context));
    }

    @Override
    public String getStatusDiscription(int status) {
        Resources res = context.getResources();
        switch (status) {
        case CalllogTask.STATUS_CALLLOG_DIFF_DB:
        case CalllogTask.STATUS_CALLLOG_DIFF_NET:
            return res.getString(R.string.progress_calllog_restore_check);
        case CalllogTask.STATUS_CALLLOG_TASK_ENCRPYT:
            return res.getString(R.string.progress_calllog_restore_encrpty);
        case CalllogTask.STATUS_CALLLOG_TASK_GZIP:
            return res.getString(R.string.progress_calllog_restore_gzip);
        case CalllogTask.STATUS_CALLLOG_TASK_DB:
        case CalllogTask.STATUS_CALLLOG_TASK_NET:
            return res.getString(R.string.progress_calllog_restore_doing);
        default:
            return "";
        }
    }
}
