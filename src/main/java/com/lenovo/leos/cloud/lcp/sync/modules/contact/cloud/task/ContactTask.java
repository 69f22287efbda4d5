/*
 * Runs one contact sync job in a fixed order: the group subtask, then the contact checksum compare
 * and sync, then the photo subtask, and finally a saved snapshot of local state. The shared result
 * field carries each stage's outcome. The subtasks overwrite it, the contact stage sets it on
 * errors, and every later stage runs only while it still equals RESULT_OK. Subclasses supply the
 * direction-specific hooks: whether to start, whether to compare checksums, the sync request
 * itself, and what to store after it. Progress moves through setProgressStep between stages and
 * through notifyStepProgress within a stage. Counters and merge counts are reported through
 * getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人同步总任务
 * 
 */
public abstract class ContactTask extends CloudTask {

    public static final String KEY_RESULT_GROUP_ADD = "KEY_RESULT_GROUP_ADD";

    public static final String KEY_RESULT_GROUP_UPDATE = "KEY_RESULT_GROUP_UPDATE";

    public static final String KEY_RESULT_GROUP_DELETE = "KEY_RESULT_GROUP_DELETE";

    public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";

    public static final String KEY_RESULT_CLOUD_MERGE = "result_cloud_merge";

    public static final int OP_TYPE_CHECKSUM = 2;

    public static final int OP_TYPE_NO_CHECKSUM = 1;

    public static final int OP_TYPE_NO_OPERATE = 0;
    
    private static final String TAG = "ContactTask";

    public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";

	protected static final int REQ_CONTACT_PAGE_SIZE = 1000;

    /**
     * Elapsed milliseconds of the last startTask run, computed in its finally block from start and
     * passed to reaperRecord.
     */
    protected long cost;

    protected long start;
	
    /*
     * 当前后台已经同步的联系人ID和手机上的本地联系人ID对应的关系； key: 后台的联系人ID（当前手机之前没同步同步代表值为空）；value: 本地联系人ID
     */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

    /* 数据库提交 */
    protected int dbCommistSize = 150;

    protected boolean hasContact = false;

    /*
     * 新增计数
     */
    protected int opAddCount = 0;

    /*
     * 更新计数
     */
    protected int opUpdateCount = 0;

    /*
     * 删除计数
     */
    protected int opDeleteCount = 0;

    /**
     * Number of local contacts the checksum builder reported as mergeable, or 0 when that list is
     * null; published under KEY_RESULT_LOCAL_MERGE.
     */
    private int localMergeGroupCount = 0;

    /**
     * Set from the checksum response only when a compare ran and returned result 0; otherwise it
     * keeps its previous value.
     */
    private int cloudMergeGroupCount = 0;

    /**
     * Converts the checksum builder's counts into a fraction, e.g. 30 of 120 becomes 0.25, and
     * forwards every update.
     */
    private StepProgressListener checksumStepProgressListener = new StepProgressListener() {
        @Override
        public boolean onStepProgress(int cur, int total, Bundle params) {
            notifyStepProgress(1f * cur / total);
            return true;
        }
    };
    /**
     * Forwards subtask progress only when strictly between 0 and 1, e.g. GroupTask's 20 of 100
     * becomes 0.2, so a subtask's 0 or 100 percent never overrides the step boundaries that
     * setProgressStep marks.
     */
    private StepProgressListener onStepProgressListener = new StepProgressListener() {
        @Override
        public boolean onStepProgress(int cur, int total, Bundle params) {
            float subProgress = cur * 1f / total;
            if (subProgress > 0f && subProgress < 1f) {
                notifyStepProgress(subProgress);
            }
            return true;
        }
    };

    protected GroupDao groupDao;

    protected RawContactDao contactDao;
    /**
     * Both subtask getters run as field initializers during this constructor, before any subclass
     * field or constructor body, so implementations may rely only on state set up by superclasses;
     * either may return null to skip that stage.
     */
    protected GroupTask groupTask = getGroupTask();

    protected PhotoTask photoTask = getPhotoTask();

    protected ContactChecksumBuilder checksumBuilder;

