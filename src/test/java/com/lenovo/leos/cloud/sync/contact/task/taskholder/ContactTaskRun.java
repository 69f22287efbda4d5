package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;

import java.util.Map;

import host.phone.PhoneState;
import host.phone.PhoneContacts;

/** Test helper: runs the contact task holders as the contact screens start them. */
public final class ContactTaskRun {

    private ContactTaskRun() {
    }

    /**
     * Starts TaskHoldersManager's contact holder of the task type (1 backup, 2 restore, other
     * sync) with a resolver that answers the sync type (null: none), photo sync on and yes to a
     * sync that deletes many contacts, as the contact page does, and answers the finish bundle.
     */
    public static Bundle run(final Context context, int taskType, final Integer syncType) throws Exception {
        final Bundle[] finished = new Bundle[1];
        // A sync started just before (by another holder) has to be over, as a user would wait.
        PhoneState.waitFor(() -> !LCPSyncAPICloudImpl.getInstance(context).getRunningTaskID()
                .contains(TaskID.SyncTaskID.CONTACT));
        // The main screen registers the contact observer when it starts.
        AppInitWork.getInstance(context).init();
        TaskHoldersManager.init(taskType, 11);
        TaskHoldersManager.start(context, new ProgressListener() {
            public void onStart(Bundle b) {
            }

            public void onProgress(long done, long total, Bundle b) {
            }

            public void onSubProgress(long done, long total, Bundle b) {
            }

            public void onFinish(Bundle b) {
                // As the contact pages' listeners do: the holder counted the task as running.
                ApplicationUtil.decreaseBackgroundTask(context);
                finished[0] = b;
            }
        }, new ProblemResolver() {
            public Object resolve(String name, Map<String, Object> problemContext) {
                if ("problemSyncType".equals(name)) {
                    return syncType;
                } else if ("problemSyncRuleContinue".equals(name)) {
                    return true;
                } else if ("problemSyncContactPhoto".equals(name)) {
                    return true;
                }
                return null;
            }
        });
        PhoneState.waitFor(() -> finished[0] != null
                && !LCPSyncAPICloudImpl.getInstance(context).getRunningTaskID().contains(TaskID.SyncTaskID.CONTACT));
        TaskHoldersManager.clearCurrentTask();
        return finished[0];
    }

    /** The one-way backup or restore, as the one-key manager starts it; answers the finish bundle. */
    public static Bundle oneWay(Context context, boolean backup) throws Exception {
        final Bundle[] finished = new Bundle[1];
        ProgressListener listener = new ProgressListener() {
            public void onStart(Bundle b) {
            }

            public void onProgress(long done, long total, Bundle b) {
            }

            public void onSubProgress(long done, long total, Bundle b) {
            }

            public void onFinish(Bundle b) {
                finished[0] = b;
            }
        };
        if (backup) {
            NetContactManagerImpl.getInstance().startBackup(context, listener);
        } else {
            NetContactManagerImpl.getInstance().startRestore(context, listener);
        }
        PhoneState.waitFor(() -> finished[0] != null
                && LCPSyncAPICloudImpl.getInstance(context).getRunningTaskID().isEmpty());
        return finished[0];
    }
}
