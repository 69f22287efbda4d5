/*
 * Two-way portrait sync. Backup first collects the raw contact ids that have a non-empty photo,
 * then chooses what to upload. On a first backup it takes every non-deleted raw contact with a
 * photo and a source id; otherwise it takes the portrait c-diff and c-add sids plus the contact
 * checksum's newly added cids. Photo streams are queued on the uploader and sent every 15 photos,
 * and a final execute sends the remainder. Restore requests the s-add and s-diff sids from the
 * downloader 15 at a time and turns each received photo into insert or delete-plus-insert
 * operations, which are committed to the contacts provider in batches.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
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

public class PhotoSyncPerformerForNfs extends BasePhotoSyncPerformer {
	/**
	 * Page size shared by upload (photos queued per execute) and restore (sids per download
	 * request).
	 */
	private static final int PHOTO_PAGE_NUMBER = 15;
	private PhotoStreamUploader uploadTask;
	private PhotoStreamDownloaderForNfs downloadTask;
	private int photoCount;
	/**
	 * Raw contact ids whose photo data is non-empty, filled by loadLocalHasPhotoCid; every backup
	 * path checks membership here before uploading.
	 */
	List<Integer> hasPhotoCidList = new ArrayList<Integer>();
	/**
	 * Denominator for backup progress. A first backup sets it to the photo-contact count;
	 * otherwise backupExistContactPortraits sets it to new contacts plus diff sids before
	 * backupNewContactPortraits continues counting.
	 */
	int backupTotalCount = 0;
	int backupCurCount = 0;

	public PhotoSyncPerformerForNfs(Context mContext,
	                                StepProgressListener stepListener,
	                                SyncChecksumResponse contactChecksumResponse,
	                                SyncChecksumResponse portraitChecksumResponse){
		super(mContext,stepListener,contactChecksumResponse,portraitChecksumResponse);
		uploadTask = new PhotoStreamUploader(this.mContext, "v4/stream/photobackup.action");
		downloadTask = new PhotoStreamDownloaderForNfs(this.mContext, "v4/stream/photorevert.action");
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		doPortraitBackup();
		doPortraitRestore();
	}

	@Override
	protected void doPortraitBackup() throws BusinessException, IOException {
		// Entering the backup step first keeps the progress reported during selection and upload
		// in the 0–50 half.
		setProgressStep(ONGOING_BACKUP_UPLOAD_PHOTO);
		// Has to run before either selection path, since both filter contacts by hasPhotoCidList.
		loadLocalHasPhotoCid();
		if (contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
			buildAddContactFirstBackup();
		} else {
			backupExistContactPortraits();
			backupNewContactPortraits();
		}
		//最后一页直接执行
		uploadTask.execute();
	}

	/**
	 * Walks the non-deleted raw contacts and queues a photo for each that has one and a non-empty
	 * sourceid, which is used as the sid. A BusinessException sets result to RESULT_ERROR_BIZ,
	 * which makes the visitor return false and ends the walk; cancelling also ends it. For
	 * example, with 20 photo contacts, the fifth reports 5/20 = 0.25, which is progress 12.
	 */
	private void buildAddContactFirstBackup() {
		long endload = System.currentTimeMillis();
		backupTotalCount = hasPhotoCidList.size();
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact,
			                       int cur, int total) {
				if (hasPhotoCidList.contains(contact.cid) && !TextUtils.isEmpty(contact.sourceid)) {
					// Counted before the photo stream is opened, so a contact whose stream turns
					// out null still counts as added.
					cloudAddCount++;
					backupCurCount++;
					notifyStepProgress(backupCurCount * 1.0f / backupTotalCount);
					String sid = contact.sourceid;
					int contactId = contact.contactId;
					try {
						addPhotoMimeItem2Task(sid, contactId);
					} catch (BusinessException e) {
						LogUtil.e(e);
						result = RESULT_ERROR_BIZ;
					}
					return !isCancelled() && result == RESULT_OK;
				} else {
					return !isCancelled();
				}
			}
		}, RawContacts.DELETED + " = 0", null);
		Log.d("DEBUG_TAG", "buildAddContactFirstBackup:" + (System.currentTimeMillis() - endload));
	}

	private void loadLocalHasPhotoCid() {
		long endload = System.currentTimeMillis();
		// The query excludes only null photos, so empty blobs are filtered in the visitor below.
		String where = ContactsContract.Data.MIMETYPE + " = ? and " + Photo.PHOTO + " is not null ";
		String[] whereArg = {Photo.CONTENT_ITEM_TYPE};
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data,
			                       int cur, int total) {
				// A raw contact with several photo rows is added once per row; membership checks
				// are unaffected.
				if (data.data15 != null && data.data15.length > 0) {
					hasPhotoCidList.add(data.rawContactId);
				}
				return true;
			}
		}, where, whereArg, null);
		Log.d("DEBUG_TAG", "loadLocalHasPhotoCid:" + (System.currentTimeMillis() - endload));
	}

	/**
	 * 备份新增联系人里边图像
	 *
	 * @throws BusinessException
	 * @throws IOException
	 */
	private void backupNewContactPortraits() throws IOException, BusinessException {
		// The new contacts' raw rows are loaded in chunked queries up front. Each cid then needs a
		// local photo, a sid mapped for the current user, and a raw contact that still exists;
		// otherwise it only advances progress.
		List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
		long startPhoto = System.currentTimeMillis();
		Map<Integer, RawContact> rawContactMap = loadRawContactMap(newContactCids);
		long endload = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "loadRawContactMap:" + (endload - startPhoto));
		int len = newContactCids.size();
		for (int i = 0; i < len; i++) {
			backupCurCount++;
			notifyStepProgress(backupCurCount * 1.0f / backupTotalCount);
			Integer cid = newContactCids.get(i);
			String contactSid = PrivateContactData.getContactSid(mContext, cid,
					getUserName(mContext));
			RawContact rc = rawContactMap.get(cid);
			if (hasPhotoCidList.contains(cid) && contactSid != null && rc != null) {
				cloudAddCount++;
				addPhotoMimeItem2Task(contactSid, rc.contactId);
			}
		}
		Log.d("DEBUG_TAG", "backupNewContactPortraits:" + (System.currentTimeMillis() - endload));
	}

	/**
	 * Builds a comma-separated id list and flushes it every 1000 ids, so no IN clause holds more
	 * than 1000. For example, 2500 cids flush at 1000 and 2000, and the remaining 500 are fetched
	 * after the loop. An empty list runs no query and returns an empty map.
	 */
	private Map<Integer, RawContact> loadRawContactMap(List<Integer> newContactCids) {
		final Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
		StringBuilder idBuilder = new StringBuilder();
		int index = 0;
		for (Integer cid : newContactCids) {
			idBuilder.append(cid).append(",");
			index++;
			if (index % 1000 == 0) {
				fetchRawContact(rawContactMap, idBuilder);
			}
		}
		// After an exact multiple of 1000 the builder is already empty, and this check avoids an
		// empty IN clause.
		if (idBuilder.length() > 0) {
			fetchRawContact(rawContactMap, idBuilder);
		}
		return rawContactMap;
	}

	private void fetchRawContact(final Map<Integer, RawContact> rawContactMap,
	                             StringBuilder idBuilder) {
		// Drops the trailing comma left by the append loop.
		idBuilder.deleteCharAt(idBuilder.length() - 1);
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact,
			                       int cur, int total) {
				rawContactMap.put(contact.cid, contact);
				return !isCancelled();
			}
		}, RawContacts._ID + " in (" + idBuilder.toString() + ")", null);
		// Empties the builder so the next chunk starts fresh, since the caller keeps appending to
		// the same instance.
		idBuilder.delete(0, idBuilder.length());
	}

	/**
	 * 备份已有联系人变更的图像
	 *
	 * @throws BusinessException
	 * @throws IOException
	 */
	private void backupExistContactPortraits() throws IOException, BusinessException {
		// The c-diff list is extended in place with c-add, and buildSubRequest may add more sids
		// before the total is taken.
		List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
		contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());
		buildSubRequest(contactSidList);
		backupTotalCount = contactChecksumResponse.getContactCAdd().size() + contactSidList.size();
		int len = contactSidList.size();
		for (int i = 0; i < len; i++) {
			backupCurCount++;
			notifyStepProgress(backupCurCount * 1.0f / backupTotalCount);
			checkCancelOperation();
			String contactSid = contactSidList.get(i).toString();
			// Maps the sid back to the local raw contact id; only ids found in hasPhotoCidList go
			// on to the DAO query.
			Integer cid = PrivateContactData.getContactCid(mContext, contactSid,
					getUserName(mContext));
			if (hasPhotoCidList.contains(cid)) {
				RawContact rc = contactDao.queryRawContact(cid);
				if (rc != null) {
					addPhotoMimeItem2Task(contactSid, rc.contactId);
					cloudDiffCount++;
				}
			}
		}
	}

	protected void buildSubBackupRequest(List<Long> contactSidList) {
	}

	/**
	 * Opens the contact's photo by contact id; a null stream is skipped and does not count toward
	 * the page. Every 15 queued photos triggers an upload and resets the counter. For example, 31
	 * photos upload at 15 and 30, and the last one goes with the final execute in
	 * doPortraitBackup.
	 */
	private void addPhotoMimeItem2Task(String contactSid, Integer dataCid)
			throws BusinessException {
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid);
		if (is != null) {
			uploadTask.addMimeItem(contactSid, is);
			photoCount++;
			if (photoCount % PHOTO_PAGE_NUMBER == 0) {
				uploadTask.execute();
				photoCount = 0;
			}
		}
	}

	@Override
	protected void doPortraitRestore() throws IOException,BusinessException {
		// Entering the restore step reports the backup half as done (50) and moves progress into
		// the upper half.
		setProgressStep(ONGOING_RESTORE_BATCH_DOWNLOAD);
		final String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
		// s-add is extended in place with s-diff, and buildSubRestoreRequest may add more before
		// the loop.
		List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
		contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
		buildSubRestoreRequest(contactSidList);
		if (contactSidList.size() > 0) {
			// The map is built only when there is something to restore; saveSinglePhoto reads it
			// to choose between replacing and adding.
			buildFieldIdMap();
			int len = contactSidList.size();
			for (int i = 0; i < len; i++) {
				// With 30 sids, the 15th reports 15/30 = 0.5, which is progress 75.
				notifyStepProgress((i + 1) * 1.0f / len);
				Long sid = contactSidList.get(i);
				checkCancelOperation();
				request.addPortrait(String.valueOf(sid));
				// A full page of 15 is downloaded and cleared. For example, 32 sids make batches
				// of 15 and 15, and the last 2 go after the loop.
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					batchDownloadPortrait(request);
				}
			}
			if (request.getPortraitSize() > 0) {
				batchDownloadPortrait(request);
			}
		}
	}

	protected void buildSubRestoreRequest(List<Long> contactSidList) {
	}

	/**
	 * For each local photo row, maps its raw contact's sid to the data row id. Rows without a sid
	 * or with an empty photo are skipped, and if a sid has several photo rows, the last one
	 * visited wins.
	 */
	private void buildFieldIdMap() {
		String where = ContactsContract.Data.MIMETYPE + " = ? and " + Photo.PHOTO + " is not null ";
		String[] whereArg = {Photo.CONTENT_ITEM_TYPE};
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data,
			                       int cur, int total) {
				String sid = PrivateContactData.getContactSid(mContext, data.rawContactId,
						getUserName(mContext));
				if (sid != null && data.data15 != null && data.data15.length > 0) {
					sid2fieldIdMap.put(sid, data.cid);
				}
				return true;
			}
		}, where, whereArg, null);
	}

	private void batchDownloadPortrait(ContactPhotoRestoreRequest request) throws IOException,
			BusinessException {
		streamPortraitRestore(request);
		// Clearing after each download makes the next page start empty.
		request.clearPortraits();
	}

	private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws IOException,
			BusinessException {
		// The visitor fills ops while the download runs; anything below the batch threshold is
		// committed after execute returns.
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		downloadTask.setRequestBody(request);
		downloadTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid,
			                    byte[] photoBytes) {
				// Photos over 1048576 bytes are dropped without being counted. A save failure sets
				// RESULT_ERROR but the stream keeps going.
				if (photoBytes.length <= 1048576L) {
					try {
						saveSinglePhoto(ops, sid, photoBytes);
					} catch (BusinessException e) {
						e.printStackTrace();
						result = RESULT_ERROR;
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

	private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes)
			throws BusinessException {
		// A null fieldId means the contact has no local photo yet, which leads to a plain insert.
		Integer fieldId = sid2fieldIdMap.get(sid);
		Integer cid = PrivateContactData.getContactCid(mContext, sid,
				LSFUtil.getUserName(mContext));
		// When the sid has no stored mapping, the DAO lookup by sid is tried; if that also gives
		// 0, the photo is skipped.
		if (cid == 0) {
			int qcid = contactDao.queryContactCId(sid);
			if (qcid != 0) {
				cid = qcid;
			}
		}
		if (cid != null && cid != 0) {
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}
		// Commits at 51 pending operations; a replacement contributes a delete as well as the
		// insert operations.
		if (ops.size() > BATCH_COMMIT_SIZE) {
			ContactDButil.commitOperations(mContext, ops);
			ops.clear();
		}
	}

	/**
	 * Builds a photo data row for raw contact cid. When a photo row already exists, its delete is
	 * queued before the insert and counted as localDiff; otherwise it is counted as localAdd.
	 */
	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes,
	                                       Integer fieldId, Integer cid) {
		Data photo = new Data();
		photo.mimetype = Photo.CONTENT_ITEM_TYPE;
		photo.rawContactId = cid;
		photo.data15 = photoBytes;
		if (fieldId == null) {
			localAddCount++;
			contactDao.newCreateDataOperation(ops, photo, cid);
		} else {
			localDiffCount++;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation(ops, photo, cid);
		}
	}

	@Override
	public void cancel() {
		// Cancel is also passed on to the uploader and the downloader.
		super.cancel();
		if (this.uploadTask != null) {
			this.uploadTask.cancel();
		}
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}

	@Override
    public Bundle getParams() {
    	Bundle bundle = super.getParams();
    	bundle.putInt(PHOTO_LOCAL_ADD, localAddCount);
    	bundle.putInt(PHOTO_LOCAL_DIFF, localDiffCount);
    	bundle.putInt(PHOTO_CLOUD_ADD, cloudAddCount);
    	bundle.putInt(PHOTO_CLOUD_DIFF, cloudDiffCount);
    	return bundle;
    }

	@Override
	protected void reaperRecord(String category, String action, String userName, int result,
	                            long cost, String operateType, int changeNum) {

	}

	/**
	 * No-op here. backupExistContactPortraits calls it after merging c-diff and c-add, so a
	 * subclass can append sids before backupTotalCount is computed.
	 */
	protected void buildSubRequest(List<Long> contactSidList) {
	}
}
