/*
 * Backs up contact groups: startSubTask runs the inherited doBackup, which uses
 * buildSubBackupRequest to append the GroupSDiff ids to the groups being uploaded. getBackupCount
 * sizes progress from group CDiff, contact CAdd and group SDiff. It combines the group checksum
 * with the contact checksum supplied at construction.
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
 * @ClassName: GroupBackupPerformer
 * @Description: 群组备份逻辑
 */
public class GroupBackupPerformer extends GroupV2SyncPerformer {

    public GroupBackupPerformer(Context mContext, StepProgressListener stepListener,
            SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumResponse) {
        super(mContext, stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        doBackup();
    }

    @Override
    protected void buildSubBackupRequest(JSONArray allBackupGroups) {
        List<Long> sDiffList = groupChecksumResponse.getGroupSDiff();
        // Ids are written into the array the base class passes in, alongside the groups it
        // collects itself.
        appendSids2Json(sDiffList, allBackupGroups);
    }

    @Override
    protected int getBackupCount() {
        // For example 2 group CDiff, 5 contact CAdd and 1 group SDiff give 8.
        return groupChecksumResponse.getGroupCDiff().size()
                + contactChecksumResponse.getContactCAdd().size()
                + groupChecksumResponse.getGroupSDiff().size();
    }

}
