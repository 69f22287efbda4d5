/*
 * Builds the text shown after a contact task, and its log text, using TaskMessageBuilder's
 * context, operationType and mBuilder fields and its message helpers. buildResultMessage takes the
 * status text from buildMessage and adds a second part and a traffic line when present. Whether
 * traffic appears is decided by the inherited needShowFlow. The log text here uses only the task's
 * own add, update and delete counters, not the Bundle.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

public class ContactTaskMessageBuilder extends TaskMessageBuilder{

	
	public ContactTaskMessageBuilder(Context context, int operationType) {
		super(context, operationType);
	}
	

	/**
	 * Each section is separated by a blank line, and the whole text is wrapped in leading and
	 * trailing newlines. The traffic line is added only when needShowFlow allows it and
	 * buildFlowMessage returns non-empty text.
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
			mergeMessage.append(msgs[1]).append(',');
		}
		// Traffic values are copied from this one task, starting from zero.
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
	 * Success gives either an add/update/delete summary or the no-change text, plus merge lines.
	 * Failure gives only the error tip for result and taskType. The second array element is the
	 * group text.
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
			// Merge counts of zero or less add nothing. Two positive counts give two lines, each
			// starting with a newline.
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
	 * Uses operationType alone: 1 selects the cloud label; anything else selects the phone label.
	 */
	protected String getGroupSuccessMessageHeader(int taskTpe){
		return operationType == 1?context.getString(R.string.tip_group_cloud): context.getString(R.string.tip_group_phone);
	}

	/**
	 * Example: 2 adds, 0 updates and 0 deletes sum to 2, giving the contact header followed by
	 * mBuilder's count summary. All zeros give the no-change text.
	 */
	@Override
	protected String buildSuccessLogMessage(TaskInfo task, Bundle extraInfo) {
		int countOfAdd = task.countOfAdd;
		int countOfUpdate = task.countOfUpdate ;
		int countOfDel = task.countOfDel;
		int groupAdd = 0;
		int groupUpdate = 0;
		int groupDelete = 0;
		StringBuilder message = new StringBuilder();
		// The group counters are fixed at zero here, so this test depends only on the contact
		// counters.
		if (countOfAdd + countOfUpdate + countOfDel + groupAdd + groupUpdate + groupDelete <= 0) {
			message.append( context.getString(R.string.result_nochange));
		} else {
			if (countOfAdd + countOfUpdate + countOfDel > 0) {
				String head = context.getString(R.string.tip_contact);
				message.append(mBuilder.newOperationMessage(head, countOfAdd, countOfUpdate, countOfDel));
			}
		}
		return message.toString();
	}
}
