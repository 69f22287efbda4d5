/*
 * Deletes stale app cache files in the background. cleanAppCache reads the age limit in hours from
 * resources, then starts a thread that clears app icons through NewIconCache and removes old
 * top-level entries of the phone and external app-data directories. The thread then logs the bytes
 * recovered and closes the background-task count opened before it started.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;

public class CleanAppCache {

    public static final String ACTION = "com.lenovo.leos.cloud.sync.CLEAN_APP_CACHE_DATA";

    public static final String SET_ALARM_ACTION = "com.lenovo.leos.cloud.sync.SET_ALARM_CLEAN_APP_CACHE";

    public static final String KEY_LIMIT_TIME = "limit_time";

    public static final int REQUEST_CODE = 0x10;

    private static final String TAG = "CleanCache";

    public static void cleanAppCache(final Context context) {
        final Resources resources = context.getResources();
        // Without resources nothing runs, and the background-task count is left untouched.
        if (resources != null) {
            final int hours = resources.getInteger(R.integer.limit_time);
            // Balanced by the decrement at the end of the thread.
            ApplicationUtil.increaseBackgroundTask();
            new Thread() {
                public void run() {
                    NewIconCache.cleanAppIcon(context);
                    long length = clean(hours, Devices.getPhoneAppDataDirectory(),
                            Devices.getExternalAppDataDirectory());
                    Log.d(TAG, "Recycled size: " + Devices.toLargeUnit(length));
                    ApplicationUtil.decreaseBackgroundTask(context);
                };
            }.start();
        }
    }

    private static long clean(int hours, File... paths) {
        long recycleSize = 0;
        for (File path : paths) {
            // Null or missing directories are skipped.
            if (path != null && path.exists()) {
                File[] files = path.listFiles();
                recycleSize += clean(files, hours);
            }
        }
        return recycleSize;
    }

    private static long clean(File[] files, int hours) {
        long recycleSize = 0;
        long current = System.currentTimeMillis();
        // Long arithmetic keeps large limits from overflowing; 24 hours gives 86,400,000 ms, so a
        // file last modified 25 hours ago is deleted.
        long hourMillis = hours * 60L * 60L * 1000L;
        if (files != null && files.length > 0) {
            // Only direct children are examined; File.delete cannot remove a non-empty
            // subdirectory, and such a directory is not counted.
            for (File file : files) {
                long fileTime = file.lastModified();
                if (fileTime + hourMillis < current) {
                    long length = file.length();
                    // The size is read before deleting and added only when the delete succeeds.
                    if (file.delete()) {
                        recycleSize += length;
                    }
                }
            }
        }
        return recycleSize;
    }
}
