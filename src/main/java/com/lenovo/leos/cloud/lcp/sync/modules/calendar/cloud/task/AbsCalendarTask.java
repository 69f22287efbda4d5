/*
 * Runs a calendar cloud sync as three ordered phases (calendars, main events, sub events) and maps
 * their outcome and exceptions onto the task's result code. Subclasses supply the phases.
 * startTask runs each later phase only while result is still RESULT_OK. Progress from every phase
 * goes through onStepProgress, which maps the current step to a fixed band of an overall 0–100
 * percentage. The class also implements HttpProvider, so step objects can reach the inherited HTTP
 * helpers through the task.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.net.UnknownHostException;

public abstract class AbsCalendarTask extends CloudTask implements HttpProvider {

    /**
     * Lifecycle step codes: STATUS_END is 0x2710, i.e. 10000, so it cannot collide with the
     * ongoing codes 1000–1015 below.
     */
    public final static int STATUS_BEFORE_START = 0x0000;
    public final static int STATUS_START = 0x0001;
    public final static int STATUS_ONGOING = 1000;
    public final static int STATUS_END = 0x2710;

    /**
     * Calendar-phase sub-steps (1001–1005); onStepProgress maps them to the 0–15 percent band.
     */
    public final static int ONGOING_C_CHECKSUM_PRE = STATUS_ONGOING + 1;
    public final static int ONGOING_C_CHECKSUM_NET = STATUS_ONGOING + 2;
    public final static int ONGOING_C_BACKUP_PRE = STATUS_ONGOING + 3;
    public final static int ONGOING_C_BACKUP_NET = STATUS_ONGOING + 4;
    public final static int ONGOING_C_BACKUP_AFT = STATUS_ONGOING + 5;

    /**
     * Main-event sub-steps (1006–1010), mapped to the 15–80 percent band, the widest one.
     */
    public final static int ONGOING_ME_CHECKSUM_PRE = STATUS_ONGOING + 6;
    public final static int ONGOING_ME_CHECKSUM_NET = STATUS_ONGOING + 7;
    public final static int ONGOING_ME_BACKUP_PRE = STATUS_ONGOING + 8;
    public final static int ONGOING_ME_BACKUP_NET = STATUS_ONGOING + 9;
    public final static int ONGOING_ME_BACKUP_AFT = STATUS_ONGOING + 10;

    /**
     * Sub-event sub-steps (1011–1015), mapped to the 80–95 percent band; STATUS_END then jumps to
     * 100.
     */
    public final static int ONGOING_SE_CHECKSUM_PRE = STATUS_ONGOING + 11;
    public final static int ONGOING_SE_CHECKSUM_NET = STATUS_ONGOING + 12;
    public final static int ONGOING_SE_BACKUP_PRE = STATUS_ONGOING + 13;
    public final static int ONGOING_SE_BACKUP_NET = STATUS_ONGOING + 14;
    public final static int ONGOING_SE_BACKUP_AFT = STATUS_ONGOING + 15;

    protected static String TAG = "AbsCalendarTask";

    /**
     * Offset added to every phase band in onStepProgress; it stays 0 unless a subclass changes it.
     */
    protected int virtualTaskProgressNumber = 0;
    /**
     * Add, update and delete counts reported through getParams; of the shown subclasses, only the
     * main-event phase sets them.
     */
    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;

    /**
     * Each phase must leave result set to RESULT_OK for startTask to run the next phase.
     */
    protected abstract void startCalendarTask() throws AuthenticationException, UserCancelException,
            IOException;

    protected abstract void startMainEventTask() throws AuthenticationException, UserCancelException,
            IOException;

    protected abstract void startSubEventTask() throws AuthenticationException, UserCancelException,
            IOException;

    public AbsCalendarTask(Context context) {
        super(context);
    }

    public AbsCalendarTask(TaskID taskId, Context context) {
        super(taskId, context);
    }

    @Override
    public void setProgressStatus(int progressStep) {
        super.setProgressStep(progressStep);
        onStepProgress(0, 1, null);
    }

    @Override
    public boolean onStepProgress(int progress, int total, Bundle extras) {
        float curPer = 0f;
        if (total > 0) {
            curPer = (float) progress / total;
        }
        // Each band adds the step's base value to its width times the fraction, truncated by the
        // int cast. Example: ONGOING_ME_BACKUP_PRE at 5 of 10 gives 30 + (int)(30 * 0.5) = 45,
        // plus the offset.
        switch (curProgressStep) {
            case STATUS_START: {
                notifyProgress(0f);
                break;
            }
            case STATUS_END: {
                notifyProgress(100f);
                break;
            }
            case STATUS_ONGOING: {
                notifyProgress(1f);
                break;
            }
            // Bands run back to back: each step's base value is the previous step's base plus its
            // width, so the percentage never goes down as steps advance.
            case ONGOING_C_CHECKSUM_PRE: {
                notifyProgress(virtualTaskProgressNumber + (int) (2 * curPer));
                break;
            }
            case ONGOING_C_CHECKSUM_NET: {
                notifyProgress(virtualTaskProgressNumber + 2 + (int) (3 * curPer));
                break;
            }
            case ONGOING_C_BACKUP_PRE: {
                notifyProgress(virtualTaskProgressNumber + 5 + (int) (2 * curPer));
                break;
            }
            case ONGOING_C_BACKUP_NET: {
                notifyProgress(virtualTaskProgressNumber + 7 + (int) (3 * curPer));
                break;
            }
            case ONGOING_C_BACKUP_AFT: {
                notifyProgress(virtualTaskProgressNumber + 10 + (int) (5 * curPer));
                break;
            }
            case ONGOING_ME_CHECKSUM_PRE: {
                notifyProgress(virtualTaskProgressNumber + 15 + (int) (10 * curPer));
                break;
            }
            case ONGOING_ME_CHECKSUM_NET: {
                notifyProgress(virtualTaskProgressNumber + 25 + (int) (5 * curPer));
                break;
            }
            case ONGOING_ME_BACKUP_PRE: {
                notifyProgress(virtualTaskProgressNumber + 30 + (int) (30 * curPer));
                break;
            }
            case ONGOING_ME_BACKUP_NET: {
                notifyProgress(virtualTaskProgressNumber + 60 + (int) (10 * curPer));
                break;
            }
            case ONGOING_ME_BACKUP_AFT: {
                notifyProgress(virtualTaskProgressNumber + 70 + (int) (10 * curPer));
                break;
            }
            case ONGOING_SE_CHECKSUM_PRE: {
                notifyProgress(virtualTaskProgressNumber + 80 + (int) (2 * curPer));
                break;
            }
            case ONGOING_SE_CHECKSUM_NET: {
                notifyProgress(virtualTaskProgressNumber + 82 + (int) (3 * curPer));
                break;
            }
            case ONGOING_SE_BACKUP_PRE: {
                notifyProgress(virtualTaskProgressNumber + 85 + (int) (2 * curPer));
                break;
            }
            case ONGOING_SE_BACKUP_NET: {
                notifyProgress(virtualTaskProgressNumber + 87 + (int) (3 * curPer));
                break;
            }
            case ONGOING_SE_BACKUP_AFT: {
                notifyProgress(virtualTaskProgressNumber + 90 + (int) (5 * curPer));
                break;
            }
            // Unknown step codes, including STATUS_BEFORE_START, report nothing.
            default:
                break;
        }
        return false;
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("countOfAdd", this.opAddCount);
        params.putInt("countOfUpdate", this.opUpdateCount);
        params.putInt("countOfDel", this.opDeleteCount);
        return params;
    }

    @Override
    public String POST(URIRoller roller, byte[] data, boolean isGzip) throws IOException {
        return postForText(roller, data, isGzip);
    }

    @Override
    public String GET(URIRoller roller, boolean isGzip) throws IOException {
        return getForText(roller, isGzip);
    }

    @Override
    public byte[] GETB(URIRoller roller, boolean isGzip) throws IOException {
        return getForBytes(roller, isGzip);
    }

    @Override
    protected void reaperRecord(String category, String action, String name, int result, long costTime, String operateType, int contentCount) {
        ParamMap pm = new ParamMap();
        pm.put(1, "userName", name);
        pm.put(2,"contactNum",contentCount+"");
        pm.put(5, "APPTOKEN","YOUR_APP_TOKEN");

        // costTime is narrowed to an int in milliseconds before it is sent.
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(costTime).intValue(), pm);
    }
    @Override
    protected void startTask() throws BusinessException, IOException {
        long st = System.currentTimeMillis();
        try {
            taskInitAction();
            startCalendarTask();
            if (result == RESULT_OK) {
                startMainEventTask();
            }
            if (result == RESULT_OK) {
                startSubEventTask();
            }
            // Only after all three phases succeed: the calendar version is saved when it is not
            // -1, private data is persisted, and TaskCache is emptied.
            if (result == RESULT_OK) {
                int v = CalendarUtils.getCalendarVersion(mContext);
                if (v != -1) {
                    SettingTools.saveInt(mContext, "version", v);
                }
                PrivateDBHelper.persist(mContext);
                TaskCache.clear();
            }
        } catch (AuthenticationException e) {
            result = RESULT_ERROR_AUTHORIZATION;
        } catch (UserCancelException e1) {
            result = RESULT_CANCEL;
        } catch (UnknownHostException e2) {
            result = RESULT_ERROR_NETWORK_UNKNOWN_HOST;
        } catch (IOException e3) {
            // An I/O failure while the task is cancelled counts as a cancel, not a network error.
            if (isCancelled()) {
                result = RESULT_CANCEL;
            } else {
                result = RESULT_ERROR_NETWORK;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            if (isCancelled()) {
                result = RESULT_CANCEL;
            } else {
                result = RESULT_ERROR;
            }
        }finally{
            // Runs on success and on failure: it sets the progress to 100, notifies listeners,
            // records the event with the final result, and logs the elapsed time.
            taskFinishAction();
            long ed = System.currentTimeMillis();
            notifyFinish();
            reaperRecord("Calendar","CALENDAR_SYNC",getUserName(mContext),result,ed-st,"2",0);
            // The elapsed time is logged in whole seconds by integer division, e.g. 2500 ms logs
            // 2.
            Log.d(TAG, "time cost:" + (ed - st) / 1000);
        }
    }

    /**
     * Calls getUserName before any phase starts, and resets progress to the start step.
     */
    protected void taskInitAction() {
        getUserName(mContext);
        setProgressStatus(STATUS_START);
    }

    protected void taskFinishAction() {
        setProgressStatus(STATUS_END);
    }

}
