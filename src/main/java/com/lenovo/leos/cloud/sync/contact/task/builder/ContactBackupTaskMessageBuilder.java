/*
 * Builds the success log text for a contact backup by joining a cloud-side title, the contact
 * label and an add/update/delete summary read from the task's result bundle.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * 通讯录备份消息构造类
 */
public class ContactBackupTaskMessageBuilder extends ContactSyncTaskMessageBuilder {

	public ContactBackupTaskMessageBuilder(Context context, int taskType) {
		super(context, taskType);
	}



	@Override
	protected String buildSuccessLogMessage(TaskInfo taskInfo, Bundle bundle) {
		// Reads the cloud-side keys; Bundle.getInt gives 0 for any missing key, so a bundle
		// holding only CONTACT_CLOUD_ADD=5 yields counts 5, 0, 0.
		int add = bundle.getInt("CONTACT_CLOUD_ADD");
		int update = bundle.getInt("CONTACT_CLOUD_DIFF");
		int delete = bundle.getInt("CONTACT_CLOUD_DELETE");
		return context.getString(R.string.sync_finish_box_title_cloud)
				+ context.getString(R.string.tip_contact)
				+ mBuilder.newOperationMessage(add,update,delete);
	}
}
