/*
 * Prepares the contact-group half of a sync and compares it with the server. A traversal of local
 * groups deletes untitled groups and folds groups that share a title into the first one visited,
 * moving their membership rows over. It adds each surviving group to a checksum request and
 * records server-id to local-id pairs. doGroupCompare posts that request to the checksum endpoint
 * and parses the reply, returning null when it cannot be parsed. Progress goes out as a percentage
 * through an optional StepProgressListener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class GroupTask extends CloudTask {
    
    /**
     * A batch is flushed once it holds more than this many operations, that is, at 51.
     */
    protected static final int DB_COMMIT_SIZE = 50;
  
    protected int opAddCount = 0;

    protected int opUpdateCount = 0;

    protected int opDeleteCount = 0;

    /**
     * Filled while building the request, with one entry per kept group that has a non-empty server
     * id.
     */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

    protected GroupDao groupDao;

    /**
     * Initialized after super(context) has run, so it uses the context that CloudTask holds.
     */
    protected RawContactDao contactDao = BizFactory.newRawContactDao(mContext);

    public GroupTask(Context context) {
        super(context);
        groupDao = new GroupDaoImpl(context, getUserName(context));
    }

    /**
     * 执行分组比对
     *
     * @return
     * @throws IOException
     */
    protected ContactChecksumResponse doGroupCompare() throws IOException {
        // Reports 10 percent before building the request and 20 percent before posting it; a JSON
        // parse failure returns null.
        ContactChecksumResponse checksumResponse = null;
        notifyProgress(0.1f);
        final String requestUrl = "v4/checksum.action";
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl + "?gzip=true",
                lenovoId, "contact.cloud.lps.lenovo.com");
        ContactChecksumRequest requestBody = buildGroupCheckSumRequest();
        notifyProgress(0.2f);
        String responseText = postForText(uriRoller, requestBody.toBytes(), true);
        try {
            checksumResponse = new ContactChecksumResponse(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checksumResponse;
    }

    /**
     * 组装联系人分组CheckSum
     *
     * @return
     */
    private ContactChecksumRequest buildGroupCheckSumRequest() {
        // Visits every group. A group with an empty title is deleted, sid row first, whatever its
        // deleted flag. A titled group with deleted == 0 is either merged into an earlier group
        // with the same title or kept and added to the request. For example, groups 4 and 9 both
        // titled "Family": 4 is kept, while 9's members move to 4 and 9 is removed without being
        // sent.
        String deviceId = LSFUtil.getDeviceId(mContext);
        final ContactChecksumRequest requestBody = ContactChecksumRequest.newGroupChecksumRequest(deviceId);
        final Map<String, Integer> existGroupMap = new HashMap<String, Integer>();
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int cur, int total) {
            	//group.title可能为空，因此进行空判断，标题为空的分组被删除
                if (group.deleted == 0  && !TextUtils.isEmpty(group.title)) {
                    if(!isExitsAndTransferGroupRelation(existGroupMap, group)){
                        existGroupMap.put(group.title, group.cid);
                        String sid = groupDao.queryGroupSid(group.cid);
                        requestBody.addGroup(group.cid, sid, group.title);
                        if(sid != null && sid.length() > 0){
                            sid2cidMap.put(sid, group.cid);
                        }
                    }
                }
               
                else if(TextUtils.isEmpty(group.title)) {
                    groupDao.deleteGroupsSid(group.cid);
                    groupDao.deleteGroups(group.cid);
                }
                return true;
            }
        });
        return requestBody;
    }

    /**
     * 判断群组是否存在，如果存在，必须提前迁移Group对应的RawContact关系
     * 
     * @param group
     * @return
     */
    private boolean isExitsAndTransferGroupRelation(final Map<String, Integer> groupMap, Group group) {
        // Looks up the first cid seen for this title and, if found, moves this group's members
        // there before reporting true; a stored cid of 0 counts as not found.
        boolean result = false;
        Integer cid = groupMap.get(group.title);
        if(cid != null && cid != 0){
            transferGroupRelation(group.cid, cid);
            result = true;
        }
        return result;
    }

    /**
     * 迁移RawContact Id
     * @param fromCid
     * @param toCid
     */
    private void transferGroupRelation(final int fromCid, final int toCid){
        // Rewrites every GroupMembership row pointing at fromCid to point at toCid, flushing in
        // batches. The one-element array lets the anonymous visitor record a failed flush. After a
        // failure, the remaining operations are applied, but the old group and its sid row are
        // kept.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final String targetCid = String.valueOf(toCid);
        final boolean[] failed = new boolean[1];
        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                data.data1 = targetCid;
                ops.add(contactDao.newCreateFieldDataOperation(data));
                if (ops.size() > DB_COMMIT_SIZE && digestDBBatchOperation(ops) == null) {
                    failed[0] = true;
                }
                return true;
            }
        }, "mimetype = ? and data1 = ?", new String[] {
                GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(fromCid) }, null);
        if (failed[0]) {
            digestDBBatchOperation(ops);
            return;
        }
        // The group delete joins the final batch, so that batch is never empty, and a null return
        // here means the apply failed.
        ops.add(groupDao.newDeleteOpertion(fromCid));
        // The sid row is removed only after the final batch has been applied.
        if (digestDBBatchOperation(ops) != null) {
            groupDao.deleteGroupsSid(fromCid);
        }
    }
    
    // 批量提交数据库操作，提交后清空ops
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
        // Same contract as ContactTask's version. It takes ArrayLists only and clears them on
        // success and failure, and a failure sets a business error and returns null.
        ContentProviderResult[] result = null;
        if (ops != null && ops.size() > 0) {
            try {
                result = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) ops);
                ops.clear();
            } catch (Exception e) {
                // may be OperationApplicationException or RemoteException
                LogUtil.e(e);
                ops.clear();
                this.result = RESULT_ERROR_BIZ;
            }
        }
        return result;
    }

    @Override
    protected void notifyProgress(float current) {
        // Converts the fraction to a percentage, e.g. 0.2 becomes 20 of 100; with no listener, the
        // update is dropped.
        if(stepProgressListener != null){
            stepProgressListener.onStepProgress((int)(current * 100), 100, null);
        }
    }
    
    /**
     * Set by ContactTask to its sub-progress listener.
     */
    private StepProgressListener stepProgressListener;
    
    public StepProgressListener getStepProgressListener() {
        return stepProgressListener;
    }
    
    public void setStepProgressListener(StepProgressListener stepProgressListener) {
        this.stepProgressListener = stepProgressListener;
    }
}
