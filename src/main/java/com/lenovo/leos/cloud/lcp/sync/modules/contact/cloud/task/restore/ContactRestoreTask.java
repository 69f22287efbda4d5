package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Restores the cloud's contacts to the phone, one way. The groups are restored first
 * (GroupRestoreTask). The checksum tells which contacts the cloud added (s_add) or holds
 * differently (diff) and which the cloud no longer has (s_delete); the first two are fetched from
 * v4/revert.action and written, updating the local copy when there is one (found by cloud id or
 * by the same name, phone and email), the last ones are deleted from the phone. A contact that
 * is only on the phone (c_add) stays. Photos follow (PhotoRestoreTask).
 */
public class ContactRestoreTask extends ContactTask {

	public static final int STATUS_ONGOING_G_RESTORE = 2;
	public static final int STATUS_ONGOING_C_DIFF_DB = 3;
	public static final int STATUS_ONGOING_C_DIFF_NET = 4;
	public static final int STATUS_ONGOING_C_RESTORE_NET = 5;
	public static final int STATUS_ONGOING_C_RESTORE_DB = 6;
	public static final int STATUS_ONGOING_P_RESTORE = 7;

	/** Contacts per revert request. */
	private static final int RESTORE_PAGE_SIZE = REQ_CONTACT_PAGE_SIZE;

	/** {position of a raw contact insert in the pending batch, cloud id}, for the batch only. */
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();

	private int restoreTotal;

	private int restoreCur;

	public ContactRestoreTask(Context ctx) {
		super(ctx, TaskID.RestoreTaskID.CONTACT);
	}

	/**
	 * Only when the cloud has contacts; otherwise the result is 110 and nothing starts.
	 */
	@Override
	protected boolean needStart() {
		String count = doFetchServerContactCount();
		if (!TextUtils.isEmpty(count) && TextUtils.isDigitsOnly(count) && Integer.parseInt(count) == 0) {
			result = RESULT_TASK_OK_NO_DATA;
			return false;
		}
		return true;
	}

