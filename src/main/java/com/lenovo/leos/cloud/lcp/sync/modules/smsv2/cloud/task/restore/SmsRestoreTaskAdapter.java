/*
 * Restores cloud SMS backups into the device's message store and reports staged progress while
 * doing so. A subclass sends request pages through singleRestore, which posts them to the server,
 * then hands the returned messages to saveSms2Db. saveSms2Db compares each message's lock state
 * against cacheSmsKey2Locks, queues inserts or lock updates in the shared ops list, and applies
 * them in batches of 50. setProgressStep and notifyStepProgress map the current step onto a fixed
 * percentage band, and mocked steps pause at the start of each batch. A batch failure sets result
 * to RESULT_ERROR, after which later saveSms2Db calls do nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SmsRestoreTaskAdapter extends AbsSmsChecksumTask {
	protected static final String TAG = "SmsTaskAdapter";

	/**
	 * Progress step identifiers passed to setProgressStep; ONGOING_RESOTRE_AFT maps to the 95 to
	 * 99 band in notifyStepProgress.
	 */
	public static final int ONGOING_RESOTRE_SADD_NET = 107;

	public static final int ONGOING_RESOTRE_DIFF_NET = 108;

	public static final int ONGOING_RESOTRE_AFT = 109;

	public static final int MAX_UPLOAD_SMS_SIZE = 1000;
	// 短信备份恢复标识
	public static final int SMS_TYPE_NO_OPERATE = 0;
	public static final int SMS_TYPE_NO_CHECKSUM = 1;
	public static final int SMS_TYPE_CHECKSUM = 2;
	/**
	 * Number of queued provider operations at which isCommit applies the batch. It also sets how
	 * often mockProgress runs, since that fires only when the list holds its first operation.
	 */
	public static final int MAX_OPS_IN_ONE_BATCH = 50;
	/**
	 * Pause per mocked step in milliseconds, so one mockProgress call, which runs two steps, costs
	 * about 1.6 seconds.
	 */
	private static final int MOCK_SLEEP_TIME = 800;

	/**
	 * Offset added to every band in notifyStepProgress except the start, STEP_ONGOING and the
	 * final 100.
	 */
	protected int virtualTaskProgressNumber = 0;

	/**
	 * Messages inserted and lock states updated by saveSms2Db; getParams exports both counters.
	 */
	protected int countOfAdd;

	protected int countOfUpdate;

	protected int backupType;

	protected long start;
	protected long cost;

	// 待批量提交的短信操作
	private List<ContentProviderOperation> ops = new ArrayList<>();

	public SmsRestoreTaskAdapter(TaskID taskId, Context context) {
		super(taskId, context);
	}

	/**
	 * Closes out the old step by notifying it at fraction 1, then switches and notifies the new
	 * step at 0, so each band reaches its end before the next begins. Moving backwards only logs a
	 * warning; the step is still changed.
	 */
	@Override
	protected void setProgressStep(int progressStep) {
		Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
		if (progressStep < curProgressStep) {
			Log.w("SmsTaskAdapter.java", "The current progressStep( "
					+ progressStep + ") should bigger than this."
					+ "progerssStep( " + curProgressStep + ")");
		}
		notifyStepProgress(1);
		curProgressStep = progressStep;
		notifyStepProgress(0);
	}

	protected void mockProgressStep(int _progressStep)
			throws UserCancelException {
		try {
			setProgressStep(_progressStep);
			// Each mocked step pauses 800 ms. An interrupt ends the pause early.
			Thread.sleep(MOCK_SLEEP_TIME);
			// Checked after the pause so that a cancel issued during the 800 ms stops the task at
			// once. On interrupt the flag is restored and tryCanceled throws only if the task is
			// cancelled; otherwise the method returns normally.
			if (this.isCancelled()) {
				throw new UserCancelException();
			}
		} catch (InterruptedException e) {
			Log.w(TAG, e);
			Thread.currentThread().interrupt();
			tryCanceled();
		}
	}

	/**
	 * Both default requests pair this device's id with pid "-1".
	 */
	protected SmsBackupRequest getDefSmsBackupRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(mContext);
		String pid = "-1";
		return new SmsBackupRequest(deviceId, pid);
	}

	protected SmsRestoreRequest getDefSmsRestoreRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(mContext);
		String pid = "-1";
		return new SmsRestoreRequest(deviceId, pid);
	}

	protected void mockProgress() throws UserCancelException {
		mockProgressStep(ONGOING_MOCK_ENCRPYT);
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		mockProgressStep(ONGOING_MOCK_GZIP);
	}

	/**
	 * Reports the band start plus stepProgress times the band width, truncated by the int cast.
	 * For example, ONGOING_CHECKSUM_RESTORE_PRE at 0.5 gives virtualTaskProgressNumber + 1 + 20.
	 * Steps without a case report nothing.
	 */
	protected void notifyStepProgress(float stepProgress) {
		// 记下该task progress
		switch (curProgressStep) {
		case PROGRESS_STATUS_START:
			notifyProgress(0);
			break;
		case STEP_ONGOING:
			notifyProgress(1);
			break;

		case ONGOING_CHECKSUM_RESTORE_PRE:
			notifyProgress(virtualTaskProgressNumber + 1
					+ (int) (40 * stepProgress));
			break;
		case ONGOING_CHECKSUM_RESTORE_NET:
			notifyProgress(virtualTaskProgressNumber + 41
					+ (int) (1 * stepProgress));
			break;
		case ONGOING_MOCK_ENCRPYT:
			notifyProgress(virtualTaskProgressNumber + 42
					+ (int) (1 * stepProgress));
			break;
		case ONGOING_MOCK_GZIP:
			notifyProgress(virtualTaskProgressNumber + 43
					+ (int) (1 * stepProgress));
			break;
		case ONGOING_RESOTRE_AFT:
			notifyProgress(virtualTaskProgressNumber + 95
					+ (int) (4 * stepProgress));
			break;

		// Integer.MAX_VALUE is treated as the finished step and reports 100.
		case Integer.MAX_VALUE:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the insert and update counters to the superclass parameters.
	 */
	@Override
	public Bundle getParams() {
		Bundle params = super.getParams();
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		return params;
	}

	@Override
	protected void tryCanceled() throws UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * Returns null without any network call when the request carries no data. removeDate runs on
	 * every exit, including thrown exceptions.
	 */
	protected SmsRestoreResponse singleRestore(SmsRestoreRequest requestBody)
			throws IOException, UserCancelException {

		try {
			if (requestBody.getDataArray().length() == 0) {
				Log.d("SmsTaskAdapter", "requestBody里面没有data数据，直接返回true");
				return null;
			} else {
				return doSmsRestore(requestBody);
			}
		} finally {
			requestBody.removeDate();
		}
	}

	private SmsRestoreResponse doSmsRestore(SmsRestoreRequest requestBody)
			throws IOException, UserCancelException {

		// Posts the serialized request to the revert endpoint through a URI roller built for that
		// path, then parses the text reply into a response.
		String restoreUrl = "pcs/v3/revert?gzip=true";
		URIRoller roller = SmsUtil.getSmsURIRoller(mContext, restoreUrl);

		String respStr = postForText(roller, requestBody.toBytes(), true);
		return new SmsRestoreResponse(respStr);
	}

	/**
	 * Applies one page of cloud messages, and does nothing once result is no longer RESULT_OK, so
	 * a failed batch stops later pages. Drafts and messages whose id is in smsLocalToDel are
	 * skipped. A message is inserted when its checksum key is absent from cacheSmsKey2Locks, or
	 * updated when the cached lock state differs. The cache is filled on insert, so a duplicate
	 * later in the list is not inserted twice.
	 */
	protected void saveSms2Db(List<Sms> smsAllCloud,
			List<Integer> smsLocalToDel, int totalSmsSize, int pageOfCurrent)
			throws UserCancelException {
		if (result != RESULT_OK)
			return;
		for (int i = 0; i < smsAllCloud.size(); i++) {
			Sms sms = smsAllCloud.get(i);
			if (isCancelled()) {
				throw new UserCancelException();
			}
			if (sms.getType() == SmsDaoV2.MESSAGE_TYPE_DRAFT) {
				continue;
			}
			// select sms list without local delete sms
			if (smsLocalToDel != null && smsLocalToDel.contains(sms.getId())) {
				continue;
			}
			// 根据短信Crc查询缓存中的本地加锁状态：
			// 1.1 缓存中无此Crc，则将该短信插入到本地，并记录其加锁状态
			// 1.2 缓存中有此Crc，若本地和云端加锁状态不一致则更新本地短信加锁状态，一致则不处理
			String adlerCrcKey = SmsUtil.buildAdlerCrcKey(SmsUtil.getSmsUid(sms));
			Integer localLockState = cacheSmsKey2Locks.get(adlerCrcKey);
			if (localLockState == null) {
				insertSms(sms);
				countOfAdd++;
				cacheSmsKey2Locks.put(adlerCrcKey, sms.getLocked());
				isMockProgress();
			} else if (localLockState != sms.getLocked()) {
				updateSms(sms);
				countOfUpdate++;
				isMockProgress();
			}

			// 进度
			if (pageOfCurrent != 0 && totalSmsSize != 0) {
				notifyStepProgress((pageOfCurrent + i) * 1.0F / totalSmsSize);
			}
		}
		// Flushes whatever remains below the batch threshold.
		commit();
	}

	/**
	 * Runs after an operation is queued, when it is the only one pending: the first of a batch.
	 */
	private void isMockProgress() throws UserCancelException {
		if (ops.size() == 1) {
			mockProgress();
		}
	}

	/**
	 * Applies the queue once it holds 50 operations, so each insert or update call sends at most
	 * one full batch.
	 */
	private void isCommit() {

		if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
			commit();
		}
	}

	/**
	 * Applies all queued operations in one batch against the SMS provider's authority. Every
	 * failure sets result to RESULT_ERROR. The queue is cleared in all cases, including the early
	 * return, so failed operations are dropped rather than retried.
	 */
	private void commit() {
		if (ops == null || ops.size() == 0)
			return;
		try {
			mContext.getContentResolver().applyBatch(
					SmsDaoV2.SMS_URI.getAuthority(), (ArrayList) ops);
		} catch (RemoteException e) {
			Log.e("ab", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			result = RESULT_ERROR;
		} catch (OperationApplicationException e) {
			Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			result = RESULT_ERROR;
		} catch (final UnsupportedOperationException e) {
			Log.w(TAG, e);
			result = RESULT_ERROR;
			return;
		} catch (Exception e) {
			Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			result = RESULT_ERROR;
		} finally {
			ops.clear();
		}
	}

	private void updateSms(Sms sms) {
		dao.buildUpdateSms2Opertions(ops, sms);
		isCommit();
	}

	private void insertSms(Sms sms) {
		dao.buildInsertSms2Opertions(ops, sms);
		isCommit();
	}

	/**
	 * Sends a tracking event with the user name, the message count and an isAuto flag of 0 in
	 * numbered slots; intValue narrows cost to an int.
	 */
	@Override
	protected void reaperRecord(String category, String action,
			String userName, int result, long cost, String trackUrl,
			int addNum) {

		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "smsNum", addNum + "");
		params.put(3, "isAuto", "0");
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action,
				String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}

}
