package host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

import host.phone.PhoneState;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the task holders of the app's older task stack the way its screens do, and
 * reads the SD-card backups the way the history screen does.
 */
public final class HolderRun {

    private HolderRun() {
    }

    /**
     * A listener that keeps a finish bundle in finished[0]: every one, or with wholeRun only the
     * one that ends a run of several modules (task_isFinish).
     */
    public static ProgressListener listener(final Bundle[] finished, final boolean wholeRun) {
        return new ProgressListener() {
            @Override
            public void onTransferProgress(int status, int[] factor, Bundle data) {
            }

            @Override
            public void onProgress(int status, int[] factor, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                if (!wholeRun || data.getBoolean("task_isFinish")) {
                    finished[0] = data;
                }
            }
        };
    }

    /**
     * Runs the one-key SD-card holder for the ticked modules (contacts, SMS, call log, apps) with
     * the version's files (restore) and answers the bundle that ends the run.
     */
    public static Bundle sdCard(Activity activity, boolean backup, String[] files, boolean... ticked)
            throws Exception {
        final Bundle[] finished = new Bundle[1];
        SDCardHolder holder = new SDCardHolder();
        holder.setChecked(ticked);
        if (backup) {
            holder.startBackupTask(activity, files, null, listener(finished, true));
        } else {
            holder.startRestoreTask(activity, files, null, listener(finished, true));
        }
        PhoneState.waitFor(() -> finished[0] != null);
        return finished[0];
    }

    /** The SD backup versions as the history screen finds them. */
    public static List<FileReadFinishMessage> history(Context c) throws Exception {
        final List<List<FileReadFinishMessage>> found = new ArrayList<List<FileReadFinishMessage>>();
        SDCardBackupUtil.scanAndGetImportFile(c, list -> found.add(list == null
                ? new ArrayList<FileReadFinishMessage>() : list));
        PhoneState.waitFor(() -> !found.isEmpty());
        return found.get(0);
    }
}
