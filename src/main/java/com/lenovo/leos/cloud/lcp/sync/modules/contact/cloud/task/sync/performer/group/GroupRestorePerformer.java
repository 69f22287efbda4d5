package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * @ClassName: GroupRestorePerformer
 * @Description: 群组恢复逻辑
 */
public class GroupRestorePerformer extends GroupV2SyncPerformer {

    public GroupRestorePerformer(Context mContext, StepProgressListener stepListener,
            SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumResponse) {
        super(mContext, stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        // This performer only restores; no backup step runs.
        doRestore();
    }

    @Override
    protected void buildSubBackupRequest(JSONArray allBackupGroups) {
        // Despite the variable name, this holds GroupCDiff; those groups are added to the backup
        // payload.
        List<Long> sDiffList = groupChecksumResponse.getGroupCDiff();
        appendSids2Json(sDiffList, allBackupGroups);
    }

    @Override
    protected int getBackupCount() {
        // The total counts GroupCDiff, GroupSDiff and GroupSAdd.
        return groupChecksumResponse.getGroupCDiff().size()
                + groupChecksumResponse.getGroupSDiff().size()
                + groupChecksumResponse.getGroupSAdd().size();
    }

}
