/*
 * Starts one automatic backup at a time for SMS, MMS, call log or contacts, and releases the slot
 * when it ends. Each backup method proceeds only when neither TaskHoldersManager nor
 * AutoTaskHoldersManager holds a current task. It then has AutoTaskHoldersManager create the
 * matching holder and start it with one of two shared listeners. Both listeners' onFinish clear
 * the auto task slot and call ApplicationUtil.decreaseBackgroundTask. The context is kept in a
 * static field, set before each start and read back by the listeners.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class AutoBackupExecutor {
    /**
     * Shared by both listeners; setContext fills it before a task starts so that onFinish, which
     * has no context argument, can use it later.
     */
    private static Context context;
	//普通自动备份
    private static ProgressListener normalPrgListener = new ProgressListener(){
        @Override
        public void onProgress(int factor, int[] totalAndProgress,
                Bundle data) {
        }

        @Override
        public void onTransferProgress(int factor, int[] totalAndProgress,
                Bundle data) {
        }

        @Override
        public void onFinish(Bundle data) {
            AutoBackupMessageBuilder.buildNormalTaskMessage(getContext(), data);
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        }
    };
   //联系人自动备份
    private static com.lenovo.leos.cloud.lcp.common.ProgressListener contactPrgListener = new com.lenovo.leos.cloud.lcp.common.ProgressListener() {
        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            SettingTools.saveLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        } 
    };
    
    public static void backupSMS(Context context) {
        // A running manual task or an unfinished auto task blocks this request, and the call
        // returns without doing anything or reporting it.
        if(TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            // Type 1 makes start call startBackupTask, and id 1 selects the SMS holder. The extra
            // values 1 and null reach the holder as params.
            AutoTaskHoldersManager.init(1, 1);
            AutoTaskHoldersManager.start(context, normalPrgListener, 1, null);
        }
    }
    
    public static void backupMMS(Context context) {
    	if(TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            AutoTaskHoldersManager.init(1, 6);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }
    
    public static void backupCalllog(Context context) {
        if(TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            AutoTaskHoldersManager.init(1, 2);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }
    
    public static void backupContact(Context context) {
        if(TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            setContext(context);
            SettingTools.saveInt(context, "CONTACT_SYNC_TASK_TYPE", 2);
            // Type 3 is also dispatched through startBackupTask, and id 0 selects the contact sync
            // holder.
            AutoTaskHoldersManager.init(3, 0);
            AutoTaskHoldersManager.start(context, contactPrgListener);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AutoBackupExecutor.context = context;
    }

	
}
