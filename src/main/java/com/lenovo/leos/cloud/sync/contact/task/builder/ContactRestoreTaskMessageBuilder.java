/*
 * Builds the success log text for a contact restore by joining a local-side title, the contact
 * label and an add/update/delete summary read from the result bundle.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * 通讯录恢复消息构造类
 */
public class ContactRestoreTaskMessageBuilder extends ContactSyncTaskMessageBuilder {


	public ContactRestoreTaskMessageBuilder(Context context, int taskType) {
		super(context, taskType);
	}


	@Override
	protected String buildSuccessLogMessage(TaskInfo taskInfo, Bundle bundle) {
		// Reads the local-side keys, where the backup builder reads cloud-side ones; a missing key
		// reads as 0 through Bundle.getInt.
		int add = bundle.getInt("CONTACT_LOCAL_ADD");
		int update = bundle.getInt("CONTACT_LOCAL_DIFF");
		int delete = bundle.getInt("CONTACT_LOCAL_DELETE");

		// No separator is added between the three parts, so any spacing has to come from the
		// string resources or from newOperationMessage.
		return context.getString(R.string.sync_finish_box_title_local)
				+ context.getString(R.string.tip_contact)
				+ mBuilder.newOperationMessage(add,update,delete);
	}


}
