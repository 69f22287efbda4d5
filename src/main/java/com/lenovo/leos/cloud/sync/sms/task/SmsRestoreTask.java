/*
 * Restores SMS from the cloud into the local message store in two phases. First a checksum
 * comparison decides which server records are missing locally or differ from local ones. Then
 * those records are fetched and written. start checks that the server is reachable, runs the
 * comparison and, only on RESULT_OK, the restore, and maps every failure to a result code in one
 * place. startRestoreSms sends each entry of the merged added and differing arrays as its own
 * request, and save inserts or updates rows through the uid-to-id map. countOfAdd and
 * countOfUpdate feed the usage record, the finish bundle and the decision to rebuild
 * conversations.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信恢复功能Task。
 */
public class SmsRestoreTask extends SmsTaskAdapter {

    /** 模拟加密数据 */
    public static final int STATUS_ONGOING_ENCRPYT = 1003;
    /** 模拟压缩数据 */
    public static final int STATUS_ONGOING_GZIP = 1004;
    /** 正在恢复数据 */
    public static final int STATUS_ONGOING_RESTORE_NET = 1005;
    /** 正在恢复数据 */
    public static final int STATUS_ONGOING_RESTORE_DB = 1006;
    
    /** 正在恢复数据过程中添加的数目 */
    private int countOfAdd = 0;
    /** 正在恢复数据过程中更新的数目 */
    private int countOfUpdate = 0;
    
    
    public SmsRestoreTask(Context context) {
        super(context);
    }

    /**
     * Stores the caller's selection flags and conversation list in inherited fields; no method in
     * this class reads them.
     */
    public SmsRestoreTask(Context context, List<Boolean> selected, List<SmsConversation> smsConversation) {
        this(context);
        this.selectedList = selected;
        this.smsConversation = smsConversation;
    }

   
    @Override
    public int start() {

        // The start time is taken before the reachability check, so the reported duration covers
        // the whole run, including a failed probe.
        long startTime = System.currentTimeMillis();
        
        Log.d("task_test", "SmsRestoreTask start");
        try {

          
            // An unreachable server becomes an IOException so it reaches the same handler as other
            // network failures: RESULT_NETWORK_ERROR, or RESULT_CANCEL if the task was cancelled
            // meanwhile.
            if(!Utility.isServerReachable(context, netCancelLister)){
                throw new IOException();
            }
           
            setProgressStatus(STATUS_START);
            // 计算差量同步
            ChecksumResponse preResponse = startCompareSms(false);
    
            // The restore phase runs only when the comparison step left result at RESULT_OK;
            // otherwise that result stays the final one.
            if (result == RESULT_OK) {
                // 请求和更新本地数据库
                startRestoreSms(preResponse);
            }
            
            

        } catch (STAuthorizationException e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION_AUTHORIZATION;
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this catch must precede the
            // IOException one to keep its own result code.
            result = RESULT_EXCEPTION_UNKNOWN_HOST;
        } catch (IOException e) {
            if (isCancelled()) {
                // 如果isCancelled返回true，则是用户手动取消
                result = RESULT_CANCEL;
            } else {
                // 网络连接失败
                result = RESULT_NETWORK_ERROR;
            }
        } catch (UserCancelException e) {
            result = RESULT_CANCEL;
        } catch (Exception e) {
            // Any other failure, such as a JSON parse error, is logged; a cancel that surfaced as
            // some other exception still counts as RESULT_CANCEL.
            LogUtil.e(e);
            if (isCancelled()) {
                result = RESULT_CANCEL;
            } else {
                result = RESULT_EXCEPTION;
            }
        } finally {
            
            String userIdentity = Utility.getUserName(context);
            // Reports the outcome, the elapsed time and the sum of added and updated rows; being
            // in finally, it runs on every exit path, including cancel and error.
            reaperRecord("PCMSms", "SMR", userIdentity, result, System.currentTimeMillis() - startTime, "2", countOfUpdate + countOfAdd);
            if (smsUid2Id != null) {
                // Empties the uid-to-id map once the run ends, whatever the outcome.
                smsUid2Id.clear();
            }
            
            Log.d("task_test", "SmsRestoreTask finish");
            // Conversations are rebuilt by the SmsUpdateConversations service only when at least
            // one message was inserted; updates alone do not start it.
            if(countOfAdd != 0){
                context.startService(new Intent(context, SmsUpdateConversations.class));
            }
            
            // Finish is signalled last, after the counts and the usage record are final.
            notifyFinish();
        }
        
        return result;
    }

