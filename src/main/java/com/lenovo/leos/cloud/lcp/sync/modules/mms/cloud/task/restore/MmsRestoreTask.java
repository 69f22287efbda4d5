/*
 * Restores MMS messages from the cloud to the phone. startTaskWithSmoothProgress loads a snapshot
 * of local messages, asks the server to compare, then runs startRestoreMms. For each message that
 * differs, startRestoreMms updates it locally from the matching diff entry. For each server-only
 * message missing from the snapshot, it builds a one-message request, downloads it with
 * SingleMmsDownloader, unzips it and inserts it. countOfAdd and countOfUpdate track the work done.
 * A non-zero countOfAdd starts the conversation update service at the end. notifySubProgress maps
 * the steps, including the raw steps 105 and 107, onto the 0–100 bar.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进行mms的恢复过程。
 */
public class MmsRestoreTask extends MmsTaskAdapter {
    private static final String TAG = "MmsRestoreTask";
    /**
     * Milliseconds each display-only step pauses.
     */
    private static final int MOCK_SLEEP_TIME = 800;

    public MmsRestoreTask(Context context) {
        super(context, TaskID.RestoreTaskID.MMS);
        MmsFileUtil.setApplicationContext(context);
    }
    
    public MmsRestoreTask(Context context, List<RequestMmsEntity> selectedRequestMmsEntities) {
        this(context);
        selectedMmsEntities = selectedRequestMmsEntities;
    }

