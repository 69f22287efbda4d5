/*
 * Restores contact groups: startSubTask runs the inherited doRestore, and buildSubBackupRequest
 * contributes the GroupCDiff ids to the backup array. The backup count adds the group CDiff, SDiff
 * and SAdd lists. Unlike the group backup performers, it reads only the group checksum and does
 * not count contact additions.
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
        doRestore();
    }

    @Override
    protected void buildSubBackupRequest(JSONArray allBackupGroups) {
        // The groups listed in GroupCDiff are added to the backup payload.
        List<Long> cDiffList = groupChecksumResponse.getGroupCDiff();
        appendSids2Json(cDiffList, allBackupGroups);
    }

    @Override
    protected int getBackupCount() {
        // For example CDiff 1, SDiff 2 and SAdd 3 give 6.
        return groupChecksumResponse.getGroupCDiff().size()
                + groupChecksumResponse.getGroupSDiff().size()
                + groupChecksumResponse.getGroupSAdd().size();
    }

}
