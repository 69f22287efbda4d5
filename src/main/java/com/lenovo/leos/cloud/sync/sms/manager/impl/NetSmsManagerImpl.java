/*
 * Supplies the single shared manager for network SMS backup and restore, building SmsBackupTask
 * and SmsRestoreTask objects on demand. The two-argument getters serve the base start methods. The
 * four-argument start methods pass flags and conversations into a new task through private
 * getters. Every path uses the base backupTask, restoreTask and started-task fields, so a task
 * started through one entry point is not started again through the other.
 */
package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Progressable;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.task.SmsBackupTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsRestoreTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.List;

public final class NetSmsManagerImpl extends SmsManager {
    
    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    private static final SmsManager SMS_MANAGER = new NetSmsManagerImpl();

    private NetSmsManagerImpl() {
    }

    public static SmsManager getInstance() {
        return SMS_MANAGER;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
        if (hasNewTask(backupTask)) {
            backupTask = new SmsBackupTask(context);
        }
        return backupTask;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
        if (hasNewTask(restoreTask)) {
            restoreTask = new SmsRestoreTask(context);
        }
        return restoreTask;
    }
    

	public synchronized ProgressableTask startBackup(Context context, ProgressListener listener, List<Boolean> flags,
			List<SmsConversation> conversations) {
		// flags and conversations reach the task only when hasNewTask allows a new one. While an
		// earlier task is still unfinished, that task is returned as it is and these arguments are
		// ignored.
		final SmsTaskAdapter task = getSmsBackupTask(context, flags, conversations);
		task.setProgressListener(listener);
		// Same launch rule as in the base class: start only a task that has not begun and was not
		// already handed to a thread.
		if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedBackupTask) {
			startedBackupTask = task;
			new Thread(new Runnable() {

				public void run() {
					task.start();
				}

			}).start();
		}
		return task;
	}

    private synchronized SmsTaskAdapter getSmsBackupTask(Context context, List<Boolean> flags, List<SmsConversation> conversations) {
        if (hasNewTask(backupTask)) {
            backupTask = new SmsBackupTask(context, flags, conversations);
        }
        return backupTask;
    }

    private synchronized SmsTaskAdapter getSmsResoreTask(Context context, List<Boolean> flags, List<SmsConversation> conversations) {
        if (hasNewTask(restoreTask)) {
            restoreTask = new SmsRestoreTask(context, flags, conversations);
        }
        return restoreTask;
    }


	public synchronized ProgressableTask startRestore(Context context, ProgressListener listener, List<Boolean> flags,
			List<SmsConversation> conversations) {
		// As with backup, an unfinished restore task is reused, and the given flags and
		// conversations then go unused.
		final SmsTaskAdapter task = getSmsResoreTask(context, flags, conversations);
		task.setProgressListener(listener);
		if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedRestoreTask) {
			startedRestoreTask = task;
			new Thread(new Runnable() {

				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}
}
