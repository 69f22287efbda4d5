/*
 * Builds the checksum request for SMS backup or restore. It traverses local messages matching the
 * chosen conversations, newest first, and adds each distinct message to the request while
 * collecting its formatted phone. Repeated messages are gathered during the pass and deleted
 * afterwards on a background thread. Once traversal ends, the request gets its type and phone
 * list, which differ between backup and restore. Configure it with setSmsConversation and
 * setRestore before calling buildChecksumRequest.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 短信会话 checksum 请求参数builder
 */
public class SmsConverChecksumBuilder implements ChecksumBuilder {
    private SmsDaoV2 smsDao;
    private Context context;
    /** 会话列表 **/
    private List<SmsConversation> smsConversation;
    /** 是否是恢复 **/
    private boolean isRestore;
    
    /**
     * Filled during a build: maps the key built from each kept message's uid to that message's
     * locked value. Entries from earlier builds stay in the map.
     */
    private Map<String, Integer> cacheSmsKey2Locks;

    public SmsConverChecksumBuilder(Context context, SmsDaoV2 dao) {
        this.context = context;
        this.smsDao = dao;
        cacheSmsKey2Locks = new HashMap<String, Integer>();
    }

    public void setSmsConversation(List<SmsConversation> smsConversation) {
        this.smsConversation = smsConversation;
    }

    public void setRestore(boolean isRestore) {
        this.isRestore = isRestore;
    }

    /**
     * Order matters: the request must exist before traversal fills it. The phone list is only
     * added once traversal has finished.
     */
    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) {
        ChecksumRequest checksum = newChecksumRequest();
        batchQuerySms2Request(checksum, stepProgressListener);
        return checksum;
    }

    private ChecksumRequest newChecksumRequest() {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = "-1";
        return new ChecksumRequest(deviceId, pid);
    }

    /**
     * 全量获取短信数据
     */
    private void batchQuerySms2Request(final ChecksumRequest checksum, final StepProgressListener stepProgressListener) {
        String where = buildWhereByBackupOrRestore();

        // Counted with the same where clause as the traversal and used as the denominator for
        // progress.
        final int allTotal = smsDao.getSmsSize(where, null);

        final List<Integer> delSmsList = new ArrayList<Integer>();

        final Set<String> phoneList = new HashSet<String>();
        SmsVisitor visitor = new SmsVisitor() {
            // Holds the uid of the previous kept message; the sort order below puts identical
            // messages next to each other.
            String lastSmsUid = "";

            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                boolean keepGoing = true;
                String curSmsUid = SmsUtil.getSmsUid(sms);

                // A message whose uid equals the previous one is queued for deletion and is
                // neither added to the request nor reported as progress.
                if (curSmsUid.equals(lastSmsUid)) {
                    // 重复的短信
                    delSmsList.add(sms.getId());
                } else {
                    checksum.addSms2Request(sms);
                    lastSmsUid = curSmsUid;
                    phoneList.add(SmsUtil.formatPhone(sms.getAddress()));
                    putCacheSmsKey(sms, curSmsUid);
                    // The listener's answer becomes the visitor's return value and is handed back
                    // to the traversal.
                    keepGoing = stepProgressListener.onStepProgress(cur + offset, allTotal, null);
                }
                return keepGoing;
            }

            private void putCacheSmsKey(Sms sms, String curSmsUid) {
                String smsKey = SmsUtil.buildAdlerCrcKey(curSmsUid);
                cacheSmsKey2Locks.put(smsKey, sms.getLocked());
            }
        };

        // Sorting by date and then body is what makes duplicates adjacent, so the single-uid
        // comparison above can find them.
        smsDao.traverseSms(visitor, where, null, " date DESC,body ", -1, 0);
        if (!delSmsList.isEmpty()) {
            // Deletion runs on its own thread; this method returns without waiting for it.
            deleteSmsList2Asyn(delSmsList);
        }
        buildPhonelist(checksum, phoneList);
    }

    private void deleteSmsList2Asyn(final List<Integer> delSmsList) {
        if (delSmsList == null || delSmsList.isEmpty()) {
            return;
        }
        Thread delThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int deleteCount = smsDao.asycDeleteSms(delSmsList);
                Log.d("SmsDaoImpl", "应该删除：" + delSmsList.size() + ",-----实际删除重复短信个数：" + deleteCount);
            }
        });
        delThread.start();
    }

    /**
     * 根据不同操作返回不同的条件
     */
    private String buildWhereByBackupOrRestore() {
        String conversWhere;
        if (isRestore) {
            conversWhere = SmsUtil.buildSmsAddressWhere(smsConversation);
        } else {
            conversWhere = SmsUtil.buildSmsConversWhere(smsConversation);
        }
        return conversWhere;
    }

    private void buildPhonelist(ChecksumRequest requestBody, Set<String> phoneList) {
        if (isRestore) {
            buildRestorePhoneList(requestBody);
        } else {
            buildBackupPhoneList(requestBody, phoneList);
        }
    }

    /**
     * An empty set, meaning no message was kept, is sent as type "all" rather than as an empty
     * phone list.
     */
    private void buildBackupPhoneList(ChecksumRequest requestBody, Set<String> phoneList) {
        if (phoneList.size() == 0) {
            requestBody.addType("all");
        } else {
            requestBody.addType("phone");
            for (String phoneNum : phoneList) {
                requestBody.addPhoneList(phoneNum);
            }
        }
    }

    private void buildRestorePhoneList(ChecksumRequest requestBody) {
        // Restore uses the configured conversations, not the traversed phones, and sends their
        // addresses unformatted.
        if (smsConversation == null) {
            // 全量数据
            requestBody.addType("all");
        } else {
            requestBody.addType("phone");
            for (int i = 0; i < smsConversation.size(); i++) {
                SmsConversation conversation = smsConversation.get(i);
                requestBody.addPhoneList(conversation.getAddress());
            }
        }
    }

    /**
     * Returns the live map, so later builds keep adding to what the caller holds.
     */
    public Map<String, Integer> getCacheSmsKey2Locks() {
        return cacheSmsKey2Locks;
    }

    public void setCacheSmsKey2Locks(Map<String, Integer> cacheSmsKey2Locks) {
        this.cacheSmsKey2Locks = cacheSmsKey2Locks;
    }

}