    @Override
    protected void addOtherFinishParam(Bundle data) {
        // These are the counters reset in startRestoreSms and raised in save.
        data.putInt("countOfAdd", countOfAdd);
        data.putInt("countOfUpdate", countOfUpdate);
    }

    /**
     * With neither added nor differing entries, result is set to RESULT_OK and nothing is sent.
     */
    private void startRestoreSms(ChecksumResponse preResponse)
            throws JSONException, UserCancelException, STAuthorizationException, IOException {
        if (preResponse.hasSAdd() || preResponse.hasDiff()) {
            // 模拟加密和压缩
            mockEncrpyt();
            mockGzip();
            // 更新状态
            setProgressStatus(STATUS_ONGOING_RESTORE_NET);

            // Counters are reset here so only this restore's rows are counted.
            countOfAdd = 0;
            countOfUpdate = 0;
            // Builds one request holding every added and differing entry; it serves only as the
            // source of entries, each of which is sent separately below.
            SmsRestoreRequest allRequestBody = buildRestoreRequest(context, preResponse);
            JSONArray json = allRequestBody.getDataArray();

            // The device and product ids are read once and reused by every per-entry request.
            final String DID = PsDeviceInfo.getDeviceId(context);
            final String PID = Utility.getPID(context);
            
            setProgressStatus(STATUS_ONGOING_RESTORE_DB);
            // Each element of the merged array is posted alone and saved before the next is sent,
            // so sub-progress advances once per element.
            int jsonlength = json.length();
            for (int i = 0; i < jsonlength; i++) {
                JSONObject monthData = json.getJSONObject(i);
                SmsRestoreRequest requestBody = new SmsRestoreRequest(DID, PID);
                requestBody.getDataArray().put(monthData);
                SmsRestoreResponse response = doRestoreRequest(context, requestBody);
                
                // A null response means the request had no restore data; the method returns at
                // once, skipping the remaining elements and the STATUS_END update.
                if(response == null){	
                	return;
                }
                
                // A business error does not stop the loop: later elements are still requested, but
                // because result is no longer RESULT_OK none of their data is saved.
                if (response.getResult() != SmsProtocol.KEY_SUCCESS) {
                    errorMsg = response.getError();
                    result = RESULT_BIZ_ERROR;
                }
                
                if (result == RESULT_OK && response.getResult() == SmsProtocol.KEY_SUCCESS) {
                    save(response);
                }
                // For element i of n the rate is (i+1)/n; with 4 elements the second gives 0.5,
                // shown as 48 + 25 = 73.
                notifySubProgress((i + 1) * 1.0F / jsonlength);
            }
            
            setProgressStatus(STATUS_END); 
        } else {
            result = RESULT_OK;
        }
    }

    /**
     * Writes one response's messages. A uid with no map entry or no stored id is inserted, an
     * existing one is updated only when its locked flag differs, and type 3 rows are skipped. Once
     * cancelled it throws before the next message, so the batch apply at the end is not reached.
     */
    private void save(SmsRestoreResponse response) throws UserCancelException {
        List<Sms> smsList = response.getAllSms();
        for (Sms sms : smsList) {
            if (isCancelled()) {
                throw new UserCancelException();
            }

            Integer[] idInfo = smsUid2Id.get(sms.uid());
            if (sms.type != 3) { // 跳过type=3类型的短信
                if (idInfo == null || idInfo[0] == null) {
                    // The map is passed along with the message; countOfAdd counts the insert here,
                    // before the batch is applied.
                    smsDao.addSms(context, sms, smsUid2Id);
                    countOfAdd++;
                } else {
                    if (idInfo[1] != sms.locked) {
                        // Copying the stored row id onto the message makes the update target the
                        // existing row.
                        sms.id = idInfo[0];
                        smsDao.updateSms(context, sms);
                        countOfUpdate++;
                    }
                }
            }
        }
        
        // The inserts still queued from this response are sent before the next one.
        smsDao.applyBatch(context, smsUid2Id);
        
    }

    /**
     * Creates a request carrying this device's ids and fills it with the comparison's added and
     * differing arrays.
     */
    private SmsRestoreRequest buildRestoreRequest(Context context, ChecksumResponse preResponse) 
            throws JSONException, UserCancelException {
        final String DID = PsDeviceInfo.getDeviceId(context);
        final String PID = Utility.getPID(context);
        SmsRestoreRequest requestBody = new SmsRestoreRequest(DID, PID);
        
        buildSmsRestoreRequest(requestBody, preResponse);
        return requestBody;
    }
    
    
    private SmsRestoreResponse doRestoreRequest(Context context, SmsRestoreRequest requestBody)
            throws STAuthorizationException, IOException, UserCancelException {
        SmsRestoreResponse response = null;
        // The revert endpoint is asked for a gzip body, which readTextFromGzipStream unpacks.
        String path = "pcs/v3/revert?gzip=true";
        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, path);

