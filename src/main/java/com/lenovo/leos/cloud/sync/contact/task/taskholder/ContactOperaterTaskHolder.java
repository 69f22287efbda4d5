/*
 * Deletes selected recycle-bin contacts through the restore entry point of the inherited task
 * holder. Starting the task reports zero progress and creates the delete task. A background
 * runnable then checks that the server is reachable, takes the contact list and activity listener
 * from params, and passes the list to deleteContacts together with the holder's progressListener.
 * An unreachable server ends the task with -3 and any exception ends it with 2, both through
 * finishOnUiThread.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;

import java.util.List;

public class ContactOperaterTaskHolder   extends SimpleTaskHolder {


    /**
     * Created in onStartRestoreTask; cancelTask calls cancel on it after the inherited cancel has
     * run.
     */
    ContactOperaterBinTask operaterBinTask;

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        return null;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        operaterBinTask.cancel();
    }

    @Override
    protected ProgressableTask onStartRestoreTask(final Context context, final Object... params) {
        // Sends an initial progress of 0 synchronously, before the background work is scheduled.
        progressListener.onProgress(0, new int[] { 0 }, null);
        operaterBinTask = new ContactOperaterBinTask(context);
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utility.isServerReachable(context)) {
                        // params must hold the contact list at index 0 and a ProgressListener at
                        // index 1. A shorter array or a wrong type throws inside the try, so the
                        // task ends with result 2.
                        List<ContactRecycleBinTask.RecyclableContact> selectedContacts = (List<ContactRecycleBinTask.RecyclableContact>) params[0];
                        activityListener = (ProgressListener) params[1];
                        operaterBinTask.deleteContacts(selectedContacts, progressListener);

                    } else {
                        finishOnUiThread(-3);
                    }
                } catch (Exception e) {
                    // Exceptions are printed, and the task finishes with result 2 on the UI thread.
                    e.printStackTrace();
                    finishOnUiThread(2);
                }
            }
        });
        // Returns null because the work runs on the runnable rather than as a ProgressableTask.
        return null;
    }

    @Override
    protected String getTaskModule() {
        return null;
    }

    @Override
    public int getTaskModuleId() {
        return 0;
    }





    @Override
    protected void trackTaskCancelAction() {
    }

    @Override
    protected void trackTaskFinishAction() {
    }



    @Override
    protected void reloadModuleData() {
    }

    @Override
    protected ProgressListener getActivtiyListener(Object... params) {
        // Reads the same index 1 that the runnable reads and throws if fewer than two params are
        // passed.
        return (ProgressListener)params[1];
    }
}
