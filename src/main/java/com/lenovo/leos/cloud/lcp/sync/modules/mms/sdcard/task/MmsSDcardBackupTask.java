/*
 * Backs up every local MMS into an SD-card package. startTask first runs temp-file detection and
 * counts the messages. It then writes metadata, and for each message zips it, copies the zip into
 * the package and adds it to a MmsBackupRequest that is flushed to the writer page by page. On
 * success the "-tmp" directory is renamed to its final name; on failure or cancel it is deleted.
 * In every case a tracking event is recorded. Progress runs from 0 to 5% while counting and from 5
 * to 100% while backing up.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MmsSDcardBackupTask extends MmsSDCardTask {
    private static final String TAG = "MmsSDcardBackupTask";
    private static final String MMS_BACKUP_FILE_FULL_PATH = "MMSBackupFileFullPath";
    public static final int STEP_QUERY_TOTALCOUNT = 100;
    public static final int STEP_ONGOING_BACKUPING = 101;
    private static final int PAGE_NUMBER = 100; // 每个包备份多少彩信
    private MmsPackageFileWriter writer;
    /**
     * Timestamp from construction or from the caller; it goes into the metadata, the request root
     * and the export paths.
     */
    private long fileNameTime;
    private String fileFullPath; //used to create file of output
    /**
     * Boxed because the DAO count may be null; getParams and addOtherFinishParam treat null as 0.
     */
    private Integer mmsCount = 0;
    private int pageCount = 0;
    /**
     * Records whether the page holding index mmsCount-1 was flushed; backupToSdCard uses it to
     * avoid a second final write.
     */
    private boolean lastPageWritten = false;
    private long startTime;

    public MmsSDcardBackupTask(Context context) {
        super(TaskID.BackupTaskID.MMS, context);
        writer = new MmsPackageFileWriter(context, "MMS-", TMP_EXPORT_FORMAT);
        fileNameTime = System.currentTimeMillis();
    }

    public MmsSDcardBackupTask(Context context, long time) {
        super(TaskID.BackupTaskID.MMS, context);
        writer = new MmsPackageFileWriter(context, "MMS-", TMP_EXPORT_FORMAT);
        fileNameTime = time;
    }

    @Override
    public void startTask() throws UserCancelException {
        // Read by getParams and addOtherFinishParam, so cost times are only meaningful after this
        // point.
        startTime = System.currentTimeMillis();
        MmsFileUtil.setApplicationContext(context);
        try {
            setProgressStep(PROGRESS_STATUS_START);
            beforeTask();
            startSDCardBackupMms();
            writer.close();
            setProgressStep(Integer.MAX_VALUE);
        } catch (IOException e) {
            // An IOException becomes result 7 unless the task was cancelled; a UserCancelException
            // propagates, but the finally block still runs.
            this.result = isCancelled() ? RESULT_CANCEL : 7;
        } finally {
            // Cancellation overrides any result set so far, including one set inside the try.
            this.result = isCancelled() ? RESULT_CANCEL : this.result;
            // 删除备份失败文件
            if (this.result != RESULT_OK) {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath + TMP_EXPORT_FORMAT);
                } catch (FileNotFoundException e) {
                    LogUtil.d("MmsSDcardBackup startTask FileNotFoundException");
                    LogUtil.w(e);
                }
            } else {
                // Only a RESULT_OK backup is promoted from the "-tmp" directory to its final name.
                writer.convert2RealFile();
            }
            this.cost = System.currentTimeMillis() - startTime;
            String userName = LSFUtil.getUserName(context);
            int operateType = 0;
            reaperRecord("LCPMms", "SDCARD_MMS_BACKUP", userName, this.result, this.cost, operateType + "", countOfAdd + countOfUpdate);
        }
    }

    /**
     * 获取任务的进度和数据
     */
    @Override
    public Bundle getParams() {
        // Builds a fresh bundle instead of extending super.getParams(). countOfUpdate is derived
        // as the counted total minus added, so 250 counted and 240 added reports 10.
        Bundle bundle = new Bundle();
        bundle.putInt("progressstate", getProgressStep());
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", (mmsCount == null ? 0 : mmsCount) - countOfAdd);
        long costTime = System.currentTimeMillis() - startTime;
        bundle.putLong("costTime", costTime);
        bundle.putInt("result", result);
        return bundle;
    }

    /**
     * Writes info.mt with the total count; this is the writer's first call, so fileFullPath must
     * already be resolved.
     */
    private void writeMetaInfo(int total) throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = fileNameTime;
        info.fileFullPath = fileFullPath;
        info.dataNumber = total;
        info.moduleName = CATOGARY;
        writer.writeMetaData(mContext, info);
    }

    private void startSDCardBackupMms() throws IOException, UserCancelException{
        MmsBackupRequest requestBody = new MmsBackupRequest("-1", "-1");

        this.setProgressStep(STEP_QUERY_TOTALCOUNT);
        mmsCount = mmsDao.doQueryLocalMmsNumber(context);
        // Null or zero means no data: nothing is written and the result becomes
        // RESULT_TASK_OK_NO_DATA.
        if (mmsCount == null || mmsCount == 0) {
            this.result = RESULT_TASK_OK_NO_DATA;
        } else {
            // Must come before writeMetaInfo, because the writer fixes its export directory on its
            // first write.
            resovleBackupFilePath();
            writeMetaInfo(mmsCount);
            this.setProgressStep(STEP_ONGOING_BACKUPING);
            try {
                requestBody.putNumberToJSONroot(mmsCount);
                requestBody.putTimeToJSONroot(fileNameTime);
                requestBody.putCatogaryToJSONroot(CATOGARY);
            } catch (JSONException e) {
                throw new IllegalStateException(" Unexcepted JSONException occured", e);
            }
            backupToSdCard(requestBody);
        }
    }

    /**
     * Without a problemResolver, fileFullPath stays null and the writer falls back to its computed
     * export path.
     */
    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(MMS_BACKUP_FILE_FULL_PATH, null);
        }
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(MMS_BACKUP_FILE_FULL_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

    private void backupToSdCard(MmsBackupRequest requestBody) throws IOException, UserCancelException {
        // The list is fetched separately from mmsCount, so its size may differ; paging in
        // backupMms still uses mmsCount.
        List<RequestMmsEntity> upLoadEntities = mmsDao.getMmsEntities(mContext);
        int total = upLoadEntities.size();
        for (int j = 0; j < total; j++) {
            // Checking at the top of each iteration lets a cancel stop the loop between messages.
            checkCancelOperation();
            RequestMmsEntity mmsEntity = upLoadEntities.get(j);
            try {
                String tmpFile = mmsDao.doZipSelectedEntityByPduId(mContext, mmsEntity.getPduId());
                // A message that yields no zip is skipped without counting or reporting progress.
                if (TextUtils.isEmpty(tmpFile)) {
                    continue;
                }
                mmsEntity.setTmpFilepath(tmpFile);
                if (backupMms(j, mmsEntity, requestBody)) {
                    countOfAdd++;
                    // Progress uses the index before this message, so j=50 of 200 gives 0.25,
                    // shown as 5 + 95*0.25 = 28.75%.
                    this.notifyStepProgress((j / (float) total));
                }
            } catch (JSONException e) {
                Log.e(TAG, " backupToSdCard JSONException", e);
            } finally {
                // Runs for every message, after copyFileToSDCard has already copied the zip into
                // the package.
                MmsFileUtil.deleteMmsCacheDir();
            }
        }
        // Covers a last index that was skipped or a list shorter than mmsCount, when entries
        // remain unflushed.
        if (!lastPageWritten && requestBody.hasBackupData()) {
            try {
                writeLastPage(requestBody);
            } catch (JSONException e) {
                Log.e(TAG, " backupToSdCard JSONException", e);
            }
        }
    }

    private void writeLastPage(MmsBackupRequest requestBody) throws JSONException, IOException {
        writer.writeToFile(requestBody, pageCount++, fileNameTime, mmsCount, true, fileFullPath);
        requestBody.clearData();
        lastPageWritten = true;
    }

    /**
     * The copy runs before addMms, so the request records the bare attachment name. This method
     * always returns true; failures surface only as exceptions.
     */
    private boolean backupMms(int cur, RequestMmsEntity mmsEntity, MmsBackupRequest requestBody) throws JSONException, IOException {
        copyFileToSDCard(mmsEntity);
        requestBody.addMms(mmsEntity);
        // A page is flushed after adding index 100, 200, and so on, and at index mmsCount-1. With
        // 250 messages that means 100, 200 and 249, so the first page holds 101 entries. cur is
        // the list index, so skipped messages still advance it; if the last index is not backed
        // up, the final page is flushed after the loop.
        if (cur != 0 && cur % PAGE_NUMBER == 0 || (cur + 1) == mmsCount) {
            writer.writeToFile(requestBody, pageCount++, fileNameTime, mmsCount, (cur + 1) == mmsCount, fileFullPath);
            if ((cur + 1) == mmsCount) {
                lastPageWritten = true;
            }
            requestBody.clearData();
            // After the data is cleared, the message count is put back into the request root for
            // the next page.
            requestBody.putNumberToJSONroot(mmsCount);
        }
        return true;
    }

    private void copyFileToSDCard(RequestMmsEntity mmsEntity) throws FileNotFoundException {
        // After copying, tmpFilepath holds only the file name, which the reader resolves against
        // mmsFileData.
        File filePath = new File(mmsEntity.getTmpFilepath());
        writer.copyToFile(filePath, fileNameTime, mmsCount, fileFullPath);
        mmsEntity.setTmpFilepath(filePath.getName());
    }

    protected void addOtherFinishParam(Bundle params) {
        // Reports the counted total rather than the messages actually added.
        params.putInt("countOfAdd", mmsCount == null ? 0 : mmsCount);
        long costTime = System.currentTimeMillis() - startTime;
        params.putLong("costTime", costTime);
    }

    @Override
    public void cancel() {
        super.cancel();
        Thread thread;
        // Deletion runs on a separate thread so cancel returns at once; it may overlap startTask,
        // whose finally block also deletes the temp package.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MmsSDcardBackupTask.this.writer.deleteFile(mContext, fileNameTime, fileFullPath + TMP_EXPORT_FORMAT);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, " cancel FileNotFoundException", e);
                }
            }
        });
        thread.start();
    }

    @Override
    protected void notifyStepProgress(float stepProgress) {
        float interval;
        // Combined with setProgressStep, entering STEP_ONGOING_BACKUPING first reports 5% (1 under
        // the query step) and then 5% again (0 under the backup step).
        switch (progressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0f);
            break;
        case STEP_QUERY_TOTALCOUNT:
            interval = 5f;
            notifyProgress(interval * 1 * stepProgress);
            break;
        case STEP_ONGOING_BACKUPING:
            interval = 100f - 5f;
            notifyProgress(5f + interval * 1 * stepProgress);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100f);
            break;
        default:
            Log.e(TAG, "MmsSDcardBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }
}
