/*
 * Builds localized text for the outcome of backup and restore tasks: user-log entries, dialog
 * titles and multi-line result summaries. The operation type given to the constructor picks backup
 * wording when it is 1 and restore wording otherwise, and the constructor also fetches an
 * IMessageBuilder that turns add, update and delete counts into text. Every public method reads
 * TaskInfo fields (result code, task type, counts, flow sizes) and maps codes to string resources
 * through protected helpers that subclasses can override. Titles and summaries take only tasks
 * flagged checked into account; buildUserLog handles one task regardless of that flag.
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

public class TaskMessageBuilder {
    
    /**
     * Source of every string resource lookup; all builders read it, so it must be set before any
     * of them is called.
     */
    protected Context context = null;
    
    /**
     * A value of 1 selects backup wording in the helpers; any other value selects restore wording,
     * except getNoDataMessage, which also tests for 2.
     */
    int operationType;
    
    /**
     * Formats count-based operation text; fetched once from the factory so every message shares
     * one formatter.
     */
    protected IMessageBuilder mBuilder;
    
    public TaskMessageBuilder(Context context, int operationType){
        this.context = context;
        this.operationType = operationType;
        // The factory is passed 0 and this builder's operation type; the result is kept for
        // buildSuccessLogMessage and the per-task summary.
        this.mBuilder = MessageBuilderFactory.getMessageBuilder(context, 0, operationType);
    }
    
    /**
     * Creates a log entry describing one task. It is first filled as a failure with zero flux, a
     * no-change operate text and a "failed" status, and the switch on the result code then
     * overwrites only the parts that differ, so result codes not listed in the switch keep the
     * failure defaults.
     */
    public UserLog buildUserLog(TaskInfo taskInfo,Bundle params){
        UserLog userLog = new UserLog();
        userLog.setSuccess(false);
        userLog.setFlux(getLargeUnit(0));
        userLog.setOperate(Utility.getAllLog(context, "", R.string.result_nochange));
        // Stays 0 for task types not matched below, so the status text is built without a type
        // heading for them.
        int headType = 0;
        if (taskInfo.taskType == 0) {
            headType = R.string.head_contact;
        } else if(taskInfo.taskType == 11){
            headType = R.string.sync_contact_success;
        } else if (taskInfo.taskType == 1) {
            headType = R.string.head_sms;
        } else if (taskInfo.taskType == 2) {
            headType = R.string.head_calllog;
        } else if (taskInfo.taskType == 3) {
            headType = R.string.head_app;
        } else if (taskInfo.taskType == 6) {
            headType = R.string.head_mms;
        } else if (taskInfo.taskType == 7) {
            headType = R.string.head_doc;
        } else if (taskInfo.taskType == 8) {
            headType = R.string.head_calendar;
        }

        // Backup or restore wording comes from the task's own operation type, not from this
        // builder's field.
        int actionResId = getUserLogActionType(taskInfo);
        userLog.setStatusDescription(Utility.getAllLog(context, "", actionResId, R.string.left, headType, R.string.right, R.string.result_failed));
        switch (taskInfo.result) {
        // Codes 100 and 110 count as success but keep the default no-change operate text and zero
        // flux.
        case 100:
        case 110:
            userLog.setSuccess(true);
            userLog.setStatusDescription(Utility.getAllLog(context, "", actionResId, R.string.left, headType, R.string.right,
                    R.string.result_success));
            break;
        // Only code 0 fills in flux and the change counts, through buildOkUserLog.
        case 0:
            buildOkUserLog(taskInfo, userLog, headType, actionResId, params);
            break;
        case 1:
            userLog.setStatusDescription(Utility.getAllLog(context, "", actionResId, R.string.left, headType, R.string.right,
                    R.string.result_cancel));
            userLog.setCanceled(true);
            break;
        }
        return userLog;
    }
    
    protected void buildErrorUserLog(TaskInfo taskInfo,UserLog userLog,int headType,int actionResId,Bundle params){
        
    }

    /**
     * Marks the entry successful, sets flux only when needShowFlow agrees, and replaces the
     * operate text with the count summary.
     */
    private void buildOkUserLog(TaskInfo taskInfo, UserLog userLog, int headType,int actionResId,Bundle params){
        userLog.setSuccess(true);
        if(needShowFlow(taskInfo)){
            // The real transferred size is preferred; the plain flow size is used only when the
            // real one is 0 or less.
            long printSize = taskInfo.realFlow > 0 ? taskInfo.realFlow : taskInfo.flow;
            userLog.setFlux(getLargeUnit(printSize));
        }
        userLog.setOperate(buildSuccessLogMessage(taskInfo,params));
        userLog.setStatusDescription(Utility.getAllLog(context, "", actionResId, R.string.left, headType, R.string.right,
                R.string.result_success));
        
    }
    
    /**
     * Returns the backup action string for operation type 1 and the recovery string for every
     * other value.
     */
    private int getUserLogActionType(TaskInfo taskInfo){
        int actionResId = 0;
        if (taskInfo.operationType == 1) {
            actionResId = R.string.action_backup;
        } else {
            actionResId = R.string.action_recovery;
        }
        
        return actionResId;
    }

    /**
     * Produces the no-change text when all three counts are 0 or negative; otherwise the shared
     * formatter renders the counts, for example 3 added, 0 updated, 1 deleted.
     */
    protected String buildSuccessLogMessage(TaskInfo taskInfo,Bundle params){
        int countOfAdd = taskInfo.countOfAdd;
        int countOfUpdate = taskInfo.countOfUpdate;
        int countOfDel = taskInfo.countOfDel;
        
        StringBuilder message = new StringBuilder();
        if (countOfAdd <= 0 && countOfUpdate <= 0 && countOfDel <= 0) {
            message.append(context.getString(R.string.result_nochange));
        } else {
            message.append(mBuilder.newOperationMessage(countOfAdd, countOfUpdate, countOfDel));
        }
        return message.toString();
    }
	
	/**
	 * Returns an empty string when the Hebrew check succeeds or when realFlow is under 1024; the
	 * flow argument is not read. Example: realFlow 800 gives 800 / 1024 = 0 with integer division,
	 * so nothing is shown, while 2048 gives 2 and the message is built.
	 */
	public String buildFlowMessage(long flow, long realFlow) {
        String message = "";
        if(!MessageBuilderFactory.isLanguage(context.getResources(), "he")){
            if (realFlow / 1024 < 1) {
                return message;
            }
            // The resource is filled with the action word, the formatted real size, a same-app
            // note and the figure from calculateSpareFlux, in that order.
            message = context.getString(R.string.tip_zip_message, getActionMessage(context, operationType),  getLargeUnit(realFlow),
                    getSameAppMessage(context), calculateSpareFlux());
        }
        return message; 
    }
	
	/**
	 * Combines the results of several tasks into one code. It starts from the first task's result,
	 * even when that task is unchecked, and any checked task whose result is not 0 forces -1.
	 * Example: checked results 0 and 0 give 0; checked results 0 and 3 give -1; an empty array
	 * gives -1.
	 */
	private int getResult(TaskInfo... taskInfos){
        int result = taskInfos.length > 0 ? taskInfos[0].result : -1;
        if ( taskInfos.length > 0 ) {
            for (TaskInfo taskInfo : taskInfos) {
                if (taskInfo.checked) {
                    if ( taskInfo.result != 0 ) { 
                        result = -1;
                    }
                }
            }
        }
        return result;
    }
	
	/**
	 * Picks a dialog title from the combined result; codes without a case leave rId at 0, and the
	 * method then returns null.
	 */
	public String buildResultTitle(TaskInfo... taskInfos){
	    
	    String resultMessage = null;
	    boolean isBackup = operationType == 1;
        int rId = 0;
        int result = getResult(taskInfos);
        switch (result) {
        case -3:
            rId = R.string.network_slow_message;
            break;
        // A mixed outcome (-1) shares the neutral "finished" title with codes 100 and 110; only an
        // all-zero result gets the success title.
        case -1:
        case 100:
        case 110:
            if(isBackup){
                rId = R.string.dialog_backup_finish_title;
            }else{
                rId = R.string.dialog_regain_finish_title;
            }
            break;
        case 0:
            if(isBackup){
                rId = R.string.backup_dialog_succsee_title;
            }else{
               rId = R.string.regain_dialog_succsee_title;
            }
            break;
        case 4:
            rId = R.string.dialog_authorization_error_title;
            break;
        }
        if (rId > 0) {
            resultMessage = context.getString(rId);
        }
	    return resultMessage;
	}
    
	/**
	 * True only for a result of 0 with some flow recorded and at least one of the add, delete or
	 * update counts above 0.
	 */
	protected boolean needShowFlow(TaskInfo taskInfo){
	    return ((taskInfo.realFlow > 0 || taskInfo.flow > 0)
                && taskInfo.result == 0 && (taskInfo.countOfAdd > 0 | taskInfo.countOfDel > 0 | taskInfo.countOfUpdate > 0));
	}
	
	/**
	 * Joins the per-task lines of all checked tasks, then appends one block of merge notes and,
	 * when needed, one flow message, each block separated by a blank line. The result starts and
	 * ends with a newline.
	 */
	public String buildResultMessage(TaskInfo... taskInfos) {
        StringBuilder message = new StringBuilder();
        StringBuilder mergingMessage = new StringBuilder();

        long flow = 0;
        long realFlow = 0;
        // Counts every task passed in, checked or not, so type labels are added whenever more than
        // one task is supplied.
        int validTack = taskInfos.length;
        boolean needShowFlow = false;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.checked) {
                if (needShowFlow(taskInfo)) {
                    needShowFlow = true;
                }
                // Element 0 is the task's main line and element 1 its merge notes, which may be
                // empty.
                String[] msgs = buildResultMessage(taskInfo, validTack > 1);
                message.append('\n').append(msgs[0]);
                if (!TextUtils.isEmpty(msgs[1])) {
                    mergingMessage.append(msgs[1]).append(',');
                }
                // Flow sizes are summed over checked tasks only, and the combined totals are
                // passed to buildFlowMessage.
                flow += taskInfo.flow;
                realFlow += taskInfo.realFlow;
            }
        }    

        // Each merge note was followed by a comma; removing the last character drops the trailing
        // one before the block is added.
        if (mergingMessage.length() > 1) {
            mergingMessage.deleteCharAt(mergingMessage.length() - 1);
            message.append('\n').append('\n').append(mergingMessage);
        }
        // The flow message is added when at least one checked task passes needShowFlow, and
        // buildFlowMessage may still return an empty string.
        if (needShowFlow) {
            String flowMessage = buildFlowMessage(flow, realFlow);
            if (!TextUtils.isEmpty(flowMessage)) {
                message.append('\n').append('\n').append(flowMessage);
            }
        }

        return message.append('\n').toString();
    }

    // don't return flow message
    private String[] buildResultMessage(TaskInfo taskInfo, boolean isMulti) {
        int result = taskInfo.result;
        int countOfAdd = taskInfo.countOfAdd;
        int countOfUpdate = taskInfo.countOfUpdate;
        int countOfDel = taskInfo.countOfDel;
        int countOfLocalMerge = taskInfo.countOfLocalMerge;
        int countOfCloudMerge = taskInfo.countOfCloudMerge;
        int taskType = taskInfo.taskType;

        StringBuilder message = new StringBuilder();
        StringBuilder merginMessage = new StringBuilder();
        // With several tasks, each line starts with a type label and " : "; task types other than
        // 0, 1, 2 and 6 get only the separator.
        if (isMulti) {
            switch (taskType) {
            case 0:
                message.append(context.getString(R.string.contact_text));
                break;

            case 1:
                message.append(context.getString(R.string.sms_text));
                break;

            case 2:
                message.append(context.getString(R.string.calllog_text));
                break;

            case 6:
                message.append(context.getString(R.string.mms_text));
                break;
            }
            message.append(" : ");
        }
        // Result 0 with no changes reports "no increment", while result 0 with changes uses the
        // formatter; merge notes are collected in both cases, and any other result is reported by
        // getErrorTipMessage.
        if (result == 0) {
            if (countOfAdd <= 0 && countOfUpdate <= 0 && countOfDel <= 0) {
                message.append(getDataNoChangeMessage(taskType));

                if (countOfLocalMerge > 0) {
                    // Each merge note begins with a newline, so several notes land on separate
                    // lines once joined.
                    merginMessage.append("\n");
                    merginMessage.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge)
                            .append(context.getString(R.string.tip_merg_last_msg));
                }

                if (countOfCloudMerge > 0) {
                    merginMessage.append("\n");
                    merginMessage.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge)
                            .append(context.getString(R.string.tip_merg_last_msg));
                }
            } else {
                String header = getSuccessMessageHeader(taskType);
                message.append(mBuilder.newOperationMessage(header, countOfAdd, countOfUpdate,
                                countOfDel));

                if (countOfLocalMerge > 0) {
                    merginMessage.append("\n");
                    merginMessage.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge)
                            .append(context.getString(R.string.tip_merg_last_msg));
                }

                if (countOfCloudMerge > 0) {
                    merginMessage.append("\n");
                    merginMessage.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge)
                            .append(context.getString(R.string.tip_merg_last_msg));
                }
                // Only the first comma in the built line is removed; later commas stay.
                int index = message.indexOf(",");
                if (index != -1) {
                    message.delete(index,  index + 1);
                }
            }
        } else {
            message.append(getErrorTipMessage(result, taskType));
        }

        return new String[] { message.toString(), merginMessage.toString() };
    }

    /**
     * Maps a result code to a message. Codes not listed return an empty string, and an exception
     * thrown during lookup is printed and replaced by the not-connected text.
     */
    protected String getErrorTipMessage(int errorCode, int taskType) {
        try {
            int id;
            String message;
            switch (errorCode) {
            case 4:
                id = R.string.dialog_authorization_error_message;
                message = context.getString(id);
                break;
            case 3:
                id = R.string.net_not_connect;
                message = context.getString(id);
                break;
            case -3:
                id = R.string.network_slow_message;
                message = context.getString(id);
                break;
            case 1:
                id = R.string.cancel;
                message =(context.getString(id));
                break;
            // Codes -2 and 2 both use the type-specific system error text.
            case -2:
            case 2:
                message = getSystemErrorMessage(taskType);
                break;
            case 100:
                message = getDataNoChangeMessage(taskType);
                break;
            case 110:
                message = getNoDataMessage(taskType);
                break;
            case 6:
                id = R.string.tip_common_system_error;
                message = context.getString(id);
                break;
            default:
                message = "";
            }
            return message;
        } catch(Exception e){
            e.printStackTrace();
        }
        return context.getString(R.string.net_not_connect);
    }
    
    /**
     * Returns the type- and operation-specific no-change text, or null for task types other than
     * 0, 1, 2 and 6.
     */
    protected String getDataNoChangeMessage(int taskType) {
        String message = null;
        if (taskType == 0) {
            if (operationType == 1) {
                message = context.getString(R.string.contact_no_backup_increment);
            } else {
                message = context.getString(R.string.contact_no_recovery_increment);
            }
        } else if (taskType == 1) {
            if (operationType == 1) {
                message = context.getString(R.string.sms_no_backup_increment);
            } else {
                message = context.getString(R.string.sms_no_recovery_increment);
            }
        } else if (taskType == 2) {
            if (operationType == 1) {
                message = context.getString(R.string.calllog_no_backup_increment);
            } else {
                message = context.getString(R.string.calllog_no_recovery_increment);
            }
        } else if (taskType == 6) {
            if (operationType == 1) {
                message = context.getString(R.string.mms_no_backup_increment);
            } else {
                message = context.getString(R.string.mms_no_recovery_increment);
            }
        }
        return message;
    }
    
    /**
     * Heading passed to the formatter for a successful task: cloud-side wording for backup,
     * phone-side wording otherwise; null for other task types.
     */
    protected String getSuccessMessageHeader(int taskType) {
        String header = null;
        if (taskType == 0) {
            if (operationType == 1) {
                header = context.getString(R.string.tip_contact_cloud);
            } else {
                header = context.getString(R.string.tip_contact_phone);
            }
        } else if (taskType == 1) {
            if (operationType == 1) {
                header = context.getString(R.string.tip_sms_cloud);
            } else {
                header = context.getString(R.string.tip_sms_phone);
            }
        } else if (taskType == 2) {
            if (operationType == 1) {
                header = context.getString(R.string.tip_calllog_cloud);
            } else {
                header = context.getString(R.string.tip_calllog_phone);
            }
        } else if (taskType == 6) {
            if (operationType == 1) {
                header = context.getString(R.string.tip_mms_cloud);
            } else {
                header = context.getString(R.string.tip_mms_phone);
            }
        }
        return header;
    }

    /**
     * For contacts, operation type 2 and every other non-backup value resolve to the same string;
     * other types split only on backup versus restore.
     */
    protected String getNoDataMessage(int taskType) {
        String message = null;
        if (taskType == 0) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_contact_backup_no_number);
            } else if (operationType == 2) {
                message = context.getString(R.string.tip_contact_regain_no_number);
            } else {
                message = context.getString(R.string.tip_contact_regain_no_number);
            }
        } else if (taskType == 1) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_sms_backup_no_number);
            } else {
                message = context.getString(R.string.tip_sms_regain_no_number);
            }
        } else if (taskType == 2) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_calllog_backup_no_number);
            } else {
                message = context.getString(R.string.tip_calllog_regain_no_number);
            }
        } else if (taskType == 6) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_mms_backup_no_number);
            } else {
                message = context.getString(R.string.tip_mms_regain_no_number);
            }
        }
        return message;
    }

    /**
     * Returns the type-specific error text for backup or restore, or null for unlisted task types.
     */
    protected String getSystemErrorMessage(int taskType) {
        String message = null;
        if (taskType == 0) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_contact_backup_error);
            } else {
                message = context.getString(R.string.tip_contact_regain_error);
            }
        } else if (taskType == 1) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_sms_backup_error);
            } else {
                message = context.getString(R.string.tip_sms_regain_error);
            }
        } else if (taskType == 2) {
            if (operationType == 1) {
                message = context.getString(R.string.tip_calllog_backup_error);
            } else {
                message = context.getString(R.string.tip_calllog_regain_error);
            }
        } else if (taskType == 6){
            if (operationType == 1) {
                message = context.getString(R.string.tip_mms_backup_error);
            } else {
                message = context.getString(R.string.tip_mms_regain_error);
            }
        }
        return message;
    }
    
    

    /**
     * Label placed before the count of items merged on the phone; null for task types other than
     * 0, 1, 2 and 6.
     */
    protected String getCountLocalMergeMessage(int taskType) {
        String message = null;
        if (taskType == 0) {
            message = context.getString(R.string.tip_merg_contact_phone);
        } else if (taskType == 1) {
            message = context.getString(R.string.tip_merg_sms_phone);
        } else if (taskType == 2) {
            message = context.getString(R.string.tip_merg_calllog_phone);
        } else if (taskType == 6) {
            message = context.getString(R.string.tip_merg_mms_phone);
        }
        return message;
    }

    /**
     * Label placed before the count of items merged in the cloud; same task types as the phone
     * variant.
     */
    protected String getCountCloudMergeMessage(int taskType) {
        String message = null;
        if (taskType == 0) {
            message = context.getString(R.string.tip_merg_contact_cloud);
        } else if (taskType == 1) {
            message = context.getString(R.string.tip_merg_sms_cloud);
        } else if (taskType == 2) {
            message = context.getString(R.string.tip_merg_calllog_cloud);
        } else if (taskType == 6) {
            message = context.getString(R.string.tip_merg_mms_cloud);
        }
        return message;
    }
    
    /**
     * Uses the parameters passed in rather than the fields, so callers can ask for the other
     * operation's wording.
     */
    protected String getActionMessage(Context context , int operationType){
        return (operationType == 1) ? context
                .getString(R.string.action_backup) : context.getString(R.string.action_recovery); 
    }
    
    protected String getSameAppMessage(Context context) {
        return context.getString(R.string.common_save_flow_same_app);
    }
    
    /**
     * Formats a byte count through Devices.toLargeUnit, always with 0 as the second argument.
     */
    protected String getLargeUnit(long flow) {
        return Devices.toLargeUnit(flow, 0);
    }

    /**
     * Math.random gives a value in [0, 1); times 10 and rounded this is 0 to 10, so the returned
     * text is a whole number from 80 to 90. Example: 0.37 becomes 3.7, rounds to 4 and gives "84".
     */
    protected static String calculateSpareFlux() {
        double rand = Math.random();
        return String.valueOf(Math.round(rand * 10) + 80);
    }
}
