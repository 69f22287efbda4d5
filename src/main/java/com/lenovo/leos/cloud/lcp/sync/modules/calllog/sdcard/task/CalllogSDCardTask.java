/*
 * Serves as the base for the SD-card call-log backup and restore tasks. It holds the state they
 * share: start time and cost, the uid-to-id map used to skip duplicates, add and update counters,
 * and a CalllogDao. It also sends a tracking event with the final result. Subclasses implement
 * startTask and map progress steps to percentages in notifyStepProgress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogSDCardTask extends LocalTask {

    public final static String MODE_NAME             = "CALLLOG-";
    /**
     * The backup writer is created with this suffix. The file is renamed only when the backup
     * succeeds.
     */
    public final static String TMP_EXPORT_FORMAT     = ".zip.tmp";

    public static final String REAL_EXPORT_FORMAT       = ".zip";

    
    /**
     * Progress step ids. The subclasses map TRAVEL to the 0–20 range and DB to the 20–100 range.
     */
    public static final int PROGRESS_STATUS_TRAVEL = 50;//遍历处理中
    public static final int PROGRESS_STATUS_DB = 51;//数据库修改中。
    
    
    protected long start;
    protected long cost;

    protected List<String> blackList;
    /**
     * Maps each Calllog.uid() key to a row id as a string. The restore task fills it from existing
     * rows and adds each entry it inserts.
     */
    protected Map<String, String> uid2id = new HashMap<String, String>();//用于去重复
    
    protected int countOfAdd = 0;
    protected int countOfUpdate = 0;   
    
    protected CalllogDao calllogDao = new CalllogDaoImpl();

    public CalllogSDCardTask(TaskID taskID, Context context) {
        super(taskID, context);
    }

    /**
     * Sends the user name and the change count with the event. The millisecond cost is narrowed to
     * int, and operateType is not used here.
     */
    @Override
    protected void reaperRecord(String category, String action, String userName, int result,
                                long cost, String operateType, int changeNum) {
        ParamMap paramMap = new ParamMap();
        paramMap.put(1, "userName", userName);
        paramMap.put(2, "calllogNum", changeNum + "");
        paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result),
                Long.valueOf(cost).intValue(), paramMap);
    }

    /**
     * Does nothing by default. Both subclasses override it to check for leftover temp files.
     */
    @Override
    protected void beforeTask() throws IOException {
    }
    protected abstract void notifyStepProgress(float currentProgress);

}