	@Override
	protected boolean needCheckSum() {
		return true;
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ContactChecksumResponse checksumBody)
			throws BusinessException, IOException {
		setProgressStep(STATUS_ONGOING_C_RESTORE_NET);
		linkDupContacts(checksumBody);
		deleteServerDeletedContacts(checksumBody);
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(LSFUtil.getDeviceId(mContext));
		final List<String> sids = new ArrayList<String>();
		checksumBody.traverseContactSAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {
				sids.add(row.getString(ContactProtocol.KEY_SID));
				return !isCancelled();
			}
		});
		checksumBody.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {
				sids.add(row.getString(ContactProtocol.KEY_SID));
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		restoreTotal = sids.size();
		for (String sid : sids) {
			requestBody.addRawContact(sid);
			if (requestBody.queryRestoreSize() % RESTORE_PAGE_SIZE == 0) {
				onSaveContact(doNetRequest(requestBody));
				requestBody.clearContactArray();
			}
		}
		if (!requestBody.hasRestoreData()) {
			return null;
		}
		return doNetRequest(requestBody);
	}

	/**
	 * A local contact the cloud holds the same way only gets its cloud id.
	 */
	private void linkDupContacts(ContactChecksumResponse checksumBody) {
		checksumBody.traverseContactDup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {
				RawContact rawContact = new RawContact(row.getInt(ContactProtocol.KEY_CID),
						row.getString(ContactProtocol.KEY_SID));
				contactDao.updateContactGSid(rawContact);
				return !isCancelled();
			}
		});
	}

	private void deleteServerDeletedContacts(ContactChecksumResponse checksumBody) {
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		checksumBody.traverseContactSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {
				String sid = row.getString(ContactProtocol.KEY_SID);
				Integer cid = sid2cidMap.get(sid);
				if (cid != null && cid > 0) {
					opDeleteCount++;
					ops.add(contactDao.newDeleteOpertion(cid));
					PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
				}
				if (ops.size() > dbCommistSize) {
					digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}
		});
		digestDBBatchOperation(ops);
	}

	private ContactRestoreResponse doNetRequest(ContactRestoreRequest requestBody)
			throws BusinessException, IOException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		startVirtualNetWorkTask();
		BizURIRoller roller = getURIRoller("v4/revert.action");
		String json;
		try {
			json = postForText(roller, requestBody.toBytes(), true);
		} finally {
			stopVirtualNetWorkTask();
		}
		try {
			return new ContactRestoreResponse(json);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Writes the contacts of one revert response.
	 */
	@Override
	protected void onSaveContact(CommonSyncResponse syncResponse) throws BusinessException {
		if (syncResponse == null) {
			return;
		}
		if (syncResponse.getResult() != 0) {
			result = syncResponse.getResult() == 2 ? RESULT_ERROR_NETWORK : RESULT_ERROR_BIZ;
			return;
		}
		setProgressStep(STATUS_ONGOING_C_RESTORE_DB);
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		syncResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				Contact c = (Contact) bundle.get("ct");
				buildContactRestoreOperations(ops, c);
				restoreCur++;
				notifyStepProgress(restoreTotal == 0 ? 1f : 1f * restoreCur / restoreTotal);
				if (ops.size() > dbCommistSize) {
					commit(ops);
				}
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		commit(ops);
	}

	private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact c) {
		String sid = c.sourceid;
		// The phone's live contacts with a cloud id, from the checksum; a contact deleted on the
		// phone keeps its cloud id in the private data but is not there.
		Integer cid = sid2cidMap.get(sid);
		if ("delete".equalsIgnoreCase(c.op)) {
			if (cid != null && cid > 0) {
				opDeleteCount++;
				ops.add(contactDao.newDeleteOpertion(cid));
				PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
			}
			return;
		}
		toLocalGroups(c);
		if (cid == null || cid <= 0) {
			cid = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(c.fields));
		}
		if (cid != null && cid > 0) {
			opUpdateCount++;
			c.cid = cid;
			contactDao.buildDeleteTextFieldsOpertions(ops, c);
			contactDao.buildCreateFieldsOpertions(ops, c);
			RawContact rawcontact = new RawContact(cid, sid);
			rawcontact.starred = c.starred;
			ops.add(contactDao.newUpdateOpertion(rawcontact));
			contactDao.updateContactGSid(rawcontact);
		} else {
			opAddCount++;
			operationIndex2SidList.add(new Long[]{(long) ops.size(), Long.valueOf(sid)});
			contactDao.buildCreateContactOpertions(ops, c);
		}
	}

	/**
	 * The cloud names groups by their cloud ids; the fields must hold the local group ids, which
	 * the group restore has linked. A group that has none is left out.
	 */
	private void toLocalGroups(Contact c) {
		for (Iterator<Field> it = c.fields.iterator(); it.hasNext();) {
			Field f = it.next();
			if ("GROUP".equals(f.mimetype)) {
				int groupCid = PrivateContactData.getGroupCid(mContext, f.value == null ? null : f.value.toString(),
						getUserName(mContext));
				if (groupCid > 0) {
					f.value = String.valueOf(groupCid);
				} else {
					it.remove();
				}
			}
		}
	}

	private void commit(List<ContentProviderOperation> ops) {
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		try {
			if (results != null) {
				for (Long[] idx2sid : operationIndex2SidList) {
					Integer gcid = Integer.valueOf(results[idx2sid[0].intValue()].uri.getPathSegments().get(1));
					contactDao.updateContactGSid(new RawContact(gcid, String.valueOf(idx2sid[1])));
				}
			}
		} finally {
			operationIndex2SidList.clear();
		}
	}

	@Override
	protected void onSaveStatus() {
		long cloudVersion = doFetchServerVersion();
		if (cloudVersion > 0) {
			ContactDButil.writeLastServerVersion(mContext, cloudVersion);
		}
	}

	@Override
	protected GroupTask getGroupTask() {
		return new GroupRestoreTask(mContext);
	}

	@Override
	protected PhotoTask getPhotoTask() {
		return new PhotoRestoreTask(mContext);
	}

	@Override
	protected void notifyStepProgress(float progress) {
		switch (getProgressStep()) {
			case PROGRESS_STATUS_START:
				notifyProgress(0);
				break;
			case STATUS_ONGOING_G_RESTORE:
				notifyProgress(5 + (int) (5.0f * progress));
				break;
			case STATUS_ONGOING_C_DIFF_DB:
				notifyProgress(10 + (int) (15.0f * progress));
				break;
			case STATUS_ONGOING_C_DIFF_NET:
				notifyProgress(25 + (int) (10.0f * progress));
				break;
			case STATUS_ONGOING_C_RESTORE_NET:
				notifyProgress(35 + (int) (20.0f * progress));
				break;
			case STATUS_ONGOING_C_RESTORE_DB:
				notifyProgress(55 + (int) (25.0f * progress));
				break;
			case STATUS_ONGOING_P_RESTORE:
				notifyProgress(80 + (int) (20.0f * progress));
				break;
			case Integer.MAX_VALUE:
				notifyProgress(100);
				break;
			default:
				break;
		}
	}

	@Override
	protected int getGroupProgressStauts() {
		return STATUS_ONGOING_G_RESTORE;
	}

	@Override
	protected int getPhotoProgressStauts() {
		return STATUS_ONGOING_P_RESTORE;
	}

	@Override
	protected int getChecksumDBProgressStatus() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected int getChecksumNETProgressStatus() {
		return STATUS_ONGOING_C_DIFF_NET;
	}

	/**
	 * Fetches the photos the cloud holds and the phone lacks or holds differently: the photo
	 * checksum (each local photo's length, by cloud id) lists them under diff and s_add; they come
	 * from v5/batch/photorevert.action and replace the local photo.
	 */
	static class PhotoRestoreTask extends PhotoTask {

		private static final int PHOTO_PAGE_NUMBER = 10;

		PhotoRestoreTask(Context context) {
			super(context);
		}

		@Override
		protected void startTask() throws IOException, BusinessException {
			ContactChecksumResponse checksumResponse = doPhotoCompare();
			if (checksumResponse == null) {
				result = RESULT_ERROR_BIZ;
				return;
			}
			if (checksumResponse.getResult() != 0) {
				result = checksumResponse.getResult() == 2 ? RESULT_ERROR_NETWORK : RESULT_ERROR_BIZ;
				return;
			}
			final List<String> sids = new ArrayList<String>();
			checksumResponse.traversePortraitDiff(new ContactProtocol.Visitor() {
				@Override
				public boolean onVisit(Bundle row) {
					opUpdateCount++;
					sids.add(row.getString(ContactProtocol.KEY_SID));
					return !isCancelled();
				}
			});
			checksumResponse.traversePortraitSAdd(new ContactProtocol.Visitor() {
				@Override
				public boolean onVisit(Bundle row) {
					opAddCount++;
					sids.add(row.getString(ContactProtocol.KEY_SID));
					return !isCancelled();
				}
			});
			if (isCancelled()) {
				throw new UserCancelException();
			}
			downloadPhotos(sids);
		}

		private void downloadPhotos(List<String> sids) throws BusinessException {
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			PhotoStreamDownloaderV2 downloader = (PhotoStreamDownloaderV2) netTask;
			downloader.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
				@Override
				public void onVisit(String sid, byte[] bytes) {
					savePhoto(ops, sid, bytes);
				}
			});
			ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(LSFUtil.getDeviceId(mContext));
			int total = sids.size();
			for (int i = 0; i < total; i++) {
				request.addPortrait(sids.get(i));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER || i == total - 1) {
					downloader.setRequestBody(request);
					downloader.execute();
					request.clearPortraits();
					ContactDButil.commitOperations(mContext, ops);
					notifyProgress(0.3f + 0.7f * (i + 1) / total);
				}
				if (isCancelled()) {
					throw new UserCancelException();
				}
			}
		}

		private void savePhoto(List<ContentProviderOperation> ops, String sid, byte[] bytes) {
			Integer cid = sid2cidMap.get(sid);
			if (cid == null) {
				cid = PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));
			}
			if (cid == null || cid <= 0 || bytes == null || bytes.length == 0) {
				return;
			}
			Integer fieldId = sid2fieldIdMap.get(sid);
			if (fieldId != null) {
				ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			}
			Data photo = new Data();
			photo.mimetype = CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
			photo.data15 = bytes;
			contactDao.newCreateDataOperation(ops, photo, cid);
		}

		/**
		 * The length of each local photo of a contact with a cloud id; null when the reply is
		 * not JSON.
		 */
		private ContactChecksumResponse doPhotoCompare() throws IOException {
			final ContactChecksumRequest request = ContactChecksumRequest.newPortraitChecksumRequest(
					LSFUtil.getDeviceId(mContext));
			final Map<Integer, RawContact> contacts = new HashMap<Integer, RawContact>();
			contactDao.traverseContactData(new RawContactDao.DataVisitor() {
				@Override
				public boolean onVisit(Data data, int cur, int total) {
					RawContact rc = contacts.get(data.rawContactId);
					if (rc == null) {
						rc = contactDao.queryRawContact(data.rawContactId);
						contacts.put(data.rawContactId, rc);
					}
					if (rc != null && !TextUtils.isEmpty(rc.sourceid) && data.data15 != null
							&& data.data15.length > 0) {
						int length = ContactPhotoProxy.getContactPhotoLength(mContext, rc.contactId);
						if (length > 0) {
							request.addPortrait(rc.sourceid, length);
							sid2fieldIdMap.put(rc.sourceid, data.cid);
							sid2cidMap.put(rc.sourceid, rc.cid);
						}
					}
					notifyProgress(0.3f * (cur + 1) / total);
					return !isCancelled();
				}
			}, "mimetype = ? and data15 is not null ", new String[]{CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
			String json = postForText(ContactUtil.getURIRoller(mContext, "v4/checksum.action"), request.toBytes(), true);
			try {
				return new ContactChecksumResponse(json);
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		protected PhotoStreamExecutor getNetTask() {
			return new PhotoStreamDownloaderV2(mContext);
		}

		@Override
		protected void reaperRecord(String category, String action, String userName, int result, long cost,
				String operateType, int changeNum) {
		}
	}
}
