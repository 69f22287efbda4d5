/*
 * Backs up whole SMS conversations in two steps: a checksum request against the server, then an
 * upload of what the server reports as missing or different. Conversations and excluded message
 * ids come from the constructor, else from the problem resolver, else every conversation on the
 * device. For each contact group and month the server names, SmsBackupContactVisitor builds a
 * thread_id and date filter and walks the matching messages. It adds them to one SmsBackupRequest
 * through batchUploadSms, and singleBackup sends whatever is left at the end. Progress over all
 * groups is the running message count divided by the total in the selected conversations.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SelectedConversationBackupTask extends SmsBackupTaskAdapter {

    private List<SmsConversation> conversationList;

    /**
     * Message ids to skip during upload; null means nothing is skipped.
     */
    private List<Integer> excludeIds;

    public SelectedConversationBackupTask(Context context, TaskID taskId) {
        super(taskId, context);
    }

    public SelectedConversationBackupTask(Context context) {
        this(context, TaskID.BackupTaskID.SMS);
    }

    public SelectedConversationBackupTask(Context context, List<SmsConversation> conversationList, List<Integer> excludeIds) {
        this(context, TaskID.BackupTaskID.SMS);
        this.conversationList = conversationList;
        this.excludeIds = excludeIds;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        resolveData();

        StepProgressListener checksumListener = initStepProgressListener();
        // 1:checksum 2:action
        ChecksumResponse smsChecksumResp = startChecksumTask(conversationList, checksumListener, false);
        startActionTask(smsChecksumResp);
        this.cost = System.currentTimeMillis() - start;

        String userName = getUserName(mContext);
        // Operate type "1" marks a conversation backup; the changed count is added plus updated
        // messages.
        reaperRecord("LCPSms", "SMS_BACKUP", userName, result, cost, "1", countOfUpdate + countOfAdd);

    }

    private StepProgressListener initStepProgressListener() {
        StepProgressListener checksumListener = new StepProgressListener() {

            @Override
            public boolean onStepProgress(int cur, int total, Bundle params) {
                notifyStepProgress((cur * 1f) / total);
                // Returning false tells the checksum builder to stop once the task is cancelled;
                // progress is cur divided by total.
                return !isCancelled();
            }
        };
        return checksumListener;
    }

    private void resolveData() {
        // Values set by the constructor win over the resolver, which is only asked when a field is
        // still null.
        if (conversationList == null) {
            Object param = getParamList(PROBLEM_GET_SMS_CONVERSATION);
            if (param instanceof List) {
                conversationList = (List<SmsConversation>) param;
            }
        }

        // Without a list from either source, every conversation the dao returns is backed up.
        if (conversationList == null) {
            conversationList = getAllConversation();
        }

        if (excludeIds == null) {
            Object param = getParamList(PROBLEM_GET_SMS_EXCLUDE_IDS);
            if (param instanceof List) {
                excludeIds = (List<Integer>) param;
            }
        }
    }

    private List<SmsConversation> getAllConversation() {
        return dao.queryConversation(-1, 0);
    }

    private void startActionTask(ChecksumResponse smsChecksumResp) throws BusinessException, IOException {
        // With nothing added or different on the server side, nothing is uploaded and the run
        // counts as success unless the checksum step already set an error.
        if (smsChecksumResp.hasCAdd() || smsChecksumResp.hasDiff()) { // 批量备份，增量备份
            mockProgress();//UI
            batchUploadSms(smsChecksumResp);
        } else if (result != RESULT_ERROR_BIZ) {
            result = RESULT_OK;
        }
    }


    private void batchUploadSms(ChecksumResponse smsChecksumResp) throws UserCancelException, IOException {
        SmsBackupRequest requestBody = getDefSmsBackupRequest();
        SmsBackupContactVisitor backupContactVisitor = initBackupVisitor(requestBody);

        // The same visitor handles the added contacts and then the different ones, so
        // lastQueryTotal keeps growing across both and progress does not restart.
        smsChecksumResp.traverseContactCAdd(backupContactVisitor);
        tryCanceled();

        smsChecksumResp.traverseContactDiff(backupContactVisitor);
        tryCanceled();

        // Sends the messages still held in requestBody after the batched uploads.
        singleBackup(requestBody);
        notifyProgress(1);
    }

    private SmsBackupContactVisitor initBackupVisitor(SmsBackupRequest requestBody) {
        SmsBackupContactVisitor backupContactVisitor = new SmsBackupContactVisitor();
        String conversWhere = SmsUtil.buildSmsConversWhere(conversationList);
        // The denominator for progress counts every message in the selected conversations, not
        // only those the server asked for.
        int allTotal = dao.getSmsSize(conversWhere, null);
        backupContactVisitor.setAllTotal(allTotal);
        backupContactVisitor.setRequestBody(requestBody);
        return backupContactVisitor;
    }

    /**
     * Receives contact groups by month from the checksum response and pushes the matching local
     * messages into the shared request.
     */
    public class SmsBackupContactVisitor implements ChecksumResponse.Visitor {
        private SmsBackupRequest requestBody;
        private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
        private int allTotal = 0;
        /**
         * Messages already counted in earlier groups, so the step progress goes up across groups.
         */
        private int lastQueryTotal = 0;
        private SmsVisitor visitor = new SmsVisitor() {
            @Override
            public boolean onVisit(Sms item, int cur, int total, int offset) throws IOException {
                boolean keepBlue = true;
                // Excluded messages are neither added nor reported in progress, so the visitor
                // goes on to the next item.
                boolean isExclude = excludeIds != null && excludeIds.contains(item.getId());
                if (!isExclude) { //未找到说明不是要排除的项
                    // For example, with 50 messages in earlier groups, cur 10, offset 0 and
                    // allTotal 200, progress is 60 / 200 = 0.3.
                    int realCur = cur + offset + lastQueryTotal;
                    notifyStepProgress((realCur * 1f) / allTotal);

                    String addrg = item.getAddress() == null ? "" : item.getAddress();
                    String phoneNum = SmsUtil.formatPhone(addrg);
                    // A message whose address formats to an empty number is skipped but still goes
                    // through batchUploadSms.
                    if (!TextUtils.isEmpty(phoneNum)) {
                        requestBody.addSms(item);
                    }
                    // The traversal goes on only while batchUploadSms returns true and the task is
                    // not cancelled.
                    keepBlue = batchUploadSms(requestBody);
                    if (!keepBlue || isCancelled()) {
                        keepBlue = false;
                    }
                }
                return keepBlue;
            }
        };

        public void setLastQueryTotal(int lastQueryTotal) {
            this.lastQueryTotal = lastQueryTotal;

        }

        @Override
        public void onVisit(float progress, String month, String... phoneList) {
            if (isCancelled()) {
                return;
            }
            //phoneList需要排序，否则get线上存在的手机号跟分组的号码可能匹配不上
            Arrays.sort(phoneList);
            String monthDateWhere = buildMonthDateWhere(month);
            String cWhere = buildSmsPhoneWhereByConvers(conversationList, phoneList);
            // monthDateWhere starts with " and", so it is appended straight after the thread_id
            // clause.
            String where = cWhere + monthDateWhere;

            int ontimeTotal = dao.getSmsSize(where, null);
            dao.traverseSms(visitor, where, null, null, -1, 0);
            // The group's count is added after its traversal, so visits inside it still see the
            // earlier total.
            this.lastQueryTotal += ontimeTotal;
        }

        /**
         * With threads 12 and 34 found, this gives " thread_id in ( '12','34' ) ", the trailing
         * comma removed. When no thread is found, the list is left empty.
         */
        private String buildSmsPhoneWhereByConvers(List<SmsConversation> smsConversation, String[] phoneList) {
            String s;
            if (smsConversation == null && phoneList == null) {//查找所有
                s = " 1=1 ";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(" thread_id in ( ");
                for (String phone : phoneList) {
                    findThreadId(smsConversation, sb, phone);
                }
                // 删除最后一个","
                if (",".equals(sb.substring(sb.length() - 1, sb.length()))) {
                    sb = sb.delete(sb.length() - 1, sb.length());
                }
                sb.append(" ) ");
                s = sb.toString();
            }
            return s;
        }

        private void findThreadId(List<SmsConversation> smsConversation, StringBuilder sb, String phone) {
            if (smsConversation == null) {
                getThreadIdByPhone(sb, phone);
            } else {
                getThreadIdByConversation(smsConversation, sb, phone);
            }
        }

        /**
         * Every conversation whose formatted address equals the phone adds its thread id, so one
         * number can yield several ids.
         */
        private void getThreadIdByConversation(List<SmsConversation> smsConversation, StringBuilder sb, String phone) {
            boolean isFindThreadId = false;
            for (int i = 0; i < smsConversation.size(); i++) {
                SmsConversation convers = smsConversation.get(i);
                String conversPhone = SmsUtil.formatPhone(convers.getAddress());
                if (phone.equals(conversPhone)) {
                    sb.append("'");
                    sb.append(convers.getThreadId());
                    sb.append("',");
                    isFindThreadId = true;
                }
            }
            // A phone with no matching selected conversation falls back to the dao's thread id for
            // that number.
            if (!isFindThreadId) {
                getThreadIdByPhone(sb, phone);
            }

        }

        private void getThreadIdByPhone(StringBuilder sb, String phone) {
            if (!TextUtils.isEmpty(phone)) {
                int threadId = dao.queryThreadIdByPhoneNumber(phone);
                sb.append("'");
                sb.append(threadId);
                sb.append("',");
            }
        }

        /**
         * Builds a half-open range from the start of the given "yyyyMM" month, in the default time
         * zone, to the start of the next month. If parsing fails, the range starts at the current
         * time.
         */
        private String buildMonthDateWhere(String month) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(df.parse(month));
            } catch (ParseException e) {
                Log.w("SmsTaskAdapter", e);
            }
            String beginTime = String.valueOf(cal.getTimeInMillis());
            cal.add(Calendar.MONTH, 1);
            String endTime = String.valueOf(cal.getTimeInMillis());
            return " and date>=" + beginTime + " and date<" + endTime;
        }

        public void setRequestBody(SmsBackupRequest requestBody) {
            this.requestBody = requestBody;
        }

        public void setAllTotal(int allTotal) {
            this.allTotal = allTotal;
        }
    }


}
