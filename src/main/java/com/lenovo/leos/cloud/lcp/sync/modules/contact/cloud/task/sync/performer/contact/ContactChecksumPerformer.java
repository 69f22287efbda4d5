/*
 * Runs the contact checksum round: it hashes local contacts, tells the server which are new,
 * unchanged, changed or deleted, and keeps the parsed reply for the sync steps that follow.
 * startTask builds the request, posts it to v5/checksum.action and accepts only result 0. It then
 * calls onPostChecksum, which by default stores the server's duplicate matches as cid-to-sid
 * links. The request is built either by hashing every contact and comparing with saved checksums,
 * or, in async mode, from a LocalChange with only new contacts hashed while a background thread
 * computes the full result that getChecksumBuilder waits for. Progress runs 0–35 during hashing
 * and 35–100 while checking the server.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumPerformer extends CloudTask {

	private SyncChecksumRequest checksumRequest;
	protected SyncChecksumResponse checksumResponse;
	public static final int ONGOING_C_SYNC_CHECKSUM = 2;
	public static final int ONGOING_C_SYNC_CHECK_SERVER = 3;
	private StepProgressListener stepProgressListener;
	/**
	 * Volatile because the background thread writes it and getChecksumBuilder polls it from
	 * another thread; in async mode it stays null until the full build completes.
	 */
	protected volatile ContactChangeVerifyChecksumBuilder checksumBuilder;
	/**
	 * Full local result, written by the synchronous build or by the background thread; subclasses
	 * read it after the checksum call.
	 */
	protected ContactChecksumBuilder.ChecksumResult localChecksumResult;
	/**
	 * Number of mergeable contact groups from the last synchronous build; the async path leaves it
	 * unchanged.
	 */
	private int localMergeGroupCount = 0;
	
	// 正常情况下会是false
	private boolean asyncComputeChecksum = false;
	/**
	 * Set in a finally block, so waiters stop even if the background build throws.
	 */
	private volatile boolean asyncChecksumFinished = false;

	public ContactChecksumPerformer(Context context,
			StepProgressListener stepProgressListener) {
		super(context);
		this.stepProgressListener = stepProgressListener;
	}

	public int getLocalMergeGroupCount() {
		return localMergeGroupCount;
	}

	public void setLocalMergeGroupCount(int localMergeGroupCount) {
		this.localMergeGroupCount = localMergeGroupCount;
	}

	public SyncChecksumResponse getChecksumResponse() {
		return checksumResponse;
	}

	public void setChecksumResponse(SyncChecksumResponse checksumResponse) {
		this.checksumResponse = checksumResponse;
	}


	@Override
	protected void startTask() throws BusinessException, IOException {
		// A JSON error while building or parsing is reported as a business error with
		// RESULT_ERROR_BIZ.
		try {
			doContactCheckSum();
		} catch (JSONException e) {
			result = RESULT_ERROR_BIZ;
			throw new BusinessException(e);
		}
		// onPostChecksum runs only on a present response whose result is 0.
		if (checksumResponse == null || checksumResponse.getResult() != 0){
			result = RESULT_ERROR_BIZ;
			throw new BusinessException("ChecksumResponse：" + checksumResponse);
		}
		onPostChecksum();
	}

	/**
	 * 被继承
	 * 
	 * @throws UserCancelException
	 */
	protected void onPostChecksum() throws UserCancelException {
		// Subclasses extend this and call super, so duplicate links are saved before their own
		// handling.
		saveDupContacts(checksumResponse.getContactDup());
	}

	private void doContactCheckSum() throws IOException, JSONException,
			BusinessException {
		// If the step advances, the previous step is first reported finished; the same call before
		// posting adds nothing because the step is already set.
		setProgressStep(ONGOING_C_SYNC_CHECKSUM);
		long startbuid = System.currentTimeMillis();
		checksumRequest = buildContactChecksumRequest();
		long endbuild = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "buildContactChecksumRequest:"+ (endbuild-startbuid));
		BizURIRoller bizURIRoller = getURIRoller("v5/checksum.action");
		// Cancellation is checked after local hashing and before the network post.
		checkCancelOperation();
		setProgressStep(ONGOING_C_SYNC_CHECKSUM);
		String json = postForText(bizURIRoller,
				checksumRequest.toBytes(), true);
		try {
			checksumResponse = new SyncChecksumResponse(json);
			// A non-zero result fails the task with the raw reply text as the message.
			if (checksumResponse.getResult() != 0)
				throw new BusinessException(json);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		Log.d("DEBUG_TAG", "SyncChecksumResponse:"+ (System.currentTimeMillis()-endbuild));
	}

	private SyncChecksumRequest buildContactChecksumRequest() {
		SyncChecksumRequest request = null;
        if(asyncComputeChecksum){
            // 异步校验和
            LocalChange change = ContactMetadataManagerImpl.getInstance().getLastestLocalChange(mContext, this);
            // The fast request is built first and the full hashing thread started after it, so the
            // post does not wait for all contacts to be hashed.
            request = fastBuildSyncChecksumRequest(change);
            // 开启校验和线程
            asyncComputeChecksum();
        }else{
        	request = buildSyncContactChecksumReqeust();
		}
		return request;
	}

    /**
     * 同步校验和的快速构建方法.<br>
     * 增量和删除已经能确定，只有要添加的数据需要计算校验和
     * @param change
     */
    private SyncChecksumRequest fastBuildSyncChecksumRequest(LocalChange change) {
        SyncChecksumRequest request = new SyncChecksumRequest();
        // Unchanged, changed and deleted sids come straight from the change lists; only the new
        // contacts are hashed.
        request.setVersion(getLastServerVersion());
        request.checkInitContactReq();
        // SNoChange
        request.addContactLocalNoChangeSID(change.sidList);
        // SDiff
        request.addContactLocalDiff(change.diffList);
        // SDel
        request.addContactLocalDelete(change.delList);
        // CAdd
        if(change.caddList.size() > 0){
            StringBuilder cidsStr = new StringBuilder();
            for(Integer cid : change.caddList){
                cidsStr.append(",").append(cid);
            }
            // Drops the leading comma: cids 3 and 7 give ",3,7" then "3,7"; the size check above
            // keeps the builder non-empty here.
            cidsStr.deleteCharAt(0);
            ContactChangeVerifyChecksumBuilder csbuilder = new ContactChangeVerifyChecksumBuilder(mContext, this);
            // Hashes only the listed cids, and each result is sent as an add with its crc and
            // adler.
            ContactChecksumBuilder.ChecksumResult cresult = csbuilder.buidChecksum(cidsStr.toString());
            Map<Integer, CheckSumVO> adds = cresult.allContactChecksumObjectMap;
            Set<Map.Entry<Integer, CheckSumVO>> adderSet = adds.entrySet();
            Iterator<Map.Entry<Integer, CheckSumVO>> it = adderSet.iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, CheckSumVO> entry = it.next();
                request.addContactLocalAdd(entry.getKey(),
                        entry.getValue().crc, entry.getValue().alger);
            }
        }
        return request;
    }

	/**
	 * 异步计算校验和
	 */
	private void asyncComputeChecksum() {
		// Cleared before the thread starts so getChecksumBuilder waits for this run.
		asyncChecksumFinished = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContactChangeVerifyChecksumBuilder ayncChecksumBuilder = new ContactChangeVerifyChecksumBuilder(
							mContext, ContactChecksumPerformer.this);
					// If the build throws, checksumBuilder stays null and getChecksumBuilder
					// returns null once the flag is set.
					localChecksumResult = ayncChecksumBuilder
							.buidChecksum();
					// checksumBuilder 在计算完成前保持为 null
					checksumBuilder = ayncChecksumBuilder;
				} finally {
					asyncChecksumFinished = true;
				}
			}
		});
		t.start();
	}

	private SyncChecksumRequest buildSyncContactChecksumReqeust() {
		checksumBuilder = new ContactChangeVerifyChecksumBuilder(mContext, this);
		checksumBuilder.setStepProgressListener(new StepProgressListener() {
			@Override
			public boolean onStepProgress(final int current, final int total,
					Bundle extrasBundle) {
				// The builder's current index is zero-based; item 49 of 100 gives 0.5, shown as 0
				// + (int)(35 × 0.5) = 17 during the checksum step.
				notifyStepProgress(1.0f * (current + 1) / total);
				return false;
			}
		});
		localChecksumResult = checksumBuilder
				.buidChecksum();
		// A null mergeable list counts as zero groups.
		localMergeGroupCount = localChecksumResult.canBeMergedContactChecksumList == null ? 0
				: localChecksumResult.canBeMergedContactChecksumList.size();

		return buildExistContactCheckSumRequest(localChecksumResult.allContactChecksumObjectMap);
	}

	/**
	 * Classifies each local checksum: no sid means a new contact sent by cid, a sid whose checksum
	 * equals the saved one is unchanged, and any other sid is a diff. Every sid in the cloned map
	 * that no local contact claimed is sent as a delete. For example, cloned sids 10 and 11, local
	 * cid 1 with unchanged sid 10 and cid 2 without sid give no-change 10, add 2 and delete 11.
	 */
	private SyncChecksumRequest buildExistContactCheckSumRequest(
			Map<Integer, CheckSumVO> checksumObjList) {
		SyncChecksumRequest request = new SyncChecksumRequest();
		request.setVersion(getLastServerVersion());
		request.checkInitContactReq();
		Set<String> tempIds = new HashSet<String>();
		Map<Integer, String> contactMap = PrivateContactData
				.getClonedContactData(mContext, currentUser).keyMap();
		if (contactMap != null) {
			Collection<String> sids = contactMap.values();
			for (String sid : sids) {
				tempIds.add(sid);
			}
		}
		ArrayList<CheckSumVO> computeChecksumList = new ArrayList<CheckSumVO>(
				checksumObjList.values());
		Iterator<CheckSumVO> iterator = computeChecksumList.iterator();
		while (iterator.hasNext()) {
			CheckSumVO checksum = iterator.next();
			Map<Integer, CheckSumVO> savedChecksumMap = PrivateContactData
					.getContactChecksumMap(mContext, getUserName(mContext));
			if (TextUtils.isEmpty(checksum.sid)) {
				request.addContactLocalAdd(checksum.cid, checksum.crc,
						checksum.alger);
			} else {
				CheckSumVO savedChecksumVo = savedChecksumMap.get(checksum.cid);

				if (savedChecksumVo != null
						&& checksum.equals(savedChecksumVo)) {
					// Sids are parsed with Long.valueOf, so a non-numeric sid throws
					// NumberFormatException.
					request.addContactLocalNoChangeSID(Long
							.valueOf(checksum.sid));
				} else {
					request.addContactLocalDiffSid(Long.valueOf(checksum.sid));
				}
				// Removing each seen sid leaves in tempIds only the sids with no local contact
				// left.
				tempIds.remove(checksum.sid);
			}
		}
		Iterator<String> tempIterator = tempIds.iterator();
		while (tempIterator.hasNext()) {
			String sid = tempIterator.next();
			request.addContactLocalDeleteSid(Long.valueOf(sid));
		}
		return request;
	}

	/**
	 * Overridden by subclasses that take the version from elsewhere; this reads the stored value.
	 */
	protected long getLastServerVersion() {
		return ContactDButil.readLastServerVersion(mContext);
	}

	private void saveDupContacts(List<JSONObject> contactDup) throws UserCancelException {
		if (contactDup == null || contactDup.size() == 0)
			return;
		for (JSONObject o : contactDup) {
			// optInt and optLong return 0 for a missing key, so an entry without sid links its cid
			// to "0".
			int cid = o.optInt("cid");
			String sid = String.valueOf(o.optLong("sid"));
			PrivateContactData.setContactSid(mContext, cid, sid,
					getUserName(mContext));
		}
	}

	/**
	 * Returns -1 when the request or parsing fails or the reply has no count; exceptions are only
	 * printed.
	 */
	protected int doFetchServerContactCount() {
		int count = -1;
		try {
			BizURIRoller roller = getURIRoller("v4/count.action");
			String respString = getHttpMachine().getForText(roller);
			JSONObject resObj = new JSONObject(respString);
			count = resObj.optInt("count", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public SyncChecksumRequest getChecksumRequest() {
		return checksumRequest;
	}

	protected BizURIRoller getURIRoller(String buzzURL) {
		// Every URL gets ?gzip=true appended; the server host and account come from LDSUtil and
		// the config hub.
		String requestUrl = buzzURL + "?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		return new BizURIRoller(
				LDSUtil.getContactServer(mContext), requestUrl, lenovoId,
				"contact.cloud.lps.lenovo.com");
	}

	@Override
	public void notifyProgress(float progress) {
		// With a listener, progress is passed as an int out of 100, so fractions are cut off, and
		// the base notification is skipped.
		if (stepProgressListener != null)
			stepProgressListener.onStepProgress((int) progress, 100, null);
		else
			super.notifyProgress(progress);
	}

	@Override
	protected void setProgressStep(int progressStep) {
		// Only a forward move counts: the finished step is first reported at 1.0, then the new
		// step is set, and reaching Integer.MAX_VALUE also reports 100 at once. Going from the
		// checksum step to the server step reports 35.
		if (progressStep > this.curProgressStep) {
			notifyStepProgress(1.0f);
			this.curProgressStep = progressStep;
			if (this.curProgressStep == Integer.MAX_VALUE) {
				notifyStepProgress(1.0f);
			}
		}
	}

	public void notifyStepProgress(float progress) {
		// Maps a fraction to overall progress by step: 0 to 35 while hashing and 35 to 100 while
		// checking the server, so 0.5 in the server step gives 35 + 32 = 67. Other steps report
		// nothing.
		switch (getProgressStep()) {
		case PROGRESS_STATUS_START:
			notifyProgress(0);
			break;
		case ONGOING_C_SYNC_CHECKSUM:
			notifyProgress(0 + (int) (35 * progress));
			break;
		case ONGOING_C_SYNC_CHECK_SERVER:
			notifyProgress(35 + (int) (65 * progress));
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	/**
	 * The empty body makes this task record nothing.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName,
			int result, long cost, String operateType, int changeNum) {
	}

    public boolean isAsyncComputeChecksum() {
        return asyncComputeChecksum;
    }

    public void setAsyncComputeChecksum(boolean asyncComputeChecksum) {
        this.asyncComputeChecksum = asyncComputeChecksum;
    }

    public void setChecksumRequest(SyncChecksumRequest checksumRequest) {
        this.checksumRequest = checksumRequest;
    }

    public ContactChangeVerifyChecksumBuilder getChecksumBuilder() {
        // In async mode this polls every 100 ms until the background thread sets the builder or ends, and
        // interrupts do not stop it. With async off it returns null right away.
        if (checksumBuilder == null) {
            // 异步计算未完成，等待结果
            while (asyncComputeChecksum && !asyncChecksumFinished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (checksumBuilder != null) {
                    break;
                }
            }
            return checksumBuilder;
        } 

            return checksumBuilder;
   
    }
}
