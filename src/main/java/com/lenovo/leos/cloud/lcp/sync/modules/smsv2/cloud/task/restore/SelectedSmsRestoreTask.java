/*
 * Restores the SMS a user selected. resolveChooseResultData supplies a SmsChooseResult, and
 * doRestoreCache walks local messages in the chosen time range and keyword to record each
 * message's key and locked flag in cacheSmsKey2Locks. The task then either saves the explicit
 * message list or, when everything is selected, pages through the server's "near" SMS query in
 * pages of LIMIT. Either path updates progress and result, and the elapsed cost is then passed to
 * reaperRecord.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectedSmsRestoreTask extends SmsRestoreTaskAdapter {
    
    /**
     * Page size for the near query and the step between offsets.
     */
    private static final int LIMIT = 1000;

    public SelectedSmsRestoreTask(Context context, TaskID taskId) {
        super(taskId, context);
    }

    public SelectedSmsRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.SMS, context);
    }

    public SelectedSmsRestoreTask(Context context, SmsChooseResult chooser) {
        this(context, TaskID.RestoreTaskID.SMS);
        chooseResult = chooser;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        resolveChooseResultData();
        // The local key-to-lock cache is filled before either restore path runs.
        doRestoreCache();
        if(chooseResult.isSelectedAll()){
            doRestoreSelectedAllSms();
        }else {
            doRestoreBySmsList();
        }
        cost = System.currentTimeMillis() - start;
        String userName = getUserName(mContext);
        int orgSmsNumber = countOfAdd + countOfUpdate;
        reaperRecord("LCPSms", "SMS_RESTORE", userName, result, cost, "1", orgSmsNumber);
    }

    /**
     * A chooser passed to the constructor takes priority over the task parameter; if neither
     * exists, the task fails with IllegalArgumentException.
     */
    protected void resolveChooseResultData() {
        if (chooseResult == null) {
            Object param = getParamList("PROBLEM_GET_SMS_CHOOSE_RESULT");
            if (param instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult) param;
            }
        }

        if (chooseResult == null) {
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }

    private void doRestoreBySmsList() throws UserCancelException {
        List<Sms> smsList = chooseResult.getSmsList();
        // A null list restores nothing and leaves result unchanged.
        if(smsList != null){
            int total = smsList.size();
            saveSms2Db(smsList, null, total, 0);
        }
    }

    private void doRestoreSelectedAllSms() throws UserCancelException {
        int total = chooseResult.getAllSmsListSize();
        int offset = 0;
        // For example, total 2500 gives ceil(2.5) = 3 pages at offsets 0, 1000 and 2000, while
        // total 0 gives no pages and no requests.
        final int querySize = getQuerySize(total, LIMIT);
        for (int i = 0; i < querySize; i++) {
            SmsRestoreResponse response = getResponseByChooser(LIMIT, offset);
            // A null response covers both a non-zero server result and any exception. result
            // becomes RESULT_CANCEL if the task was cancelled, otherwise RESULT_ERROR, and the
            // loop stops with earlier pages already saved.
            if (response == null) {
                Log.e("SmsTaskAdapter", "near restore failed at offset " + offset);
                result = isCancelled() ? RESULT_CANCEL : RESULT_ERROR;
                break;
            }
            List<Sms> smsAllCloud = response.getAllSms();
            // Rebuilt on every page from the chooser's explicit list, which supplies the ids
            // passed as excludeIds.
            List<Integer> excludeIds = buildExcludeIds();
            saveSms2Db(smsAllCloud, excludeIds, total, offset);
            offset = offset + LIMIT;
            // Reported after page i as i divided by the page count, so 3 pages report 0, 0.33 and
            // 0.67.
            notifyProgress(i * 1.0f / querySize);
        }
    }

    private List<Integer> buildExcludeIds() {
        List<Sms> smsList = chooseResult.getSmsList();
        List<Integer> excludeIds = new ArrayList<Integer>();
        for (Sms sms : smsList) {
            excludeIds.add(sms.getId());
        }
        return excludeIds;
    }

    private SmsRestoreResponse getResponseByChooser(int limit, int offset) {
        String postReqJson = SmsUtil.buildNearSmsListReq(chooseResult.getStartTime(),
                chooseResult.getEndTime(), chooseResult.getKeyword(), limit, offset);
        SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest(postReqJson);
        return singleNearRestore(nearRequest);
    }

    /**
     * Any exception is logged and turned into null, as is a non-zero server result, so the caller
     * sees one failure signal.
     */
    protected SmsRestoreResponse singleNearRestore(SmsRestoreNearRequest nearRequest) {
        try {
            SmsRestoreResponse backupResponse;
            backupResponse = doNearSmsRestore(nearRequest);
            int result = backupResponse.getResult();
            if (0 != result) {
                return null;
            } else {
                return backupResponse;
            }
        } catch (Exception e) {
            Log.e("SmsTaskAdapter", "singleRestore error ", e);
            return null;
        }
    }

    private SmsRestoreResponse doNearSmsRestore(SmsRestoreNearRequest nearRequest) throws IOException {
        String restoreUrl = "pcs/v3/nearsmslist?gzip=true";
        URIRoller roller = SmsUtil.getSmsURIRoller(mContext, restoreUrl);
        String respStr = postForText(roller, nearRequest.toBytes(), true);
        return new SmsRestoreResponse(respStr);
    }

    private int getQuerySize(int total, int limit) {
        // The double division makes ceil round up a partial page, for example 1001 / 1000 gives 2.
        return (int) Math.ceil(total * 1.0 / limit);
    }

    private void doRestoreCache() {
        Long startTime = chooseResult.getStartTime();
        Long endTime = chooseResult.getEndTime();
        String keyword = chooseResult.getKeyword();
        String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
        String[] whereArgs = getWhereArgs();

        SmsVisitor visitor = new SmsVisitor() {
            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                // 得到短信的唯一标识uid
                String smsKey = SmsUtil.buildAdlerCrcKey(SmsUtil.getSmsUid(sms));
                // The key is built with buildAdlerCrcKey from the message uid and maps to that
                // message's locked flag; a later message with the same key overwrites the earlier
                // entry.
                cacheSmsKey2Locks.put(smsKey, sms.getLocked());
                // Returns false once the task is cancelled, to stop the traversal.
                return !isCancelled();
            }
        };
        dao.traverseSms(visitor, where, whereArgs, null, -1, 0);
    }
}
