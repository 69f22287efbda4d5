/*
 * Backs up SMS messages the user chose, with no checksum step. Steps are reported as mocked step
 * 100 and then the checksum network step, so listeners see the same sequence as checksum-based
 * tasks. In select-all mode it walks every message matching the chooser's time range and keyword
 * and skips the messages in the chooser's list. Otherwise it uploads exactly that list. Messages
 * are batched through batchUploadSms, the remainder goes through singleBackup, and the run is
 * recorded with operate type "0".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.List;

public class SelectedSmsBackupTask extends SmsBackupTaskAdapter {

    public SelectedSmsBackupTask(Context context, TaskID taskId) {
        super(taskId, context);
    }

    public SelectedSmsBackupTask(Context context) {
        this(context, TaskID.BackupTaskID.SMS);
    }

    public SelectedSmsBackupTask(Context context, SmsChooseResult chooser) {
        this(context, TaskID.BackupTaskID.SMS);
        // The chooser given here wins; resolveChooseResultData only asks the resolver when this is
        // null.
        this.chooseResult = chooser;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        mockProgressStep(STEP_ONGOING);
        mockProgressStep(ONGOING_CHECKSUM_NET);
        resolveChooseResultData();

        mockProgress();
        backupOtherMode();
        this.cost = System.currentTimeMillis() - start;
        String userName = getUserName(mContext);
        reaperRecord("LCPSms", "SMS_BACKUP", userName, result, cost, "0", countOfUpdate + countOfAdd);
    }

    protected void resolveChooseResultData() {
        if (chooseResult == null) {
            Object param = getParamList(PROBLEM_GET_SMS_CHOOSE_RESULT);
            if (param instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult) param;
            }
        }
        // Without a chooser there is no way to know what to back up, so the task stops with
        // IllegalArgumentException.
        if (chooseResult == null) {
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }

    private void backupOtherMode() throws IOException {
        SmsBackupRequest requestBody = getDefSmsBackupRequest();
        // In select-all mode the chooser's message list means exclusions; otherwise it is the
        // exact set to upload.
        if (chooseResult.isSelectedAll()) {
            doBackupSelectedAllSms(requestBody);
        } else {
            doBackupBySmsList(requestBody);
        }
        // Runs in both modes, even when no message was added.
        singleBackup(requestBody);
    }


    private void doBackupSelectedAllSms(final SmsBackupRequest requestBody) {
        String where = getSelectWhereByTimeOrKeyword();
        final String[] whereArgs = getWhereArgs();
        // The count uses the same filter and arguments as the traversal, so progress ends near 1
        // over the same set.
        final int allTotal = dao.getSmsSize(where, whereArgs);
        SmsVisitor visitor = new SmsVisitor() {
            // List.contains compares with Sms.equals, so exclusion depends on how Sms defines
            // equality.
            List<Sms> excludeIds = chooseResult.getSmsList();

            @Override
            public boolean onVisit(Sms item, int cur, int total, int offset) throws IOException {
                boolean keepBlue = false;
                int realCur = cur + offset;
                notifyStepProgress((realCur * 1f) / allTotal);

                //排除这些记录
                if (item != null && (excludeIds == null
                        || !excludeIds.contains(item))) {
                    requestBody.addSms(item);
                }
                // batchUploadSms runs for excluded items too; a false result or a cancel stops the
                // traversal.
                keepBlue = (batchUploadSms(requestBody)) && !isCancelled();
                return keepBlue;
            }
        };
        dao.traverseSms(visitor, where, whereArgs, null, -1, 0);
    }

    private String getSelectWhereByTimeOrKeyword() {
        Long startTime = chooseResult.getStartTime();
        Long endTime = chooseResult.getEndTime();
        String keyword = chooseResult.getKeyword();
        return SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
    }

    private void doBackupBySmsList(SmsBackupRequest requestBody) throws IOException {
        List<Sms> smsList = chooseResult.getSmsList();
        if (smsList != null) {
            int allTotal = smsList.size();
            for (int i = 0; i < allTotal; i++) {
                // Progress is reported before the item is added, so with 4 messages the last value
                // is 3 / 4 = 0.75.
                notifyStepProgress((i * 1f) / allTotal);
                requestBody.addSms(smsList.get(i));
                // A false result from batchUploadSms stops the loop, and the messages already held
                // still go through singleBackup.
                if (!batchUploadSms(requestBody)) {
                    break;
                }
            }
        }

    }


}
