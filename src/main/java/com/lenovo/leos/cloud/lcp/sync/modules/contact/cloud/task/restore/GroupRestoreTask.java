/*
 * Restores contact groups from the cloud in three stages. It compares local groups with the
 * server, collects the group sids to fetch, posts a revert request, and applies the returned add,
 * update and delete entries as batched content-provider operations, reporting progress at 0.3, 0.5
 * and 0.6. The map sid2cidMap links server sids to local group ids. groupAddInfoList ties each
 * pending insert to its server sid until the batch is committed, and is then emptied.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupRestoreTask extends GroupTask {
    
    
    /**
     * Each entry is {index of a create operation in the current ops list, server sid as a long}.
     * buildAddGroupOperation fills it and commit reads it against the batch results and then
     * clears it.
     */
    private List<Long[]> groupAddInfoList = new ArrayList<Long[]>();
    
    /**
     * Overridden with an empty body, so this task records nothing through this hook.
     */
    @Override
    protected void reaperRecord(String category, String action,
                                String userName, int result, long cost, String operateType, int changeNum) {
    }

    public GroupRestoreTask(Context context) {
        super(context);
    }

    @Override
    protected void startTask() throws IOException, BusinessException {

        ContactChecksumResponse checksumResponse = doGroupCompare();
        notifyProgress(0.3f);
        // A null response (a reply that is not JSON) sets -2. A non-zero result of 2 maps to 3
        // and any other non-zero result maps to -2; the same mapping applies to the restore
        // response below.
        if (checksumResponse != null) {
            if (checksumResponse.getResult() != 0) {
                if (checksumResponse.getResult() == 2) {
                    this.result = RESULT_ERROR_NETWORK;
                } else {
                    this.result = RESULT_ERROR_BIZ;
                }
            } else {
                // Reached only when the compare step returned result 0.
                GroupRestoreResponse restoreResonse = doGroupRestore(checksumResponse);
                notifyProgress(0.6f);
                // A null here means either that no sids needed restoring or that the JSON failed
                // to parse, which already set the error. Either way nothing is saved.
                if (restoreResonse != null) {
                    if (restoreResonse.getResult() != 0) {
                        if (restoreResonse.getResult() == 2) {
                            this.result = RESULT_ERROR_NETWORK;
                        } else {
                            this.result = RESULT_ERROR_BIZ;
                        }
                    } else {
                        saveResult(restoreResonse);
                    }
                }
            }
        } else {
            this.result = RESULT_ERROR_BIZ;
        }

    }

    private GroupRestoreResponse doGroupRestore(ContactChecksumResponse checksumBody)
            throws IOException {
        GroupRestoreResponse response = null;
        String requestUrl = "v4/revert.action?gzip=true";
        LcpConfigHub configHub = LcpConfigHub.init(mContext);
        LenovoId lenovoId = configHub.getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl,
                lenovoId, "contact.cloud.example");
        GroupRestoreRequest requestBody = buildGroupRestoreRequest(checksumBody);
        // When the diff, server-deleted and server-added lists give no sids, nothing is posted and
        // null is returned. Duplicate groups still had their sids written by buildRestoreDup.
        if (requestBody.getRestoreGroupSize() == 0) {
            //不需要做恢复动作
            response = null;
        } else {
            notifyProgress(0.5f);
            String json = postForText(roller, requestBody.toBytes(), true);
            try {
                response = new GroupRestoreResponse(json);
            } catch (JSONException e) {
                e.printStackTrace();
                // The error result is set and null is returned, so startTask skips saveResult.
                this.result = RESULT_ERROR_BIZ;
            }
        }
        return response;
    }
    
    /**
     * Each returned entry is applied by its "op". For add and update, the choice depends on
     * whether the sid already maps to a local cid, so an "add" for a known sid becomes an update
     * and an "update" for an unknown sid becomes an insert. Exceptions and Errors are swallowed
     * per entry, so a bad entry is skipped and the traversal moves on.
     */
    private void saveResult(GroupRestoreResponse restoreResonse) throws BusinessException {
        final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        restoreResonse.traverseGroup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                try {
                    try {
                        String op = b.getString("op");
                        if (("add".equalsIgnoreCase(op) || "update"
                                .equalsIgnoreCase(op))) {  //如果sid没有找到，就说明需要新增group
                            Integer cid = sid2cidMap.get(b.getString("sid"));
                            if (cid == null) {
                                opAddCount++;
                                buildAddGroupOperation(ops, b);
                            }else{
                                opUpdateCount++;
                                buildUpdateGroupOperation(ops, b);
                            } 
                          
                        } else if ("delete".equalsIgnoreCase(op)) {
                            opDeleteCount++;
                            buildDeleteGroupOperation(ops, b);
                        }
                        // Flushes the pending operations once their count exceeds DB_COMMIT_SIZE,
                        // instead of holding everything until the end.
                        if (ops.size() > DB_COMMIT_SIZE) {
                            commit(ops);
                        }
                    } catch (Exception e) {
                        
                    }
                }catch(Error e2){
                    
                }
                // Returning false stops the traversal as soon as the task is cancelled.
                return !isCancelled();
            }
        });

        // On cancel, the exception is thrown before the final commit, so operations still pending
        // in ops are not applied. Batches flushed earlier stay applied.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        commit(ops);
    }
    
    /**
     * Runs the batch. For each recorded insert, it reads the result at the recorded index and
     * takes path segment 1 of its URI as the new local group id; for example, segments [a, 42]
     * give 42. That id is then bound to the server sid.
     */
    private void commit(List<ContentProviderOperation> ops){
        ContentProviderResult[] results = digestDBBatchOperation(ops);
        if (results != null) {
            for (Long[] groupAddInfo : groupAddInfoList) {
                Long opPosition = groupAddInfo[0];
                Long gsid = groupAddInfo[1];
                if (opPosition == null || gsid == null) {
                    continue;
                }
                Integer gcid = Integer.valueOf(results[opPosition.intValue()]
                        .uri.getPathSegments().get(1));
                groupDao.updateGroupsSid(gcid, String.valueOf(gsid));
            }
        }
        
        // Cleared even when results is null, so indexes from this batch are never matched against
        // a later batch's results.
        groupAddInfoList.clear();
    }

    /**
     * Looks up the local cid for the sid. The sid link is removed at once, while the row delete
     * waits for the batch commit.
     */
    private void buildDeleteGroupOperation(List<ContentProviderOperation> ops, Bundle b) {
        Integer cid = sid2cidMap.get(b.getString("sid"));
        ops.add(groupDao.newDeleteOpertion(cid));
        groupDao.deleteGroupsSid(cid);
    }

    /**
     * Only the title, taken from key "n", is updated.
     */
    private void buildUpdateGroupOperation(List<ContentProviderOperation> ops, Bundle b) {
        Integer cid = sid2cidMap.get(b.getString("sid"));
        Group g = new Group();
        g.cid = cid;
        g.title = b.getString("n");
        ops.add(groupDao.newUpdateOpertion(g, "title"));
    }

    private void buildAddGroupOperation(List<ContentProviderOperation> ops, Bundle b) {
        Group g = new Group();
        g.title = b.getString("n");
        // The index is taken before the add, so it equals the slot the create operation will
        // occupy; with 3 operations pending, the entry is {3, sid}. A non-numeric sid throws here
        // before anything is added, and the caller's catch skips that entry.
        Long[] groupAddInfo = new Long[]{(long) ops.size(), Long.valueOf(b.getString("sid"))};
        groupAddInfoList.add(groupAddInfo);
        ops.add(groupDao.newCreateOpertion(g));
    }



    /**
     * The duplicate pass runs first and writes sids straight to the database. The other three
     * passes only add sids to the request.
     */
    private GroupRestoreRequest buildGroupRestoreRequest(ContactChecksumResponse checksumBody) {
        String deviceId = LSFUtil.getDeviceId(mContext);
        final GroupRestoreRequest requestBody = new GroupRestoreRequest(deviceId);
        buildRestoreDup(checksumBody);
        buildRestoreDiff(requestBody, checksumBody);
        buildRestoreServerDeleted(requestBody, checksumBody);
        this. buildRestoreServerAdd(requestBody, checksumBody);
        return requestBody;
    }
    /**
     * 修复重复的数据
     */
    private void buildRestoreDup(ContactChecksumResponse checksumBody){
        // For each duplicate, the server sid is written onto the local group id right away, not
        // batched. The traversal stops on cancel.
        checksumBody.traverseGroupDup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                if (isCancelled()) {
                    return false;
                }
                Group g = new Group();
                g.cid = b.getInt("cid");
                g.sourceid = b.getString("sid");
                groupDao.updateGroupsSid(g.cid,g.sourceid);
                return true;
            }
        });
        
    }
    
    private void buildRestoreDiff(final GroupRestoreRequest requestBody, ContactChecksumResponse checksumBody){
        checksumBody.traverseGroupDiff(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                // Cancel is checked before adding, so nothing more is added once cancelled.
                if (isCancelled()) {
                    return false;
                }
                requestBody.addGroup(b.getString("sid"));
                return true;
            }
        });
    }
    
    private void buildRestoreServerDeleted(final GroupRestoreRequest requestBody, ContactChecksumResponse checksumBody){
        checksumBody.traverseGroupSDelete(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                // The sid is added before the cancel check, so the entry visited when cancel
                // occurs is still included.
                requestBody.addGroup(b.getString("sid"));
                return !isCancelled();
            }
        });
    }

    /**
     * 恢复服务器新增的分组
     */
    private void buildRestoreServerAdd(final GroupRestoreRequest requestBody, ContactChecksumResponse checksumBody) {
        checksumBody.traverseGroupSAdd(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                // Same order as the server-deleted pass: add first, then stop if cancelled.
                requestBody.addGroup(b.getString("sid"));
                return !isCancelled();
            }
        });
    }
    
}
