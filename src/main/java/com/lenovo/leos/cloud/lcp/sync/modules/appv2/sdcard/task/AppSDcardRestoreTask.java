/*
 * Restores apps from a backup package on external storage. The package folder comes from the
 * problem resolver, and its app list is read from it. Each app whose apk exists in the "software"
 * subfolder is handled in turn: if the signature check against the installed copy passes, the apk
 * is installed silently. After a successful install, the app's archive from the "data" subfolder
 * is copied and restored through root utilities. A failed install is passed to the resolver,
 * progress is reported for each apk found, and the run ends with a tracking record.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.sync.app.installer.AppInstaller;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppSDcardRestoreTask extends AppSDCardTask {
    public static final String APP_PACKAGE_NAME_NEED_FILTER = "appNeedFilter";

    public static final String PROBLEM_SILENT_INSTALL_FAILED = "silentInstallFailed";

    public static final String PROBLEM_KEY_PATH = "path";

    public static final String PROBLEM_FIND_FILE_PATH = "findFilePath";

    /**
     * Progress is scaled to the range 0–100.
     */
    private static final int PROGRESS_COUNT = 100;

    /**
     * Cached after the first resolve, so the resolver is asked only until a String path is found.
     */
    private String filePath;

    private AppPackageFileReaderV2 reader;

    private AppInstallerProxy installer = new AppInstallerProxy();

    /**
     * Cached, but asked again while it is null or empty.
     */
    private String neddFilterPacakgeName;

    public AppSDcardRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.APP, context);
    }

    @Override
    protected void startTask() throws IOException, BusinessException {
        start = System.currentTimeMillis();
        super.startTask();
        try {
            setProgressStep(1);
            // Runs after the busybox setup and before the package is opened, so leftover temporary
            // files are handled first.
            beforeTask();
            startAppSDCardRestore();
        } finally {
            notifyFinish();
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPApp", "SDCARD_APP_RESTORE", LSFUtil.getUserName(mContext), result, cost, "1", countOfAdd);
        }
    }

    private void startAppSDCardRestore() throws IOException, UserCancelException {
        setProgressStep(STATUS_PROGRESS);
        initReader();
        // Null when no path could be resolved, because initReader swallows the
        // FileNotFoundException.
        if (reader == null) {
            result = RESULT_TASK_OK_NO_DATA;
        } else {

            appInfos = reader.readAppList(mContext);
            int i = 0;
            try {
                for (; i < appInfos.size(); i++) {
                    AppInfo appInfo = appInfos.get(i);
                    if (isCancelled()) {
                        // Returns without changing the result; the finally block in startTask
                        // still finishes and tracks the run.
                        return;
                    }

                    // TextUtils.equals treats two nulls as equal, so a null filter skips only an
                    // app whose package name is also null.
                    if (TextUtils.equals(getNeddFilterPakageName(), appInfo.getPackageName())) {
                        continue;
                    }
                    // The file name is the package name followed directly by the version code; for
                    // example, package "a.b" with version 12 gives "a.b12.apk".
                    File apk = new File(getAppDir("software"), getPackageKey(appInfo) + ".apk");
                    if (apk.exists()) {
                        String localKey = SignatureUtil.getAPKPublicKey(mContext, appInfo.getPackageName());
                        String apkKey = SignatureUtil.getAPKPublicKey(mContext, apk);

                        // When checkSignature rejects the pair, the app is skipped silently but
                        // still advances progress.
                        if (SignatureUtil.checkSignature(localKey, apkKey)) {
                            int resultSilentInstall = installer.slientInstallApk(mContext, apk);
                            // A failed install is handed to the resolver with the apk path. Its
                            // data is not restored, and countOfAdd is not raised.
                            if (resultSilentInstall != AppInstaller.INSTALL_RESULT_SUCCESS) {
                                callProblemResovler(apk.getPath());
                            } else {
                                File dataFile = new File(getAppDir("data"), appInfo.getPackageName()
                                        + ".tar.gz");
                                restoreDataFromSD(appInfo, dataFile, getNeddFilterPakageName());
                                ++countOfAdd;
                            }
                        }
                        // Integer division floors the value. For example, i = 2 with 4 apps gives
                        // 3 * 100 / 4 = 75, and the last app gives 100. Apps with no apk send no
                        // update, so progress can jump.
                        int progress = (i + 1) * PROGRESS_COUNT / appInfos.size();
                        notifyProgress(progress);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop: the remaining apps are skipped and the result
                // becomes RESULT_ERROR, while countOfAdd keeps the apps already restored.
                Log.w(TAG, e);
                result = RESULT_ERROR;
            }
        }
    }

    private String getNeddFilterPakageName() {
        if (TextUtils.isEmpty(neddFilterPacakgeName) && problemResolver != null) {
            neddFilterPacakgeName = (String) problemResolver.resolve(APP_PACKAGE_NAME_NEED_FILTER, null);
        }
        return neddFilterPacakgeName;
    }

    /**
     * A FileNotFoundException, whether from path lookup or from opening the reader, is only
     * logged, leaving reader as it was.
     */
    public void initReader() {
        try {
            reader = new AppPackageFileReaderV2(getFilePath());
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * getAppDir also relies on this, so building any subfolder path throws FileNotFoundException
     * while no path is known.
     */
    private String getFilePath() throws FileNotFoundException {
        if (filePath == null && problemResolver != null) {
            Object resolveObj = problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
            if (resolveObj instanceof String) {
                filePath = (String) resolveObj;
            }
        }

        if (filePath == null) {
            throw new FileNotFoundException();
        }

        return filePath;
    }

    /**
     * Without a resolver the failure is dropped. With one, the apk path is passed under the "path"
     * key.
     */
    private void callProblemResovler(String path) {
        if (problemResolver != null) {
            Map<String, Object> problmenContext = new HashMap<String, Object>();
            problmenContext.put(PROBLEM_KEY_PATH, path);
            problemResolver.resolve(PROBLEM_SILENT_INSTALL_FAILED, problmenContext);
        }
    }

    /**
     * Copies the archive into the file that BackupUtils names for the package, then looks up the
     * installed app's uid and restores with it. If the package is not installed,
     * NameNotFoundException is logged and the method returns normally.
     */
    private void restoreDataFromSD(AppInfo app, File temp, String needFilterPackageName) throws IOException {
        // A missing or empty archive means there is no data to restore. The install still counts.
        if (temp == null || !temp.exists() || temp.length() == 0) {
            return;
        }
        try {
            BackupUtils backupUtil = new BackupUtils(mContext);
            // BackupUtils restores from the archive in its own work folder.
            FileInputStream in = new FileInputStream(temp);
            FileOutputStream out;
            try {
                out = new FileOutputStream(backupUtil.getDataFile(app.getPackageName()));
            } catch (FileNotFoundException e) {
                // Closes the input stream before rethrowing, so it is not left open when the
                // output file cannot be created.
                in.close();
                throw e;
            }
            IOUtil.fromTo(in, out, true);
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), 0);
            backupUtil.restoreDataFromSD(app.getPackageName(), info.uid);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    public File getAppDir(String childDir) throws FileNotFoundException {
        return new File(new File(getFilePath()), childDir);
    }

    private String getPackageKey(AppInfo appInfo) {
        return appInfo.getPackageName() + appInfo.getVersionCode();
    }

    @Override
    protected void beforeTask() throws IOException {
        // The resolver is asked for the path here on its own, apart from the cached filePath, and
        // its answer is cast to String.
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

}
