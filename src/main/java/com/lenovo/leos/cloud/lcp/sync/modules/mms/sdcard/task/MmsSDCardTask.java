/*
 * Abstract base for MMS tasks that work with SD-card packages. It holds the shared add and update
 * counters, a MmsDaoImpl and the context. Each step change becomes two progress notifications: 1
 * for the step being left and 0 for the new one. Results are reported to the tracking service.
 * startTask and beforeTask are empty defaults that subclasses override.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;

public abstract class MmsSDCardTask extends LocalTask {
    private static final String TAG = "MmsSDCardTask";
    public static final String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";

    public static final String MODE_NAME = "MMS-";
    /**
     * Suffix matching the "-tmp" working directory that MmsPackageFileWriter creates and later
     * renames away.
     */
    public static final String TMP_EXPORT_FORMAT = "-tmp";
    public static final String CATOGARY = "mms";

    protected long start;
    protected long cost;

    protected int countOfAdd = 0;
    protected int countOfUpdate = 0;
    protected MmsDao mmsDao = new MmsDaoImpl();
    protected Context context;

    public MmsSDCardTask(TaskID taskId, Context context) {
        super(taskId, context);
        this.context = context;
    }

    @Override
    protected void setProgressStep(int progressStep) {
        Log.d(TAG, "change progress status : " + progressStep);
        if (progressStep < this.progressStep) {
            Log.w(TAG, "The current progressStep( " + progressStep + ") should bigger than this.progerssStep( " + this.progressStep
                + ")");
        }
        this.notifyStepProgress(1);
        this.progressStep = progressStep;
        this.notifyStepProgress(0);
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("countOfAdd", countOfAdd);
        return params;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
    }

    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
        // Cost is narrowed with intValue, so a value above Integer.MAX_VALUE milliseconds wraps;
        // isAuto is always sent as "0".
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(2, "mmsNum", changeNum + "");
        params.put(3, "isAuto", "0");
        params.put(5, "APPTOKEN", "APP_TOKEN_PLACEHOLDER");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(),
            params);
    }

    protected abstract void notifyStepProgress(float stepProgress);

    @Override
    protected void beforeTask() throws IOException {

    }

}
