/*
 * Backs up contact groups in three steps: a checksum compare through doGroupCompare, one request
 * listing groups to add, update and delete, and a write-back of server-assigned source ids into
 * the local groups table. The compare's lists decide which local groups enter the request, and
 * sid2cidMap resolves server source ids to local client ids. Progress reads 0.4 after the compare,
 * 0.6 before the post and 0.8 after it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupBackupTask extends GroupTask {

	public GroupBackupTask(Context context) {
		super(context);
	}

	@Override
	protected void startTask() throws IOException {
		ContactChecksumResponse checksumResonse = startGroupCompare();
		notifyProgress(0.4f);
		// startGroupCompare sets result only on a nonzero server code, so the backup runs only if
		// result was already RESULT_OK and stayed so.
		if (result == RESULT_OK) {
			startGroupBackup(checksumResonse);
		}
	}

	private void startGroupBackup(ContactChecksumResponse checksumResonse) throws IOException {
		GroupBackupResponse backupResonse = doGroupBackup(checksumResonse);
		notifyProgress(0.8f);
		// A null here means either that nothing needed sending (result set to OK) or that the
		// reply was unparsable (result set to a business error); in both cases nothing is saved.
		if (backupResonse != null) {

			if (backupResonse.getResult() != 0) {
				if(backupResonse.getResult() == 2){
					result = RESULT_ERROR_NETWORK;
				}else{
					result = RESULT_ERROR_BIZ;
				}
			} else {
				saveResult(backupResonse);
			}
		}
	}

	private ContactChecksumResponse startGroupCompare() throws IOException {

		ContactChecksumResponse groupChecksumResponse = doGroupCompare();
		// Server code 2 maps to a network error; any other nonzero code maps to a business error.
		if (groupChecksumResponse.getResult() != 0) {
			if(groupChecksumResponse.getResult() == 2){
				result = RESULT_ERROR_NETWORK;
			}else{
				result = RESULT_ERROR_BIZ;
			}
		}
		return groupChecksumResponse;
	}

	private GroupBackupResponse doGroupBackup(ContactChecksumResponse checksumResonse) throws IOException {

		GroupBackupResponse backupResponse = null;

		String requestUrl = "v4/categorybackup.action?gzip=true";

		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl, lenovoId, "contact.cloud.example");

		GroupBackupRequest request = buildGroupBackupRequest(checksumResonse);
		// With nothing to add, update or delete, the task reports success without a post. The
		// duplicate source ids have already been written locally by buildGroupBackupRequest.
		if (!request.hasBackupData()) {
			result = RESULT_OK;
			return backupResponse;
		}
		notifyProgress(0.6f);
		String json = postForText(roller, request.toBytes(), true);
		try {
			backupResponse = new GroupBackupResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
			result = RESULT_ERROR_BIZ;
		}
		return backupResponse;
	}

	/**
	 * A "delete" op clears the local source id. An "update" or "add" op stores the returned
	 * numeric sid as a string, and any other op is ignored. A cancel stops the traversal, but the
	 * clear-deleted-groups batch still runs.
	 */
	private void saveResult(GroupBackupResponse backupResonse) {

		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		backupResonse.traverseGroup(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {

				String op = data.getString("op");
				if ("delete".equals(op)) {
					opDeleteCount ++;
					groupDao.deleteGroupsSid(data.getInt("cid"));
				} else {
					if ("update".equals(op)) {
						opUpdateCount ++;
						groupDao.updateGroupsSid(data.getInt("cid"),String.valueOf(data.getLong("sid")));
					} else if ("add".equals(op)) {
						opAddCount ++;
						groupDao.updateGroupsSid(data.getInt("cid"),
								String.valueOf(data.getLong("sid")));
					}
				}
				return !isCancelled();
			}
		});
		ops.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(ops);
	}

	/**
	 * Builds the request in this order: additions, local source ids for duplicates (no request
	 * entry), updates for differing groups, then deletions of locally removed groups.
	 */
	private GroupBackupRequest buildGroupBackupRequest(ContactChecksumResponse checksumResonse) {

		String deviceId = LSFUtil.getDeviceId(mContext);
		GroupBackupRequest request = new GroupBackupRequest(deviceId);

		buildAddGroups(request, checksumResonse);
		buildDupGroups(checksumResonse);
		buildDiffGroups(request, checksumResonse);
		buildDelGroups(request);
		return request;
	}

	private void buildAddGroups(final GroupBackupRequest request,
			final ContactChecksumResponse checksumResonse) {
		// Starting with -1 keeps the id list passed to queryGroupsByClientIds non-empty; for
		// example, adds 5 and 9 give "-1,5,9".
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		
		checksumResonse.traverseGroupCAdd(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				int groupCid = data.getInt("cid");
				builder.append(',').append(groupCid);
				
				return !isCancelled();
			}
		});
		
		// Groups the server reports as deleted are sent again as additions, found through
		// sid2cidMap; unknown sids are skipped.
		checksumResonse.traverseGroupSDelete(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				String groupSid = data.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if(cid != null) builder.append(',').append(sid2cidMap.get(groupSid));
				return !isCancelled();
			}
		});
		
		// After a cancel the query is skipped, so the request gets no additions.
		if(!isCancelled()){
			List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
			for (Group g : groupList) {
				request.addGroup(g.cid, g.title);
			}
		}
	}

	/**
	 * For groups the server already holds, only the local source id is set; nothing is added to
	 * the request.
	 */
	private void buildDupGroups(final ContactChecksumResponse checksumResonse) {
		checksumResonse.traverseGroupDup(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				groupDao.updateGroupsSid(data.getInt("cid"), String.valueOf(data.getString("sid")));
				return !isCancelled();
			}
		});
	}

	private void buildDiffGroups(final GroupBackupRequest request, ContactChecksumResponse checksumResonse) {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumResonse.traverseGroupDiff(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				String groupSid = data.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if(cid != null) builder.append(',').append(sid2cidMap.get(groupSid));
				return !isCancelled();
			}
		});
		List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
		for (Group g : groupList) {
			// A null sourceid is sent as null; any other value goes through Long.valueOf and must
			// be numeric, or NumberFormatException is thrown.
			request.updateGroup(g.cid, g.sourceid == null ? null : Long.valueOf(g.sourceid), g.title);
		}
	}

	/**
	 * Locally deleted groups are sent as deletions only if they have a server source id; groups
	 * never uploaded are skipped.
	 */
	private void buildDelGroups(GroupBackupRequest request) {
		List<Group> deletedGroups = groupDao.queryDeletedGroups();
		for (Group g : deletedGroups) {
			String sid = groupDao.queryGroupSid(g.cid);
			if (sid != null) {
				request.delGroup(Long.valueOf(sid), g.title);
			}
		}
	}
	
	@Override
	protected void reaperRecord(String category, String action,
			String userName, int result, long time, String care, int count) {
	}
}
