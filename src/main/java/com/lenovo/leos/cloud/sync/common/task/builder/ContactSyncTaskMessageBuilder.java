/*
 * Builds the user-facing text shown after a contact sync task, and a one-line log text for it. It
 * relies on TaskMessageBuilder's shared helpers and on its context, operationType and mBuilder
 * fields. buildResultMessage calls needShowFlow and buildMessage, then joins the status text, any
 * second part and an optional traffic line, separating them with blank lines.
 * buildSuccessLogMessage instead reads cloud and local counters from the extra Bundle.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

public class ContactSyncTaskMessageBuilder extends TaskMessageBuilder{

	
	public ContactSyncTaskMessageBuilder(Context context, int operationType) {
		super(context, operationType);
	}
	
	/**
	 * Traffic is shown only for a successful task (result 0) that reports a positive flow or
	 * realFlow. For example, flow 0 and realFlow 512 with result 0 shows it, while any non-zero
	 * result hides it.
	 */
	@Override
	protected boolean needShowFlow(TaskInfo task) {
		return (task.realFlow > 0 || task.flow > 0) && task.result == 0;
	}

	/**
	 * Output starts with a newline and always ends with one. The status text comes first, then the
	 * second array element and the traffic line, each only when non-empty and each after a blank
	 * line.
	 */
	public String buildResultMessage(TaskInfo taskInfo, Bundle extraInfo) {
		StringBuilder message = new StringBuilder();
		StringBuilder mergeMessage = new StringBuilder();
		long flow = 0;
		long realFlow = 0;
		boolean showFlow = needShowFlow(taskInfo);
		
		// 构建消息
		String[] msgs = buildMessage(taskInfo,extraInfo);
		message.append('\n').append(msgs[0]);
		if(!TextUtils.isEmpty(msgs[1])){
			// The comma appended here is what the length check below removes before the part is
			// used.
			mergeMessage.append(msgs[1]).append(',');
		}
		// Traffic totals start at zero and come from this single task only.
		flow +=( taskInfo.flow) ;
		realFlow +=( taskInfo.realFlow) ;
        
		// Drop the trailing separator before appending the merged part
		if (mergeMessage.length() > 1) {
			mergeMessage.deleteCharAt(mergeMessage.length() - 1);
			message.append('\n').append('\n').append(mergeMessage);
		} 

		// 构建流量消息
		if(showFlow){
			String flowMsg = buildFlowMessage(flow, realFlow);
			if(!TextUtils.isEmpty(flowMsg)){
				message.append('\n').append('\n').append(flowMsg);
			}
		}
		return message.append('\n').toString();
	}
	
	/**
	 * Returns two strings: status text first, group text second. With result 0 and, say, 3 adds, 0
	 * updates and 1 delete, the sum 4 selects the operation summary; all zeros select the
	 * no-change text. A non-zero result yields only the error tip, and the counters are ignored.
	 */
	protected String[] buildMessage(TaskInfo task, Bundle extraInfo) {
		int result = task.result;
		int countOfAdd = task.countOfAdd;
		int countOfUpdate = task.countOfUpdate;
		int countOfDel = task.countOfDel;
		int countOfLocalMerge = task.countOfLocalMerge;
		int countOfCloudMerge = task.countOfCloudMerge;
		int taskType = task.taskType;
		StringBuilder contactMessage = new StringBuilder();
		StringBuilder merginMessage = new StringBuilder();
		StringBuilder groupMessage = new StringBuilder();
		
		// 构建消息
		if(result == 0){
			if (countOfAdd + countOfDel + countOfUpdate > 0) {
				contactMessage.append(mBuilder.newOperationMessage(getSuccessMessageHeader(taskType), countOfAdd, countOfUpdate, countOfDel));
			} else {
				contactMessage.append(getDataNoChangeMessage(taskType));
			}
			// Each merge line starts with its own newline, so joining after the extra "\n" below
			// leaves a blank line between the summary and the merge lines.
			if (countOfLocalMerge > 0) {
				merginMessage.append("\n");
				merginMessage.append(getCountLocalMergeMessage(taskType))
					.append(countOfLocalMerge)
					.append(context.getString(R.string.tip_merg_last_msg));
			}
			if (countOfCloudMerge > 0) {
				merginMessage.append("\n");
				merginMessage.append(getCountCloudMergeMessage(taskType))
					.append(countOfCloudMerge)
					.append(context.getString(R.string.tip_merg_last_msg));
			}
			if(merginMessage.length() > 0){
				contactMessage.append("\n").append(merginMessage);
			}
			
		}else{
			contactMessage.append(getErrorTipMessage(result, taskType));
		}
		return new String[]{contactMessage.toString(), groupMessage.toString()};
	}
	
	/**
	 * Picks the cloud label when operationType is 1 and the phone label for any other value; the
	 * argument is not consulted.
	 */
	protected String getGroupSuccessMessageHeader(int taskTpe){
		return operationType == 1 ? context.getString(R.string.tip_group_cloud): context.getString(R.string.tip_group_phone);
	}


	/**
	 * Produces cloud-contact counts, a semicolon, then local-contact counts, from six Bundle
	 * entries. extraInfo must be non-null. Bundle.getInt returns 0 for a missing key, so any
	 * absent entry counts as zero.
	 */
	@Override
	protected String buildSuccessLogMessage(TaskInfo task, Bundle extraInfo) {
		int cloudAdd = extraInfo.getInt("CONTACT_CLOUD_ADD");
		int cloudDiff = extraInfo.getInt("CONTACT_CLOUD_DIFF");
		int cloudDelete = extraInfo.getInt("CONTACT_CLOUD_DELETE");
		int localAdd = extraInfo.getInt("CONTACT_LOCAL_ADD");
		int localDiff = extraInfo.getInt("CONTACT_LOCAL_DIFF");
		int localDelete = extraInfo.getInt("CONTACT_LOCAL_DELETE");
		return context.getString(R.string.sync_finish_box_title_cloud)
		+context.getString(R.string.tip_contact)+mBuilder.newOperationMessage(cloudAdd, cloudDiff, cloudDelete) 
		+";"+context.getString(R.string.sync_finish_box_title_local) 
		+context.getString(R.string.tip_contact)+mBuilder.newOperationMessage(localAdd, localDiff, localDelete);
				
	}

}
