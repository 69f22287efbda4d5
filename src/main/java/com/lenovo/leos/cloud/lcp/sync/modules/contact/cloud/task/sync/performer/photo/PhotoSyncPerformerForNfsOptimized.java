/*
 * Synchronizes contact portraits by backing up local photos to the cloud and then restoring cloud
 * photos into the local contacts database. The backup phase first collects raw contact ids that
 * have photo bytes. It then picks the contacts to upload and packs their photo streams into
 * PhotoStreamUploader batches, which run on parallel threads while the caller waits for them all.
 * The restore phase sends server-side added and changed sids in pages to a single stream
 * downloader. Each downloaded photo becomes insert, or delete-then-insert,
 * ContentProviderOperations that are committed in batches, and getParams reports the four add and
 * diff counters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderForNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片 同步
 */
public class PhotoSyncPerformerForNfsOptimized extends BasePhotoSyncPerformer {

	/**
	 * Number of uploaders held in taskList before addPhotoMimeItem2Task flushes them;
	 * executeUploadTask starts one thread per uploader.
	 */
	private static final int THREAD_COUNT = 5;
	/**
	 * Maximum photos per uploader, so a full flush happens at 5 * 30 = 150 queued photos.
	 */
	private static final int THREAD_ITEM_COUNT = 30;


	/**
	 * Number of sids per restore request; a page is downloaded as soon as it holds this many.
	 */
	private static final int PHOTO_PAGE_NUMBER = 15;

	/**
	 * One downloader is reused for every restore page: each page replaces its request body and
	 * visitor, and cancel() stops it.
	 */
	private PhotoStreamDownloaderForNfs downloadTask = new PhotoStreamDownloaderForNfs(mContext, "v4/stream/photorevert.action");

	/**
	 * Raw contact ids whose photo row has non-empty data15, filled by loadLocalHasPhotoCid; every
	 * backup selection path checks membership here with List.contains.
	 */
	List<Integer> hasPhotoCidList = new ArrayList<>();

	/**
	 * Denominator for backup progress, set by buildAddContactFirstBackup or
	 * backupExistContactPortraits before any progress is reported.
	 */
	int backupTotalCount = 0;
	int backupCurCount = 0;

	/**
	 * Uploaders waiting to run; only the last one receives new items.
	 */
	private List<PhotoStreamUploader> taskList = new ArrayList<>();

	public PhotoSyncPerformerForNfsOptimized(Context context, StepProgressListener stepListener, SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
		super(context, stepListener, contactChecksumResponse, portraitChecksumResponse);
	}

	/**
	 * Backup runs before restore, and an exception thrown during backup skips the restore.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException {
		//照片同步
		doPortraitBackup();
		doPortraitRestore();
	}

	/**
	 * 照片备份
	 */
	@Override
	protected void doPortraitBackup() throws BusinessException, IOException {
		setProgressStep(ONGOING_BACKUP_UPLOAD_PHOTO);
		// Must run before either branch, because both branches filter contacts through
		// hasPhotoCidList.
		loadLocalHasPhotoCid();
		// A first backup walks every undeleted raw contact; otherwise only the ids named in the
		// checksum responses are considered.
		if (contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
			buildAddContactFirstBackup();
		} else {
			backupExistContactPortraits();
			backupNewContactPortraits();
		}
		// Flushes whatever is left in uploaders that never reached the threshold in
		// addPhotoMimeItem2Task.
		executeUploadTask();

	}

