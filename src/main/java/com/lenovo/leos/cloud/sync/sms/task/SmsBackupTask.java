/*
 * Runs one SMS backup to the cloud and reports progress and outcome through the SmsTaskAdapter
 * base. start checks the server and counts local messages, then asks the base class to compare
 * local checksums with the server. Only when that comparison leaves result at RESULT_OK does it
 * collect the added and changed messages month by month into one request and upload them in
 * batches of up to MAX_BACKUP_SIZE. The result field is shared state: each step may overwrite it,
 * and start records and returns whatever it holds last.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsBackupTask extends SmsTaskAdapter {

	/**
	 * Status codes for the phases of this task; notifySubProgress maps each one to a percent band
	 * and getStatusDiscription maps it to a label.
	 */
	public static final int STATUS_ONGOING_BACKUP_DB = 1005;
	public static final int STATUS_ONGOING_BACKUP_NET = 1006;

	public static final int STATUS_ONGOING_ENCRPYT = 1003;
	public static final int STATUS_ONGOING_GZIP = 1004;

	/** 每次请求最大备份的个数 */
	public static final int MAX_BACKUP_SIZE = 500;

	// 实际备份的个数
	private int countOfAdd = 0;
	private int countOfUpdate = 0;

	public SmsBackupTask(Context context) {
		super(context);
	}

	/**
	 * Limits the backup to the chosen conversations. When selectedList is null or empty, start
	 * queries the blacklist instead and passes it to the message count.
	 */
	public SmsBackupTask(Context ctx, List<Boolean> selectedList, List<SmsConversation> smsC) {
		this(ctx);
		this.selectedList = selectedList;
		this.smsConversation = smsC;
	}

	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		Log.d("task_test", "SmsBackupTask start");
		try {

			// An unreachable server becomes a plain IOException, so it ends as
			// RESULT_NETWORK_ERROR, or RESULT_CANCEL if the task was cancelled.
			// UnknownHostException is caught before IOException because it is a subclass.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}

			// 进度1000，准备备份数据
			setProgressStatus(STATUS_ONGOING);

			if (selectedList == null || selectedList.isEmpty()) {
				blackList = SmsUtil.queryBlackList(context);
			}

			// 判断本地知否能查到联系人
			String count = SmsUtil.doQueryLocalSmsNumber(context, blackList);
			// An empty or zero count skips the comparison and still counts as success. A
			// non-numeric count throws NumberFormatException, which the generic catch below turns
			// into RESULT_EXCEPTION.
			if (TextUtils.isEmpty(count) || Integer.parseInt(count) == 0) {
				result = RESULT_OK_NO_DATA;
			} else {

				// 从服务器上检验是否有修改了的，如果有修改，备份
				ChecksumResponse localSmsChecksumReponse = startCompareSms(true);
				if (result == RESULT_OK) {

					startBackupSms(localSmsChecksumReponse);
				}

			}

			// The backed-up flag and time are stored only on these two results, so a failed or
			// cancelled run leaves the previous timestamp in place.
			if (result == RESULT_OK || result == RESULT_OK_NO_DATA){
				// 保存短信备份的时间
				SettingTools.saveBoolean(context, "CHECK_SMS_BACKED", true);
				SettingTools.saveLong(context, "CHECK_SMS_LAST_BACKED_TIME", new Date().getTime());
				setProgressStatus(STATUS_END);
			}
		} catch (STAuthorizationException ste) {
			ste.printStackTrace();
			result = RESULT_EXCEPTION_AUTHORIZATION;
		} catch (UserCancelException e) {
			result = RESULT_CANCEL;
		} catch (UnknownHostException e) {
			// 网络不可用
			result = RESULT_EXCEPTION_UNKNOWN_HOST;
		} catch (IOException e) {
			// 网络错误
			result = isCancelled() ? RESULT_CANCEL : RESULT_NETWORK_ERROR;
		} catch (Exception e) {
			LogUtil.e(e);
			result = isCancelled() ? RESULT_CANCEL : RESULT_EXCEPTION;
		} finally {
			// Runs on every path: it records the task name, result, elapsed time and uploaded
			// count, clears the uid map, and signals completion before the result is returned.
			String userName = Utility.getUserName(context);
			reaperRecord("PCMSms", "SMB", userName, result, System.currentTimeMillis()
					- startTime, "1", countOfUpdate + countOfAdd);
			if (smsUid2Id != null) {
				smsUid2Id.clear();
			}
			Log.d("task_test", "SmsBackupTask finish");
			notifyFinish();
		}
		return result;
	}

	private void startBackupSms(ChecksumResponse localSmsChecksumReponse) throws UserCancelException,
			STAuthorizationException, IOException, JSONException {
		// With nothing added or changed, no upload happens and the run succeeds directly.
		if (localSmsChecksumReponse.hasCAdd() || localSmsChecksumReponse.hasDiff()) {
			// 加密
			mockEncrpyt();
			// 加压
			mockGzip();

			// 从数据库取出需要备份的数据 (备份的新增、变化的联系人)
			setProgressStatus(STATUS_ONGOING_BACKUP_DB);
			// Reads every message to upload into one request first; the loop below then splits
			// that request's data array into batches.
			SmsBackupRequest allRequestBody = buildSmsBackupRequest(localSmsChecksumReponse);

			setProgressStatus(STATUS_ONGOING_BACKUP_NET);
			// 备份
			JSONArray dataArray = allRequestBody.getDataArray();
			int allCount = dataArray.length();
			LogUtil.i("需要备份的总个数为：" + allCount);

			int reqCount = 0;
			SmsBackupRequest requestBody = getDefSmsBackupRequest();

			// A batch is sent when it reaches 500 entries or the last entry is added. With 1200
			// entries, sends follow indexes 499, 999 and 1199 (500, 500, 200), and the ratio 1/3,
			// 2/3, 1 over ceil(2.4)=3 requests becomes 79, 89 and 99 percent. An empty array sends
			// nothing.
			for (int i = 0; i < allCount; i++) {
				requestBody.getDataArray().put(dataArray.opt(i));
				if ((i + 1) % MAX_BACKUP_SIZE == 0 || i == allCount - 1) {
					// 每500个联系人请求一次
					singleBackup(requestBody);
					reqCount++;
					notifySubProgress((float) reqCount / (float) Math.ceil(allCount / (double) MAX_BACKUP_SIZE));
					requestBody = getDefSmsBackupRequest();
				}
			}
		} else {
			result = RESULT_OK;
		}
	}

	/**
	 * 默认吧SmsBackupRequest Array要设置
	 */
	private SmsBackupRequest getDefSmsBackupRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		return new SmsBackupRequest(deviceId, pid);
	}

	/**
	 * 单次备份
	 * 
	 * @throws IOException
	 */
	private void singleBackup(SmsBackupRequest requestBody) throws STAuthorizationException, IOException,
			UserCancelException, JSONException {
		SmsBackupResponse backupResponse = doSmsBackup(requestBody);
		LogUtil.i("上传了：" + requestBody.getDataArray().length() + "个,实际备份了：" + backupResponse.getAddNum() + "个，"
				+ requestBody);

		// A failed batch sets RESULT_BIZ_ERROR and keeps the server's error text. The loop in
		// startBackupSms still sends later batches, and a later success does not reset result.
		if (backupResponse.getResult() != SmsProtocol.KEY_SUCCESS) {
			errorMsg = backupResponse.getError();
			result = RESULT_BIZ_ERROR;
		} else {
			// Counts what the server reports as stored, which need not equal the number of entries
			// sent.
			countOfAdd += backupResponse.getAddNum();
		}
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
	}

	/**
	 * 将请求了备份的请求
	 * 
	 * @throws STAuthorizationException
	 * @throws IOException
	 * @throws UserCancelException
	 */
	private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody) throws STAuthorizationException,
			IOException, UserCancelException, JSONException {

		// The gzip flag goes with the reply handling: the response stream is read through
		// readTextFromGzipStream before it is parsed.
		String contactBckupUrl = "pcs/v3/backup" + "?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		InputStream is = postRequest(uriMaker, requestBody);
		return new SmsBackupResponse(readTextFromGzipStream(is));
	}

	/**
	 * 加密，实际代码太快，伪装加密处理
	 */
	private void mockEncrpyt() {
		try {
			// Only shows the encrypting phase for 800 ms; no data is touched here, and an
			// interrupt is logged and ignored.
			setProgressStatus(STATUS_ONGOING_ENCRPYT);

			Thread.sleep(800);

			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加压，实际代码太快，伪装加压处理
	 */
	private void mockGzip() {
		try {
			setProgressStatus(STATUS_ONGOING_GZIP);

			Thread.sleep(800);

			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 作了取消小处理
	 * 
	 * @param checksumResponse
	 * @throws UserCancelException
	 */
	private SmsBackupRequest buildSmsBackupRequest(ChecksumResponse checksumResponse) throws UserCancelException {
		// Added messages fill the first half of the sub-progress and changed ones the second half.
		// The cancel checks between them end the run as RESULT_CANCEL through UserCancelException.
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		buildAddSms(requestBody, checksumResponse);
		// 检查是否需要退出
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(0.5f);

		buildDiffSms(requestBody, checksumResponse);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(1.0f);
		return requestBody;
	}

	private void buildAddSms(final SmsBackupRequest requestBody, ChecksumResponse checksumResponse) {
		checksumResponse.traverseContactCAdd(new ChecksumResponse.Visitor() {

			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, String key, final String... phoneList) {
				// 需要获取的短信数据
				notifySubProgress(0.5f * progress);
				// Sorted in place because binarySearch below needs sorted input. Each message
				// address is formatted the same way before the lookup, and a null address is
				// searched as an empty string.
				Arrays.sort(phoneList);
				try {
					smsDao.getSelectSms(context, new SmsDao.Visitor() {
						@Override
						public boolean onVisit(Sms sms, int cur, int total) {
							// 判断短信的所有人是否在phoneList（需要备份的集合）里，没有可能被加入黑名单，或被选择了会话
							String tmp = sms.address == null ? "" : SmsUtil.formatPhone(sms.address);
							if (Arrays.binarySearch(phoneList, tmp) >= 0) {
								requestBody.addSms(sms);
							}

							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(key), null, selectedList, smsConversation);
				} catch (Exception e) {
					e.printStackTrace();
					// Any read or date-parse failure aborts the whole traversal as an unchecked
					// exception, which start maps to RESULT_EXCEPTION or RESULT_CANCEL.
					throw new IllegalStateException("Failed to read sms of month " + key, e);
				}
			}

			// Turns a yyyyMM key into millisecond bounds in the default time zone: the first
			// instant of that month and of the next. The date>=? and date<? selection uses them as
			// an inclusive start and an exclusive end, and Calendar.add carries December into
			// January of the next year.
			private String[] computeStartAndEnd(String key) throws ParseException {
				String[] selectionArgs = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(key));
				selectionArgs[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				selectionArgs[1] = String.valueOf(cal.getTimeInMillis());
				return selectionArgs;
			}
		});

	}

	private void buildDiffSms(final SmsBackupRequest requestBody, ChecksumResponse checksumResponse) {
		checksumResponse.traverseContactDiff(new ChecksumResponse.Visitor() {

			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, String key, final String... phoneList) {
				// 需要获取的短信数据
				notifySubProgress(0.5f + 0.5f * progress);
				// Null entries are dropped before sorting, since sorting strings with a null among
				// them throws NullPointerException.
				List<String> phoneListStr = new ArrayList<String>();
				for (String str : phoneList) {
					if (str != null) {
						phoneListStr.add(str);
					}
				}
				final String[] newList = phoneListStr.toArray(new String[phoneListStr.size()]);
				Arrays.sort(newList);
				try {
					smsDao.getSelectSms(context, new SmsDao.Visitor() {
						@Override
						public boolean onVisit(Sms sms, int cur, int total) {
							String tmp = sms.address == null ? "" : SmsUtil.formatPhone(sms.address);
							if (Arrays.binarySearch(newList, tmp) >= 0) {
								requestBody.addSms(sms);
							}
							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(key), null, selectedList, smsConversation);
				} catch (Exception e) {
					e.printStackTrace();
					throw new IllegalStateException("Failed to read sms of month " + key, e);
				}
			}

			private String[] computeStartAndEnd(String key) throws ParseException {
				String[] selectionArgs = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(key));
				selectionArgs[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				selectionArgs[1] = String.valueOf(cal.getTimeInMillis());
				return selectionArgs;
			}

		});
	}

	@Override
	protected void notifySubProgress(float subRatio) {
		// Maps a phase-relative ratio in 0..1 to an overall percent: comparison 0–20 and 20–27,
		// encrypt 28, gzip 29, reading 30–68, upload 69–99, end 100. For example, 0.5 while
		// reading gives (int)(38*0.5)+30 = 49. Any status not matched sends no update.
		int progress = 0;
		switch (progressStatus) {
		case STATUS_START:
			progress = 0;
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_DIFF_DB:
			progress = (int) (20.0f * subRatio);
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_DIFF_NET:
			progress = (int) (7.0f * subRatio) + 20;
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_ENCRPYT:
			progress = 28;
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_GZIP:
			progress = 29;
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_BACKUP_DB:
			progress = (int) (38.0f * subRatio) + 30;
			notifyProgress(progress);
			break;
		case STATUS_ONGOING_BACKUP_NET:
			progress = (int) (30.0f * subRatio) + 69;
			notifyProgress(progress);
			break;
		case STATUS_END:
			progress = 100;
			notifyProgress(progress);
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		// Any status not listed returns an empty string.
		String disc = "";
		Resources res = context.getResources();
		switch (progressStatus) {
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			disc = res.getString(R.string.progress_sms_backup_check);
			break;
		case STATUS_ONGOING_ENCRPYT:
			disc = res.getString(R.string.progress_sms_backup_encrpty);
			break;
		case STATUS_ONGOING_GZIP:
			disc = res.getString(R.string.progress_sms_backup_gzip);
			break;
		case STATUS_ONGOING_BACKUP_DB:
		case STATUS_ONGOING_BACKUP_NET:
			disc = res.getString(R.string.progress_sms_backup_doing);
			break;
		}
		return disc;
	}

}
