/*
 * Backs up local call logs to the cloud. startTask skips the work when the local count is empty or
 * zero; otherwise the parent startTask runs, and onStartCalllogTask receives a checksum reply.
 * When that reply lists months to add or months that differ, doCalllogBackup reads the local
 * records for each month and keeps those whose number is in that month's phone list. It posts the
 * kept records to the backup endpoint and parses the reply. Progress moves through encrypt, gzip,
 * database and network steps, the first two being fixed pauses. The add count is exposed through
 * getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogBackupResponse;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

public class CalllogBackupTask extends CalllogTask {

    private static final String TAG = "CalllogBackupTask";    
    private static final long MOCK_SLEEP_800 = 800L;
    /**
     * Request building gives the first half of its progress to additions and the second half to
     * differences.
     */
    private static final float HALF_PROGRESS = 0.5f;
    
    public CalllogBackupTask(Context ctx){
        super(TaskID.BackupTaskID.CALLLOG, ctx);
    }
    
    @Override
    protected void startTask() throws UserCancelException, IOException {

        String count = calllogDao.getCalllogCount(mContext,null,null);
        // An empty or zero count sets the no-data result without contacting the server.
        if(TextUtils.isEmpty(count) || Integer.parseInt(count)==0){
            result = RESULT_TASK_OK_NO_DATA;
        }else{
            super.startTask();
        }
        // Runs on both branches, so a run with no data is also reported, with the sum of the add
        // and update counts.
        cost = System.currentTimeMillis() - start;
        String loginID = LSFUtil.getUserName(mContext);
        reaperRecord("LCPCalllog", "CALLLOG_BACKUP",loginID,result, cost, "0", countOfAdd+countOfUpdate);
    }

    @Override
    protected void onStartCalllogTask(CalllogChecksumResponse checksum) throws UserCancelException, IOException {
        // A null response means neither c_add nor diff had entries. A nonzero result becomes a
        // business error, and on success only the add count is taken.
        CalllogBackupResponse backupresponse = doCalllogBackup(checksum);
        if(backupresponse == null){//无备份数据
            result = RESULT_OK;
        }else if(backupresponse.getResult() != 0){
            result = RESULT_ERROR_BIZ;
        }else{
            this.countOfAdd = backupresponse.getAddNum();
        }
    }
    
    @Override
    public Bundle getParams() {
        Bundle param = super.getParams();
        param.putInt("countOfAdd", countOfAdd);
        // countOfUpdate is not assigned in this class; its value comes from the inherited field.
        param.putInt("countOfUpdate", countOfUpdate);
        return param;
    }

    private CalllogBackupResponse doCalllogBackup(final CalllogChecksumResponse checksumResponse)
            throws UserCancelException, IOException {

        CalllogBackupResponse response;
        // Only c_add and diff trigger an upload; s_add is not consulted here.
        if (checksumResponse.hasCAdd() || checksumResponse.hasDiff()) {
            // Each mock step sets its status, waits 800 ms, and then fills that step's progress.
            mockEncrpyt();
            notifyProgress(1.0f);
            String calllogBackupUrl = "callhistory/api/v2/backup?gzip=true";
            LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
             BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getCalllogServer(mContext),
                     calllogBackupUrl, lenovoId,
                     "sms.cloud.example");
            mockGzip();
            notifyProgress(1.0f);
            // The database step covers reading local calls and building the request; the network
            // step covers the post.
            setProgressStep(STATUS_CALLLOG_TASK_DB);
            CalllogBackupRequest requestBody = buildCalllogBackupRequest(checksumResponse);
            setProgressStep(STATUS_CALLLOG_TASK_NET);
            String json = postForText(uriRoller, requestBody.toBytes(), true);
            try {
                response = new CalllogBackupResponse(json);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        } else {
            response = null;
            result = RESULT_OK;
        }
        return response;

    }
    
    private void mockEncrpyt() {
        setProgressStep(STATUS_CALLLOG_TASK_ENCRPYT);
        try {
            // An interrupt ends the pause early and is only logged.
            Thread.sleep(MOCK_SLEEP_800);
        } catch (InterruptedException e) {
            Log.w(TAG,e);
        }
    }
    
    private void mockGzip() {
        setProgressStep(STATUS_CALLLOG_TASK_GZIP);
        try {
            Thread.sleep(MOCK_SLEEP_800);
        } catch (InterruptedException e) {
            Log.w(TAG,e);
        }
    }

    /**
     * Additions are built before differences, so a record that appears in both can be added to the
     * request twice.
     */
    private CalllogBackupRequest buildCalllogBackupRequest(final CalllogChecksumResponse checksumResponse) throws UserCancelException {
        String deviceId = LSFUtil.getDeviceId(mContext);
        
        final CalllogBackupRequest requestBody = new CalllogBackupRequest(deviceId);
        buildAddCalllog(requestBody, checksumResponse);
        notifyProgress(HALF_PROGRESS);
        buildDiffCalllog(requestBody, checksumResponse);
        notifyProgress(1.0f);
        return requestBody;
    }

    private void buildAddCalllog(final CalllogBackupRequest requestBody,
            final CalllogChecksumResponse checksumResponse) throws UserCancelException {
        // Cancellation is checked once here, and after that once per record through the DAO
        // visitor's return value.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        checksumResponse.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {
            // yyyyMM parses a month string to the first moment of that month in the default time
            // zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

            @Override
            public void onVisit(float progress, String month, final String... phoneList) {
                notifyProgress(HALF_PROGRESS*progress);
                // binarySearch below requires a sorted array; this sort reorders the phoneList
                // array in place.
                Arrays.sort(phoneList);
                try {
                    calllogDao.traverseCalllog(mContext, new CalllogDao.Visitor(){

                        @Override
                        public boolean onVisit(Calllog calllog, int cur, int total) {
                            // A null number is matched as the empty string, so it is added only if
                            // the month's list contains an empty phone.
                            String phone = calllog.number == null ? "" : calllog.number;
                            if (Arrays.binarySearch(phoneList, phone) >= 0) {
                                requestBody.addCalllog(calllog);
                            }
                            return !isCancelled();
                        }
                        
                    }, "date>=? and date<?" , computeStartAndEnd(month));
                } catch (Exception e) {
                    Log.w(TAG, e);
                    // Any failure, such as a month that cannot be parsed or a DAO error, ends the
                    // whole traversal with an unchecked exception.
                    throw new IllegalStateException("Failed to read calllogs of month " + month, e);
                }
            }

            // Returns the epoch milliseconds of the month's start and of the next month's start
            // for the half-open date query; adding one month to the last month of a year rolls
            // over into the next year.
            private String[] computeStartAndEnd(String month) throws ParseException {
                String[] startAndEnd = new String[2];
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(month));
                startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 1);
                startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
                return startAndEnd;
            }
        });
    }

    /**
     * Mirrors buildAddCalllog for the diff array, with progress placed in the upper half.
     */
    private void buildDiffCalllog(final CalllogBackupRequest requestBody,
            final CalllogChecksumResponse checksumResponse) throws UserCancelException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        checksumResponse.traverseContactDiff(new CalllogChecksumResponse.Visitor() {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

            @Override
            public void onVisit(float progress, String month, final String... phoneList) {
                // Example: a visitor progress of 0.5 is reported as 0.75 overall.
                notifyProgress(HALF_PROGRESS+HALF_PROGRESS*progress);
                Arrays.sort(phoneList);
                try {
                    calllogDao.traverseCalllog(mContext, new CalllogDao.Visitor(){

                        @Override
                        public boolean onVisit(Calllog calllog, int cur, int total) {
                            String phone = calllog.number == null ? "" : calllog.number;
                            if (Arrays.binarySearch(phoneList, phone) >= 0) {
                                requestBody.addCalllog(calllog);
                            }
                            return !isCancelled();
                        }
                        
                    }, "date>=? and date<?" , computeStartAndEnd(month));
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new IllegalStateException("Failed to read calllogs of month " + month, e);
                }
            }

            // Same half-open month range as in buildAddCalllog, computed with this visitor's own
            // formatter.
            private String[] computeStartAndEnd(String month) throws ParseException {
                String[] startAndEnd = new String[2];
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(month));
                startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 1);
                startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
                return startAndEnd;
            }
        });
    }
}
