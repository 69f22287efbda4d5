/*
 * Performs a device-to-cloud group sync: startSubTask runs the inherited doBackup, whose backup
 * array receives the GroupSDiff ids through buildSubBackupRequest. The backup count adds group
 * CDiff, contact CAdd and group SDiff, reading both checksum responses given to the constructor.
 * The logic matches GroupBackupPerformer line for line.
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
 * @ClassName: GroupV2SyncLocalPerformer
 * @Description: 从本地备份到云的的performer
 */
public class GroupV2SyncLocalPerformer extends GroupV2SyncPerformer {

    public GroupV2SyncLocalPerformer(Context mContext, StepProgressListener stepListener,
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
        appendSids2Json(sDiffList, allBackupGroups);
    }

    @Override
    protected int getBackupCount() {
        // For example group CDiff 0, contact CAdd 4 and group SDiff 2 give 6.
        return groupChecksumResponse.getGroupCDiff().size()
                + contactChecksumResponse.getContactCAdd().size()
                + groupChecksumResponse.getGroupSDiff().size();
    }

}
