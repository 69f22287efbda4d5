/*
 * Restores chosen SMS conversations from the cloud. resolveData takes the conversation list and
 * excluded ids from the constructor, then from task parameters, and for the conversations finally
 * from a server query. A checksum comparison over those conversations yields month groups in two
 * sets, sAdd and diff. Each month group is downloaded and saved, all of sAdd first and then diff,
 * and the task ends by recording the elapsed time and restored count with reaperRecord.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedConversationRestoreTask extends  SmsRestoreTaskAdapter{
    

    
    /**
     * Both lists stay null when the shorter constructors are used, until resolveData fills them;
     * excludeIds can remain null.
     */
    private List<SmsConversation> conversationList;
    
    private List<Integer> excludeIds;
    
    public SelectedConversationRestoreTask(Context context, TaskID taskId) {
        super(taskId, context);
    }
    
    public SelectedConversationRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.SMS, context);
    }

    public SelectedConversationRestoreTask(Context context, List<SmsConversation> conversationList,List<Integer> excludeIds) {
        this(context,TaskID.RestoreTaskID.SMS);
        this.conversationList = conversationList;
        this.excludeIds = excludeIds;
    }
    
    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        resolveData();
        // Maps checksum progress into the current step band. For example, cur 10 of total 40 gives
        // 0.25. Returning false once the task is cancelled tells the checksum step to stop.
        StepProgressListener checksumListener = new StepProgressListener(){

            @Override
            public boolean onStepProgress(int cur, int total, Bundle bundle) {
                notifyStepProgress(cur*1.0f/total);
                return !isCancelled();
            }
        };
        ChecksumResponse smsChecksumResp = startChecksumTask(conversationList,checksumListener,true);
        bactchRestoreSmsByChecksum(smsChecksumResp);
        cost = System.currentTimeMillis() - start;
        String userName = getUserName(mContext);
        int orgSmsNumber = countOfAdd + countOfUpdate;
        reaperRecord("LCPSms", "SMS_RESTORE", userName, result, cost, "1", orgSmsNumber);
    }


    private void resolveData() throws IOException {
        if(conversationList == null){
            // A task parameter is used only when it is a List, and its elements are not checked
            // before the unchecked cast.
            Object param = getParamList("PROBLEM_GET_SMS_CONVERSATION");
            if(param instanceof List){
                conversationList = (List<SmsConversation>) param;
            }
        }
        
        if(conversationList == null){
            SmsRestoreManageImpl manage = new SmsRestoreManageImpl(mContext, getHttpMachine());
            // Last fallback: the conversation list is queried from the server through
            // SmsRestoreManageImpl.
            conversationList = manage.queryConversation(-1, 0);
        }
        if(excludeIds == null){
            Object param = getParamList("PROBLEM_GET_SMS_EXCLUDE_IDS");
            if(param instanceof List){
                excludeIds = (List<Integer>) param;
            }
        }
    }
    
    private void bactchRestoreSmsByChecksum(ChecksumResponse smsChecksumResp)
            throws UserCancelException, IOException {
        // With nothing in sAdd or diff, the task counts as successful (result 0) with no download,
        // unless the checksum step already set an error.
        if (smsChecksumResp.hasSAdd() || smsChecksumResp.hasDiff()) {
            // 锁定进度
            mockProgress();
            // mockProgress runs first and may throw UserCancelException before any download.
            batchRestoreSms(smsChecksumResp);
        } else if (result != RESULT_ERROR_BIZ) {
            result = RESULT_OK;
        }
    }

    private void batchRestoreSms(ChecksumResponse smsChecksumResp) throws UserCancelException, IOException{
        SmsRestoreRequest requestBody = getDefSmsRestoreRequest();
        setProgressStep(ONGOING_RESOTRE_SADD_NET);
        JSONArray sAddJson = smsChecksumResp.getSAdd();
        oneMonthRestoreSms2Db(requestBody, sAddJson);
        // diff months are restored only when result still equals RESULT_OK after the sAdd months.
        // Only that path advances to ONGOING_RESOTRE_AFT and reports completion.
        if (RESULT_OK == result) {
            setProgressStep(ONGOING_RESOTRE_DIFF_NET);
            JSONArray diffJson = smsChecksumResp.getDiff();
            oneMonthRestoreSms2Db(requestBody, diffJson);
            setProgressStep(ONGOING_RESOTRE_AFT);
            notifyProgress(1.0f);
        }
    }
    
    private void oneMonthRestoreSms2Db(SmsRestoreRequest requestBody, JSONArray jsonArray) throws UserCancelException, IOException{
        // A null or empty month set is skipped without changing progress.
        if(jsonArray == null || jsonArray.length() == 0){
            return;
        }
        int total = jsonArray.length();
        // Handles one month at a time with the same request body. Cancellation is checked before
        // each month, and removeDate clears the month's data after its messages are saved.
        for (int i = 0; i < total; i++) {
            if(isCancelled()){
                throw new UserCancelException();
            }
            JSONObject oneMonth = jsonArray.optJSONObject(i);
            requestBody.addRestoreBodyByMonth(oneMonth);
            // downloadSms throws HttpStatusXXXException with -2 on any non-zero server result,
            // which aborts the remaining months.
            SmsRestoreResponse response = downloadSms(requestBody);
            List<Sms> smsAllCloud = response.getAllSms();
            saveSms2Db(smsAllCloud,excludeIds,0,0);
            requestBody.removeDate();
            // Reports after month i using its zero-based index, so the first of 4 months reports 0
            // of 4.
            notifySubProgress(i, total);
        }
    }
    
    private SmsRestoreResponse downloadSms(SmsRestoreRequest requestBody) throws IOException ,UserCancelException{
        SmsRestoreResponse backupResponse = singleRestore(requestBody);
        int result = backupResponse.getResult();
        if(result != 0){
            throw new HttpStatusXXXException("服务器返回：" + backupResponse,-2);
        }
        return backupResponse;
    }
    

}
