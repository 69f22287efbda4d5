/*
 * Shared base for call log cloud tasks. startTask records a start time and builds a checksum
 * request from local data. During traversal it deletes adjacent entries with the same uid, fills
 * uid2id, and groups entries by month and number into counts and date sums. That request is posted
 * to the checksum endpoint, and the subclass hook runs with the response only if the result is
 * still OK. Progress steps map to a 0–100 scale in notifyProgress, and the task always finishes on
 * step Integer.MAX_VALUE.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogTask extends CloudTask {

	/**
	 * Progress step codes that the notifyProgress switch turns into percentage ranges.
	 */
	public static final int STATUS_CALLLOG_NORMAL = 50;
	public static final int STATUS_CALLLOG_DIFF_DB = 51;
	public static final int STATUS_CALLLOG_DIFF_NET = 52;
	public static final int STATUS_CALLLOG_TASK_ENCRPYT = 53;
	public static final int STATUS_CALLLOG_TASK_GZIP = 54;
	public static final int STATUS_CALLLOG_TASK_DB = 55;
	public static final int STATUS_CALLLOG_TASK_NET = 56;

	protected List<String> blackList;
	/**
	 * Maps each call's uid to its local id as a string; filled during checksum traversal and read
	 * or extended by subclasses.
	 */
	protected Map<String, String> uid2id = new HashMap<String, String>();
	protected int countOfAdd = 0;
	protected int countOfUpdate = 0;
	protected long cost;
	protected long start;
	protected CalllogDao calllogDao = new CalllogDaoImpl();

	public CalllogTask(TaskID taskId, Context context) {
		super(taskId, context);
	}
	
	@Override
	protected void startTask() throws UserCancelException, IOException {
		setProgressStep(PROGRESS_STATUS_START);
		start = System.currentTimeMillis();
		try {
			CalllogChecksumResponse checksum = startCompareCalllog();
			// The subclass hook is skipped once the checksum result has set a business error.
			if (this.result == RESULT_OK) {
				onStartCalllogTask(checksum);
			}
		} finally {
			// Runs even on cancellation or IO failure, so progress always ends on the step
			// reported as 100.
			setProgressStep(Integer.MAX_VALUE);
		}
	}
	
	protected CalllogChecksumResponse startCompareCalllog() throws UserCancelException, IOException {
		CalllogChecksumResponse checksumResponse = doCallogCompare();
		// A non-zero server result marks a business error, but the response is still returned.
		if (checksumResponse.getResult() != 0) {
			result = RESULT_ERROR_BIZ;
		}
		return checksumResponse;
	}
	
	protected CalllogChecksumResponse doCallogCompare() throws IOException,UserCancelException {
		setProgressStep(STATUS_CALLLOG_DIFF_DB);
		CalllogChecksumRequest requestBody = buildGroupCheckSumRequest(mContext);
		String calllogUrl = "callhistory/api/v2/checksum?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getCalllogServer(mContext), calllogUrl , lenovoId, "sync.service.example");

		setProgressStep(STATUS_CALLLOG_DIFF_NET);
		String json = this.postForText(roller, requestBody.toBytes(), true);
		return new CalllogChecksumResponse(json);
	}
	

	protected CalllogChecksumRequest buildGroupCheckSumRequest(final Context context) throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final CalllogChecksumRequest requestBody = new CalllogChecksumRequest(deviceId);
		// The visitor closes a month's group when the month changes, so it relies on entries of
		// one month arriving together.
		calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {

			
			List<Calllog> calllogList = new ArrayList<Calllog>();
			String lastMonth = null;
			String curMonth = null;
			String lastCalllogUid = null;
			String curCalllogUid = null;
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			
			@Override
			public boolean onVisit(Calllog calllog, int cur, int total) {
				notifyProgress(1.0f * (cur + 1) / total);
				curCalllogUid = calllog.uid();
				// Only the immediately previous uid is compared, so a duplicate is deleted only
				// when it is adjacent.
				if(lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)){
					// drop duplicate entries of the same call
					calllogDao.delCalllog(context, calllog.id);
				}else{
					uid2id.put(calllog.uid(), String.valueOf(calllog.id)) ;
					curMonth = df.format(new Date(calllog.date));
					// lastMonth still holds the previous month here; for entries dated in months
					// 1, 1, 2, the third entry flushes the first two under month 1.
					if(lastMonth != null && !lastMonth.equals(curMonth)){
						buildRequest();
						calllogList.clear();
						calllogList.add(calllog);
					}else{
						calllogList.add(calllog);
					}
					lastMonth = curMonth;
					lastCalllogUid = calllog.uid();
				}
				
				// On the last entry, cur equals total - 1 and whatever remains in the list is
				// flushed.
				checkbuildRequest(cur,total);
				
				// Returning false stops the traversal once the task is cancelled.
				return !CalllogTask.this.isCancelled();
			}
			
			
			private void checkbuildRequest(int cur, int total) {
				if(cur == total -1 && calllogList.size() > 0) {
					buildRequest();
				}
			
			}


			private void buildRequest(){
				// The loop below counts runs of equal numbers, so it relies on the comparator
				// placing equal numbers together.
				Collections.sort(calllogList, new Calllog.CalllogComparator());
				int count = 0;
				String lastAddr = null;
				String curAddr = null;
				long timesum = 0;
				int len = calllogList.size();
				for(int i = 0; i < len; i++){
					Calllog calllog = calllogList.get(i);
					curAddr = calllog.number;
					// For numbers A, A, B with dates 10, 20, 30, this emits (A, 2, 30) and then
					// (B, 1, 30) after the loop.
					if(lastAddr != null && !lastAddr.equals(curAddr)){
						requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
						count = 1;
						timesum = calllog.date;
					}else{
						count++;
						timesum += calllog.date;
					}
					lastAddr = curAddr;
				}
				// count is zero only when the list is empty, so an empty list emits nothing.
				if(count > 0)
					requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
			}
		}, "date");
		// Cancellation seen during traversal is raised here, so an unfinished request is never
		// sent.
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		return requestBody;
	}
	
	protected abstract void onStartCalllogTask(CalllogChecksumResponse checksum) throws UserCancelException, IOException;
	
	
	@Override
	protected void notifyProgress(float current) {
		// Ranges: diff DB 0–15, diff net 15–20, then 21 and 22, task DB 23–24, task net 24–99,
		// final step 100; for example, diff DB at 0.5 gives (int)(15 * 0.5) = 7.
		switch (getProgressStep()) {
		case PROGRESS_STATUS_START:
			super.notifyProgress(0.0f);
			break;
		case STATUS_CALLLOG_DIFF_DB:
			super.notifyProgress((int)(15.0f * current));
			break;
		case STATUS_CALLLOG_DIFF_NET:
			super.notifyProgress(15 +(int)(5.0f * current));
			break;
		case STATUS_CALLLOG_TASK_ENCRPYT:
			super.notifyProgress(21);
			break;
		case STATUS_CALLLOG_TASK_GZIP:
			super.notifyProgress(22);
			break;
		case STATUS_CALLLOG_TASK_DB:
			super.notifyProgress(23 + (int)(1.0f * current));
			break;
		case STATUS_CALLLOG_TASK_NET:
			super.notifyProgress(24 + (int)(75.0f * current));
			break;
		case Integer.MAX_VALUE:
			super.notifyProgress(100.0f);
			break;
		default:
			super.notifyProgress(current);
			break;
		}
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("add_num", countOfAdd);
		bundle.putInt("update_num", countOfUpdate);
		return bundle;
	}
	
	/**
	 * Sends the user name and change count as tracking parameters, with cost narrowed from long to
	 * int.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum){
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "calllogNum", "" + changeNum);
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action,
				String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}
}
