/*
 * Shared base for the app backup and restore tasks that work with external storage. startTask
 * makes sure a busybox file exists in the app's private files folder: it is copied from the assets
 * when absent, then made executable through a root chmod. The class also holds the app list,
 * timing fields and added-app count that subclasses fill in. It exposes that count through
 * getParams and reports each run as a tracking event.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AppSDCardTask extends LocalTask {

    private static final int BUFFER_CACHE = 1024;

    public static final int STATUS_PROGRESS = 2;

    protected static final String TAG = "AppSDCardTask";

    public static final String MODE_NAME = "APP-";

    public static final String DFT_EXPORT_FORMAT = ".zip";

    public static final String APP_DIR = "app";

    /**
     * Filled by subclasses: the backup task loads it in its constructor, and the restore task
     * reads it from the package.
     */
    protected List<AppInfo> appInfos;

    protected long start;

    protected long cost;
    
    /**
     * Updated by subclasses as apps are handled, then read both by getParams and by the tracking
     * record.
     */
    protected int countOfAdd = 0;
    
    public AppSDCardTask(TaskID taskID, Context context) {
        super(taskID, context);
    }

    @Override
    protected void startTask() throws IOException, BusinessException {
        checkIfBusyboxExists(mContext);
    }

    /**
     * 检测是否存在busybox
     * 
     * @param mContext
     *            上下文环境
     * @throws IOException
     */
    protected void checkIfBusyboxExists(Context mContext) throws IOException {
        // A file named busybox only has its mode reapplied; its contents are not checked.
        // Otherwise the asset is copied in.
        String[] fileNameArray = mContext.fileList();
        for (String s : fileNameArray) {
            if (s.equals("busybox")) {
                changeBusyboxPermission(mContext);
                return;
            }
        }
        prepareBusybox(mContext);
    }

    private void changeBusyboxPermission(Context mContext) throws IOException {
        String filePath = mContext.getFilesDir() + "/busybox";
        String cmd = "chmod 755 " + filePath;
        RootUtils.getInstance(mContext).runRootCommand(cmd);
    }

    /**
     * Copies the asset into the private file in 1024-byte chunks, then applies chmod. On an
     * IOException the partly written file is deleted, so the next run copies it again instead of
     * finding a truncated file and only changing its mode.
     */
    private void prepareBusybox(Context mContext) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = mContext.getAssets().open("busybox");
            fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
            byte[] buffer = new byte[BUFFER_CACHE];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            // Both streams are closed here before chmod runs. The finally block closes them again,
            // which has no effect on a stream that is already closed.
            is.close();
            fos.close();
            changeBusyboxPermission(mContext);
        } catch (IOException e) {
            Log.w(TAG, e);
            // 删除被破坏的文件
            String filePath = mContext.getFilesDir() + "/busybox";
            File f = new File(filePath);
            if (!f.delete()) {
                Log.d(TAG, "delete file fail,path:" + filePath);
            }
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    /**
     * Accepts null, because the finally block may run before either stream was opened. A failed
     * close is logged, not thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Adds the count on top of whatever the base task already puts in the bundle.
        bundle.putInt("countOfAdd", countOfAdd);
        return bundle;
    }
    
    /**
     * Sends one tracking event. The result code becomes its string, cost is narrowed to an int,
     * and changeNum is sent as text.
     */
    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost,
            String operateType, int changeNum) {
        ParamMap paramMap = new ParamMap();
        paramMap.put(1, "userName", userName);
        paramMap.put(2, "appNum", ""+changeNum);
        paramMap.put(5, "APPTOKEN", "PJPRUFMX2B3");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), (Long.valueOf(cost)).intValue(), paramMap);
    }

    /**
     * Empty here; the restore task overrides it.
     */
    @Override
    protected void beforeTask() throws IOException {
    }
}
