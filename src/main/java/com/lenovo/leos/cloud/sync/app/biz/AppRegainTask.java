/*
 * Restores a batch of cloud-backed apps one at a time for the shared start() loop of AppTaskAbs.
 * Each item is checked for cancellation and free space, then downloaded, installed silently and
 * logged in the local restored-apps database. A download failure first gives the item the error
 * layout and is then turned into the exception that start() maps to a result code. The current
 * download executor is kept in a field so that cancel() can stop it.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.installer.AppInstaller;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

public class AppRegainTask extends AppBackupTask {

    private AppInstallerProxy installer = new AppInstallerProxy();
    /**
     * Replaced for each item; it holds the download in flight so that cancel can stop it.
     */
    private AsyncTaskExecuter.AppDownloadExecute execute;
    private RestoredAppInfo restoredAppInfo;
    private RegainAppDBUtil regainAppDBUtil;

    public AppRegainTask(Context context, List<ListItem> args) {
        super(context, args);
        regainAppDBUtil = RegainAppDBUtil.getInstance(context);
    }

    @Override
    public boolean proccess(ListItem param, String itemId, int index) throws HttpCancelException,
            AsyncTaskExecuter.NoneEnoughException, STAuthorizationException, IOException {
        // Checked before any network work. start() ends the loop on this exception without
        // counting a failure.
        if (isCancelled()) {
            throw new HttpCancelException();
        }
        // Space is checked against the item's reported size before the download starts.
        if (!Devices.hasEnoughSpace(param.getSize())) {
            throw new AsyncTaskExecuter.NoneEnoughException();
        }
        execute = (AsyncTaskExecuter.AppDownloadExecute) factoryCreate(param);
        AppResult result = execute.execute(getContext());
        boolean successful = HttpResult.isSuccessful(result);
        if (successful) {
            int resultCode = installer.slientInstallApk(this.getContext(),
                    result.getDownloadFile());
            File apk = result.getDownloadFile();
            // The restore is recorded even when the silent install fails, so the database also
            // lists APKs that were downloaded but not installed.
            addInstalledApkInfo(apk, param);
            // 1: 静默安装成功
            if (resultCode == AppInstaller.INSTALL_RESULT_SUCCESS) {
                InstalledSuccessAppNameUtil.addName(param.getName());
                AppLayoutUtils.setInstalled(param);
            } else {
                // Any other install code still counts as a successful restore, because true is
                // returned. The item is left with DONE status, and notInstallCount rises; start()
                // reports that count as notInstall.
                AppLayoutUtils.setProgressing(param, OperateStatus.DONE);
                notInstallCount++;
            }
            return true;
        } else if (result.getResult() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
            throw new STAuthorizationException();
        } else if (result.getResult() == HttpResult.RESULT_NONE_ENOUGH_SPACE) {
            AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
            throw new AsyncTaskExecuter.NoneEnoughException();
        } else {
            AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
            throw new IOException();
        }
    }

    @Override
    public void cancel() {
        // Stops the current download first, then lets the base class set the cancelled flag and
        // abort its request.
        if (execute != null) {
            execute.cancel();
        }
        super.cancel();
    }

    @Override
    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
        // Items given to this task must be CloudAppInfo instances, or the cast throws
        // ClassCastException.
        CloudAppInfo app = (CloudAppInfo) item;
        AsyncTaskExecuter.AppDownloadExecute appDownExecute = new AsyncTaskExecuter.AppDownloadExecute(app);
        appDownExecute.setListener(new SurroundListenerAdapter(item));
        return appDownExecute;
    }

    @Override
    public boolean isRealFlow(ListItem param) {
        // Every successful restore adds its transfer size to both flow and realFlow in start().
        return true;
    }

    private void addInstalledApkInfo(File apk, ListItem param) {
        restoredAppInfo = new RestoredAppInfo();

        String filePath = apk.getPath();
        restoredAppInfo.setPacageName(param.getPackageName());
        restoredAppInfo.setVersionCode(param.getVersionCode());
        restoredAppInfo.setApkPath(filePath);
        restoredAppInfo.setAppName(param.getName());
        // The restore time is stored as milliseconds since the epoch.
        restoredAppInfo.setRestoredTime(new Date().getTime());
        regainAppDBUtil.addRestoredAppInfo(restoredAppInfo);
    }
}