        // With no restore data nothing is posted: result is set to RESULT_OK and null is returned,
        // which the caller treats as the end of the restore.
        if (!requestBody.hasRestoreData()) {
            result = RESULT_OK;
        } else {
            InputStream input = postRequest(uriMaker, requestBody);
            response = new SmsRestoreResponse(readTextFromGzipStream(input));
        }
        return response;
    }
    
    /** 模拟加密数据 此方法会阻塞 */
    private void mockEncrpyt() {
        try {
            // Shows the encrypt stage and holds it for 800 ms; progress for this stage is fixed at
            // 28.
            setProgressStatus(STATUS_ONGOING_ENCRPYT);
            Thread.sleep(800L);
            if (cancelled) {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
     
    /** 模拟压缩数据 此方法会阻塞 */
    private void mockGzip() {
        try {
            // Shows the gzip stage and holds it for 800 ms; progress for this stage is fixed at
            // 29.
            setProgressStatus(STATUS_ONGOING_GZIP);
            Thread.sleep(800L);
            if (cancelled) {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the added-on-server array first and the differing array second, checking for cancel
     * between them and reporting sub-progress 0.5, then 1.
     */
    private void buildSmsRestoreRequest(SmsRestoreRequest requestObj, ChecksumResponse preResponse)
            throws JSONException, UserCancelException {
        
        JSONArray preRequeset = preResponse.getSAdd();
        requestObj.addRestoreBody(preRequeset);
        
        if (isCancelled()) {
            throw new UserCancelException();
        }

        notifySubProgress(0.5F);

        addDiffToRestoreRequest(requestObj, preResponse);
        notifySubProgress(1F);

    }

    /**
     * Appends the comparison's differing entries after a cancel check.
     */
    private void addDiffToRestoreRequest(SmsRestoreRequest pre, ChecksumResponse preResponse)
            throws JSONException, UserCancelException {
        JSONArray preRequeset = preResponse.getDiff();
        if (isCancelled()) {
            throw new UserCancelException();
        }
        pre.addRestoreBody(preRequeset);
    }

    @Override
    protected void notifySubProgress(float progressRate) {
        // Maps the current stage and its 0..1 rate to an overall percentage: comparison spans
        // 0-27, the two fixed steps are 28 and 29, network restore 30-50, database restore 48-98,
        // and 100 appears only at STATUS_END.
        switch (progressStatus) {
            case STATUS_START:
                notifyProgress(0);
                break;
            case STATUS_ONGOING_DIFF_DB:
                notifyProgress((int) (progressRate * 20));
                break;
            case STATUS_ONGOING_DIFF_NET:
                notifyProgress(20 + (int) (progressRate * 7));
                break;
            case STATUS_ONGOING_ENCRPYT:
                notifyProgress(28);
                break;
            case STATUS_ONGOING_GZIP:
                notifyProgress(29);
                break;
            case STATUS_ONGOING_RESTORE_NET:
                notifyProgress(30 + (int) (progressRate * 20));
                break;
            case STATUS_ONGOING_RESTORE_DB:
                notifyProgress(48 + (int) (progressRate * 50));
                break;
            case STATUS_END:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }
    
    @Override
    public String getStatusDiscription(int progressStatus) {

        Resources r = context.getResources();
        String text = "";

        // Stages without a case, including STATUS_START and STATUS_END, get an empty description.
        switch (progressStatus) {

            case STATUS_ONGOING_DIFF_DB:
            case STATUS_ONGOING_DIFF_NET:
                text = r.getString(R.string.progress_sms_restore_check);
                break;
            case STATUS_ONGOING_ENCRPYT:
                // 这是一个假的状态
                text = r.getString(R.string.progress_sms_restore_encrpty);
                break;
            case STATUS_ONGOING_GZIP:
                // 这是一个假的状态
                text = r.getString(R.string.progress_sms_restore_gzip);
                break;
            case STATUS_ONGOING_RESTORE_NET:
            case STATUS_ONGOING_RESTORE_DB:
                text = r.getString(R.string.progress_sms_restore_doing);
                break;
            default:
                break;
        }

        return text;
    }
    
    
    
}
