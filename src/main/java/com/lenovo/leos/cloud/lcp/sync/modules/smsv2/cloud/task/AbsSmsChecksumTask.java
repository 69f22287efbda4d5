/*
 * Base for SMS cloud tasks that compare local conversations with the server through a checksum
 * request before acting on them. Subclasses put their work in startTaskWithSmoothProgress, which
 * startTask runs between smoothProgress start, wait and stop. startChecksumTask loads the shared
 * builder with the conversations, the restore flag and cacheSmsKey2Locks, builds the request,
 * posts it to "pcs/v3/checksum?gzip=true" and parses the reply. Parameters come from the problem
 * resolver under the PROBLEM_* keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsConverChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsSmsChecksumTask extends CloudTask {

    public static final int STEP_ONGOING = 100;

    public static final int ONGOING_CHECKSUM_PRE = STEP_ONGOING + 1;
    /**
     * The backup and restore variants share the same step numbers, 101 and 102.
     */
    public static final int ONGOING_CHECKSUM_RESTORE_PRE = STEP_ONGOING + 1;
    public static final int ONGOING_CHECKSUM_NET = STEP_ONGOING + 2;
    public static final int ONGOING_CHECKSUM_RESTORE_NET = STEP_ONGOING + 2;
    public static final int ONGOING_MOCK_ENCRPYT = STEP_ONGOING + 3;
    public static final int ONGOING_MOCK_GZIP = STEP_ONGOING + 4;

    public static final String PROBLEM_GET_SMS_EXCLUDE_IDS = "PROBLEM_GET_SMS_EXCLUDE_IDS";
    public static final String PROBLEM_GET_SMS_CHOOSE_RESULT = "PROBLEM_GET_SMS_CHOOSE_RESULT";
    public static final String PROBLEM_GET_SMS_CONVERSATION = "PROBLEM_GET_SMS_CONVERSATION";

    protected SmsChooseResult chooseResult;
    protected SmsDaoV2 dao;


    /**
     * Passed to the checksum builder on each startChecksumTask call, so the builder and subclasses
     * work on this same map.
     */
    protected Map<String, Integer> cacheSmsKey2Locks = new HashMap<String, Integer>();

    private SmsConverChecksumBuilder checksumBuilder;

    public AbsSmsChecksumTask(TaskID taskId, Context context) {
        super(taskId, context);
        // dao must be created first because the checksum builder is built on top of it.
        dao = new SmsDaoV2Impl(context);
        checksumBuilder = new SmsConverChecksumBuilder(mContext, dao);
    }

    /**
     * A non-zero server result marks the task RESULT_ERROR_BIZ, but the response is still returned
     * so the caller can decide what to do with it.
     */
    protected ChecksumResponse startChecksumTask(List<SmsConversation> smsConversation, StepProgressListener listener, boolean isRestore) throws UserCancelException, IOException {
        checksumBuilder.setSmsConversation(smsConversation);
        checksumBuilder.setRestore(isRestore);
        checksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);

        ChecksumResponse checksumResponse = getChecksumResponse(listener);

        if (checksumResponse.getResult() != 0) {
            result = RESULT_ERROR_BIZ;
        }

        // Checked after the network call, so a cancel that arrived during the post still ends the
        // task with UserCancelException.
        tryCanceled();

        return checksumResponse;
    }

    protected void tryCanceled() throws UserCancelException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private ChecksumResponse getChecksumResponse(StepProgressListener stepProgressListener) throws UserCancelException, IOException {
        setProgressStep(ONGOING_CHECKSUM_PRE);
        ChecksumRequest checksumRequest = checksumBuilder.buildChecksumRequest(stepProgressListener);

        // Checking here keeps a cancelled task from posting the request at all.
        tryCanceled();

        setProgressStep(ONGOING_CHECKSUM_NET);

        String requestUrl = "pcs/v3/checksum?gzip=true";
        URIRoller roller = SmsUtil.getSmsURIRoller(mContext, requestUrl);
        String respStr = postForText(roller, checksumRequest.toBytes(), true);
        return new ChecksumResponse(respStr);
    }

    /**
     * Returns null when no resolver is set or it has no value, so callers treat null as "not
     * supplied" and fall back to defaults.
     */
    protected Object getParamList(String problemKey) {
        return problemResolver != null ? problemResolver.resolve(problemKey, null) : null;
    }


    /**
     * Does the subclass's real work; it runs while smoothProgress is active, so progress reported
     * inside it is smoothed.
     */
    protected abstract void startTaskWithSmoothProgress() throws BusinessException, IOException;

    @Override
    protected void notifyStart() {
        super.notifyStart();
        // Step 100 with progress 1.0 becomes real progress 1 after the int cast in notifyProgress.
        setProgressStep(STEP_ONGOING);
        notifyProgress(1.0f);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // The finally block stops smoothProgress even when the work throws, but waitingForFinish
        // runs only on success.
        smoothProgress.start();
        try {
            startTaskWithSmoothProgress();
            smoothProgress.waitingForFinish();
        } finally {
            smoothProgress.stop();
        }
    }

    @Override
    protected void notifyProgress(float current) {
        // The float is truncated, so a value such as 0.7 becomes 0.
        smoothProgress.setRealProgress((int) current);
    }

    /**
     * Arguments for a like '%keyword%' ESCAPE '/' clause.
     */
    protected String[] getWhereArgs() {
        // Returns null when the keyword is empty. Otherwise '/', '%' and '_' are escaped with '/', e.g.
        // "a%b_c" gives {"%a/%b/_c%", "/"}. chooseResult must be set before this is called.
        String[] whereArgs = null;
        String keyword = chooseResult.getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            // '/' is escaped first, so the '/' added before '%' and '_' is not doubled again.
            if (keyword.indexOf("/") > -1) {
                keyword = keyword.replaceAll("/", "//");
            }
            if (keyword.indexOf("%") > -1) {
                keyword = keyword.replaceAll("%", "/%");
            }
            if (keyword.indexOf("_") > -1) {
                keyword = keyword.replaceAll("_", "/_");
            }
            whereArgs = new String[]{"%" + keyword + "%", "/"};
        }
        return whereArgs;
    }


}
