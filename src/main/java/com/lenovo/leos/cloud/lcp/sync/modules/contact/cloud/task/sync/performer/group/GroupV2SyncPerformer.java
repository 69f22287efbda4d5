package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupV2RestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs which groups each contact belongs to, by group title and keyed by the contact's cloud
 * id ("ct_cg": [{"sid": contact sid, "cg": [titles]}]). It runs after the contacts themselves
 * were synced, so the contacts added on either side already have their cloud ids.
 *
 * Backup sends, for the contacts the group checksum lists under c_diff and the contacts this sync
 * added to the cloud, the titles of their local groups (an empty list clears the cloud's) to
 * v5/contactbackup.action. Restore asks v5/contactrevert.action for the titles of the contacts
 * listed under s_add and s_diff and makes each local contact a member of exactly those groups,
 * creating the groups that do not exist yet. Subclasses choose the direction and add lists.
 */
public class GroupV2SyncPerformer extends CloudTask {

	public static final int ONGOING_GROUP_BACKUP = 2;

	public static final int ONGOING_GROUP_RESTORE = 3;

	private static final int DB_COMMIT_SIZE = 100;

	protected SyncChecksumResponse contactChecksumResponse;

	protected SyncChecksumResponse groupChecksumResponse;

	protected RawContactDao contactDao;

	protected GroupDao groupDao;

	private StepProgressListener stepProgressListener;

	/** Local raw contact id to the titles of its groups, loaded once per performer. */
	private Map<Integer, List<String>> cid2Titles;

	private int cloudGroupCount;

	private int localGroupCount;

	public GroupV2SyncPerformer(Context mContext, StepProgressListener stepListener,
			SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumResponse) {
		super(mContext);
		this.stepProgressListener = stepListener;
		this.contactChecksumResponse = contactChecksumResponse;
		this.groupChecksumResponse = groupChecksumResponse;
		this.contactDao = BizFactory.newRawContactDao(mContext);
		this.groupDao = new GroupDaoImpl(mContext, getUserName(mContext));
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		startSubTask();
	}

	/**
	 * Backup, then restore.
	 */
	protected void startSubTask() throws IOException, BusinessException {
		doBackup();
		checkCancelOperation();
		doRestore();
	}

	protected void doBackup() throws IOException, BusinessException {
		setProgressStep(ONGOING_GROUP_BACKUP);
		JSONArray allBackupGroups = new JSONArray();
		appendSids2Json(groupChecksumResponse.getGroupCDiff(), allBackupGroups);
		appendSids2Json(addedContactSids(), allBackupGroups);
		buildSubBackupRequest(allBackupGroups);
		if (allBackupGroups.length() == 0) {
			return;
		}
		notifyStepProgress(0.5f);
		JSONObject request = new JSONObject();
		try {
			request.put(ContactProtocol.KEY_CONTACT_GROUP, allBackupGroups);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		String json = postForText(ContactUtil.getURIRoller(mContext, "v5/contactbackup.action"),
				request.toString().getBytes("UTF-8"), true);
		try {
			CommonSyncResponse response = new CommonSyncResponse(json);
			if (response.getResult() != 0) {
				result = response.getResult() == 2 ? RESULT_ERROR_NETWORK : RESULT_ERROR_BIZ;
				throw new BusinessException(json);
			}
		} catch (JSONException e) {
			result = RESULT_ERROR_BIZ;
			throw new BusinessException(e);
		}
		cloudGroupCount += allBackupGroups.length();
		notifyStepProgress(1f);
	}

	protected void doRestore() throws IOException, BusinessException {
		setProgressStep(ONGOING_GROUP_RESTORE);
		JSONArray allRestoreGroups = new JSONArray();
		appendRestoreSids2Json(groupChecksumResponse.getGroupSAdd(), allRestoreGroups);
		appendRestoreSids2Json(groupChecksumResponse.getGroupSDiff(), allRestoreGroups);
		buildSubRestoreRequest(allRestoreGroups);
		if (allRestoreGroups.length() == 0) {
			return;
		}
		JSONObject request = new JSONObject();
		try {
			request.put(ContactProtocol.KEY_CONTACT_GROUP, allRestoreGroups);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		String json = postForText(ContactUtil.getURIRoller(mContext, "v5/contactrevert.action"),
				request.toString().getBytes("UTF-8"), true);
		GroupV2RestoreResponse response;
		try {
			response = new GroupV2RestoreResponse(json);
		} catch (JSONException e) {
			result = RESULT_ERROR_BIZ;
			throw new BusinessException(e);
		}
		if (response.getResult() != 0) {
			result = response.getResult() == 2 ? RESULT_ERROR_NETWORK : RESULT_ERROR_BIZ;
			throw new BusinessException(json);
		}
		saveRestoreGroups(response);
	}

	/**
	 * Makes each listed contact a member of exactly the groups the cloud gave.
	 */
	private void saveRestoreGroups(GroupV2RestoreResponse response) throws BusinessException {
		final Map<String, Integer> title2Cid = loadGroupTitles();
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		response.traverseGroup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				int cid = PrivateContactData.getContactCid(mContext, bundle.getString("sid"), getUserName(mContext));
				if (cid > 0) {
					contactDao.buildDeleteGroupFieldsOpertions(ops, String.valueOf(cid), null);
					List<String> titles = bundle.getStringArrayList("cg");
					if (titles != null) {
						Set<Integer> added = new HashSet<Integer>();
						for (String title : titles) {
							Integer groupCid = groupOf(title, title2Cid);
							if (groupCid != null && added.add(groupCid)) {
								Data data = new Data();
								data.mimetype = GroupMembership.CONTENT_ITEM_TYPE;
								data.data1 = String.valueOf(groupCid);
								contactDao.newCreateDataOperation(ops, data, cid);
							}
						}
					}
					localGroupCount++;
				}
				notifyStepProgress(1f * (bundle.getInt("cur") + 1) / bundle.getInt("total"));
				if (ops.size() > DB_COMMIT_SIZE) {
					ContactDButil.commitOperations(mContext, ops);
				}
				return !isCancelled();
			}
		});
		checkCancelOperation();
		if (ops.size() > 0) {
			ContactDButil.commitOperations(mContext, ops);
		}
	}

	/**
	 * The local group of that title, created when there is none.
	 */
	private Integer groupOf(String title, Map<String, Integer> title2Cid) {
		if (TextUtils.isEmpty(title)) {
			return null;
		}
		Integer groupCid = title2Cid.get(title);
		if (groupCid == null) {
			Group group = new Group();
			group.title = title;
			Uri uri = groupDao.createGroup(group);
			if (uri != null) {
				groupCid = Integer.valueOf(uri.getLastPathSegment());
				title2Cid.put(title, groupCid);
			}
		}
		return groupCid;
	}

	private Map<String, Integer> loadGroupTitles() {
		final Map<String, Integer> title2Cid = new HashMap<String, Integer>();
		groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group group, int pos, int size) {
				if (!TextUtils.isEmpty(group.title) && !title2Cid.containsKey(group.title)) {
					title2Cid.put(group.title, group.cid);
				}
				return true;
			}
		});
		return title2Cid;
	}

	/**
	 * Cloud ids of the contacts this sync uploaded as new: the ones the checksum listed as added
	 * locally, or every local contact on a first backup.
	 */
	private List<Long> addedContactSids() {
		List<Long> sids = new ArrayList<Long>();
		if (contactChecksumResponse == null) {
			return sids;
		}
		if (contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
			for (Integer cid : localTitles().keySet()) {
				addSidOf(cid, sids);
			}
		} else {
			for (Integer cid : contactChecksumResponse.getContactCAdd()) {
				addSidOf(cid, sids);
			}
		}
		return sids;
	}

	private void addSidOf(Integer cid, List<Long> sids) {
		String sid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
		if (!TextUtils.isEmpty(sid) && TextUtils.isDigitsOnly(sid)) {
			sids.add(Long.valueOf(sid));
		}
	}

	/**
	 * Adds {"sid", "cg": local group titles} for each contact not listed yet.
	 */
	protected void appendSids2Json(List<Long> sids, JSONArray allBackupGroups) {
		if (sids == null) {
			return;
		}
		Set<String> listed = listedSids(allBackupGroups);
		Map<Integer, List<String>> titles = localTitles();
		for (Long sid : sids) {
			String s = String.valueOf(sid);
			if (!listed.add(s)) {
				continue;
			}
			int cid = PrivateContactData.getContactCid(mContext, s, getUserName(mContext));
			List<String> cg = titles.get(cid);
			try {
				JSONObject item = new JSONObject();
				item.put(ContactProtocol.KEY_SID, s);
				item.put(ContactProtocol.KEY_GROUP, new JSONArray(cg == null ? new ArrayList<String>() : cg));
				allBackupGroups.put(item);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Adds each contact's cloud id not listed yet.
	 */
	protected void appendRestoreSids2Json(List<Long> sids, JSONArray allRestoreGroups) {
		if (sids == null) {
			return;
		}
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < allRestoreGroups.length(); i++) {
			listed.add(allRestoreGroups.optString(i));
		}
		for (Long sid : sids) {
			String s = String.valueOf(sid);
			if (listed.add(s)) {
				allRestoreGroups.put(s);
			}
		}
	}

	private static Set<String> listedSids(JSONArray items) {
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				listed.add(item.optString(ContactProtocol.KEY_SID));
			}
		}
		return listed;
	}

	/**
	 * Local raw contact id to the titles of the visible groups it belongs to.
	 */
	private Map<Integer, List<String>> localTitles() {
		if (cid2Titles != null) {
			return cid2Titles;
		}
		final Map<Integer, String> groupTitles = new HashMap<Integer, String>();
		groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group group, int pos, int size) {
				groupTitles.put(group.cid, group.title);
				return true;
			}
		});
		final Map<Integer, List<String>> titles = new HashMap<Integer, List<String>>();
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int pos, int size) {
				String title = null;
				if (!TextUtils.isEmpty(data.data1) && TextUtils.isDigitsOnly(data.data1)) {
					title = groupTitles.get(Integer.valueOf(data.data1));
				}
				if (!TextUtils.isEmpty(title)) {
					List<String> list = titles.get(data.rawContactId);
					if (list == null) {
						list = new ArrayList<String>();
						titles.put(data.rawContactId, list);
					}
					if (!list.contains(title)) {
						list.add(title);
					}
				}
				return true;
			}
		}, "mimetype = ? and data1 is not null", new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null);
		cid2Titles = titles;
		return titles;
	}

	protected void buildSubBackupRequest(JSONArray allBackupGroups) {
		// the two-way sync sends nothing more
	}

	protected void buildSubRestoreRequest(JSONArray allRestoreGroups) {
		// the two-way sync asks for nothing more
	}

	protected int getBackupCount() {
		return groupChecksumResponse.getGroupCDiff().size() + contactChecksumResponse.getContactCAdd().size();
	}

	public void notifyStepProgress(float progress) {
		switch (getProgressStep()) {
			case PROGRESS_STATUS_START:
				notifyProgress(0);
				break;
			case ONGOING_GROUP_BACKUP:
				notifyProgress((int) (progress * 50));
				break;
			case ONGOING_GROUP_RESTORE:
				notifyProgress((int) (progress * 50) + 50);
				break;
			case Integer.MAX_VALUE:
				notifyProgress(100);
				break;
			default:
				break;
		}
	}

	@Override
	protected void notifyProgress(float current) {
		if (stepProgressListener == null) {
			super.notifyProgress(current);
		} else {
			stepProgressListener.onStepProgress((int) current, 100, null);
		}
	}

	@Override
	protected void setProgressStep(int progressStep) {
		if (progressStep > curProgressStep) {
			notifyStepProgress(1f);
			curProgressStep = progressStep;
			if (curProgressStep == Integer.MAX_VALUE) {
				notifyStepProgress(1f);
			}
		}
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("GROUP_CLOUD_DIFF", cloudGroupCount);
		bundle.putInt("GROUP_LOCAL_DIFF", localGroupCount);
		return bundle;
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
	}
}
