package com.lenovo.leos.cloud.sync.app.installer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Installs through the system's install screen, where the user confirms. The install finishes
 * after this returns (the package receiver sees it), so the result is INSTALL_RESULT_NONE once
 * the screen is open.
 */
public class LeSyncNormalAppInstaller implements AppInstaller {
    private static final String TAG = "LeSyncNormalAppInstaller";
    private final Context context;

    public LeSyncNormalAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String filePath, String pkgName, String verCode) {
        File apk = new File(filePath);
        if (!apk.isFile()) {
            return INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no install screen for " + filePath, e);
            return INSTALL_RESULT_FAILED_SYSTEM_BUSY;
        }
        return INSTALL_RESULT_NONE;
    }
}
