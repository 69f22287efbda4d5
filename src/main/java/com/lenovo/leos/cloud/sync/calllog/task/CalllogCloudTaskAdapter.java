package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogTask;

/**
 * What the call log cloud backup and restore of this layer share: the work is done by an LCP call
 * log task; this task runs it, passes its progress and counts on and reports its result.
 */
public abstract class CalllogCloudTaskAdapter extends CalllogTaskAdapter {

    private final CalllogTask cloudTask;
    private int countOfAdd = 0;
    private int countOfUpdate = 0;

    protected CalllogCloudTaskAdapter(Context context, CalllogTask cloudTask) {
        super(context);
        this.cloudTask = cloudTask;
    }

    /** Called with the result set, before the finish is reported. */
    protected void onCloudTaskDone() {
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
        onCloudTaskDone();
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
}
