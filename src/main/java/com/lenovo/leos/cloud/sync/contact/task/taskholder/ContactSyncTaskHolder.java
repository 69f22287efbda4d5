/*
 * Runs the contact sync through the cloud sync API and relays its callbacks to a single UI
 * listener. Each start path registers holderProgressListener and a ProblemResolver taken from
 * params for the contact task ID, then calls sync. That listener turns raw counts into
 * onProgressAction calls. On finish it stamps the task type and module id into the bundle, keeps a
 * copy in taskStatus, notifies syncProgressListener, runs the finish hooks and releases the wake
 * lock. taskStatus is the shared state that lets registerListener replay progress or the finish to
 * a listener that attaches later.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.lps.cloud.sync.row.R;

public class ContactSyncTaskHolder extends SimpleTaskHolder {

    private static final String TAG = "ContactSyncTaskHolder";

    /**
     * Adapter handed to the sync API; its onStart and onSubProgress callbacks do nothing.
     */
    private ProgressListener holderProgressListener = new ProgressListener() {

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onProgress(long l, long total, Bundle bundle) {
            // Packs the counts as {done, 0, total}, cast to int, so 40 of 200 becomes {40, 0,
            // 200}; onProgressAction reads slots 0 and 2.
            onProgressAction(0, new int[] { (int) l, 0, (int)total}, bundle);
        }

        @Override
        public void onSubProgress(long l, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            LogUtil.d("########", "onFinish....,taskType:"+taskStatus.taskType+",moduleId:"+taskStatus.moduleId);
            // The keys are added before the copy is taken, so both the stored bundle and the one
            // passed to the listener carry them.
            bundle.putInt("taskTypeKey", taskStatus.taskType);
            bundle.putInt("taskModIntKey", taskStatus.moduleId);
            // A copy is stored so that registerListener can later replay this finish bundle.
            taskStatus.bundle = new Bundle(bundle);
            if(syncProgressListener!=null){
                syncProgressListener.onFinish(bundle);
            }
            trackFinishAction(bundle);
            otherFinishAction(bundle);
            // Releases the wake lock acquired in startSyncTask, after all other finish work has
            // run.
            WakeLockUtil.releaseWakeLock();
        }
    };

    /**
     * The lcp-typed UI listener, filled from params or by registerListener and cleared by
     * unRegisterListener; while it is null, progress and finish are not forwarded.
     */
    private ProgressListener syncProgressListener = null;

    @Override
    protected String getTaskModule() {
        return "contactSync";
    }

    @Override
    public int getTaskModuleId() {
        return 11;
    }

    public void startSyncTask(Context context, Object... params) {
        this.context = context;
        // Must run before onStartSyncTask because it moves the UI listener from params into
        // syncProgressListener.
        activityListener = getActivtiyListener(params);
        // Resetting to 0 lets the first progress report of the new run pass the increase check in
        // onProgressAction.
        oldProgress = 0;
        // 1: task in progress, 3: sync task
        taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;
        taskStatus.taskType = 3;
        taskStatus.module = getTaskModule();
        taskStatus.moduleId = getTaskModuleId();
        // The wake lock is held until holderProgressListener.onFinish releases it.
        WakeLockUtil.acquireWakeLock(context);
        parentTask = onStartSyncTask(context, params);
        Log.i(TAG, "parentTask:" + parentTask);
    }

    protected ProgressableTask onStartSyncTask(Context context, Object... params) {
        onStartSyncAPITask(context, params);
        return null;
    }

    /**
     * Backup and restore starts on this holder also end up here, so every start path runs a
     * contact sync.
     */
    private void onStartSyncAPITask(Context context, Object... params) {
        LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
        try {
            syncAPI.setProgressListenter(TaskID.SyncTaskID.CONTACT, holderProgressListener);
            syncAPI.setProblemResolver(TaskID.SyncTaskID.CONTACT, getProblemResolver(params));
            syncAPI.sync(TaskID.SyncTaskID.CONTACT);
            // The background-task count is raised only when sync returns without throwing.
            ApplicationUtil.increaseBackgroundTask();
        }catch (UnSupportedTaskTypeException |DuplicateTaskException e){
            // Both typed rejections and any other exception end as a synthetic finish with result
            // 10; only the generic case prints a stack trace.
            showTaskException();
        }catch (Exception e){
            e.printStackTrace();
            showTaskException();
        }
    }

    /**
     * Goes through the normal finish path, so the listener, the hooks and the wake-lock release
     * still run when the sync could not start.
     */
    private void showTaskException(){
        if(holderProgressListener!=null){
            Bundle bundle = new Bundle();
            bundle.putInt("result", 10);
            holderProgressListener.onFinish(bundle);
        }
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        onStartSyncAPITask(context,params);
        return null;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        onStartSyncAPITask(context,params);
        return null;
    }

    @Override
    protected void onProgressAction(int status,int[] progressFactor, Bundle bundle) {
        // Forwards progress only when a listener is set and either the done count grew or the
        // bundle carries CONTACT_NAME_LIST. For example, with oldProgress 40, a new value of 40
        // with no list is skipped, while 41 is forwarded.
        if (syncProgressListener != null && (oldProgress < progressFactor[0] || hasNewData(bundle))) {
            // oldProgress never decreases, so a name-list update with a lower count re-sends the
            // previous highest value.
            if (oldProgress < progressFactor[0]) {
                oldProgress = progressFactor[0];
            }
            syncProgressListener.onProgress(oldProgress, progressFactor[2], bundle);
            taskStatus.bundleStatus = status;
            taskStatus.progressFactor = progressFactor;
            taskStatus.bundle = bundle;
        }
        // Runs even when nothing was forwarded.
        taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;
    }

    private boolean hasNewData(Bundle bundle){
        return bundle != null && bundle.getCharSequenceArrayList("CONTACT_NAME_LIST")!= null;
    }

    @Override
    protected com.lenovo.leos.cloud.sync.common.task.ProgressListener getActivtiyListener(Object... params) {
        // Matches only the lcp ProgressListener type, and the last match wins. The method returns
        // the inherited progressListener, not the listener it found.
        for (Object object : params) {
            if (object instanceof ProgressListener) {
                syncProgressListener = (ProgressListener) object;
            }
        }
        return progressListener;
    }

    /**
     * Returns the first ProblemResolver in params, or null when there is none; that null is passed
     * on to setProblemResolver.
     */
    private ProblemResolver getProblemResolver(Object... params) {
        for (Object object : params) {
            if (object instanceof ProblemResolver) {
                return (ProblemResolver) object;
            }
        }
        return null;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
        // Uses the context stored when the task started to cancel the contact task in the sync
        // API.
        syncAPI.cancel(TaskID.SyncTaskID.CONTACT);
    }

    @Override
    protected void trackTaskCancelAction() {
        // Only task type 1 is tracked as a backup cancel; every other type uses the restore event
        // name.
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("contactBackupCancel", "contactMain");
        } else {
            ReaperUtil.trackUserAction("contactRestoreCancel", "contactMain");
        }
    }

    @Override
    protected void trackTaskFinishAction() {
        // The same split as for cancel: type 1 is a backup finish and any other type is a restore
        // finish.
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("contactBackupFinish", "contactMain");
        } else {
            ReaperUtil.trackUserAction("contactRestoreFinish", "contactMain");
        }
    }

    @Override
    protected void reloadModuleData() {
    }

    @Override
    protected TaskInfo recordOperateLog(Bundle bundle) {
        // Follows the same steps as the backup and restore holders, but uses the base sync message
        // builder and the sync descriptions; only result 0 counts as success.
        TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.moduleId,taskStatus.taskType);
        TaskMessageBuilder onkeyResultMsgBuilder = new ContactSyncTaskMessageBuilder(context, taskStatus.taskType);
        UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo,bundle);
        if(taskInfo.result == 0){
            userLog.setStatusDescription(context.getString(R.string.sync_contact_success));
        }else{
            userLog.setStatusDescription(context.getString(R.string.sync_contact_failed));
        }
        if(userLog!=null){
            OperateLogTools.save(context, userLog);
        }
        return taskInfo;
    }

    public void registerListener(ProgressListener listener){
        // Reset so that the next live progress report passes the increase check.
        oldProgress = 0;
        this.syncProgressListener = listener;
        // 1: task in progress, 2: task finished
        if (taskStatus.taskStatus == TaskStatus.STATUS_PROGRESS) {
            // Replays the stored done and total values (slots 0 and 2), and only when at least
            // three slots were stored.
            if(taskStatus.progressFactor!=null && taskStatus.progressFactor.length > 2){
                syncProgressListener.onProgress(taskStatus.progressFactor[0], taskStatus.progressFactor[2], taskStatus.bundle);
            }
        } else if(taskStatus.taskStatus == TaskStatus.STATUS_FINISH){
            // Replays the stored finish bundle; for any other status nothing is replayed.
            syncProgressListener.onFinish(taskStatus.bundle);
        }

    }

    @Override
    public void unRegisterListener() {
        // Reset so that a listener registered later starts comparing progress from 0.
        oldProgress = 0;
        if(syncProgressListener!=null){
            syncProgressListener = null;
        }
    }
}
