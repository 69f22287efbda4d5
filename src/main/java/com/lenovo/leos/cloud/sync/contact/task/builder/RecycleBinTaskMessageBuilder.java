/*
 * Builds the two-part user message for a recycle-bin restore. On result 0 it reports how many
 * contacts came back; for any other result it uses the inherited error tip for that result and
 * task type.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.ContactTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * 回收站文件处理消息
 * 
 */
public class RecycleBinTaskMessageBuilder extends
		ContactTaskMessageBuilder {

	public RecycleBinTaskMessageBuilder(Context context, int taskType) {
		super(context, taskType);
	}

	@Override
	protected String[] buildMessage(TaskInfo taskInfo, Bundle bundle) {
		int result = taskInfo.result;
		int taskType = taskInfo.taskType;
		int countOfAdd = taskInfo.countOfAdd;

		StringBuilder message = new StringBuilder();
		// Becomes the second array element; nothing is appended to it, so it is returned as an
		// empty string.
		StringBuilder merginMessage = new StringBuilder();
		if (result == 0) {
			// A successful run that restored no contacts yields an empty first message. With
			// countOfAdd 3 the message is prefix + "3" + suffix1 + suffix2.
			if (countOfAdd > 0) {
				message.append(context.getString(R.string.recycle_bin_restore_sucess_prefix));
				message.append(countOfAdd)
						.append(context.getString(R.string.recycle_bin_restore_sucess_suffix1));
				message.append(context.getString(R.string.recycle_bin_restore_sucess_suffix2));
			}

		} else {
			message.append(getErrorTipMessage(result, taskType));
		}

		return new String[] { message.toString(), merginMessage.toString() };
	}
}
