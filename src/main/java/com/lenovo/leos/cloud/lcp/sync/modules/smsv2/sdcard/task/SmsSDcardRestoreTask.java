/*
 * Restores SMS from a backup package into the device's SMS provider. startTask first maps the
 * SmsUtil.getSmsUid key of every local message to its id and locked flag, then reads each package
 * entry as JSON. For each message it queues an insert when the key is unknown or an update when
 * the locked flag differs, skipping drafts. Queued operations are applied in batches of 50 and at
 * the end of each entry, and the ids of inserted rows are fed back into the map so repeats are
 * skipped. When anything was inserted, a service is started to update conversations.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsSDcardRestoreTask extends SmsSDCardTask {

    private static final String TAG = "SmsSDcardRestoreTask";

    public static final int STEP_LOAD_UID2IDDATA = 100;

    public static final int STEP_ONGOING_RESTOREING = 101;

    public static final int MAX_OPS_IN_ONE_BATCH = 50;

    private long startTime;

    /**
     * Maps each message key to {local id, locked}; filled from the device before reading, then
     * extended after each batch insert.
     */
    protected Map<String, Integer[]> smsUid2Id;

    private int smsRestoreCount = 0;

    /**
     * Message count read from the current entry; used as the restore progress denominator.
     */
    private int localNumberTotal = 0;

    private int smsRestoreUpdateCount = 0;

    private PackageFileReader reader;

    public SmsSDcardRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.SMS, context);
    }

    /**
     * @param context
     * @param fileName
     *            备份的zip文件的完整路径
     */
    public SmsSDcardRestoreTask(Context context, String fileName) {
        super(TaskID.RestoreTaskID.SMS, context);
        reader = new PackageFileReader(fileName);
    }

    @Override
    public void startTask() throws BusinessException, IOException, UserCancelException {
        startTime = System.currentTimeMillis();
        try {
            setProgressStep(PROGRESS_STATUS_START);
            this.beforeTask();
            loadSmsUID2IdData();
            startSDcardRestoreSms();
            setProgressStep(Integer.MAX_VALUE);
        } finally {
            // There is no catch: errors propagate once this block has started the conversation
            // update if anything was inserted, freed the map and recorded inserts plus updates.
            if (smsRestoreCount != 0) {
                // 使用Service更新短信Conversation
                mContext.startService(new Intent(mContext, SmsUpdateConversations.class));
            }
            if (smsUid2Id != null) {
                smsUid2Id.clear();
            }

            cost = System.currentTimeMillis() - startTime;
            String userName = LSFUtil.getUserName(mContext);
            reaperRecord("LCPSms", "SDCARD_SMS_RESTORE", userName, result, cost, "1", smsRestoreUpdateCount + smsRestoreCount);
        }
    }

    private PackageFileReader getPackageReader() {
        // The reader is resolved lazily from the problem resolver when not given to the
        // constructor; with neither, an IllegalArgumentException is thrown.
        if (reader == null && problemResolver != null) {
            String filePath = (String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH, null);
            if (filePath != null) {
                reader = new PackageFileReader(filePath);
            }
        }
        if (reader == null) {
            throw new IllegalArgumentException("PackageFileReader is null, can't read restore files!");
        }
        return reader;
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

    private void startSDcardRestoreSms() throws IOException, UserCancelException {
        setProgressStep(STEP_ONGOING_RESTOREING);// 101
        PackageFileReader reader = getPackageReader();
        // Each entry's content is imported in turn; a cancel sets RESULT_CANCEL and is rethrown so
        // the reader stops.
        reader.read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String entryContent) throws IOException, UserCancelException {
                try {
                    importSMSFromJson(entryContent);
                } catch (UserCancelException e) {
                    Log.d(TAG, "User Cancelled", e);
                    result = RESULT_CANCEL;
                    throw e;
                }
            }
        });
    }

    private void importSMSFromJson(String json) throws UserCancelException, FileNotFoundException {
        SmsRestoreResponse response = new SmsRestoreResponse(json);
        localNumberTotal = response.getLocalNumber();
        // An entry reporting zero messages is treated as a missing file.
        if (localNumberTotal == 0) {
            throw new FileNotFoundException();
        }
        save(response);
    }

    /**
     * Pending operations shared by all entries; applied by isCommit and commit.
     */
    List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    /**
     * Messages processed across all entries, used for progress.
     */
    int progressCount = 0;

    private void save(SmsRestoreResponse response) throws UserCancelException {
        List<Sms> smsAllCloud = response.getAllSms();
        List<Sms> toCreateSmsList = new ArrayList<Sms>();
        for (Sms smsCloud : smsAllCloud) {
            // Checked per message so a cancel takes effect mid-entry; operations queued but not
            // yet applied are not committed.
            if (isCancelled()) {
                throw new UserCancelException();
            }
            Integer[] smsIdLocal = smsUid2Id.get(SmsUtil.getSmsUid(smsCloud));
            progressCount++;
            notifyStepProgress((float) progressCount / (float) localNumberTotal);
            // filter the draft sms
            if (smsCloud.getType() != SmsDaoV2.MESSAGE_TYPE_DRAFT) {
                // An unknown key or no local id means insert; a known message is updated only when
                // its locked value differs, after taking its local id.
                if (smsIdLocal == null || smsIdLocal[0] == null) {
                    smsDao.buildInsertSms2Opertions(ops, smsCloud);
                    toCreateSmsList.add(smsCloud);
                    smsRestoreCount++;
                } else if (smsIdLocal[1] != smsCloud.getLocked()) {
                    smsCloud.setId(smsIdLocal[0]);
                    smsDao.buildUpdateSms2Opertions(ops, smsCloud);
                    smsRestoreUpdateCount++;
                }
            }
            // Checked after every message, so a batch is applied once 50 or more operations are
            // pending.
            isCommit(toCreateSmsList);
        }
        // Whatever remains is applied at the end of each entry.
        commit(toCreateSmsList);
    }

    private void isCommit(List<Sms> toCreateSmsList) {
        if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
            commit(toCreateSmsList);
        }
    }

    private void commit(List<Sms> toCreateSmsList) {
        if (ops != null && ops.size() != 0) {
            try {
                // All pending inserts and updates go in one applyBatch to the SMS provider's
                // authority.
                ContentProviderResult[] results = mContext.getContentResolver().applyBatch(SmsDaoV2.SMS_URI.getAuthority(),
                        (ArrayList) ops);
                if (results != null && results.length > 0) {
                    int resultLen = results.length;
                    int createIndex = 0;

                    for (int i = 0; i < resultLen; i++) {
                        ContentProviderResult contentProviderResult = results[i];
                        // Only results with a uri are paired, in order, with toCreateSmsList;
                        // update results carry a count and no uri, so they are passed over.
                        if (contentProviderResult.uri == null || createIndex >= toCreateSmsList.size()) {
                            continue;
                        }
                        Sms sms = toCreateSmsList.get(createIndex++);
                        int idLocal = parseSmsIdFromContentProviderResult(contentProviderResult);
                        // Recording the new id lets a later message with the same key be treated
                        // as existing.
                        smsUid2Id.put(SmsUtil.getSmsUid(sms), new Integer[] {idLocal, sms.getLocked()});
                    }
                    toCreateSmsList.clear();
                }
            } catch (RemoteException e) {
                Log.e("ab", "SmsBatch->applyBatch" + e.getMessage());
                Log.w(TAG, e);
                result = RESULT_ERROR;
            } catch (OperationApplicationException e) {
                Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
                Log.w(TAG, e);
                result = RESULT_ERROR;
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, e);
                result = RESULT_ERROR;
            } catch (Exception e) {
                Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
                Log.w(TAG, e);
                result = RESULT_ERROR;
            } finally {
                // ops is cleared even when applyBatch fails, so a failed batch is dropped and
                // never retried; the failure is left in result.
                ops.clear();
                toCreateSmsList.clear();
            }
        }
    }

    private int parseSmsIdFromContentProviderResult(ContentProviderResult cpr) {
        // The new row id is the last uri segment; a uri ending in /123 gives 123.
        return Integer.parseInt(cpr.uri.getLastPathSegment());
    }

    protected void addOtherFinishParam(Bundle parms) {
        parms.putInt("countOfAdd", smsRestoreCount);
        parms.putInt("countOfupadte", smsRestoreUpdateCount);
        parms.putLong("costTime", (System.currentTimeMillis() - startTime));
    }

    private void loadSmsUID2IdData() {
        setProgressStep(STEP_LOAD_UID2IDDATA);// 100
        // Built fresh for each run from every local message in date order.
        smsUid2Id = new HashMap<String, Integer[]>();
        smsDao.traverseSms(new SmsVisitor() {
            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                notifyStepProgress((float) cur / (float) total);
                Integer[] temp = new Integer[2];
                temp[0] = sms.getId();
                temp[1] = sms.getLocked();
                smsUid2Id.put(SmsUtil.getSmsUid(sms), temp);
                return !isCancelled();
            }
        }, null, null, "date", -1, 0);
    }

    @Override
    protected void notifyStepProgress(float stepProgress) {
        // Loading fills 0–20 percent and restoring 20–100; for example message 30 of 120 gives
        // 0.25 and 80 * 0.25 + 20 = 40.
        switch (progressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0f);
            break;
        case STEP_LOAD_UID2IDDATA:
            notifyProgress(20 * stepProgress);
            break;
        case STEP_ONGOING_RESTOREING:
            notifyProgress(80 * stepProgress + 20);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100f);
            break;
        default:
            Log.e(TAG, "SmsSDcardRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("countOfAdd", smsRestoreCount);
        params.putInt("countOfUpdate", smsRestoreUpdateCount);
        return params;
    }
}
