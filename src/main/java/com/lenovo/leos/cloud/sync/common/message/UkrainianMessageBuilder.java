/*
 * Ukrainian variant that replaces count details with a whole-operation success title or a
 * no-change message, and never shows traffic. Its buildMessage folds group counts into the same
 * build call, so group changes only decide whether the success title appears, and the second
 * element is always empty.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

public class UkrainianMessageBuilder extends Messagebuilder {

    protected UkrainianMessageBuilder(Context context) {
        super(context);
    }

    /**
     * The counts are only summed. Operation type 1 selects the backup success title and any other
     * value the restore title, while a zero total uses the per-model no-change text.
     */
    @Override
    public String build(String head, int modelId, int mOpType, int... nums) {
        String res;
        int totalnum = 0;
        for (int num : nums) {
            totalnum += num;
        }
        if (totalnum > 0) {
            res = mOpType == 1 ? getString(R.string.backup_dialog_succsee_title) : getString(R.string.regain_dialog_succsee_title);
        } else {
            res = buildDataNoChangeMessage(modelId, mOpType);
        }
        return res;
    }

    @Override
    protected String[] buildMessage(TaskInfo taskInfo, Bundle resultBundle) {
        int countofAdd = taskInfo.countOfAdd;
        int countofUpdate = taskInfo.countOfUpdate;
        int countofDel = taskInfo.countOfDel;
        int countOfGroupAdd = 0;
        int countOfGroupUpdate = 0;
        int countOfGroupDelete = 0;

        // Unlike the base class, a null Bundle is accepted and counts as no group changes.
        if (resultBundle != null) {
            countOfGroupAdd = resultBundle.getInt("countOfGroupAdd", 0);
            countOfGroupUpdate = resultBundle.getInt("countOfGroupUpdate", 0);
            countOfGroupDelete = resultBundle.getInt("countOfGroupDelete", 0);
        }

        String contactMsg = build("", taskInfo.taskType, taskInfo.operationType, countofAdd, countofUpdate, countofDel, countOfGroupAdd, countOfGroupUpdate, countOfGroupDelete);
        return new String[] { contactMsg, "" };
    }

    @Override
    protected boolean needShowFlow(TaskInfo taskInfo) {
        return false;
    }
}
