/*
 * Shared base for MMS cloud backup and restore tasks. startCompareMms builds a checksum request
 * from local messages, using the caller's selection or the device store for backup and the device
 * store for restore. It posts the request to the checksum endpoint, returns the parsed reply and
 * marks the task result as a business error when the reply's code is nonzero. Subclasses do the
 * real work in startTaskWithSmoothProgress, which startTask wraps with the smooth progress driver.
 * Counters and the current step are exported through getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class MmsTaskAdapter extends CloudTask {
	/**
	 * Key passed to problemResolver to obtain the caller's message selection.
	 */
	public static final String PROBLEM_MMS_REQUEST_ENTITY = "mmsRequestEntity";
	public static final String MODE_NAME = "MMS-";
	public static final String DFT_EXPORT_FORMAT = ".zip";
	public static final boolean BACK_FLAG = true;
	protected long start;
	protected long cost;
	protected int progressStatus;
	/**
	 * Messages to back up. When this is null, buildGroupCheckSumRequest loads every message from
	 * mmsDao and keeps that list here.
	 */
	protected List<RequestMmsEntity> selectedMmsEntities;

    /**
     * Step codes passed to setProgressStep. Backup and restore variants of the same stage share a
     * value; for example, both database steps are 105.
     */
    public static final int STATUS_ONGOING = 100;
    public static final int STATUS_ONGOING_DIFF_DB = 101;
    public static final int STATUS_ONGOING_DIFF_NET = 102;
    public static final int STATUS_ONGOING_ENCRPYT = 103;
    public static final int STATUS_ONGOING_GZIP = 104;
    public static final int STATUS_ONGOING_BACKUP_DB = 105;
    public static final int STATUS_ONGOING_RESTORE_DB = 105;
    public static final int STATUS_ONGOING_BACKUP_ZIP = 106;
    public static final int STATUS_ONGOING_RESTORE_ZIP = 106;
    public static final int STATUS_ONGOING_BACKUP_NET = 107;
    public static final int STATUS_ONGOING_RESTORE_NET = 107;
	/**
	 * Device messages for the restore comparison, loaded once and reused by later comparisons.
	 */
	protected List<RequestMmsEntity> localMmsEntities;
	/**
	 * Replaced with an empty map at the start of every comparison.
	 */
	protected Map<String, Integer[]> mmsUid2Id;
	protected int countOfAdd = 0;
	protected int countOfUpdate = 0;
	protected MmsDao mmsDao = new MmsDaoImpl();
	public MmsTaskAdapter(Context ctx, TaskID taskID, List<RequestMmsEntity> selectedMmsEntities) {
		this(ctx, taskID);
		this.selectedMmsEntities = selectedMmsEntities;
	}
	
	public MmsTaskAdapter(Context ctx, TaskID taskID) {
		super(taskID, ctx);
	}

	public ChecksumResponse startCompareMms(boolean isBackup) throws UserCancelException,
			IOException {
		mmsUid2Id = new HashMap<String, Integer[]>();
		ChecksumResponse csResponse = doMmsCompare(isBackup);
		// Any nonzero code, including -1 for a reply without a result field, sets the business
		// error. The response is still returned so the caller can read the error text.
		if (csResponse.getResult() != 0) {
			result = RESULT_ERROR_BIZ;
		}
		return csResponse;
	}
	
	/*
	* 与服务器比较，返回ChecksumResponse
	* */ 
	protected ChecksumResponse doMmsCompare(boolean isBackup)
			throws UserCancelException, IOException {
		// Progress reports the local build step and then the network step before the post is made.
		setProgressStep(STATUS_ONGOING_DIFF_DB);
		notifySubProgress(1);
		ChecksumRequest request =null;
		if(isBackup == true){
			request = buildGroupCheckSumRequest(mContext);
		}else{
			request = buildGroupRestoreCheckSumRequest(mContext);
		}
		
		URIRoller uriRoller = getURIRoller("checksum");
		setProgressStep(STATUS_ONGOING_DIFF_NET);
		notifySubProgress(1);
		// Cancellation is checked only after the post returns. A reply that is not JSON makes
		// ChecksumResponse throw IllegalStateException.
		String responseBody = postForText(uriRoller, request.toBytes(), true);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return new ChecksumResponse(responseBody);
	}
	
	/*
	* 获得URIRoller，构造跟服务器交互的posturi
	* */ 
	protected URIRoller getURIRoller(String code) {
		// With code "checksum" this gives "checksum?gzip=true" on the MMS server address, for the
		// signed-in account.
		String postUri = code + "?gzip=true";
		LenovoId userInfo = LcpConfigHub.init(mContext).getLenovoId();
		return new BizURIRoller(LDSUtil.getMmsServer(mContext), postUri, userInfo,
				"contact.cloud.example");
	}

	/*
	* 构造一个ChecksumRequest并且返回
	* */ 
	protected ChecksumRequest buildGroupCheckSumRequest(Context context)
			throws UserCancelException {
		String device_id = PsDeviceInfo.getDeviceId(context);
		// pid is always "-1" in checksum requests built here.
		String pid = "-1";
		ChecksumRequest request = new ChecksumRequest(device_id, pid);
		// With no selection from the caller, every stored message is compared, and the loaded list
		// is kept so later calls skip the load.
		if (selectedMmsEntities == null) {
			selectedMmsEntities = mmsDao.getMmsEntities(context);
		}
		int mmssize = selectedMmsEntities.size();

		for (int i = 0; i < mmssize; i++) {
			RequestMmsEntity requestMmsEntity = selectedMmsEntities.get(i);
			try {
				request.addMmsData(requestMmsEntity);
			} catch (JSONException e) {
				// A JSON error is rethrown unchecked, which ends the task.
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}

		// Cancellation is checked only after every message has been added.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return request;
	}
	
	/*
	* 构造一个ChecksumRequest并且返回
	* */ 
	protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context)
			throws UserCancelException {
		String device_id = PsDeviceInfo.getDeviceId(context);
		String pid = "-1";
		ChecksumRequest request = new ChecksumRequest(device_id, pid);
		if (localMmsEntities == null) {
			localMmsEntities = mmsDao.getMmsEntities(context);
		}
		// Guards against the store returning null, in which case the request is sent with an empty
		// data array.
		if (localMmsEntities != null ) {
			int mmssize = localMmsEntities.size();

			for (int i = 0; i < mmssize; i++) {
				RequestMmsEntity requestMmsEntity = localMmsEntities.get(i);
				try {
					request.addMmsData(requestMmsEntity);
				} catch (JSONException e) {
					throw new IllegalStateException("Unexcepted JSONException occured", e);
				}
			}
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return request;
	}

	/**
	 * Replaces the selection with whatever the resolver returns. A null result makes the next
	 * backup comparison load all messages.
	 */
	protected void getRequestEntityFromResover() {
		@SuppressWarnings("unchecked")
		List<RequestMmsEntity> cmms = (List<RequestMmsEntity>) problemResolver.resolve(
				PROBLEM_MMS_REQUEST_ENTITY, null);
		this.selectedMmsEntities = cmms;
	}
	
	protected void setProgressStatus(int newStatus) {
		Log.d("MmsTaskAdapter.java", "change progress status : " + newStatus);
		// Sub-progress 1 is sent before the status changes and 0 after it, so listeners see the
		// old step end and the new one begin.
		notifySubProgress(1);
		this.progressStatus = newStatus;
		notifySubProgress(0);
	}
	
	public Bundle getParams() {
		Bundle b = super.getParams();
		// Exports the step set through setProgressStep, not the progressStatus field.
		b.putInt("progressstate", getProgressStep());
		b.putInt("countOfAdd", countOfAdd);
		b.putInt("countOfUpdate", countOfUpdate);
		b.putInt("result", result);
		return b;
	}
	
	@Override
	protected void reaperRecord(String action, String type, String opt, int result, long cost,
			String cloudType, int count) {
		ParamMap pm = new ParamMap();
		// Slots 1, 2, 3 and 5 are filled, and the count is sent as text.
		pm.put(1, "userName", opt);
		pm.put(2, "mmsNum", "" + count);
		pm.put(3, "isAuto", "0");
		pm.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		// Cost is narrowed to int before it is handed to the tracker.
		TrackServiceImpl.getInstance().trackEvent(action, type, String.valueOf(result),
				Long.valueOf(cost).intValue(), pm);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		// waitingForFinish lets the driver reach its end before the task returns, and finally
		// stops the driver even when the work throws.
		smoothProgress.start();
		try{
			startTaskWithSmoothProgress();
			smoothProgress.waitingForFinish();
		}
		finally {
			smoothProgress.stop();
		}
	}



	@Override
	protected void notifyProgress(float progress) {
		// Fractions are dropped, so 42.9 becomes 42.
		smoothProgress.setRealProgress((int)progress);
	}
	
	/**
	 * Subclass body of the task, run between the start and stop of the smooth progress driver.
	 */
	protected abstract void startTaskWithSmoothProgress() throws BusinessException, IOException;
	protected abstract void notifySubProgress(float f);
}