	/**
	 * Starts a thread per uploader, then keeps polling isFinish on each until all report done. A
	 * BusinessException only sets result to RESULT_ERROR_BIZ; the wait still depends on isFinish.
	 */
	private void executeUploadTask() {

		for (PhotoStreamUploader uploader : taskList) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						uploader.execute();
					} catch (BusinessException e) {
						e.printStackTrace();
						PhotoSyncPerformerForNfsOptimized.this.result = RESULT_ERROR_BIZ;
					}
				}
			}, "photoUploader").start();
		}
		// 等待所有上传线程结束
		boolean isFinish;
		do {
			isFinish = true;
			for (PhotoStreamUploader uploader : taskList) {
				if (!uploader.isFinish()) {
					isFinish = false;
				}
			}
		} while (!isFinish);

		// A fresh list makes the next addMimeItem start a new uploader.
		taskList = new ArrayList<>();
	}

	/**
	 * Progress total is the number of ids collected in hasPhotoCidList. Only contacts that have a
	 * photo and a non-empty sourceid are uploaded, with the sourceid used as the sid.
	 */
	private void buildAddContactFirstBackup() {
		long endload = System.currentTimeMillis();
		backupTotalCount = hasPhotoCidList.size();
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				if (hasPhotoCidList.contains(contact.cid) && (!TextUtils.isEmpty(contact.sourceid))) {
					PhotoSyncPerformerForNfsOptimized.this.cloudAddCount++;
					PhotoSyncPerformerForNfsOptimized.this.backupCurCount++;
					PhotoSyncPerformerForNfsOptimized.this.notifyStepProgress(1.0f * backupCurCount / backupTotalCount);
					String sid = contact.sourceid;
					int contactId = contact.contactId;
					try {
						PhotoSyncPerformerForNfsOptimized.this.addPhotoMimeItem2Task(sid, contactId);
					} catch (BusinessException e) {
						LogUtil.e(e);
						PhotoSyncPerformerForNfsOptimized.this.result = RESULT_ERROR_BIZ;
					}
					// Returning false stops the traversal; contacts without a photo continue
					// unless the task is cancelled.
					return !PhotoSyncPerformerForNfsOptimized.this.isCancelled() && PhotoSyncPerformerForNfsOptimized.this.result == RESULT_OK; // 取消或发生错误不再继续
				}
				return !PhotoSyncPerformerForNfsOptimized.this.isCancelled();
			}
		}, "deleted = 0", null);
		Log.d("DEBUG_TAG", "buildAddContactFirstBackup:"+(System.currentTimeMillis() - endload));
	}

	/**
	 * The query limits rows to the photo mimetype with non-null data15, and the visitor also
	 * requires non-empty bytes; ids are appended without deduplication.
	 */
	private void loadLocalHasPhotoCid() {
		long endload = System.currentTimeMillis();
		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = { "vnd.android.cursor.item/photo" };
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				if (data.data15 != null && data.data15.length > 0) {
					hasPhotoCidList.add(data.rawContactId);
				}
				return true;
			}
		}, where, whereArg, null);
		Log.d("DEBUG_TAG", "loadLocalHasPhotoCid:"+(System.currentTimeMillis() - endload));
	}

	/**
	 * 添加新建联系人的照片
	 */
	private void backupNewContactPortraits() throws IOException, BusinessException {
		List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
		long startPhoto = System.currentTimeMillis();
		// Fetches all needed raw contacts in bulk instead of querying one id at a time.
		Map<Integer, RawContact> rawContactMap = loadRawContactMap(newContactCids);
		long endload = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "loadRawContactMap:"+(endload - startPhoto));
		// Progress advances for every new cid, even one with no photo, so backupCurCount can reach
		// backupTotalCount; for example, 3 cloud sids plus 4 new cids give a total of 7.
		for(int i=0, len=newContactCids.size(); i< len; i++) {
			backupCurCount ++;
			notifyStepProgress(1.0f * backupCurCount/backupTotalCount);
			Integer cid = newContactCids.get(i);
			String contactSid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
			RawContact rc = rawContactMap.get(cid);
			// Skips contacts with no local photo, no stored sid, or no raw contact row.
			if (hasPhotoCidList.contains(cid) && contactSid != null && rc != null) {
				cloudAddCount++;
				addPhotoMimeItem2Task(contactSid, rc.contactId);
			}
		}
		Log.d("DEBUG_TAG", "backupNewContactPortraits:"+(System.currentTimeMillis() - endload));
	}

	/**
	 * 装载手机通讯录中 raw_contact_id与RawContact映射表，每1000个ID查询一次
	 */
	private Map<Integer, RawContact> loadRawContactMap(List<Integer> newContactCids) {
		// Ids are joined with commas and queried every 1000. For example, 2500 ids give queries of
		// 1000, 1000 and 500; with exactly 2000 the builder is empty afterwards, so the final
		// query is skipped.
		final  Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
		StringBuilder idBuilder = new StringBuilder();
		int index = 0;
		for(Integer cid : newContactCids){
			idBuilder.append(cid).append(",");
			index ++;
			if (index % 1000 == 0) {
				fetchRawContact(rawContactMap, idBuilder);
			}
		}
		if(idBuilder.length() > 0) {
			fetchRawContact(rawContactMap, idBuilder);
		}
		return rawContactMap;
	}

	private void fetchRawContact(final Map<Integer, RawContact> rawContactMap, StringBuilder idBuilder) {
		// Drops the trailing comma; both callers only call this after at least one append.
		idBuilder.deleteCharAt(idBuilder.length() - 1);
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				rawContactMap.put(contact.cid, contact);
				// Cancelling stops this traversal, so the map may hold only part of the chunk.
				return !isCancelled();
			}
		}, "_id in (" + idBuilder.toString() + ")", null);
		// Empties the builder so the next chunk starts clean.
		idBuilder.delete(0, idBuilder.length());
	}

	/**
	 * 为云端已经存储的照片，判断是否有变化并更新
	 */
	private void backupExistContactPortraits() throws IOException, BusinessException {
		List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
		// Cloud-added portraits are appended to the list returned by getPortraitCDiff, so both
		// kinds are handled in one loop.
		contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());
		// Subclass hook that can adjust the list before it is counted.
		buildSubRequest(contactSidList);
		backupTotalCount = contactChecksumResponse.getContactCAdd().size() + contactSidList.size();
		for(int i=0, len=contactSidList.size(); i< len; i++) {
			backupCurCount ++;
			notifyStepProgress(1.0f * backupCurCount/backupTotalCount);
			checkCancelOperation();
			String contactSid = contactSidList.get(i).toString();
			// Maps the cloud sid to a local raw contact id; only contacts with a local photo go
			// on.
			Integer cid = PrivateContactData.getContactCid(mContext, contactSid, getUserName(mContext));
			if (hasPhotoCidList.contains(cid)){
				RawContact rc = contactDao.queryRawContact(cid);
				if(rc != null){
					addPhotoMimeItem2Task(contactSid, rc.contactId);
					// Counts both changed and cloud-added portraits handled here.
					cloudDiffCount ++;
				}
			}
		}
	}
	
	/**
	 * The photo is opened by contact id, and a null stream is skipped. Once five uploaders exist
	 * and the fifth holds 30 items, the 150th item, they are all executed before more are queued.
	 */
	private void addPhotoMimeItem2Task(String contactSid, Integer dataCid) throws BusinessException {
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, Long.valueOf(dataCid));
		if (!(is == null)) {
			addMimeItem(contactSid, is);
			if (taskList.size() == THREAD_COUNT && taskList.get(taskList.size() - 1).getMimeItemCount() == THREAD_ITEM_COUNT) {
				executeUploadTask();
			}
		}
	}

	/**
	 * Appends to the last uploader until it holds THREAD_ITEM_COUNT items, then starts a new
	 * uploader with the backup stream path.
	 */
	private void addMimeItem(String contactSid, InputStream is) {
		if (taskList.size() > 0) {
			PhotoStreamUploader photoStreamUploader = taskList.get(taskList.size() - 1);
			if (photoStreamUploader.getMimeItemCount() < THREAD_ITEM_COUNT) {
				photoStreamUploader.addMimeItem(contactSid, is);
			} else {
				PhotoStreamUploader newUploader = new PhotoStreamUploader(mContext, "v4/stream/photobackup.action");
				newUploader.addMimeItem(contactSid, is);
				taskList.add(newUploader);
			}
		} else {
			PhotoStreamUploader newUploader = new PhotoStreamUploader(mContext, "v4/stream/photobackup.action");
			newUploader.addMimeItem(contactSid, is);
			taskList.add(newUploader);
		}
	}

	/**
	 * 子类实现
	 * @param contactSidList
	 */
	protected void buildSubRequest(List<Long> contactSidList) {
	}

	/**
	 * 照片恢复
	 */
	@Override
	protected void doPortraitRestore() throws IOException, BusinessException {
		setProgressStep(ONGOING_RESTORE_BATCH_DOWNLOAD);
		final String deviceId = LSFUtil.getDeviceId(mContext);
		ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
		// Server-added sids followed by server-changed sids.
		List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
		contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
		buildSubRestoreRequest(contactSidList);
		if (contactSidList.size() > 0) {
			// The sid-to-row map must exist before downloads, because saveSinglePhoto uses it to
			// choose between insert and replace.
			buildFieldIdMap();
			for(int i=0, len = contactSidList.size(); i<len; i++ ) {
				// Progress follows sids queued, not sids downloaded; with 30 sids it reaches 0.5
				// just before the first page is sent.
				notifyStepProgress(1.0f * (i+1)/len); //进度可以再细化
				Long sid = contactSidList.get(i);
				checkCancelOperation();
				request.addPortrait(String.valueOf(sid));
				// Pages are cut at 15, and the remainder goes out after the loop; 32 sids give
				// pages of 15, 15 and 2.
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					batchDownloadPortrait(request);
				}
			}
			if (request.getPortraitSize() > 0) {
				batchDownloadPortrait(request);
			}
		}
	}

	/**
	 * 子类实现
	 * @param contactSidList
	 */
	protected void buildSubRestoreRequest(List<Long> contactSidList) {
	}

	/**
	 * Maps each sid to the row id of that contact's existing local photo row.
	 */
	private void buildFieldIdMap() {
		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = { "vnd.android.cursor.item/photo" };
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				final String sid = PrivateContactData.getContactSid(mContext, data.rawContactId, getUserName(mContext));
				if (sid != null && data.data15 != null && data.data15.length > 0) {
					sid2fieldIdMap.put(sid, data.cid);
				}
				return true;
			}
		}, where, whereArg, null);
	}

	/**
	 * 批量下载云端照片
	 */
	private void batchDownloadPortrait(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
		streamPortraitRestore(request);
		// Clears the request so the next page starts empty.
		request.clearPortraits();
	}

	/**
	 * 通过流的方式下载照片
	 * 
	 * @param request
	 * @throws BusinessException
	 * @throws IOException
	 */
	private void streamPortraitRestore(ContactPhotoRestoreRequest request)
			throws IOException, BusinessException {
		// Collects operations from every photo callback for this page; the remainder is committed
		// after execute returns.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		downloadTask.setRequestBody(request);
		downloadTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid, byte[] photoBytes) {
				// Photos larger than 1048576 bytes are skipped. A save failure sets RESULT_ERROR,
				// but the stream keeps being read.
				if (photoBytes.length <= 1048576L) {
					try {
						PhotoSyncPerformerForNfsOptimized.this.saveSinglePhoto(ops, sid, photoBytes);
					} catch (BusinessException e) {
						e.printStackTrace();
						PhotoSyncPerformerForNfsOptimized.this.result = RESULT_ERROR;
					}
				}
			}
		});
		downloadTask.execute();
		if (ops.size() > 0) {
			ContactDButil.commitOperations(mContext, ops);
			ops.clear();
		}
	}

	/**
	 * 保存单张照片
	 * 
	 * @param ops
	 * @param sid
	 * @param photoBytes
	 * @throws BusinessException
	 */
	private void saveSinglePhoto(final List<ContentProviderOperation> ops,
			String sid, byte[] photoBytes) throws BusinessException {
		// A null fieldId means there is no local photo row, so the photo is inserted rather than
		// replaced.
		final Integer fieldId = sid2fieldIdMap.get(sid);

		// If the private mapping gives 0, the sid is looked up through the DAO; cid stays 0 if
		// that also returns 0.
		Integer cid = PrivateContactData.getContactCid(mContext, sid, LSFUtil.getUserName(mContext));
		if(cid == 0){
			int qcid = contactDao.queryContactCId(sid);
			cid = (qcid == 0) ? cid : qcid;
		}

		// Writes only when a local contact was found.
		if (cid != null && cid != 0) {
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}
		// 每个联系人的照片链接成批次提交
		if (ops.size() > BATCH_COMMIT_SIZE) {
			// Commits once ops exceeds BATCH_COMMIT_SIZE, keeping each batch bounded.
			ContactDButil.commitOperations(mContext, ops);
			ops.clear();
		}
	}

	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops,
			byte[] photoBytes, Integer fieldId, Integer cid) {
		Data photo = new Data();
		photo.mimetype = "vnd.android.cursor.item/photo";
		photo.rawContactId = cid;
		photo.data15 = photoBytes;

		// With no existing row the photo is inserted and counted as a local add. Otherwise the old
		// row is deleted and the new one inserted in the same batch, in that order, and counted as
		// a local diff.
		if (fieldId == null) {
			localAddCount ++;
			contactDao.newCreateDataOperation(ops, photo, cid);
		} else {
			localDiffCount ++;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId)); // 先删除
			contactDao.newCreateDataOperation(ops, photo, cid);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		// Also stops a download that is in progress.
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType,
			int changeNum) {

	}

	@Override
	public Bundle getParams() {
		// Adds the photo add and diff counters to the parent's bundle.
		Bundle bundle = super.getParams();
		bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
		bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
		bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
		bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
		return bundle;
	}
}
