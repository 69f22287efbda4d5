/*
 * Single entry point for importing SIM contacts. It keeps at most one IccContactImportTask, reuses
 * it while it is still live, and runs each new task on its own thread. The two-argument
 * startImport supplies a listener that saves a flag when an import ends with result 0 and at least
 * one added contact.
 */
package com.lenovo.leos.cloud.sync.contact.icc.manager;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactImportTask;

import java.util.List;

public final class IccContactManagerImpl implements IccContactManager {

    /**
     * Eagerly built singleton; the private constructor keeps it the only instance.
     */
    private static IccContactManager iccMng = new IccContactManagerImpl();

    private IccContactManagerImpl() {
    }

    public static IccContactManager getInstance() {
        return iccMng;
    }

    /**
     * The last task handed out, replaced only when it is null, cancelled or ended. A call made
     * while an import runs gets the running task back, and its contacts argument is ignored.
     */
    private IccContactImportTask importTask;

    @Override
    public ProgressableTask startImport(Context context, List<IccContact> iccContacts,
            ProgressListener progressListener) {
        final IccContactImportTask task = getImportTask(context, iccContacts);
        // The listener is set on the task whether the task is new or reused.
        task.setProgressListener(progressListener);
        // Only start a task that has not run yet
        if (task.getProgressStatus() == ProgressableTask.STATUS_BEFORE_START) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.start();
                }
            }).start();
        }
        return task;
    }

    private IccContactImportTask getImportTask(Context context,
            List<IccContact> iccContacts) {
        if (hasNewTask(importTask))
            importTask = new IccContactImportTask(context, iccContacts);
        return importTask;
    }

    private boolean hasNewTask(IccContactImportTask taskAdapter) {
        return taskAdapter == null || taskAdapter.isCancelled()
                || taskAdapter.getProgressStatus() == ProgressableTask.STATUS_END;
    }

    @Override
    public ProgressableTask startImport(final Context applicationContext,
            List<IccContact> contacts) {
        return startImport(applicationContext, contacts, new ProgressListener() {

            @Override
            public void onTransferProgress(int total, int[] progressFactor, Bundle data) {
            }

            @Override
            public void onProgress(int total, int[] progressFactor, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                // Defaults to -3 when the bundle has no result, so a missing result never counts
                // as success. countOfAdd defaults to 0, which also fails the check.
                int result = data.getInt("result", -3);
                int addCount = data.getInt("countOfAdd");
                if (result == 0 && addCount > 0) {
                    SettingTools.saveBoolean(applicationContext,
                            "CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", true);
                }
            }

        });
    }
}