    /**
     * Wires the shared listeners into whichever subtasks exist and builds the DAOs and checksum
     * builder for the current user.
     */
    public ContactTask(Context context, TaskID taskId) {
        super(taskId, context);
        if (groupTask != null)
        	groupTask.setStepProgressListener(onStepProgressListener);
        if (photoTask != null)
        	photoTask.setStepProgressListener(onStepProgressListener);
        contactDao = BizFactory.newRawContactDao(mContext);
        groupDao = new GroupDaoImpl(context, getUserName(context));
        checksumBuilder = new ContactChecksumBuilder(context, this);
        checksumBuilder.setStepProgressListener(checksumStepProgressListener);
    }

    @Override
    protected void notifyProgress(float current) {
        // The fraction is truncated to an int before it reaches the smoothing progress driver.
        smoothProgress.setRealProgress((int) current);
    }

    /**
     * 通知showProgress更新进度
     *
     * @param progress
     *            进度0~1
     */
    protected abstract void notifyStepProgress(float progress);

    /*
     * 列出变化，与服务器做校验
     *
     */
    @Override
    protected void startTask() throws BusinessException, IOException {
        // The smoothing driver is started here and stopped in the outer finally, so it stops even
        // when a stage throws.
        smoothProgress.start();
        try {
            this.start = System.currentTimeMillis();
            setProgressStep(PROGRESS_STATUS_START);
            try {
                // When needStart is false, no stage runs, but the inner finally still closes
                // progress and records the tracking event.
                if (needStart()) {
                    // group update

                    startSubTask(groupTask, getGroupProgressStauts());

                    // contact task update
                    if (result == RESULT_OK) {
                        // Runs only if the group subtask left result at RESULT_OK.
                        startContactTask();
                    }
                    // photo update
                    boolean isSyncPhoto = needContactPhotoSync();
                    // Photos are synced only after a successful contact stage and when the problem
                    // resolver has not declined photo sync.
                    if (result == RESULT_OK && isSyncPhoto) {
                        if (photoTask != null) {
                            photoTask.setIsChecksum(needCheckSum());
                        }
                        startSubTask(photoTask, getPhotoProgressStauts());
                    }
                    if (result == RESULT_OK) {
                        // State is saved only when every stage that ran succeeded, so a failed run
                        // leaves the previous snapshot in place.
                        asyncSaveStatus();
                        // 任何操作成功后切保存状态成功后，将这个标志 设置为true。
                        SettingTools.saveBoolean(mContext, "CONTACT_SYNC_NOTIFY_USER_CHOOSE", true);
                    }
                }
            } finally {
                // Integer.MAX_VALUE marks the final step, and setProgressStep then pushes full
                // progress.
                setProgressStep(Integer.MAX_VALUE);
                /*总数据量 用户号码 结果*/
                cost = System.currentTimeMillis() - start;
                // The change count is the sum of the three counters, and the operate type is "0"
                // for backup and "1" for restore; task IDs of any other type record nothing.
                if (taskId instanceof TaskID.BackupTaskID) {
                    reaperRecord("LCPContact", "CALLLOG_BACKUP", getUserName(mContext), result, cost, "0",
                            opUpdateCount + opAddCount + opDeleteCount);
                } else if (taskId instanceof TaskID.RestoreTaskID) {
                    reaperRecord("LCPContact", "CALLLOG_RESTORE", getUserName(mContext), result, cost, "1",
                            opUpdateCount + opAddCount + opDeleteCount);
                }
            }
            // Reached only when no exception escaped, so an exception skips the wait but still
            // stops the driver.
            smoothProgress.waitingForFinish();
        } finally {
            smoothProgress.stop();
        }
    }

    /**
     * Defaults to true; only a Boolean answer from the problem resolver can turn photo sync off.
     */
    private boolean needContactPhotoSync() {
        if (problemResolver != null) {
            Object resolveObj = problemResolver.resolve(PROBLEM_SYNC_CONTACT_PHOTO, null);
            if (resolveObj instanceof Boolean) {
                return Boolean.valueOf(resolveObj.toString());
            }
        }
        return true;
    }

    /**
     * 启动同步任务增加进度
     *
     * @param task
     * @param progress
     */
    private void startSubTask(CloudTask task, int progress) {
        // The progress step advances even when the task is null, and a present task's result
        // replaces this task's result.
        setProgressStep(progress);
        if (task != null) {
            task.start();
            this.result = task.getResult();
        }
    }

