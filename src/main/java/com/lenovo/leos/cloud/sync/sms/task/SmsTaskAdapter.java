package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Shared base for SMS tasks. It holds the DAO, the conversations chosen by the user (with their
 * flags), the blacklist and the uid to {id, locked} map filled while the local messages are
 * compared with the server.
 */
public abstract class SmsTaskAdapter extends TaskAdapter {
    public static final String MODE_NAME = "SMS-";
    public static final String DFT_EXPORT_FORMAT = ".zip";

    public static final int STATUS_ONGOING_DIFF_DB = 1001;
    public static final int STATUS_ONGOING_DIFF_NET = 1002;

    protected SmsDaoImpl smsDao = new SmsDaoImpl();

    /** Flags parallel to smsConversation; null means every conversation. */
    protected List<Boolean> selectedList;
    protected List<SmsConversation> smsConversation;
    /** Numbers whose messages are left out of a backup. */
    protected List<String> blackList;

    /**
     * key: uid, value: {id, locked}
     */
    protected Map<String, Integer[]> smsUid2Id;

    public SmsTaskAdapter(Context context) {
        super(context);
    }

    /**
     * Sends the local checksum (messages per month and number) to the server and returns its
     * answer. A backup checks the chosen conversations, a restore the messages of the chosen
     * numbers. A nonzero server result sets result to -2 but still returns the response.
     */
    protected ChecksumResponse startCompareSms(boolean isBackup) throws STAuthorizationException,
            UserCancelException, IOException, JSONException {
        // Rebuilt on every compare so ids from an earlier run are not reused.
        smsUid2Id = new HashMap<String, Integer[]>();
        ChecksumResponse diffRes = doSmsCompare(isBackup);
        if (diffRes.getResult() != SmsProtocol.KEY_SUCCESS) {
            errorMsg = diffRes.getError();
            result = RESULT_BIZ_ERROR;
        }
        return diffRes;
    }

    private ChecksumResponse doSmsCompare(boolean isBackup) throws UserCancelException,
            STAuthorizationException, IOException, JSONException {
        setProgressStatus(STATUS_ONGOING_DIFF_DB);
        ChecksumRequest checksumRequest = buildChecksumRequest(isBackup);
        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, "pcs/v3/checksum?gzip=true");
        setProgressStatus(STATUS_ONGOING_DIFF_NET);
        InputStream is = postRequest(uriMaker, checksumRequest);
        try {
            // A cancelled run never parses the response.
            if (isCancelled()) {
                throw new UserCancelException();
            }
            return new ChecksumResponse(readTextFromGzipStream(is));
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Adds every message to the request once; a message with the same uid as one before it
     * (same number, second, body and type) is a duplicate and is deleted from the phone.
     */
    private ChecksumRequest buildChecksumRequest(final boolean isBackup) throws UserCancelException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        final ChecksumRequest requestBody = new ChecksumRequest(deviceId, pid);
        final List<Integer> duplicates = new ArrayList<Integer>();

        SmsDao.Visitor visitor = new SmsDao.Visitor() {
            @Override
            public boolean onVisit(Sms sms, int pos, int total) {
                notifySubProgress(1f * (pos + 1) / total);
                if (isBackup && SmsUtil.isBlackListContainsPhone(blackList, sms.address)) {
                    return !isCancelled();
                }
                String uid = sms.uid();
                if (smsUid2Id.containsKey(uid)) {
                    duplicates.add(sms.id);
                } else {
                    requestBody.addSms2Request(sms);
                    smsUid2Id.put(uid, new Integer[] { sms.id, sms.locked });
                }
                return !isCancelled();
            }
        };
        String order = "date DESC, body";
        if (isBackup) {
            smsDao.getSelectSms(context, visitor, null, null, order, selectedList, smsConversation);
        } else {
            smsDao.getSmsRestoreSelectSms(context, visitor, null, null, order, selectedList, smsConversation);
        }
        if (!duplicates.isEmpty()) {
            smsDao.commitDelSmsLastBatch(context, duplicates);
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }

        List<String> chosenPhones = chosenPhones();
        if (chosenPhones != null) {
            // Only the chosen numbers are compared.
            requestBody.addType("phone");
            for (String phone : chosenPhones) {
                requestBody.addPhoneList(phone);
            }
        } else {
            requestBody.addType("all");
        }
        return requestBody;
    }

    /**
     * The numbers of the chosen conversations, or null when no choice was made.
     */
    private List<String> chosenPhones() {
        if (selectedList == null || selectedList.isEmpty() || smsConversation == null) {
            return null;
        }
        List<String> chosen = new ArrayList<String>();
        for (int i = 0; i < smsConversation.size() && i < selectedList.size(); i++) {
            if (Boolean.TRUE.equals(selectedList.get(i))) {
                chosen.add(SmsUtil.formatPhone(smsConversation.get(i).getAddress()));
            }
        }
        return chosen;
    }

    /**
     * Completes the old stage at 1.0, switches, then starts the new one at 0. Stage 10000 is
     * completed at once.
     */
    protected void setProgressStatus(int status) {
        Log.d("SmsTaskAdapter.java", "change progress status : " + status);
        notifySubProgress(1.0f);
        progressStatus = status;
        notifySubProgress(0f);
        if (progressStatus == STATUS_END) {
            notifySubProgress(1.0f);
        }
    }

    protected void reaperRecord(String category, String action, String currentUser, int result, long cost,
            String operateType, int changeNum) {
        ReaperUtil.setParam(1, "userName", currentUser);
        ReaperUtil.setParam(2, "smsNum", changeNum + "");
        ReaperUtil.trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue());
    }

    protected abstract void notifySubProgress(float subProgress);
}
