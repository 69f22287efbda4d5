/*
 * Abstract base for SMS backup tasks. It maps named progress steps onto a 0–100 progress scale,
 * fakes short encrypt and gzip steps with sleeps, and uploads batches of messages to the
 * "pcs/v3/backup" endpoint. setProgressStep is the single way to change curProgressStep: it closes
 * the old step at 1.0 and opens the new one at 0, and notifyStepProgress turns the pair into an
 * overall value. Successful uploads add the server's add and update numbers to countOfAdd and
 * countOfUpdate, which getParams exposes and subclasses pass to reaperRecord with the elapsed
 * cost.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;

public abstract class SmsBackupTaskAdapter extends 
        AbsSmsChecksumTask {

    /**
     * Batch threshold for batchUploadSms: a request is sent only once it holds at least this many
     * messages.
     */
    public static final int MAX_UPLOAD_SMS_SIZE = 1000;

    protected static final String TAG = "SmsTaskAdapter";
    private static final int MOCK_SLEEP_TIME = 800;

    /**
     * Offset added to every value notifyStepProgress reports for the numbered steps; it starts at
     * 0.
     */
    protected int virtualTaskProgressNumber = 0;
    
    /**
     * Running totals of the server's add and update numbers, summed only over successful
     * singleBackup calls and published by getParams.
     */
    protected int countOfAdd;
    protected int countOfUpdate;

    /**
     * Start timestamp and elapsed time in milliseconds; no method in this class sets them, and
     * cost is what reaperRecord receives.
     */
    protected long start;
    protected long cost;
    
    public static final int SMS_TYPE_NO_OPERATE = 0;
    public static final int SMS_TYPE_NO_CHECKSUM = 1;
    public static final int SMS_TYPE_CHECKSUM = 2;
    /**
     * Step codes for the upload and post-upload phases, given the 44–99 and 95–99 progress bands
     * in notifyStepProgress.
     */
    public static final int ONGOING_BACKUP_NET = 105;
    public static final int ONGOING_BACKUP_AFT = 106;
    protected int backupType;
    
    public SmsBackupTaskAdapter(TaskID taskId, Context context) {
        super(taskId, context);
    }

    @Override
    protected void setProgressStep(int progressStep) {
        Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
        // A lower step than the current one is only logged; the step still changes, so progress
        // can go backwards.
        if (progressStep < curProgressStep) {
            Log.w("SmsTaskAdapter.java", "The current progressStep( " + progressStep
                    + ") should bigger than this.progerssStep( " + curProgressStep + ")");
        }

        // 告诉上次任务执行完毕
        notifyStepProgress(1.0f);

        curProgressStep = progressStep;

        // 告诉本次任务开始执行
        notifyStepProgress(0);

    }

    /**
     * Moves to the step, then waits 800 ms before the cancel check. If the sleep is interrupted,
     * the interrupt flag is restored and the cancel check still runs.
     */
    protected void mockProgressStep(int progressType) throws UserCancelException {
        try {
            setProgressStep(progressType);

            Thread.sleep(MOCK_SLEEP_TIME);
            if(isCancelled()){
                throw new UserCancelException();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, e.getMessage());
            Thread.currentThread().interrupt();
            if(isCancelled()){
                throw new UserCancelException();
            }
        }
    }

    /**
     * The device id comes from PsDeviceInfo and pid is fixed at "-1"; getDefSmsRestoreRequest
     * builds its request the same way.
     */
    protected SmsBackupRequest getDefSmsBackupRequest() {
        String deviceId = PsDeviceInfo.getDeviceId(mContext);
        String pid = "-1";
        return new SmsBackupRequest(deviceId, pid);
    }
    
    protected SmsRestoreRequest getDefSmsRestoreRequest() {
        String deviceId = PsDeviceInfo.getDeviceId(mContext);
        String pid = "-1";
        return new SmsRestoreRequest(deviceId, pid);
    }
    
    /**
     * wait a moment
     * @throws UserCancelException 
     */
    protected void mockProgress() throws UserCancelException {
        // Runs encrypt, then gzip, each with an 800 ms pause, so about 1.6 s pass before the task
        // enters ONGOING_BACKUP_NET; a cancel during either pause or between them throws
        // UserCancelException before the network step.
        mockProgressStep(ONGOING_MOCK_ENCRPYT);
        if(isCancelled()){
            throw new UserCancelException();
        }
        mockProgressStep(ONGOING_MOCK_GZIP);
        
        setProgressStep(ONGOING_BACKUP_NET);
    }
    
    /***
     * 这个方法内部进行百分比计算，外部不要进行百分比计算
     */
    protected void notifyStepProgress(float stepProgress) {
        // Each step owns a band, and stepProgress (0..1) is scaled into it. With
        // virtualTaskProgressNumber 0, ONGOING_BACKUP_NET at 0.5 gives 44 + (int)27.5 = 71, and
        // ONGOING_CHECKSUM_PRE at 0.25 gives 1 + 10 = 11. Integer.MAX_VALUE reports 100, and any
        // step not listed reports nothing.
        switch (curProgressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0.0f);
            break;
        case STEP_ONGOING:
            notifyProgress(1.0f);
            break;
        case ONGOING_CHECKSUM_PRE:
            notifyProgress(virtualTaskProgressNumber + 1 + (int) (stepProgress * 40));
            break;
        case ONGOING_CHECKSUM_NET:
            notifyProgress(virtualTaskProgressNumber + 41 + (int) (stepProgress * 1));
            break;
        case ONGOING_MOCK_ENCRPYT:
            notifyProgress(virtualTaskProgressNumber + 42 + (int) (stepProgress * 1));
            break;
        case ONGOING_MOCK_GZIP:
            notifyProgress(virtualTaskProgressNumber + 43 + (int) (stepProgress * 1));
            break;
        case ONGOING_BACKUP_NET:
            notifyProgress(virtualTaskProgressNumber + 44 + (int) (stepProgress * 55));
            break;
        case ONGOING_BACKUP_AFT:
            notifyProgress(virtualTaskProgressNumber + 95 + (int) (stepProgress * 4));
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100.0f);
            break;
        default:
            break;
        }
    }
    
    @Override
    public Bundle getParams() {
        // Adds the two counters to the bundle the parent builds.
        Bundle params = super.getParams();
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
        return params;
    }

    /**
     * 单次备份短信
     * @param requestBody 短信请求体
     * @return 备份是否成功
     * @throws IOException 
     */
    protected boolean singleBackup(SmsBackupRequest requestBody) throws IOException {
        // The finally block runs removeDate on every exit: the early return, success, server
        // error, or an IOException from the post. The request therefore comes back empty and can
        // take the next batch.
        try {
            // 判断requestBody里面有没有吧数据，如果没有则返回true
            if(requestBody.getDataArray().length() == 0){
                Log.d("SmsTaskAdapter", "requestBody里面没有data数据，直接返回true");
                return true;
            }
            SmsBackupResponse backupResponse = doSmsBackup(requestBody);
            Log.d("SmsTaskAdapter",
                    "想要上传：" + requestBody.getDataArray().length() + "个,实际备份了："
                            + backupResponse.getAddNum() + "个，" + requestBody);
            int result = backupResponse.getResult();
            // Counts grow only when the server result is 0. A non-zero result sets the task result
            // to -2, returns false and counts nothing.
            if (0 == result) {
                countOfAdd += backupResponse.getAddNum();
                countOfUpdate += backupResponse.getUpdateNum();
                return true;
            } else {
                this.result = RESULT_ERROR_BIZ;
                return false;
            }
        } finally {
            requestBody.removeDate();
        }
    }

    /**
     * The request bytes are posted to the URL the SmsUtil roller resolves, and the response text
     * is parsed into SmsBackupResponse.
     */
    private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody) throws IOException {
        String bckupUrl = "pcs/v3/backup?gzip=true";
        URIRoller roller = SmsUtil.getSmsURIRoller(mContext, bckupUrl);
        String respStr = postForText(roller, requestBody.toBytes(), true);
        return new SmsBackupResponse(respStr);
    }

    protected boolean batchUploadSms(SmsBackupRequest requestBody) throws IOException {
        // 未达到MAX_UPLOAD_SMS_SIZE时暂不上传
        if (requestBody.getDataArray().length() < MAX_UPLOAD_SMS_SIZE) {
            return true;
        }

        return singleBackup(requestBody);
    }

    @Override
    protected void reaperRecord(String category, String action, String userName, int result,
            long cost, String operateType, int changeNum) {
        // The parameters go to the tracking service under fixed indexes. isAuto is always "0",
        // operateType is not sent, and the long cost is narrowed to an int.
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(2, "smsNum", "" + changeNum);
        // 备份方式，手动备份为0，自动备份为1
        params.put(3, "isAuto", "0");// 默认为手动
        params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result),
        		Long.valueOf(cost).intValue(), params);
    }
    
}
