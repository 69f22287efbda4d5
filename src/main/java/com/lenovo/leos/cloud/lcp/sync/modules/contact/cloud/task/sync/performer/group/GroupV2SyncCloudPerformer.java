/*
 * Performs a cloud-to-device group sync by running the inherited doRestore from startSubTask. It
 * overrides only the restore request hook, feeding GroupCDiff ids through appendRestoreSids2Json.
 * The backup hook and the counts are left to GroupV2SyncPerformer.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * @ClassName: GroupV2SyncCloudPerformer
 * @Description: 从云端恢复数据到本地的performer
 */
public class GroupV2SyncCloudPerformer extends GroupV2SyncPerformer {

    public GroupV2SyncCloudPerformer(Context mContext, StepProgressListener stepListener,
            SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumResponse) {
        super(mContext, stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        doRestore();
    }

    @Override
    protected void buildSubRestoreRequest(JSONArray allRestoreGroups) {
        // The restore request is built from GroupCDiff, so the cloud copies replace the local
        // changes.
        List<Long> cDiffIds = groupChecksumResponse.getGroupCDiff();
        // appendRestoreSids2Json is used here rather than appendSids2Json, which the backup hooks
        // in this package use.
        appendRestoreSids2Json(cDiffIds, allRestoreGroups);
    }
}
