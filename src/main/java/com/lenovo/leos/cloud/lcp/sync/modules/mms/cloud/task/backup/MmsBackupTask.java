/*
 * Backs up the phone's MMS messages to the cloud. startTaskWithSmoothProgress counts the local
 * messages and asks the server to compare them. doMmsBackup then sends messages that differ from
 * the server copies in one changelocked request, and picks the messages the client has but the
 * server lacks. startBackupMms zips each picked message and uploads it through SingleMmsUploader.
 * The result, countOfAdd and countOfUpdate fields are shared state: they decide which steps run
 * and are reported at the end. notifySubProgress maps the current progress step to a fixed range
 * of the 0–100 bar.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupTask extends MmsTaskAdapter {
    private static final String TAG = "MmsBackupTask";
    
	public MmsBackupTask(Context context) {
		super(context, TaskID.BackupTaskID.MMS);
		MmsFileUtil.setApplicationContext(context);
	}
	
	/**
	 * The given selection replaces whatever the one-argument constructor left in
	 * selectedMmsEntities.
	 */
	public MmsBackupTask(Context context, List<RequestMmsEntity> selectedRequestMmsEntities){
		this(context);
	    selectedMmsEntities = selectedRequestMmsEntities;
	}
	
    public Integer doQueryLocalMmsNumber(Context context){
        return mmsDao.doQueryLocalMmsNumber(context);
    }

	@Override
	public void startTaskWithSmoothProgress() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        // The caller's selection is kept here because getRequestEntityFromResover may reset the
        // field. It is put back only when that lookup left the field null.
        List<RequestMmsEntity> selection = selectedMmsEntities;
        getRequestEntityFromResover();
        if (selectedMmsEntities == null && selection != null) {
            selectedMmsEntities = selection;
        }
		try {
			setProgressStep(PROGRESS_STATUS_START);
			notifySubProgress(1f);
			
            Integer mmsCount = doQueryLocalMmsNumber(mContext);
            // A null count is treated like zero, so the task ends as OK with no data and never
            // contacts the server.
            if (mmsCount == null || mmsCount == 0) {
                // no local MMS to back up
                result = RESULT_TASK_OK_NO_DATA;
            }else{
                // startCompareMms sets result, and the upload runs only when the comparison left
                // result at RESULT_OK.
                ChecksumResponse checksum = startCompareMms(true);
                if(result == RESULT_OK){
                    startBackupMms(checksum);
                }
            }
			// Only successful outcomes jump to the final step, which notifySubProgress maps to
			// 100. On failure the bar stays where it stopped.
			if(result == RESULT_OK || result ==  RESULT_TASK_OK_NO_DATA){
				setProgressStep(Integer.MAX_VALUE);
				notifySubProgress(1f);
			}
		} finally {
			// This cleanup runs on cancellation and IOException too.
			if(mmsUid2Id != null){
				mmsUid2Id.clear();
			}
			this.cost = System.currentTimeMillis() - start;
			String account = LSFUtil.getUserName(mContext);
            // The record is written even when an exception propagates, with whatever result and
            // counts were reached. The last argument sums additions and updates.
            reaperRecord("LCPMms",
                    "MMS_BACKUP", account, result, cost,
                    "0", countOfUpdate + countOfAdd);
		}
	}
	
	/**
	 * 备份Mms
	 * 
	 * @param checksum
	 * @throws IOException 
	 * @throws UserCancelException 
	 */
	private void startBackupMms(ChecksumResponse checksum) throws UserCancelException, IOException {
		// A null list means there is nothing to upload, so the network step and its progress
		// notifications are skipped entirely.
		List<RequestMmsEntity> upLoadEntities = doMmsBackup(checksum);
        if (upLoadEntities != null) {
            setProgressStep(STATUS_ONGOING_BACKUP_NET);
            notifySubProgress(1f);
            // i advances only on a successful upload. With 4 entries and one failure, the bar ends
            // at 60 + (int)(7 * 3/4) = 65 instead of 67.
            int i = 1;
            int size = upLoadEntities.size();
            SingleMmsUploader mmsBackup = new SingleMmsUploader(mContext, getHttpMachine());
			for (RequestMmsEntity mmsEntity : upLoadEntities) {
				try {
					// The cache directory is cleared before zipping and again in finally. Each
					// entry therefore starts from an empty directory, even if the previous one
					// threw.
					MmsFileUtil.deleteMmsCacheDir();
					String tmpFile = mmsDao.doZipSelectedEntityByPduId(mContext,
							mmsEntity.getPduId());
					// An entity that produced no zip path is skipped. The continue still passes
					// through finally, so the cache is cleared.
					if(TextUtils.isEmpty(tmpFile)){
						continue;
					}
					mmsEntity.setTmpFilepath(tmpFile);
					// backup returns false on a non-zero server result or an unparsable reply, so
					// countOfAdd counts only confirmed uploads.
					if(mmsBackup.backup(mmsEntity)){
						//增加成功次数
                        countOfAdd++;
						notifySubProgress((float) i++ / size);
					}
					checkCancelOperation();
				} finally{
					MmsFileUtil.deleteMmsCacheDir();
				}
			}
		}
	}

	/**
	 * 执行 彩信的备份过程
	 * 
	 * @param checksum
	 * @return 需要上传的彩信列表
	 * @throws IOException
	 * @throws UserCancelException 
	 */
	private List<RequestMmsEntity> doMmsBackup(ChecksumResponse checksum) throws IOException, UserCancelException {
		// When the server reports neither client-only nor differing messages, the backup is
		// complete. result is set OK, and null tells startBackupMms there is nothing to upload.
		if (!checksum.hasCAdd() && !checksum.hasDiff()) {
			result = RESULT_OK;
			return null;
		}
        
        // This step and mockGzip only move the progress display and pause; no data is encrypted or
        // compressed here.
        mockEncrpyt();
        
		// Differing messages are not uploaded. Their checksum entries are posted to the server in
		// one request, which sets countOfUpdate.
		if (checksum.hasDiff()) {// 不一致的数据
			backupDifferentMms(mContext,checksum);
		}
        
        mockGzip();

		setProgressStep(STATUS_ONGOING_BACKUP_DB);
		notifySubProgress(1f);
		
		// Only messages the client has and the server lacks go into the upload list. A checksum
		// with differences only returns null.
		if (checksum.hasCAdd()) {// client有server没有的数据，即上传数据
			return buildMmsBackupEnties(checksum);
		}
		return null;
	}

    /**
     * Sets the encryption step, which shows as 28, and sleeps 800 ms. An interrupt is only logged
     * and the task continues.
     */
    private void mockEncrpyt() {
        try {
            setProgressStep(STATUS_ONGOING_ENCRPYT);
            notifySubProgress(1f); 
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Log.e(TAG, " mockEncrpyt InterruptedException", e);
        }
    }
    
    /**
     * Sets the gzip step, which shows as 29, and sleeps 800 ms. An interrupt is only logged.
     */
    private void mockGzip() {
        try {
            setProgressStep(STATUS_ONGOING_GZIP);
            notifySubProgress(1f); 
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Log.e(TAG, " mockGzip InterruptedException", e);
        }
    }

    private List<RequestMmsEntity> buildMmsBackupEnties(ChecksumResponse checksum) throws UserCancelException {
		// Filters the selection against the server's clientAdd list. Cancellation is checked once,
		// after the whole scan. The full-step notification under STATUS_ONGOING_BACKUP_DB then
		// shows 60.
		List<RequestMmsEntity> uploadEntities = new ArrayList<RequestMmsEntity>();
		for (RequestMmsEntity mmsEntity : selectedMmsEntities) {
			if (needBackup(mmsEntity, checksum)) {
				uploadEntities.add(mmsEntity);
			}
		}
		if(isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(1f);
		return uploadEntities;
	}

    /**
     * 请求服务端备份不同的数据
     * 
     * @param context
     * @param checksum
     * @throws IOException 
     */
    private void backupDifferentMms(Context context, ChecksumResponse checksum) throws IOException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = "-1";
        
        ChecksumRequest requestBody = new ChecksumRequest(deviceId, pid);
        String response = doDiffMms(requestBody, checksum);
        try {
            JSONObject output = new JSONObject(response);
            
            // optInt yields 0 when "result" is absent, so a reply without that key also marks
            // every diff entry as updated. A reply that is not JSON becomes an
            // IllegalStateException.
            int resultCode = output.optInt("result");
            if (resultCode == 0) {
                // countOfUpdate is set to the size of the diff array, not incremented per message.
                countOfUpdate = checksum.getDiff().length();
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
	
	/**
	 * 手机本地的彩信 是否需要上传至server
	 * 
	 * @param entity
	 * @param checksum
	 * @return
	 */
	private boolean needBackup(RequestMmsEntity entity, ChecksumResponse checksum) {
		// A linear scan of clientAdd that matches on address, exact date and type, costing one
		// pass of the array per selected entity. A missing or mistyped key in any entry throws
		// IllegalStateException instead of skipping that entry.
		JSONArray preRequeset = checksum.getClientAdd();
		int index = 0;
		
		while(index < preRequeset.length()) {
			try {
				JSONObject jsonObject = preRequeset.getJSONObject(index);
				if(entity.getAddress().equals(jsonObject.getString("address"))
						&& entity.getDate() == jsonObject.getLong("date")
						&& entity.getType() == jsonObject.getInt("type")) {
					return true;
				}
				index ++;
			} catch (JSONException e) {
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}
		return false;
	}
	
    /**
     * 请求服务器进行差异比较，返回服务器返回的状态结果
     * 
     * @param requestBody
     * @param checksum
     */
    public String doDiffMms(ChecksumRequest requestBody, ChecksumResponse checksum) throws IOException {
        // Adds the whole diff array to the request body and posts it to the changelocked path. The
        // raw response text is returned for backupDifferentMms to parse.
        String change_url = "changelocked";
        URIRoller uriMaker = getURIRoller(change_url);
        JSONArray diffArray = checksum.getDiff();
        try {
            requestBody.putData(diffArray);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        
        return postForText(uriMaker, requestBody.toBytes(), true);
    }

	@Override
	protected void notifySubProgress(float progress) {
		// Slices of the 0–100 bar: diff DB 0–20, diff net 20–27, encrypt 28, gzip 29, backup DB
		// 30–60, backup net 60–67, final step 100. The int cast truncates, so backup net at 0.5
		// gives (int)3.5 + 60 = 63.
		switch (getProgressStep()) {
		case PROGRESS_STATUS_START:
			notifyProgress(0f);
			break;
		case STATUS_ONGOING_DIFF_DB:
			notifyProgress((int)(20f * progress));
			break;
		case STATUS_ONGOING_DIFF_NET:
			int currentProgress = (int) (7f * progress);
			notifyProgress(currentProgress + 20);
			break;
		case STATUS_ONGOING_ENCRPYT:
			notifyProgress(28f);
			break;
		case STATUS_ONGOING_GZIP:
			notifyProgress(29f);
			break;
		case STATUS_ONGOING_BACKUP_DB:
			notifyProgress((int) (30f * progress)
					+ 30);
			break;
		case STATUS_ONGOING_BACKUP_NET:
			notifyProgress((int) (7f * progress)
					+ 60);
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100f);
			break;
		// An unknown step only logs, and the bar keeps its last value.
		default:
			Log.e(TAG, "MmsBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
			break;
		}
	}
}
