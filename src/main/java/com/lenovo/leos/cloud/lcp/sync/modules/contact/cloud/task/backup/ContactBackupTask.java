/*
 * Uploads the device's contacts to the cloud backup service and then writes the server's replies
 * back to the local store. When there is no checksum reply, onStartContactTask sends every visible
 * contact. Otherwise it builds one request in stages from the checksum reply: contacts to add,
 * duplicates already on the server, changed contacts, and contacts deleted locally since the last
 * sync. buildBackupContact posts the request every time it holds a full page, and doNetRequest
 * posts whatever remains at the end. onSaveContact applies the server's per-contact results, and
 * the dupandDiffSids and inherited sid2cidMap state shared between stages decides which local
 * deletions are sent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactBackupTask extends ContactTask {
	/**
	 * Progress step ids. The three chained constants evaluate to 4, 5 and 6, so the seven steps 2
	 * to 7 stay contiguous and notifyStepProgress can map each one to its own band.
	 */
	public static final int STATUS_ONGOING_G_BACKUP = 2;
	public static final int STATUS_ONGOING_C_DIFF_DB = 3;
	public static final int STATUS_ONGOING_C_DIFF_NET = STATUS_ONGOING_C_DIFF_DB
			+ 1;
	public static final int STATUS_ONGOING_C_BACKUP_DB = STATUS_ONGOING_C_DIFF_NET
			+ 1;
	public static final int STATUS_ONGOING_C_BACKUP_NET = STATUS_ONGOING_C_BACKUP_DB
			+ 1;
	public static final int STATUS_ONGOING_P_BACKUP = 7;
	private final List<String> dupSids = new ArrayList<String>();
	/**
	 * Sids the server reported as duplicate or changed in this run. buildDelContactsByPrivateData
	 * uses them to avoid sending a delete for a contact already handled.
	 */
	private final List<String> dupandDiffSids = new ArrayList<String>();
	/**
	 * Stays -1 until onSaveStatus fetches the server version.
	 */
	protected long cloudVersion = -1;
	/**
	 * Progress offset that every step band in notifyStepProgress is shifted by, so contact steps
	 * start at 5 percent.
	 */
	private int virtualTaskProgressNumber = 5;

	public ContactBackupTask(Context ctx) {
		super(ctx, TaskID.BackupTaskID.CONTACT);
	}

	@Override
	protected CommonSyncResponse onStartContactTask(
			ContactChecksumResponse checksumBody) throws BusinessException,
			IOException {

		// Marks the build phase before building, so the progress from the build helpers lands in
		// the 35 to 60 band.
		setProgressStep(STATUS_ONGOING_C_BACKUP_DB);
		ContactBackupRequest requestBody;
		if (checksumBody == null) {
			requestBody = buildContactBackupRequest(mContext);
		} else {
			requestBody = buildContactBackupRequest(mContext, checksumBody);
		}

		// An empty request is never posted. The task reports success and returns no response, so
		// there is nothing to save.
		if (!requestBody.hasBackupData()) {
			result = RESULT_OK;
			return null;
		} else {
			return doNetRequest(requestBody);
		}

	}

	@Override
	protected void onSaveContact(CommonSyncResponse backupResponse)
			throws BusinessException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		backupResponse.traverseContact(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle row) {
				// A delete is matched case-sensitively here, while add and update below ignore
				// case. The server sid is mapped back to a local cid through sid2cidMap, and a sid
				// with no local cid is counted but otherwise ignored.
				if ("delete".equals(row.getString("op"))) {
					opDeleteCount++;
					Integer cid = sid2cidMap.get(String.valueOf(row
							.getLong("sid")));
					if (cid != null) {
						ops.add(contactDao.newDeleteOpertion(cid));

						// The stored cid-to-sid record is dropped together with the contact, so
						// the next run's deletion check does not see it again.
						PrivateContactData.delContactSid(mContext, cid,
								getUserName(mContext));
					}
				} else if ("add".equalsIgnoreCase(row.getString("op"))) {

					opAddCount++;
					updateRawContactSID(row);

				} else if ("update".equalsIgnoreCase(row.getString("op"))) {

					opUpdateCount++;
					updateRawContactSID(row);

				}
				// Flushes the provider batch once it exceeds dbCommistSize, so large replies do
				// not build one huge batch. The remainder is applied after the traversal.
				if (ops.size() > dbCommistSize) {
					digestDBBatchOperation(ops);
				}
				// Returning false stops the traversal when the user cancels, and the check below
				// then turns that into UserCancelException.
				return !isCancelled();
			}

			// Add and update results both just record the server sid on the local raw contact, so
			// later checksums can match it.
			private void updateRawContactSID(Bundle row) {
				RawContact rawContact = new RawContact(row.getInt("cid"),
						Long.valueOf(row.getLong("sid")));
				contactDao.updateContactGSid(rawContact);
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		digestDBBatchOperation(ops);
	}

	private ContactBackupResponse doNetRequest(ContactBackupRequest requestBody)
			throws BusinessException, IOException {

		ContactBackupResponse response = null;

		if (isCancelled()) {
			throw new UserCancelException();
		}

		// The network step and the virtual progress ticker start only the first time. Later paged
		// posts reuse them.
		if (!isProgressStepPassed(STATUS_ONGOING_C_BACKUP_NET)) {
			setProgressStep(STATUS_ONGOING_C_BACKUP_NET);
			startVirtualNetWorkTask();

		}

		BizURIRoller roller = getURIRoller("v4/contactbackup.action");
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			// A reply that fails to parse is only printed, and null is returned to the caller.
			response = new ContactBackupResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		stopVirtualNetWorkTask();

		return response;

	}

	private ContactBackupRequest buildContactBackupRequest(Context context,
			ContactChecksumResponse checksumBody) throws UserCancelException {
		// Stage order matters. The adds fill progress up to 0.75, then the dup and diff stages
		// record sids in dupandDiffSids. Deletions run last because they consult those sids.
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);

		buildAddContacts(requestBody, checksumBody);
		buildDupContacts(checksumBody);
		notifyStepProgress(0.8f);
		buildDiffContacts(requestBody, checksumBody);
		notifyStepProgress(0.9f);
		buildDelContactsByPrivateData(context, requestBody);

		return requestBody;
	}

	private ContactBackupRequest buildContactBackupRequest(Context context)
			throws UserCancelException {

		String deviceId = LSFUtil.getDeviceId(mContext);

		// A full upload starts from an empty stored sid mapping for the current user.
		PrivateContactData.clearContactSid(context, currentUser);

		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);
		buildAllContacts(requestBody);
		return requestBody;
	}

	// STEP 1. (C_ALL) all visible contacts, used when there is no checksum body
	private void buildAllContacts(final ContactBackupRequest requestBody) {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, List<Data> dataList,
					int progress, int max) {
				// Contacts marked deleted or with no data rows are skipped. The traversal still
				// continues unless the task is cancelled.
				if (contact.deleted == 1
						|| dataList == null || dataList.size() == 0) {
					return isCancelled() ? false : true;
				}
				return buildBackupContact(requestBody, contact, dataList,
						progress, max);
			}
		});

	}

	// STEP 2. (C_ADD) from checksum body
	private void buildAddContacts(final ContactBackupRequest requestBody,
			ContactChecksumResponse checksumBody) throws UserCancelException {
		// Seeds the comma-separated id list that fastTraverseVisibleContact filters by, so every
		// cid can be appended after a comma.
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");

		checksumBody.traverseContactCAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {
				int contactCid = row.getInt("cid");
				builder.append(',').append(contactCid);
				return true;
			}
		});

		// Contacts the server reports as deleted but that still map to a local cid are added to
		// the same list, so they are uploaded again as new contacts.
		checksumBody.traverseContactSDelete(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle row) {

				String contactSid = row.getString("sid");
				Integer cid = sid2cidMap.get(contactSid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(contactSid));
				}
				return true;
			}
		});

		if (builder.length() > 0) {
			buildAddContactsX(requestBody, builder.toString());
		}

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private void buildAddContactsX(final ContactBackupRequest request,
			String ids) throws UserCancelException {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, List<Data> dataList,
					int progress, int max) {
				return buildBackupContact(request, contact, dataList, progress,
						max);
			}
		}, ids);

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * Turns the data rows into protocol fields. Group rows become server group sids, and image
	 * rows are left out. Per-contact progress fills 0 to 0.75 of the step. For example, contact
	 * index 1 of max 4 gives 2/4 × 0.75 = 0.375. Any exception while building is printed and the
	 * contact is skipped. Because of the && at the end, paging is skipped once the task is
	 * cancelled.
	 */
	private boolean buildBackupContact(ContactBackupRequest request,
			RawContact contact, List<Data> dataList, int progress, int max) {
		try {
			List<Field> fields = new ArrayList<Field>();
			List<Long> groupIds = new ArrayList<Long>();

			for (Data data : dataList) {
				Field field = Field.newInstance(data);
				if (field != null) {
					if ("GROUP".equals(field.mimetype)) {
						buildBackupContactGroup(groupIds, field);
					} else if (!"IMAGE".equals(field.mimetype)) { // BIGDATA
						fields.add(field);
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + data);
				}
			}
			notifyStepProgress((float) (progress + 1) / max * 0.75f);
			request.addContact(contact.cid, contact.starred != 0, fields,
					groupIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return !isCancelled() && checkOrDoPageBackupContact(request);
	}

	private void buildBackupContactGroup(List<Long> groupIds, Field field) {
		String groupId = field.value.toString();
		// Only a numeric local group id is looked up. A group with no server sid yet is simply not
		// listed.
		if (TextUtils.isDigitsOnly(groupId)) {
			int gcid = Integer.valueOf(groupId);
			String gsid = groupDao.queryGroupSid(gcid);
			if (gsid != null) {
				groupIds.add(Long.valueOf(gsid));
			}
		}
	}

	/**
	 * Posts and saves the request whenever its contact count is a positive multiple of
	 * REQ_CONTACT_PAGE_SIZE, then empties the contact array. With a page size of 1000, the posts
	 * happen at counts 1000, 2000 and so on. Returning false stops the traversal, and result
	 * records whether the stop came from a cancel or a network error. Any other failure, including
	 * one thrown while saving the reply, counts as a network error unless the task was cancelled
	 * meanwhile.
	 */
	private boolean checkOrDoPageBackupContact(ContactBackupRequest requestBody) {
		try {
			int len = requestBody.queryBackupSize();
			if (len > 0 && len % REQ_CONTACT_PAGE_SIZE == 0) { // upload every full page of 1000 contacts
				CommonSyncResponse response = doNetRequest(requestBody);
				onSaveContact(response);
				requestBody.clearContactArray();
			}
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = RESULT_CANCEL;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled()) {
				result = RESULT_CANCEL;
				return false;
			}
			result = RESULT_ERROR_NETWORK;
			return false;
		}
		return true;
	}

	// STEP 3. (C_DUP) from checksum body
	private void buildDupContacts(ContactChecksumResponse checksumBody)
			throws UserCancelException {

		checksumBody.traverseContactDup(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle row) {
				// A duplicate already exists on the server, so only its sid is written locally and
				// nothing is uploaded.
				RawContact rawContact = new RawContact(row.getInt("cid"),
						row.getString("sid"));
				contactDao.updateContactGSid(rawContact);
				dupSids.add(row.getString("sid"));
				dupandDiffSids.add(row.getString("sid"));

				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	// STEP 4. (C_DIFF) from checksum body
	private void buildDiffContacts(final ContactBackupRequest requestBody,
			ContactChecksumResponse checksumBody) throws UserCancelException {

		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle row) {

				// Only sids that map to a local cid are uploaded again. Every diff sid, matched or
				// not, is still recorded for the deletion stage.
				String contactSid = row.getString("sid");
				Integer cid = sid2cidMap.get(contactSid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(contactSid));
				}

				dupandDiffSids.add(row.getString("sid"));

				return !isCancelled();
			}
		});

		if (builder.length() > 0) {
			buildDiffContactsX(requestBody, builder.toString());
		}

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private void buildDiffContactsX(final ContactBackupRequest requestBody,
			String ids) throws UserCancelException {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, List<Data> dataList,
					int progress, int max) {
				boolean bret = true;
				List<Field> fields = new ArrayList<Field>();
				List<Long> groupIds = new ArrayList<Long>();
				for (Data data : dataList) {
					Field field = Field.newInstance(data);
					if (field != null) {
						if ("GROUP".equals(field.mimetype)) {
							buildDiffContactXGroup(groupIds, data, field);
						} else if (!"IMAGE".equals(field.mimetype)) { // BIGDATA
							fields.add(field);
						}
					} else {
						Log.d("ContactBackupTask", "Unknown client field:"
								+ data);
					}
				}
				// Unlike buildBackupContact, changed contacts are sent as updates carrying their
				// sourceid, and this path neither pages nor reports progress.
				requestBody.updateContact(contact.cid, contact.starred != 0,
						fields, groupIds, contact.sourceid);
				return isCancelled() ? false : bret;
			}

			private void buildDiffContactXGroup(List<Long> groupIds, Data data,
					Field field) {
				String fieldVal = field.value.toString();
				if (TextUtils.isDigitsOnly(fieldVal)) {
					int gcid = Integer.valueOf(fieldVal);
					String gsid = groupDao.queryGroupSid(gcid);
					if (gsid != null) {
						groupIds.add(Long.valueOf(gsid));
					}
				}
			}
		}, ids);

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	// STEP. N (P_DEL) from privateData
	private void buildDelContactsByPrivateData(Context context,
			final ContactBackupRequest requestBody)
			throws UserCancelException {

		// Works on a copy of the stored cid-to-sid map. Each cid still present among the
		// non-deleted raw contacts is removed, so what remains are contacts that were backed up
		// before but have since left the device.
		Map<Integer, String> cid2sidMap = PrivateContactData
				.getClonedContactData(context, getUserName(mContext)).keyMap();
		if (cid2sidMap == null || cid2sidMap.size() <= 0) {
			return;
		}
		final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(
				cid2sidMap);

		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, int progress, int max) {
				String sid = tmpcid2sidMap.get(contact.cid);
				if (!TextUtils.isEmpty(sid)) {
					tmpcid2sidMap.remove(contact.cid);
				}
				return !isCancelled();
			}
		}, "deleted=0", null);

		if (isCancelled()) {
			throw new UserCancelException();
		}

		if (tmpcid2sidMap.size() > 0) {
			// sids whose contacts no longer exist on the device
			List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
			// Each sid is paired with its cid by position in these two copies of the same map's
			// values and keys.
			List<Integer> delteCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
			List<String> existSids = new ArrayList<String>(this.sid2cidMap.keySet());

			int i = 0;
			for (String sid : deletedSids) {
				if (dupandDiffSids.contains(sid)
						|| existSids.contains(sid)) { // already handled, only drop the stored sid
					PrivateContactData.delContactSid(mContext, delteCids.get(i),
							getUserName(mContext));
				} else {
					// Registering the sid lets onSaveContact find the cid when the server confirms
					// the delete, and drop the stored sid then. For example, with stored {5:"900",
					// 7:"901"} and cid 5 still present, sid "901" is mapped to 7 and sent as a
					// delete.
					this.sid2cidMap.put(sid, delteCids.get(i));
					requestBody.delContact(Long.valueOf(sid));
				}
				i++;
			}

		}

	}

	private boolean containsContactsOnCloud() {
		// An empty or non-numeric count is treated as "has contacts", so the checksum phase still
		// runs. Only a parsed value of 0 skips it.
		String cloudContactNumber = doFetchServerContactCount();
		// if cloudContactNumber is error,just do checksum progress
		return (TextUtils.isEmpty(cloudContactNumber) || !TextUtils
				.isDigitsOnly(cloudContactNumber)) ? true : Integer
				.parseInt(cloudContactNumber) > 0;
	}

	private boolean containsContactsOnDevice() {
		// Stops at the first raw contact that is not deleted, or is deleted but has a sourceid,
		// because either one gives the backup something to send.
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, int progress, int max) {
				boolean bret = true;
				if ((contact.deleted != 1)
						|| ((contact.deleted == 1) && !TextUtils
								.isEmpty(contact.sourceid))) {
					hasContact = true;
					bret = false;
				}

				return bret;
			}
		}, null, null);

		boolean contains = true;
		// With no such contact and no stored sids, there is neither anything to upload nor any
		// deletion to report, so the task ends as OK with no data.
		if (!hasContact
				&& !PrivateContactData.containsContactSid(mContext,
						getUserName(mContext))) {
			result = RESULT_TASK_OK_NO_DATA;
			contains = false;
		}
		return contains;
	}

	@Override
	protected boolean needCheckSum() {
		return containsContactsOnCloud();
	}

	@Override
	protected boolean needStart() {
		return containsContactsOnDevice();
	}

	@Override
	protected PhotoTask getPhotoTask() {
		return new ContactPhotoBackupTask(mContext);
	}

	@Override
	protected GroupTask getGroupTask() {
		return new GroupBackupTask(mContext);
	}

	@Override
	protected void onSaveStatus() {
		cloudVersion = doFetchServerVersion();
		// Only a positive server version is saved as the last known one, so a failed fetch does
		// not overwrite it.
		if (cloudVersion > 0) {
			ContactDButil.writeLastServerVersion(mContext, cloudVersion);
		}
	}

	@Override
	protected void notifyStepProgress(float progress) {
		// Maps a step fraction into that step's percentage band, each offset by
		// virtualTaskProgressNumber. Group backup covers 5 to 10, checksum database 10 to 25,
		// checksum network 25 to 35, backup database 35 to 60, backup network 60 to 80 and photos
		// 80 to 100. For example, the backup database step at 0.8 reports 5 + 30 + 20 = 55.
		// Integer.MAX_VALUE reports completion, and unknown steps report nothing.
		switch (getProgressStep()) {
		case PROGRESS_STATUS_START:
			notifyProgress(0);
			break;
		case STATUS_ONGOING_G_BACKUP:
			notifyProgress(virtualTaskProgressNumber + (int) (5.0f * progress));
			break;
		case STATUS_ONGOING_C_DIFF_DB:
			notifyProgress(virtualTaskProgressNumber + 5
					+ (int) (15.0f * progress));
			break;
		case STATUS_ONGOING_C_DIFF_NET:
			notifyProgress(virtualTaskProgressNumber + 20
					+ (int) (10.0f * progress));
			break;
		case STATUS_ONGOING_C_BACKUP_DB:
			notifyProgress(virtualTaskProgressNumber + 30
					+ (int) (25.0f * progress));
			break;
		case STATUS_ONGOING_C_BACKUP_NET:
			notifyProgress(virtualTaskProgressNumber + 55
					+ (int) (20.0f * progress));
			break;
		case STATUS_ONGOING_P_BACKUP:
			notifyProgress(virtualTaskProgressNumber + 75
					+ (int) (20.0f * progress));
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
		return STATUS_ONGOING_G_BACKUP;
	}

	@Override
	protected int getPhotoProgressStauts() {
		return STATUS_ONGOING_P_BACKUP;
	}

	@Override
	protected int getChecksumDBProgressStatus() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected int getChecksumNETProgressStatus() {
		return STATUS_ONGOING_C_DIFF_NET;
	}
}
