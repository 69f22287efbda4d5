/*
 * Restores call log entries from the cloud once the base class has compared local checksums with
 * the server. The server's added and differing sections are sent to the revert endpoint. Each
 * returned entry is inserted when its uid is absent from uid2id, or updated in place when present.
 * The add and update totals then feed both getParams and the tracking record. uid2id arrives
 * already filled by the base class's checksum traversal, so this class depends on that step having
 * run first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class CalllogRestoreTask extends CalllogTask {

	public CalllogRestoreTask(Context context){
		super(TaskID.RestoreTaskID.CALLLOG, context);
	}
	
	@Override
	protected void onStartCalllogTask(CalllogChecksumResponse checksum) throws UserCancelException, IOException {
		// A null response means there was nothing to restore, so no save happens and no tracking
		// event is recorded.
		CalllogRestoreResponse restoreResponse = doRestoreRequest(checksum);
		if(restoreResponse != null){
			// A non-zero server result marks a business error, and the check below then skips
			// saving.
			if (restoreResponse.getResult() != 0) {
				this.result = RESULT_ERROR_BIZ;
			}
			if (this.result == RESULT_OK) {
				if (restoreResponse.getResult() == 0) {
					setProgressStep(STATUS_CALLLOG_TASK_NET);
					save(restoreResponse);
				}
			}
			// start was set in the base startTask, so cost spans comparison, request and save.
			cost = System.currentTimeMillis() - start;
			String userName = LSFUtil.getUserName(mContext);
			reaperRecord("LCPCalllog", "CALLLOG_RESTORE", userName, result, cost, "1", countOfAdd+countOfUpdate);
		}
	}
	
	private void save(CalllogRestoreResponse restoreResponse) throws UserCancelException {
		List<Calllog> calllogAllLocal = restoreResponse.getAllCalllog();
		int cur = 0;
		// Progress for entry i is (i+1)/total; with 4 entries the first reports 0.25, which the
		// NET step maps to 24 + (int)(75 * 0.25) = 42.
		int total = calllogAllLocal.size();
		countOfAdd = 0;
		countOfUpdate = 0;
		for(Calllog calllog:calllogAllLocal){
			if (this.isCancelled()) {
				throw new UserCancelException();
			}
			try {
				// Any type outside 1..3 is forced to 1, so a type of 5 is stored as 1.
				if(calllog.type > 3 || calllog.type < 1){
					calllog.type = 1;
				}
				notifyProgress(1.0f * (cur + 1) / total);
				// A uid missing from uid2id is a new entry; a known uid reuses the local id found
				// during traversal.
				if (uid2id.get(calllog.uid()) == null) {
					String value = calllogDao.createCalllog(mContext, calllog);
					// An empty id from createCalllog skips the entry without counting it as added.
					if(TextUtils.isEmpty(value)){ 
						continue;
					}
					// Recording the new id means a later entry with the same uid in this response
					// is updated instead of inserted twice.
					uid2id.put(calllog.uid(), value);
					countOfAdd++;
				} else {
					// A stored id that is not numeric throws NumberFormatException, which the
					// catch below logs before moving to the next entry.
					calllog.id = Integer.valueOf(uid2id.get(calllog.uid()));
					calllogDao.updateCalllog(mContext, calllog);
					countOfUpdate++;
				}
				cur++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public Bundle getParams() {
		Bundle params = super.getParams();
		// These keys sit alongside the add_num and update_num keys that the base class already
		// puts in the bundle.
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		return  params;
	}
	
	private CalllogRestoreRequest buildRestoreRequest(CalllogChecksumResponse checksum)
			throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		CalllogRestoreRequest requestBody = new CalllogRestoreRequest(deviceId);
		// The GZIP step is still current here, so both calls report a fixed 22 percent.
		notifyProgress(0.5f);
		buildCalllogRestoreRequest(requestBody, checksum);
		notifyProgress(1.0f);
		return requestBody;
	}
	
	private CalllogRestoreResponse doRestoreRequest(CalllogChecksumResponse checksum)
			throws UserCancelException, IOException {
		CalllogRestoreResponse response = null;
		// When the server lists nothing added and nothing differing, the task succeeds with a null
		// response.
		if(!checksum.hasSAdd() && !checksum.hasDiff()){
			this.result = RESULT_OK;
		}else{
			// Sets the ENCRPYT step and pauses 800 ms so that 21 percent is reported.
			mockEncrpyt();
			notifyProgress(1.0f);
			String calllogUrl = "callhistory/api/v2/revert?gzip=true";
			LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
			BizURIRoller roller = new BizURIRoller(LDSUtil.getCalllogServer(mContext), calllogUrl , lenovoId, "sync.service.example");
			mockGzip();
			notifyProgress(1.0f);
			CalllogRestoreRequest requestBody = buildRestoreRequest(checksum);
			
			// The built request can still hold no data, which also counts as success with a null
			// response.
			if(!requestBody.hasRestoreData()){
				this.result = RESULT_OK;
			}else{
				// The DB step is set before posting, so the upload reports 23 percent.
				setProgressStep(STATUS_CALLLOG_TASK_DB);
				String json = this.postForText(roller, requestBody.toBytes(), true);
				response = new CalllogRestoreResponse(json);
			}
		}
		return response;
	}
	
	private void mockEncrpyt() {
		setProgressStep(STATUS_CALLLOG_TASK_ENCRPYT);
		try {
			// An interrupted pause is printed and the restore continues.
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void mockGzip() {
		setProgressStep(STATUS_CALLLOG_TASK_GZIP);
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void buildCalllogRestoreRequest(CalllogRestoreRequest request, CalllogChecksumResponse checksum)
			throws UserCancelException {
		// Checks for cancellation before the checksum sections are copied into the request.
		if(isCancelled()){ throw new UserCancelException(); }
		try{
			request.addRestoreBody(checksum.getSAdd());
			request.addRestoreBody(checksum.getDiff());
		}catch(JSONException e){
			// JSON errors become unchecked exceptions, so they are not reported as cancellation or
			// IO failure.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
}
