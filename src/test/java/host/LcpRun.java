package host;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPIBase;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import host.phone.PhoneState;

/**
 * Test helper: runs one task through the app's task API (the cloud one, or the SD card one) the
 * way a screen does, with a problem resolver, and answers the bundle its listener gets at the end.
 */
public final class LcpRun {

    private LcpRun() {
    }

    public static Bundle cloud(Context context, TaskID id, ProblemResolver resolver) throws Exception {
        return run(LCPSyncAPICloudImpl.getInstance(context), id, resolver, null);
    }

    public static Bundle local(Context context, TaskID id, ProblemResolver resolver) throws Exception {
        return local(context, id, resolver, null);
    }

    /** As local(), doing meanwhile (what the phone does meanwhile) while the task runs. */
    public static Bundle local(Context context, TaskID id, ProblemResolver resolver, Runnable meanwhile)
            throws Exception {
        return run(LCPSyncAPILocalImpl.getInstance(context), id, resolver, meanwhile);
    }

    private static Bundle run(final LCPSyncAPIBase api, final TaskID id, ProblemResolver resolver,
            final Runnable meanwhile) throws Exception {
        final Bundle[] finished = new Bundle[1];
        api.setProgressListenter(id, new ProgressListener() {
            public void onStart(Bundle params) {
            }

            public void onProgress(long progress, long total, Bundle params) {
            }

            public void onSubProgress(long progress, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
                finished[0] = params;
            }
        });
        api.setProblemResolver(id, resolver);
        if (id instanceof TaskID.BackupTaskID) {
            api.backup((TaskID.BackupTaskID) id);
        } else if (id instanceof TaskID.RestoreTaskID) {
            api.restore((TaskID.RestoreTaskID) id);
        } else {
            api.sync((TaskID.SyncTaskID) id);
        }
        // The task leaves the running list right after it finished.
        PhoneState.waitFor(() -> {
            if (meanwhile != null) {
                meanwhile.run();
            }
            return finished[0] != null && !api.getRunningTaskID().contains(id);
        });
        return finished[0];
    }
}
