/*
 * Base for SD card SMS tasks that creates the SMS DAO from the context and supplies shared
 * progress, tracking and pre-task behaviour. Subclasses define their own step constants and map
 * the current step to overall progress in notifyStepProgress. setProgressStep closes the old step
 * and opens the new one through that method. reaperRecord reports each run's result, duration and
 * message count to the tracking service.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;

public abstract class SmsSDCardTask extends LocalTask {

    public static final String MODE_NAME = "SMS-";

    public static final String TEM_EXPORT_FORMAT = ".zip.tmp";

    public static final String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";

    protected SmsDaoV2 smsDao;

    protected long cost;

    public SmsSDCardTask(TaskID tId, Context context) {
        super(tId, context);
        this.smsDao = new SmsDaoV2Impl(context);
    }

    @Override
    protected void setProgressStep(int progressStep) {
        Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
        // A step lower than the current one is only logged; the new step is still applied.
        if (progressStep < this.progressStep) {
            Log.w("SmsTaskAdapter.java", "The current progressStep( " + progressStep + ") should bigger than this.progerssStep( " + this.progressStep + ")");
        }
        // Reports the old step as fully done before switching, then the new step at zero, so the
        // subclass mapping sees both ends of each step.
        notifyStepProgress(1.0f);
        this.progressStep = progressStep;
        notifyStepProgress(0f);
    }

    protected abstract void notifyStepProgress(float stepProgress);

    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String type, int number) {
        // Params fill slots 1, 2, 3 and 5; the type argument is not used, and cost is cut to an
        // int for the event value.
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(2, "smsNum", number + "");
        params.put(3, "isAuto", "0");
        // android applictoken NO
        params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(),
                params);
    }

    @Override
    protected void beforeTask() throws IOException {
    }

}
