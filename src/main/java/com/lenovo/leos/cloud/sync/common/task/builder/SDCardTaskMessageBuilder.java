/*
 * Turns finished sync task results (TaskInfo records) into user-facing text: a UserLog entry per
 * task, a dialog title, and a multi-line result message for one or more tasks. Every string comes
 * from Android resources through the stored Context. The wording switches between backup and
 * recovery on operationType, where 1 means backup. buildResultMessage walks the checked tasks and
 * asks the private per-task builder for a change line and a merge line; when needShowFlow holds
 * for any of those tasks, it adds a flow tip from buildFlowMessage. Count phrasing for
 * add/update/delete comes from the IMessageBuilder obtained once in the constructor, and the
 * protected lookups can be overridden to change wording per task type.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.lps.cloud.sync.row.R;

public class SDCardTaskMessageBuilder {
	protected Context context = null;
	/**
	 * 1 selects backup wording throughout and any other value selects recovery wording;
	 * getNoDataMessage also tests 2, with the same result as any other non-backup value.
	 */
	int operationType;
	/**
	 * Created once per instance in the constructor and shared by buildSuccessLogMessage and the
	 * per-task result message for the add/update/delete phrasing.
	 */
	protected IMessageBuilder mBuilder = null;

	public SDCardTaskMessageBuilder(Context context, int operationType) {
		super();
		this.context = context;
		this.operationType = operationType;
		// Passes 0 and this builder's operation type to the factory; the returned builder supplies
		// all count phrasing used later.
		mBuilder = MessageBuilderFactory.getMessageBuilder(context, 0, operationType);
	}
	
	/**
	 * Starts from a failure entry (not successful, zero flux, a no-change operate text and a
	 * failed status) and overwrites it only for result codes 0, 1, 100 and 110, so any other code,
	 * such as 3, returns the failure entry as built here.
	 */
	public UserLog buildUserLog(TaskInfo taskInfo, Bundle endResultBundle) {
		UserLog log = new UserLog();
		log.setSuccess(false);
		log.setFlux(getLargeUnit(0));

		log.setOperate(Utility.getAllLog(context, "", R.string.result_nochange));
		// Stays 0 for task types not listed below, e.g. type 4 or 5.
		int resourceLabelId = 0;
		if (taskInfo.taskType == 0) {
			resourceLabelId = R.string.head_contact;
		} else if (taskInfo.taskType == 11) {
			resourceLabelId = R.string.sync_contact_success;
		} else if (taskInfo.taskType == 1) {
			resourceLabelId = R.string.head_sms;
		} else if (taskInfo.taskType == 2) {
			resourceLabelId = R.string.head_calllog;
		} else if (taskInfo.taskType == 3) {
			resourceLabelId = R.string.head_app;
		} else if (taskInfo.taskType == 6) {
			resourceLabelId = R.string.head_mms;
		} else if (taskInfo.taskType == 7) {
			resourceLabelId = R.string.head_doc;
		} else if (taskInfo.taskType == 8) {
			resourceLabelId = R.string.head_calendar;
		}
		
		// Decided by the task's own operationType rather than this builder's field.
		int actionTypeId = getUserLogActionType(taskInfo);

		// The default status is the action word, the bracketed type label and the failed text; the
		// cases below replace only its final part.
		log.setStatusDescription(Utility.getAllLog(context, "", actionTypeId, R.string.left, resourceLabelId, R.string.right, R.string.result_failed));

		switch (taskInfo.result){
		case 0:
		    buildOkUserLog(taskInfo, log, resourceLabelId, actionTypeId, endResultBundle);
		    break;
		case 1:
		    // A cancel keeps success false but marks the entry as canceled.
		    log.setStatusDescription(Utility.getAllLog(context, "", actionTypeId, R.string.left, resourceLabelId, R.string.right, R.string.result_cancel));
		    log.setCanceled(true);
		    break;
        // 100 and 110 count as success without counts or flux, so only code 0 goes through
        // buildOkUserLog.
        case 100:
        case 110:
		    log.setSuccess(true);
		    log.setStatusDescription(Utility.getAllLog(context, "", actionTypeId, R.string.left, resourceLabelId, R.string.right, R.string.result_success));
		    break;

		default:
		    break;
		}
		return log;
	}

    private void buildOkUserLog(TaskInfo taskInfo, UserLog log,
            int resourceLabelId, int actionTypeId, Bundle endResultBundle) {
        log.setSuccess(true);
        if(needShowFlow(taskInfo)){
        	// Prefers the measured realFlow; e.g. realFlow 0 and flow 5000 logs the value 5000
        	// converted by getLargeUnit.
        	long realFlow = taskInfo.realFlow > 0 ? taskInfo.realFlow : taskInfo.flow;
		    log.setFlux(getLargeUnit(realFlow));
		}
		// The operate text is the type label followed by either the no-change text or the
		// IMessageBuilder count phrase.
		String message = context.getString(resourceLabelId) + buildSuccessLogMessage(taskInfo, endResultBundle);
		log.setOperate(message);
		log.setStatusDescription(Utility.getAllLog(context, "", actionTypeId, R.string.left, resourceLabelId, R.string.right,  R.string.result_success));
    }

    protected void buildErrorUserLog(TaskInfo taskInfo, UserLog log,
            int resourceLabelId, int actionTypeId, Bundle endResultBundle) {
    }
	private int getUserLogActionType(TaskInfo taskInfo){
		return taskInfo.operationType == 1 ? R.string.action_backup : R.string.action_recovery;
	}
	/**
	 * 构建用户统计 成功的上传状态下，已经添加、删除、更新的数据
	 * 
	 * @param taskInfo
	 *            任务信息（新增、编辑、删除的个数）
	 * @param bundle
	 *            结果参数
	 * @return
	 */
	protected String buildSuccessLogMessage(
	        TaskInfo taskInfo, Bundle bundle) {
		int countOfAdd = taskInfo.countOfAdd;
		int countOfUpdate = taskInfo.countOfUpdate;
		int countOfDel = taskInfo.countOfDel;

		StringBuilder message = new StringBuilder();
		// Zero or negative values on all three counts all mean no change.
		if (countOfAdd <= 0 && countOfUpdate <= 0 && countOfDel <= 0) {
			message.append(context.getString(R.string.result_nochange));
		} else {
			message.append(mBuilder.newOperationMessage(countOfAdd, countOfUpdate, countOfDel));
		}
		return message.toString();
	}
	
	public String buildFlowMessage(long postFileSize, long gzipSize) {
		String message = "";
		// Hebrew locales get no flow tip at all.
		if((MessageBuilderFactory.isLanguage(context.getResources(), "he")))
			return message;
		// Integer division: 1023 gives 0 and returns empty, while 1024 gives 1 and the tip is
		// built.
		if(gzipSize/1024 < 1)//流量不到1K不显示
			return message;
		String operation = getActionMessage(context, operationType);
		
		// Formats the tip from the action word, gzipSize in large units, the same-app text and a
		// random figure from calculateSpareFlux.
		return  context.getString(R.string.tip_zip_message, operation, getLargeUnit(gzipSize), getSameAppMessage(context), calculateSpareFlux());
	}
	
	// 任一已选任务失败时，整体结果为 -1
	private int getResult(TaskInfo... taskInfos) {
		// Starts from the first task's result even if that task is unchecked; e.g. a first task
		// that is unchecked with result 3, and every checked task at 0, yields 3.
		int endResult = taskInfos[0].result;
		if (taskInfos.length > 0) {
			for (TaskInfo tf : taskInfos) {
				if (tf.checked && tf.result != 0) {
					endResult = -1;
				}
			}
		}
		return endResult;
	}

	/**
	 * 构建结果title
	 * 
	 * @param taskInfos
	 * @return
	 */
	public String buildResultTitle(TaskInfo... taskInfos) {
		String title = null;
		// Mixed or failed runs (-1) and the no-change/no-data codes 100 and 110 share the neutral
		// finish title, 0 gets the success title, and any other code leaves the title null.
		int resultField = getResult(taskInfos);
		boolean backup = operationType == 1;
		switch (resultField) {
		case -1:
		case 100:
		case 110:
			title = backup ? context.getString(R.string.dialog_backup_finish_title) : context.getString(R.string.dialog_regain_finish_title);
			break;

		case 0:
			title = backup ? context.getString(R.string.backup_dialog_succsee_title) : context.getString(R.string.regain_dialog_succsee_title);
			break;

		case -3:
			title = context.getString(R.string.network_slow_message);
			break;

		case 4:
			title = context.getString(R.string.dialog_authorization_error_title);
			break;

		}
		return title;
	}

	protected boolean needShowFlow(TaskInfo taskInfo){
	    // True only for a result of 0 with some flow recorded and at least one add, update or
	    // delete; e.g. flow 2048 with only merges counted returns false.
	    return (taskInfo.realFlow > 0 || taskInfo.flow > 0) && taskInfo.result == 0 && (taskInfo.countOfAdd > 0 || taskInfo.countOfDel > 0 || taskInfo.countOfUpdate > 0);
	}
	
	/**
	 * 构建结果的消息信息
	 * 
	 * @param taskInfos
	 *            多个任务时为组合数据(多种类型的数据操作合并在一起)
	 * @return
	 */
	
	public String buildResultMessage(TaskInfo... taskInfos){
		// msgBuilder gathers one line per checked task, while mergeMsgBuilder gathers their merge
		// text joined by commas.
		StringBuilder msgBuilder = new StringBuilder();
		StringBuilder mergeMsgBuilder = new StringBuilder();
		// With more than one task, each line is prefixed with its type label.
		boolean isCompositeData = taskInfos.length > 1;
		boolean showFlow = false;
		// These add up long fields into long totals.
		long postedFlow = 0;
		long realPostFlow = 0;
		for(TaskInfo taskInfo : taskInfos){
			if(taskInfo.checked){
			    if(needShowFlow(taskInfo)){
			        showFlow = true;
			    }
				String[] msg = buildResultMessage(taskInfo, isCompositeData);
				msgBuilder.append('\n').append(msg[0]);
				if(!TextUtils.isEmpty(msg[1])){
					mergeMsgBuilder.append(msg[1]).append(',');
				}
				// The totals include every checked task, even those for which needShowFlow was
				// false.
				postedFlow += taskInfo.flow;
				realPostFlow += taskInfo.realFlow;
			}
		}		
		// Drops the trailing comma; each merge part already begins with a newline, so the merged
		// block prints as separate lines after a blank line.
		if(mergeMsgBuilder.length() > 1){
			mergeMsgBuilder.deleteCharAt(mergeMsgBuilder.length() -1);
			msgBuilder.append('\n').append('\n');
			msgBuilder.append(mergeMsgBuilder);
		}
		if(showFlow){
		    // The real-flow total is passed as gzipSize, which is the value checked against 1K and
		    // shown in the tip.
		    String flowMsg = buildFlowMessage(postedFlow, realPostFlow);
	        if(!TextUtils.isEmpty(flowMsg)){
	            msgBuilder.append('\n').append('\n');
	            msgBuilder.append(flowMsg);
	        }
		}
		msgBuilder.append('\n');
		return msgBuilder.toString();
	}
	
	/**
	 * 构建结果的消息信息
	 * 
	 * @param taskInfo
	 * @param isCompositeData
	 *            是否组合数据(多种类型的数据操作合并在一起)
	 * @return builded[0] 添加、更新、删除信息
	 * @return builded[1] 合并信息
	 */
	private String[] buildResultMessage(TaskInfo taskInfo, boolean isCompositeData) {
	    // Returns two strings: the task's result line and its merge lines, the latter empty unless
	    // the result is 0 and a merge count is positive.
	    int resultField = taskInfo.result;
        int countOfAdd = taskInfo.countOfAdd;
        int countOfUpdate = taskInfo.countOfUpdate;
        int countOfDel = taskInfo.countOfDel;
        int countOfLocalMerge = taskInfo.countOfLocalMerge;
        int countOfCloudMerge = taskInfo.countOfCloudMerge;
        int taskType = taskInfo.taskType;
		StringBuilder msgBuilder = new StringBuilder();
		StringBuilder mergeBuilder = new StringBuilder();
		// Types other than 0, 1, 2 and 6 still get the " : " separator, with no label before it.
		if(isCompositeData){
			switch (taskType) {
				case 0:
					msgBuilder.append(context.getString(R.string.contact_text));
					break;
				case 1:
					msgBuilder.append(context.getString(R.string.sms_text));
					break;
				case 2:
					msgBuilder.append(context.getString(R.string.calllog_text));
					break;
				case 6:
					msgBuilder.append(context.getString(R.string.mms_text));
					break;
				default:
					break;
			}
			msgBuilder.append(" : ");
		}
		
		if (resultField == 0) {
			// 有增删改的数据
			if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
				String header = getSuccessMessageHeader(taskType);
				msgBuilder.append(mBuilder.newOperationMessage(header, countOfAdd, countOfUpdate, countOfDel));
				// Each merge line is the per-type merge label, the count and a closing text,
				// placed on its own line.
				if (countOfLocalMerge > 0) {
					mergeBuilder.append("\n");
					mergeBuilder.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge).append(context.getString(R.string.tip_merg_last_msg));
				}
				if (countOfCloudMerge > 0) {
					mergeBuilder.append("\n");
					mergeBuilder.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge).append(context.getString(R.string.tip_merg_last_msg));
				}

				// Removes only the first comma in the line so far, and that line includes any type
				// label prefix.
				int index = msgBuilder.indexOf(",");
				if (index != -1) {
					msgBuilder.delete(index, index + 1);
				}
			}
			// 无数据变化， 但也有合并
			else {
				// With no changes the line carries the per-type no-change text, but merges can
				// still be reported.
				msgBuilder.append(getDataNoChangeMessage(taskType));
				if (countOfLocalMerge > 0) {
					mergeBuilder.append("\n");
					mergeBuilder.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge).append(context.getString(R.string.tip_merg_last_msg));
				}
				if (countOfCloudMerge > 0) {
					mergeBuilder.append("\n");
					mergeBuilder.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge).append(context.getString(R.string.tip_merg_last_msg));
				}
			}
		} else {
			// Any nonzero result is mapped to a tip by getErrorTipMessage, which may be empty.
			msgBuilder.append(getErrorTipMessage(resultField, taskType));
		}
		return new String[] { msgBuilder.toString(), mergeBuilder.toString() };
	}
	
	/**
	 * Maps result codes to tip text; codes not listed return an empty string, and any exception
	 * during lookup falls back to the no-network text.
	 */
	protected String getErrorTipMessage(int resultField, int taskType) {
		try {
			switch (resultField) {
			case 3: // 没有网络
				return context.getString(R.string.net_not_connect);

			case -3:
				return context.getString(R.string.network_slow_message);
				
			// 100 reuses the no-change wording, so its line reads the same as result 0 with no
			// counts.
			case 100:
				return getDataNoChangeMessage(taskType);
			case 4:
				return context.getString(R.string.dialog_authorization_error_message);
			case -2:
			case 2:
				return getSystemErrorMessage(taskType);
		
			case 110:
				return getNoDataMessage(taskType);
			case 1:
				return context.getString(R.string.cancel);
			
			case 6:
				return context.getString(R.string.tip_common_system_error);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.net_not_connect);
		}
		return "";
	}

	/**
	 * Returns null for task types other than 0, 1, 2 and 6; the header, no-data, system-error and
	 * merge lookups below behave the same way.
	 */
	protected String getDataNoChangeMessage(int taskType) {
		
		if (taskType == 0) {
			return operationType == 1 ? context.getString(R.string.contact_no_backup_increment) : context.getString(R.string.contact_no_recovery_increment);
		} else if (taskType == 1) {
			return operationType == 1 ? context.getString(R.string.sms_no_backup_increment) : context.getString(R.string.sms_no_recovery_increment);
		} else if (taskType == 2) {
			return operationType == 1 ? context.getString(R.string.calllog_no_backup_increment) : context.getString(R.string.calllog_no_recovery_increment);
		} else if(taskType == 6) {
			return operationType == 1 ? context.getString(R.string.mms_no_backup_increment) : context.getString(R.string.mms_no_recovery_increment);
		}
		return null;
	}

	protected String getSuccessMessageHeader(int taskType) {
		if (taskType == 0) {
			return operationType == 1 ? context.getString(R.string.tip_contact_cloud) : context.getString(R.string.tip_contact_phone);
		} else if (taskType == 1) {
			return operationType == 1 ? context.getString(R.string.tip_sms_cloud) : context.getString(R.string.tip_sms_phone);
		} else if (taskType == 2) {
			return operationType == 1 ? context.getString(R.string.tip_calllog_cloud) : context.getString(R.string.tip_calllog_phone);
		} else if(taskType == 6) {
			return operationType == 1 ? context.getString(R.string.tip_mms_cloud) : context.getString(R.string.tip_mms_phone);
		}
		return null;
	}

	protected String getNoDataMessage(int taskType) {
		if (taskType == 0) {
			// operationType 2 and any other non-backup value both resolve to the regain text.
			return operationType == 1 ? context.getString(R.string.tip_contact_backup_no_number) : operationType == 2 ? context.getString(R.string.tip_contact_regain_no_number)
					: context.getString(R.string.tip_contact_regain_no_number);
		} else if (taskType == 1) {
			return operationType == 1 ? context.getString(R.string.tip_sms_backup_no_number) : context.getString(R.string.tip_sms_regain_no_number);
		} else if (taskType == 2) {
			return operationType == 1 ? context.getString(R.string.tip_calllog_backup_no_number) : context.getString(R.string.tip_calllog_regain_no_number);
		} else if(taskType == 6) {
			return operationType == 1 ? context.getString(R.string.tip_mms_backup_no_number) : context.getString(R.string.tip_mms_regain_no_number);
		}
		return null;
	}

	protected String getSystemErrorMessage(int taskType) {
		if (taskType == 0) {
			return operationType == 1 ? context.getString(R.string.tip_contact_backup_error) : context.getString(R.string.tip_contact_regain_error);
		} else if (taskType == 1) {
			return operationType == 1 ? context.getString(R.string.tip_sms_backup_error) : context.getString(R.string.tip_sms_regain_error);
		} else if (taskType == 2) {
			return operationType == 1 ? context.getString(R.string.tip_calllog_backup_error) : context.getString(R.string.tip_calllog_regain_error);
		} else if(taskType == 6) {
			return operationType == 1 ? context.getString(R.string.tip_mms_backup_error) : context.getString(R.string.tip_mms_regain_error);
		}
		return null;
	}

	protected String getCountLocalMergeMessage(int taskType) {
		if (taskType == 0) {
			return context.getString(R.string.tip_merg_contact_phone);
		} else if (taskType == 1) {
			return context.getString(R.string.tip_merg_sms_phone);
		} else if (taskType == 2) {
			return context.getString(R.string.tip_merg_calllog_phone);
		} else if(taskType == 6) {
			return context.getString(R.string.tip_merg_mms_phone);
		}
		return null;
	}

	protected String getCountCloudMergeMessage(int taskType) {
		if (taskType == 0) {
			return context.getString(R.string.tip_merg_contact_cloud);
		} else if (taskType == 1) {
			return context.getString(R.string.tip_merg_sms_cloud);
		} else if (taskType == 2) {
			return context.getString(R.string.tip_merg_calllog_cloud);
		} else if(taskType == 6) {
			return context.getString(R.string.tip_merg_mms_cloud);
		}
		return null;
	}
	
	/**
	 * Uses its parameters, not the fields, so a caller can ask for the word of another operation
	 * type.
	 */
	protected String getActionMessage(Context context, int operationType){
		if(operationType == 1)
			return context.getString(R.string.action_backup);
		else
			return context.getString(R.string.action_recovery);
	}
	protected String getSameAppMessage(Context context){
		return context.getString(R.string.common_save_flow_same_app);
	}
	protected String getLargeUnit(long data){
		// Delegates formatting to Devices.toLargeUnit with a second argument of 0.
		return Devices.toLargeUnit(data, 0);
	}
	protected static String calculateSpareFlux(){
		// Math.random() * 10 lies in [0, 10), so the rounded sum ranges from 80 to 90 inclusive;
		// e.g. 0.96 gives 90.
		return String.valueOf(80 + Math.round(Math.random() * 10));
	}
}
