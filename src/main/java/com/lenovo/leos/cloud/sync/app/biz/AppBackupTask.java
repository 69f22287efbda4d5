/*
 * Runs the backup of a list of apps as an AppTaskAbs job, one item per proccess call. Each call
 * builds a network executor for the item: a link executor when the app's status is EXISTS,
 * otherwise an upload executor. It then turns the HTTP result into the item's DONE or ERROR state
 * or into an exception that stops the job. While an executor runs, its listener converts byte
 * progress into a percentage and dispatches it tagged with the item's package name. cancel stops
 * the most recent executor and the backup service before cancelling the task itself.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.OnSurroundListenerAdapter;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class AppBackupTask extends AppTaskAbs<ListItem> {

    private AsyncTaskExecuter.AppUploadExecute execute;
    private Context mContext;

    public AppBackupTask(Context context, List<ListItem> args) {
        super(context, args);
        this.mContext = context;
    }

    @Override
    public boolean proccess(ListItem item, String itemId, int position) throws HttpCancelException,
            STAuthorizationException, AsyncTaskExecuter.NoneEnoughException, IOException {

        // Checked before each item, so a cancelled job stops before starting the next request.
        if (isCancelled()) {
            throw new HttpCancelException();
        }

        // Kept in a field so cancel() can reach the executor currently running; each item
        // overwrites it.
        execute = (AsyncTaskExecuter.AppUploadExecute) factoryCreate(item);
        HttpResult result = execute.execute(getContext());
        boolean isSuccess = HttpResult.isSuccessful(result);
        if (isSuccess) {
            AppLayoutUtils.setProgressing(item, OperateStatus.DONE);
            return isSuccess;
        } else {
            // Failure mapping in order: HTTP 401 raises STAuthorizationException, the no-space
            // code raises NoneEnoughException, and anything else raises IOException; every branch
            // marks the item ERROR first.
            if (result.getResult() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
                throw new STAuthorizationException();
            }
            // no space left on the server
            if (result.getResult() == HttpResult.RESULT_NONE_ENOUGH_SPACE) {
                AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
                throw new AsyncTaskExecuter.NoneEnoughException();
            }
            AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
            throw new IOException();
        }
    }

    @Override
    public void cancel() {
        // Before the first item starts, execute is null, so only the task itself is cancelled and
        // the service is left alone.
        if (execute != null) {
            execute.cancel();
            AppBackupService appService = AppBackupService.getInstance(mContext);
            appService.cancel();
        }
        super.cancel();
    }

    @Override
    public String getItemId(ListItem item) {
        return item.getPackageName();
    }

    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
        LocalAppInfo localApp = (LocalAppInfo) item;
        AsyncTaskExecuter.AppUploadExecute appUpExecute = null;
        // An app with status EXISTS gets AppLinkExecute, any other status gets a plain upload.
        if (localApp.getStatus() == Status.EXISTS) {
            appUpExecute = new AsyncTaskExecuter.AppLinkExecute(localApp);
        } else {
            appUpExecute = new AsyncTaskExecuter.AppUploadExecute(localApp);
        }

        appUpExecute.setListener(new SurroundListenerAdapter(item));

        return appUpExecute;
    }

    @Override
    public long getTransferSize(ListItem item) {
        return item.getSize();
    }

    @Override
    public boolean isRealFlow(ListItem appItem) {
        LocalAppInfo ai = (LocalAppInfo) appItem;
        Status status = ai.getStatus();
        // Only NOT_EXISTS apps count as real transfer traffic.
        return status.equals(Status.NOT_EXISTS);
    }

    @Override
    public Object getItemOperate(ListItem item) {
        return item.getOperateStatus().value;
    }

    protected class SurroundListenerAdapter extends OnSurroundListenerAdapter {
        /**
         * One array per listener, reused on every update and passed to dispatch: slot 0 holds the
         * percentage, slot 2 the maximum of 100.
         */
        private int[] factor = { -1, 0, 100 };
        private ListItem item;

        public SurroundListenerAdapter(ListItem item) {
            this.item = item;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is the amount done and values[1] the total; for 512 of 2048 this gives
            // round(25.0) = 25, and the result is capped at 100.
            long percent = Math.round((double) values[0] / values[1] * 100.0);
            int progress = Math.min(100, (int) percent);
            factor[0] = progress;
            item.progress = factor[0];
            item.max = 100;

            // The bundle carries the package name under item_id so a receiver can tell which item
            // the progress belongs to.
            Bundle data = buildBundle("item_id", getItemId(item));
            dispatch(METHOD_ON_TRANSFER_PROGRESS, 1000, factor, data);
        }
    }
}