    /**
     * 保存同步状态
     */
    private void asyncSaveStatus() {
        // Runs saveStatus on the calling thread, so startTask does not return until it finishes.
        saveStatus();
    }

    /**
     * Order: raw contact versions first, then the subclass hook, then the checksum map, with
     * PrivateContactData.persist called after all of those updates.
     */
    private void saveStatus() {
        // 保存RawContact version
        doSnapshotRawContact();
        onSaveStatus();
        // 在这里保存本次联系人同步后的checksum
        saveContactChecksumValue();
        PrivateContactData.persist(mContext);
    }

    /**
     * 在某两步操作之后调用，保存其状态
     */
    protected abstract void onSaveStatus();

    /**
     * @see ContactChangeVerifyChecksumBuilder
     */
    private void doSnapshotRawContact() {
        // 清空version信息
        PrivateContactData.clearRawContactVersion(mContext, getUserName(mContext));
        Map<Integer, String> contactMap = PrivateContactData.getClonedContactData(mContext, getUserName(mContext))
                .keyMap();
        final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                if (!TextUtils.isEmpty(contact.sourceid)) {
                    PrivateContactData.setRawContactVersion(mContext, contact.cid, contact.version,
                            getUserName(mContext));
                    tempCIds.remove(contact.cid);
                }
                return true;
            }
        }, null, null);
        for (Integer cid : tempCIds) {
            PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
        }
    }

    /**
     * Recomputes checksums for every local contact after the sync and stores the full map for the
     * current user.
     */
    protected void saveContactChecksumValue() {
        ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(mContext, this);
        ContactChecksumBuilder.ChecksumResult result = builder.buidChecksum(false);
        Map<Integer, CheckSumVO> checksumMap = result.allContactChecksumObjectMap;
        PrivateContactData.setContactChecksumMap(mContext, getUserName(mContext), checksumMap);
    }

    /**
     * 负责联系人子任务
     *
     * @throws IOException
     */
    private void startContactTask() throws BusinessException, IOException {
        ContactChecksumResponse checksumResponse = null;
        if (needCheckSum()) {
            checksumResponse = doContactCompare();
            // 响应无法解析时按失败处理
            if (checksumResponse == null) {
                this.result = RESULT_ERROR_BIZ;
                return;
            }
            if (checksumResponse.getResult() != 0) {
                Log.e(TAG, "contact compare error:" + checksumResponse.getError());
                if (checksumResponse.getResult() == 2) {
                    this.result = RESULT_ERROR_NETWORK;
                    return;
                }
                this.result = RESULT_ERROR_BIZ;
                return;
            }
            cloudMergeGroupCount = checksumResponse.getCloudMergeCount();
        }
        // being sync
        CommonSyncResponse syncResponse = onStartContactTask(checksumResponse);
        // after sync
        if (syncResponse != null) {
            if (syncResponse.getResult() != 0) {
                Log.e(TAG, "contact sync error:" + syncResponse.getError());
                if (syncResponse.getResult() == 2) {
                    this.result = RESULT_ERROR_NETWORK;
                } else {
                    this.result = RESULT_ERROR_BIZ;
                }
            } else {
                onSaveContact(syncResponse);
            }
        }
    }

    protected abstract void onSaveContact(CommonSyncResponse syncResponse) throws BusinessException;

    /**
     * @return 是否需要同步，备份或者恢复
     */
    protected abstract boolean needStart();

    /**
     * @return 是否需要启动校验
     */
    protected abstract boolean needCheckSum();

    /**
     * 执行联系人同步
     *
     * @return
     */
    protected abstract CommonSyncResponse onStartContactTask(ContactChecksumResponse checksumResponse)
            throws BusinessException, IOException;

    /**
     * 执行联系人比对
     *
     * @return
     * @throws BusinessException
     * @throws IOException
     */
    protected ContactChecksumResponse doContactCompare() throws BusinessException, IOException {
        // The local checksum build runs under the DB progress step and the upload under the NET
        // step. The cancel check sits between them so a cancelled task never posts. A response
        // that fails to parse as JSON is returned as null.
        ContactChecksumResponse checksumResponse = null;
        final String requestUrl = "v4/checksum.action";
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl + "?gzip=true",
                lenovoId, "contact.cloud.lps.lenovo.com");
        setProgressStep(getChecksumDBProgressStatus());
        // 联系人校验
        ContactChecksumRequest requestBody = buildContactChecksumRequest(mContext);
        if (isCancelled()) {
            throw new UserCancelException();
        }
        setProgressStep(getChecksumNETProgressStatus());
        String responseText = postForText(uriRoller, requestBody.toBytes(), true);
        try {
            checksumResponse = new ContactChecksumResponse(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checksumResponse;
    }

    /**
     * 读取分组与联系人信息，校验
     *
     * @param context
     * @return
     * @throws UserCancelException
     */
    private ContactChecksumRequest buildContactChecksumRequest(Context context) throws UserCancelException {
        // Also fills sid2cidMap through buildCheckSumRequest as a side effect.
        ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder.buidChecksum();
        localMergeGroupCount = checksumResult.canBeMergedContactChecksumList == null ? 0
                : checksumResult.canBeMergedContactChecksumList.size();
        return buildCheckSumRequest(context, checksumResult.allContactChecksumObjectMap);
    }

    /**
     * 分批提交数据库操作
     *
     * @param ops
     */
    protected void batchCommit(List<ContentProviderOperation> ops) {
        // Splits ops into chunks of dbCommistSize. For example, 320 ops with size 150 gives i=2
        // and mod=20, so the chunks are [0,150), [150,300) and [300,320). Each chunk is copied
        // into its own ArrayList, so ops itself is not cleared. Lists of 150 or fewer go straight
        // through and must then be ArrayLists; those are cleared. A failing chunk sets a business
        // error but does not stop later chunks.
        int opsLength = ops.size();
        if (opsLength > 0) {

            ArrayList<ContentProviderOperation> halfPartOps = null;
            int mod = 0;
            int i;
            if (opsLength > dbCommistSize) {
                mod = opsLength % dbCommistSize;
                i = opsLength / dbCommistSize;

                for (int j = 0; j < i; j++) {
                    halfPartOps = new ArrayList<ContentProviderOperation>(
                            ops.subList(dbCommistSize * j, dbCommistSize * (j + 1)));
                    digestDBBatchOperation(halfPartOps);
                }
                if (mod > 0) {
                    halfPartOps = new ArrayList<ContentProviderOperation>(ops.subList(
                            dbCommistSize * i, opsLength));
                    digestDBBatchOperation(halfPartOps);
                }
            } else {
                digestDBBatchOperation(ops);
            }
        }
    }

    /**
     * 组装联系人校验请求
     *
     * @param context
     * @return
     */
    private ContactChecksumRequest buildCheckSumRequest(Context context, Map<Integer, CheckSumVO> checksumObjList) {
        // Every checksum goes into the request, but only entries with a non-empty sid are recorded
        // in sid2cidMap, keyed by sid.
        String deviceId = LSFUtil.getDeviceId(context);
        ContactChecksumRequest request = ContactChecksumRequest.newContactChecksumRequest(deviceId);
        // 写入联系人checksum
        ArrayList<CheckSumVO> vol = new ArrayList<CheckSumVO>(checksumObjList.values());
        for (CheckSumVO checksum : vol) {
            request.addContact(checksum.cid, checksum.sid, checksum.alger, checksum.crc);
            if (!TextUtils.isEmpty(checksum.sid)) {
                sid2cidMap.put(checksum.sid, checksum.cid);
            }
        }
        return request;
    }

    /**
     * Read by the background loop started in startVirtualNetWorkTask; clearing it ends that loop.
     */
    private boolean doingNetWork = true;

    /**
     * 启动虚拟同步任务
     */
    protected void startVirtualNetWorkTask() {
        // Simulates progress during a network call whose real progress is unknown. On a background
        // thread it adds 0.05 about once per second and exits when the value would exceed 1, when
        // stopVirtualNetWorkTask clears the flag, or when the task is cancelled.
        doingNetWork = true;
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                float curProgress = 0;
                while (doingNetWork && !isCancelled()) {
                    curProgress = curProgress + 0.05f;
                    if (curProgress > 1f) {
                        break;
                    }
                    notifyStepProgress(curProgress);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 关闭虚拟同步任务
     */
    protected void stopVirtualNetWorkTask() {
        // Only clears the flag; the background loop exits after its current sleep.
        doingNetWork = false;
    }

    /**
     * 获取联系人分组信息的校验进度
     *
     * @return
     */
    protected abstract int getGroupProgressStauts();

    /**
     * 获取联系人照片信息的校验进度
     *
     * @return
     */
    protected abstract int getPhotoProgressStauts();

    /**
     * 获取联系人信息校验，本地数据库操作进度
     *
     * @return
     */
    protected abstract int getChecksumDBProgressStatus();

    /**
     * 获取联系人信息校验，联网操作进度
     *
     * @return
     */
    protected abstract int getChecksumNETProgressStatus();

    // 批量提交数据库操作，提交后清空ops
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
        // The list must be an ArrayList, because of the cast. It is cleared on success and on
        // failure, and a failure sets a business error and returns null. A null or empty list also
        // returns null, but without marking an error.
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

    /**
     * 获取服务器联系人版本，失败返回-1
     *
     * @return
     */
    protected Long doFetchServerVersion() {
        // Any exception, whether network or JSON, yields -1. A response without a version field
        // yields 0, because optLong defaults to 0.
        Long version = -1L;
        try {
            final String requestUrl = "v4/version.action";

            LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
            BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(mContext),
                    requestUrl, lenovoId, "contact.cloud.lps.lenovo.com");
            String respString = getForText(uriRoller, false);
            JSONObject json = new JSONObject(respString);
            version = json.optLong("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取服务器联系人数量，失败返回空串
     *
     * @return
     */
    protected String doFetchServerContactCount() {
        // A missing result field counts as success, since optInt defaults to 0. A non-zero result
        // or any exception yields the empty string.
        try {
            final String requestUrl = "v4/count.action";

            LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
            BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(mContext),
                    requestUrl, lenovoId, "contact.cloud.lps.lenovo.com");

            String respString = getForText(uriRoller, false);
            JSONObject json = new JSONObject(respString);
            int result = json.optInt("result");
            if (result == 0) {
                return json.optString("count");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 构建联系人服务请求地址
     *
     * @param buzzURL
     * @return
     */
    protected BizURIRoller getURIRoller(String buzzURL) {
        // Always appends "?gzip=true", so buzzURL must not already carry a query string.
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();

        return new BizURIRoller(LDSUtil.getContactServer(mContext),
                buzzURL + "?gzip=true", lenovoId, "contact.cloud.lps.lenovo.com");
    }

    protected abstract GroupTask getGroupTask();

    @Override
    public Bundle getParams() {
        // Adds the overall result, the three operation counters and both merge counts to the base
        // parameters.
        Bundle params = super.getParams();
        params.putInt("result", result);

        params.putInt("countOfAdd", opAddCount);
        params.putInt("countOfUpdate", opUpdateCount);
        params.putInt("countOfDel", opDeleteCount);

        params.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
        params.putInt(KEY_RESULT_CLOUD_MERGE, cloudMergeGroupCount);
        return params;
    }

    protected abstract PhotoTask getPhotoTask();

    /**
     * 更新当前的的进度
     * 
     * @param progressStep
     */
    @Override
    protected void setProgressStep(int progressStep) {
        // Pushes full progress for the step being left before switching. For the final step it
        // pushes it again, so the end always shows as complete.
        notifyStepProgress(1f);
        curProgressStep = progressStep;
        if (curProgressStep == Integer.MAX_VALUE) {
            notifyStepProgress(1f);
        }
    }
    /**
     * 触发埋点
     * @param result
     * @param category
     * @param action
     */
    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType,int changeNum) {
        // The userName and changeNum go into slots 1 and 2 of the parameter map. The cost is
        // narrowed to an int with intValue, so durations above Integer.MAX_VALUE milliseconds
        // wrap.
        ParamMap paramMap = new ParamMap();

        paramMap.put(1, "userName", userName);
        paramMap.put(2, "contactNum", changeNum + "");
        paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(),paramMap);
    }
}
