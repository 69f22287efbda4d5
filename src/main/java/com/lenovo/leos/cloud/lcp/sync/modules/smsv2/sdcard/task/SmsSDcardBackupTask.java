/*
 * Exports every SMS on the device to a package file on the SD card. startTask sets the start step,
 * checks for leftover temporary files, counts messages, then visits them in date order. Each
 * message is added to a request body that is written out as a page every 100 messages and at the
 * last one, with meta info written just before the final page. Output goes to a temporary file
 * that becomes the real file only when the result is OK and is deleted otherwise; progress, the
 * exported count and a tracking record are reported along the way.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class SmsSDcardBackupTask extends SmsSDCardTask {

    private static final String TAG = "SmsSDcardBackupTask";

    private static final int PAGE_NUMBER = 100;

    public static final int STEP_QUERY_TOTALCOUNT = 100;

    public static final int STEP_ONGOING_BACKUPING = 101;

    public static final String SMS_BACKUP_FILE_FULL_PATH = "SmsBackupFileFullPath";

    /**
     * Messages visited so far; reported as countOfAdd and as the tracked number.
     */
    private int smsCount = 0;

    private PackageFileWriter writer = new PackageFileWriter(MODE_NAME, TEM_EXPORT_FORMAT);

    private long startTime;

    /**
     * Timestamp used for the file name, the JSON time field, the meta info and temp file deletion;
     * defaults to construction time.
     */
    private long fileNameTime;

    /**
     * Stays null unless a problem resolver supplies a path.
     */
    private String fileFullPath;

    public SmsSDcardBackupTask(Context context, long dataStamp) {
        super(TaskID.BackupTaskID.SMS, context);
        this.fileNameTime = dataStamp;
    }

    public SmsSDcardBackupTask(Context context) {
        this(context, System.currentTimeMillis());
    }

    @Override
    public void startTask() {
        startTime = System.currentTimeMillis();
        try {
            setProgressStep(PROGRESS_STATUS_START);
            beforeTask();
            startSDCardBackupSms();
            writer.close();
            setProgressStep(Integer.MAX_VALUE);
        } catch (IOException e) {
            android.util.Log.d(TAG, "startTask IOException", e);
            // IO failures are recorded as result 7.
            result = 7;
        } finally {
            // A cancel overrides any other result; only RESULT_OK keeps the output, by converting
            // the temporary file to the real one.
            result = isCancelled() ? RESULT_CANCEL : result;
            if (result != RESULT_OK) {
                deleteBackupFile();
            } else {
                writer.convert2RealFile();
            }
            cost = System.currentTimeMillis() - startTime;
            String userName = LSFUtil.getUserName(mContext);
            reaperRecord("LCPSms", "SDCARD_SMS_BACKUP", userName, result, cost, "0", smsCount);
        }
    }

    private void startSDCardBackupSms() {
        final SmsBackupRequest requestBody = new SmsBackupRequest("-1", "-1");
        setProgressStep(STEP_QUERY_TOTALCOUNT);

        // Counted with no filter before the visit, so the total is known before the first page is
        // written.
        final Integer smsNumber = smsDao.getSmsSize(null, null);
        setProgressStep(STEP_ONGOING_BACKUPING); // 101

        // A missing or zero count ends with the no-data result before a path is resolved or
        // anything is written.
        if ((smsNumber == null) || smsNumber == 0) {
            this.result = RESULT_TASK_OK_NO_DATA; // no data to back up
            return;
        }
        resovleBackupFilePath();
        try {
            requestBody.putNumberToJSONroot(smsNumber);
            requestBody.putTimeToJSONroot(fileNameTime);
            requestBody.putCatogaryToJSONroot("sms");
        } catch (JSONException e) {
            android.util.Log.e(TAG, "startSDCardBackupSms JSONException", e);
            result = RESULT_ERROR;
        }
        smsDao.traverseSms(new SmsVisitor() {

            private int pageCount = 0;

            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                // cur is zero-based, so progress in this step runs from 0 up to just under 1.
                notifyStepProgress((float) cur / (float) total);
                requestBody.addSms(sms);
                smsCount++;
                try {
                    // Flushes at cur 100, 200, ... and at the last message; cur 0 is excluded.
                    // With 250 messages the pages hold messages 0–100 (101), 101–200 (100) and
                    // 201–249 (49), because each message is added before the check.
                    if ((cur != 0 && ((cur % PAGE_NUMBER) == 0)) || (cur + 1 == total)) {
                        if (cur + 1 == total) {
                            writeMetaInfo(smsCount);
                        }
                        // pageCount++ hands out page indexes 0, 1, 2, ...; the boolean marks the
                        // last page.
                        writer.writeToFile(mContext, requestBody, pageCount++, fileNameTime, total, cur + 1 == total, fileFullPath);
                        requestBody.clearData();
                        // After clearing, the message count is put back into the JSON root for the
                        // next page.
                        requestBody.putNumberToJSONroot(smsNumber);
                    }
                } catch (IOException e) {
                    android.util.Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit IOException", e);
                    result = 7;
                } catch (JSONException e) {
                    Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit JSONException", e);
                    result = RESULT_ERROR;
                }
                // Returning false stops the traversal once the task is cancelled.
                return !isCancelled();
            }

            private void writeMetaInfo(int dataNumber) {
                SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
                metaInfo.backupTime = fileNameTime;
                metaInfo.fileFullPath = fileFullPath;
                metaInfo.dataNumber = dataNumber;
                metaInfo.moduleName = "sms";
                try {
                    writer.writeMetaData(mContext, metaInfo);
                } catch (IOException e) {
                    // A meta info failure is logged and recorded as an IO error.
                    android.util.Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms writeMetaInfo IOException", e);
                    result = 7;
                }
            }

        }, null, null, "date", -1, 0);
        // A cancel during traversal is recorded here as well as in the finally block of startTask.
        if (isCancelled()) {
            result = RESULT_CANCEL;
        }

    }

    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null);
        }
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

    private void deleteBackupFile() {
        File tmp = null;
        try {
            // Without an explicit path the writer locates the temp file by timestamp; with one,
            // the .tmp file beside that path is deleted directly.
            if (TextUtils.isEmpty(fileFullPath)) {
                writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
            } else {
                tmp = new File(fileFullPath + ".tmp");
                if (tmp.exists())
                    tmp.delete();
            }
            
        } catch (FileNotFoundException e) {
            LogUtil.w(e);
        }
    }

    protected void addOtherFinishParam(Bundle parms) {
        parms.putInt("countOfAdd", smsCount);
        parms.putLong("costTime", (System.currentTimeMillis() - startTime));
    }

    @Override
    public void cancel() {
        super.cancel();
        // Deletion runs on a new thread so cancel returns at once; the running traversal sees the
        // cancel through isCancelled.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
                } catch (FileNotFoundException e) {
                    android.util.Log.e(TAG, "cancel FileNotFoundException", e);
                }
            }
        }).start();
    }

    @Override
    protected void notifyStepProgress(float stepProgress) {
        // Counting fills 0–5 percent and backup 5–100; for example message 50 of 200 gives 0.25
        // and 95 * 0.25 + 5 = 28.75.
        switch (progressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0f);
            break;
        case STEP_QUERY_TOTALCOUNT: // 100
            notifyProgress(5f * stepProgress);
            break;
        case STEP_ONGOING_BACKUPING:
            notifyProgress(95 * stepProgress + 5);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100f);
            break;
        default:
            android.util.Log.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("countOfAdd", smsCount);
        return params;
    }

}