    @Override
    public void startTaskWithSmoothProgress() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        // The caller's selection is kept because getRequestEntityFromResover may reset the field.
        // It is restored only if that lookup left the field null.
        List<RequestMmsEntity> selection = selectedMmsEntities;
        getRequestEntityFromResover();
        if (selectedMmsEntities == null && selection != null) {
            selectedMmsEntities = selection;
        }
        // Loaded once, before the try. Every exists() check in save and needRestore compares
        // against this snapshot.
        localMmsEntities = mmsDao.getMmsEntities(mContext);
        try {
            setProgressStep(PROGRESS_STATUS_START);
            notifySubProgress(1f);
            
            // false selects the restore comparison. The resulting value of result decides whether
            // any restore work runs.
            ChecksumResponse checksum = startCompareMms(false);
            
            if (result == RESULT_OK) {
                startRestoreMms(checksum);
            }
        } finally {
            if (mmsUid2Id != null) {
            	// 云端和手机的UniqueID到ID映射
            	mmsUid2Id.clear();
            }
            // 只有还原了彩信，才会操作会话，更新会话，通知会话
            if (countOfAdd != 0) {
                mContext.startService(new Intent(mContext,
                        SmsUpdateConversations.class));
            }
            // The closing notification and the record run in finally, so they also happen after
            // errors and cancellation. The record passes "1" where the backup task passes "0".
            setProgressStatus(Integer.MAX_VALUE);
            notifySubProgress(1f);
            this.cost = System.currentTimeMillis() - start;
            String account = LSFUtil.getUserName(mContext);
            reaperRecord("LCPMms",
                    "MMS_RESTORE", account, result, cost,
                    "1", countOfUpdate + countOfAdd);
        }
    }

    /**
     * 执行恢复，读取MmsRevert的过程
     * 
     * @param entity
     * @throws IOException
     */
    private void save(RequestMmsEntity entity) throws IOException {
        try {
            // A message already present is skipped silently and is not counted.
            if (!mmsDao.exists(mContext, entity, localMmsEntities)) {
                // The archive is extracted into a path formed by appending "1" to the temp file
                // path, so a.zip is extracted into a.zip1.
                String zipDir = entity.getTmpFilepath() + "1";
                ZipManager zipManager = new ZipManager();

                zipManager.releaseZipToFile(entity.getTmpFilepath(), zipDir);

                mmsDao.createMms(mContext, entity, new File(zipDir));
                countOfAdd++;
            }
        } catch (IOException ioe) {// ZIP,IO异常
            // A zip or IO failure removes any partly written message, then rethrows, which ends
            // the whole restore loop. A JSON failure also removes the message but lets the loop
            // continue.
            mmsDao.removeDamagedDataAfterException(mContext, entity);
            throw ioe;
        } catch (JSONException e) {// json解析异常，log后继续循环
            mmsDao.removeDamagedDataAfterException(mContext, entity);
            LogUtil.e(e);
        } finally {
            // The cache is cleared even when the message already existed and nothing was
            // extracted.
            MmsFileUtil.deleteMmsCacheDir();
        }
    }
    
    /**
     * 更新与服务端不一致的彩信
     * 
     * @param entity
     * @param checksum
     * @throws JSONException
     */
    private void restoreDifferentMms(RequestMmsEntity entity,
			ChecksumResponse checksum) throws JSONException {
		// The update takes date, type and address from the matching diff entry. The match requires
		// those fields to equal the entity's, so the values passed are the entity's own.
		JSONObject needUpdateObject = needUpdate(entity, checksum);
		
		if(needUpdateObject != null) {
			long date = needUpdateObject.getLong("date");
			int type  = needUpdateObject.getInt("type");
			String address = needUpdateObject.getString("address");
			
			mmsDao.updateMms(mContext, date, type, address);
			countOfUpdate ++;
		}
	}

    /**
     * 下载彩信并还原
     * 
     * @param requestBody
     *            MmsRestoreRequest
     * @throws IOException
     */
    private void doAddRestoreMms(MmsRestoreRequest requestBody) throws IOException {
        // One downloader is created per request. revert fetches the message and returns an entity
        // whose temp file save then extracts.
        SingleMmsDownloader revert = new SingleMmsDownloader(mContext, requestBody.getRequestBody(), getHttpMachine());
        RequestMmsEntity entity = revert.revert();

        save(entity);
    }
    
    /**
     * 按照批请求进行彩信的恢复比较
     * 
     * @param checksum
     * @throws UserCancelException
     * @throws IOException
     */
    private void startRestoreMms(ChecksumResponse checksum) throws UserCancelException, IOException {
        // When the server reports neither server-only nor differing messages, the restore is
        // complete and result is set OK.
        if (!checksum.hasSAdd() && !checksum.hasDiff()) {
            result = RESULT_OK;
            return;
        }
        // Both display steps run before any restore work, and each can throw UserCancelException.
        mockEncrpyt();
        mockGzip();
        if (checksum.hasDiff()) {// 存在不一致的内容
        	// Step 107 maps to 30–50. Progress is measured before each update: with a diff of 4
        	// and two updates done, 2/4 = 0.5 gives 30 + 10 = 40. The loop walks the whole
        	// selection, so entities outside the diff are checked and skipped without counting.
        	setProgressStep(107);
        	int size = checksum.getDiff().length();
        	
            for (RequestMmsEntity entity : selectedMmsEntities) {
                try {
                	notifySubProgress((float) countOfUpdate / size); 
                    restoreDifferentMms(entity, checksum);
                    // Cancellation is checked after each entity, once its update is done.
                    if(isCancelled()) {
                        throw new UserCancelException();
                    }
                } catch (JSONException e) {
                	LogUtil.e(e);
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
            }
        }
        
        if (checksum.hasSAdd()) { //有彩信需要还原
            // The list is built before step 105 is set. Progress reported during the build
            // therefore still uses the previous step: 107 after a diff, otherwise the gzip step,
            // fixed at 29.
            List<MmsRestoreRequest> requestBodies = buildMmsRestoreRequests(checksum);
            setProgressStep(105);
            // Step 105 maps to 50–98. Progress uses countOfAdd, which grows only for messages
            // actually inserted, so skipped duplicates leave the bar behind. For example, 3 added
            // of 6 gives 50 + 24 = 74.
            int size = requestBodies.size();
            for (MmsRestoreRequest requestBody : requestBodies) {
                // Cancellation is checked before each download. An IOException from any single
                // download ends the loop.
                checkCancelOperation();
                notifySubProgress((float) countOfAdd / size);
                doAddRestoreMms(requestBody);
            }
        }
    }

    /**
     * 服务上有，数据库中无的彩信数据
     * 
     * @param entity
     * @param checksum
     * @return
     */
    private JSONObject needRestore(RequestMmsEntity entity, ChecksumResponse checksum) {
        // Scans serverAdd for an entry equal in address, date and type. A match already present in
        // the snapshot is passed over and the scan continues, so only entries missing locally are
        // returned.
        JSONArray preRequeset = checksum.getServerAdd();
        int index = 0;

        while (index < preRequeset.length()) {
            try {
                JSONObject jsonObject = preRequeset.getJSONObject(index);
                if (entity.getAddress().equals(
                        jsonObject.getString("address"))
                        && entity.getDate() == jsonObject
                                .getLong("date")
                        && entity.getType() == jsonObject
                                .getInt("type")) {
                    if (!mmsDao.exists(mContext, entity, localMmsEntities)) { // 本地已存在的无需下载
                        return jsonObject;
                    }
                }
                index++;
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }

        return null;
    }
	
	/**
	 * 服务端与本地不一致的彩信数据
	 * 
	 * @param entity
	 * @param checksum
	 * @return
	 * @throws JSONException 
	 */
	private JSONObject needUpdate(RequestMmsEntity entity, ChecksumResponse checksum) throws JSONException {
		// Returns the first diff entry matching address, date and type, or null. A JSONException
		// propagates to startRestoreMms, which turns it into IllegalStateException.
		JSONArray preRequeset = checksum.getDiff();
		
		for(int index = 0; index < preRequeset.length(); index++) {
			JSONObject jsonObject = preRequeset.getJSONObject(index);
			if(entity.getAddress().equals(jsonObject.getString("address"))
					&& entity.getDate() == jsonObject.getLong("date")
					&& entity.getType() == jsonObject.getInt("type")) {
				return jsonObject;
			}
		}
		return null;
	}

    /**
     * Sets the encryption step, shown as 28, and waits MOCK_SLEEP_TIME ms without transforming any
     * data. Unlike the backup version, it checks for cancellation.
     */
    private void mockEncrpyt() throws UserCancelException {
        try {
            setProgressStep(STATUS_ONGOING_ENCRPYT);
            notifySubProgress(1f);
            Thread.sleep(MOCK_SLEEP_TIME);
            // The cancel check runs after the sleep completes, or after an interrupt of it, which
            // also restores the interrupt flag.
            checkCancelOperation();
        } catch (InterruptedException e) {
            Log.w(TAG, "mockEncrpyt InterruptedException", e);
            Thread.currentThread().interrupt();
            checkCancelOperation();
        }
    }

    /**
     * Follows the same pattern for the gzip step, shown as 29.
     */
    private void mockGzip() throws UserCancelException {
        try {
            setProgressStep(STATUS_ONGOING_GZIP);
            notifySubProgress(1f);
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            Log.w(TAG, "mockGzip InterruptedException", e);
            Thread.currentThread().interrupt();
            checkCancelOperation();
        }
    }

    /**
     * 构建镜像恢复过程的一次请求
     * 
     * @throws UserCancelException
     * @throws IOException 
     */
    private List<MmsRestoreRequest> buildMmsRestoreRequests(ChecksumResponse checksum) throws UserCancelException, IOException {

        // With no selection, the server's full phone list becomes the selection, so every
        // server-only message is a candidate. This also leaves selectedMmsEntities filled.
        if(selectedMmsEntities == null) {
            selectedMmsEntities = getCloudMmsList();
        }
        
        String deviceId = PsDeviceInfo.getDeviceId(mContext);
        String pid = "-1";
        List<MmsRestoreRequest> requests = new ArrayList<MmsRestoreRequest>();
        
        int size = selectedMmsEntities.size();
        int i = 1;
        for (RequestMmsEntity entity : selectedMmsEntities) {
            JSONObject needRestoreObject = needRestore(entity, checksum);
            
            if (needRestoreObject != null) {
                // Each request carries exactly one message body, so requests and downloads
                // correspond one to one.
                MmsRestoreRequest request = new MmsRestoreRequest(deviceId, pid);
                try {
                    request.addRestoreBody(needRestoreObject);
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
                requests.add(request);
                if (isCancelled()) {
                    throw new UserCancelException();
                }
            }
            // i counts every scanned entity, matched or not, so the fraction reaches 1 at the end
            // of the scan.
            notifySubProgress((float) i++ / size);
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
        return requests;
    }
    
    private List<RequestMmsEntity> getCloudMmsList() throws IOException {
        // Fetches the server's message list without gzip. wapperResult reads its "data" array.
        String downloadUrl = "phonelist?gzip=false";
        final LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(mContext), downloadUrl, lenovoId, "contact.cloud.example");
        String resultString = getForText(roller, false);
        return wapperResult(resultString);
    }

    private List<RequestMmsEntity> wapperResult(String resultString) {
        // On a parse error, the list built so far is returned, possibly empty, and the error is
        // only logged. An empty list yields no restore requests.
        List<RequestMmsEntity> results = new ArrayList<RequestMmsEntity>();
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                RequestMmsEntity result = new RequestMmsEntity();
                result.parseFromPhoneList(jsonArray.getJSONObject(i));
                results.add(result);
            }
        } catch (JSONException e) {
            Log.w(TAG, "wapperResult unexcepted JSONException", e);
        }
        return results;
    }

	@Override
	protected void notifySubProgress(float progress) {
		// Slices of the 0–100 bar: diff DB 0–20, diff net 20–27, encrypt 28, gzip 29, step 107
		// 30–50, step 105 50–98, final step 100. An unknown step only logs, and the bar keeps its
		// last value.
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
		case 105:
			notifyProgress((int) (48f * progress) 
					+ 50);
			break;
		case 107:
			notifyProgress((int) (20f * progress) 
					+ 30);
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100f);
			break;
		default:
			Log.e(TAG, "MmsRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
			break;
		}
	}
}
