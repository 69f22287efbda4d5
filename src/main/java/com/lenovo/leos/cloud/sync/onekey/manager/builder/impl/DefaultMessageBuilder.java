/*
 * Turns a sync module's outcome into user-facing text built from Android string resources.
 * buildResultMessage reads the "result" code from a finish Bundle and picks a helper for it. The
 * success and partial-failure helpers read countOfAdd, countOfUpdate and countOfDel and pass them
 * to newOperationMessage, which joins one phrase per nonzero count and appends a head label. The
 * module and operation type given to the constructor choose between backup and restore wording.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Locale;

public class DefaultMessageBuilder implements IMessageBuilder{

	private int module;
	private Context context;
	/**
	 * Compared only with TASK_TYPE_BACKUP, so any other value gets the restore wording.
	 */
	private int mOpType;
	public DefaultMessageBuilder(Context context, int module, int type) {
		this.module = module;
		mOpType = type;
		this.context=context;
	}
	protected final String getString(int resid){
		return context.getString(resid);
	}
	protected final String getString(int resid,Object... args){
		return context.getString(resid, args);
	}
	/**
	 * Picks a title by module, using the cloud-side resource for backup and the phone-side one
	 * otherwise; any module outside contact, SMS and call log gets an empty string.
	 */
	public String newOperationHeader() {
		String title="";
		switch (module) {
		case TaskManager.TASK_MOD_INT_CONTACT:
			String name="";
			if(mOpType == TASK_TYPE_BACKUP){
				name = getString(R.string.tip_contact_cloud_3);
			}else{
				name = getString(R.string.tip_contact_phone_3);
			}
			title = name;
			break;
		case TaskManager.TASK_MOD_INT_SMS:
			String name2="";
			if(mOpType == TASK_TYPE_BACKUP){
				name2 = getString(R.string.tip_sms_cloud_3);
			}else{
				name2 = getString(R.string.tip_sms_phone_3);
			}
			title = name2;
			break;
		case TaskManager.TASK_MOD_INT_CALLLOG:
			if(mOpType == TASK_TYPE_BACKUP){
				title = getString(R.string.tip_calllog_cloud_3);
			}else{
				title = getString(R.string.tip_calllog_phone_3);
			}
			break;
		default:
			title = "";
			break;
		}
		return title;
	}
	@Override
	public String newOperationMessage(int countOfAdd, int countOfUpdate,
			int countOfDel) {
		// Passes an empty head, so the inner call ends with a space, and this adds one in front.
		// For example, counts 2,0,0 give " " plus the insert phrase plus " ".
		return " "+newOperationMessage("",countOfAdd,countOfUpdate,countOfDel);
	}
	@Override
	public String newOperationMessage(String head, int countOfAdd,
			int countOfUpdate, int countOfDel) {
		StringBuilder text = new StringBuilder();
		// The first nonzero count keeps its resource text as it is. Each later phrase follows ", "
		// and is lowercased with Locale.US, so the case mapping does not depend on the device
		// locale.
		if (countOfAdd > 0) {	
				text.append(getString(R.string.tip_insert_first_msg_3,countOfAdd));
		}
		if(countOfUpdate > 0){
			// An empty builder means no insert phrase was added, so the update phrase starts the
			// sentence.
			if(text.length()==0){
				text.append(getString(R.string.tip_update_first_msg_3,countOfUpdate));
			}else{
				text.append(", ").append(getString(R.string.tip_update_first_msg_3,countOfUpdate).toLowerCase(Locale.US));
			}
		}
		if(countOfDel > 0){
			
			if(text.length()==0){
				text.append(getString(R.string.tip_delete_first_msg_3,countOfDel));
			}else{
				text.append(", ").append(getString(R.string.tip_delete_first_msg_3,countOfDel).toLowerCase(Locale.US));
			}
		}
		
		 // Four labels, matched without regard to case, are trimmed and get "(s)". For example,
		 // head "sms" with counts 3,0,1 gives the insert phrase, ", ", the lowercased delete
		 // phrase, then " sms(s)". Any other head, including the empty one, is added after a
		 // single space.
		 if ("contact".equalsIgnoreCase(head) || "calllog".equalsIgnoreCase(head) || "SMS".equalsIgnoreCase(head) || "Group".equalsIgnoreCase(head)) {
			 text.append(" ").append(head.trim()).append("(s)");
	      } else {
	    	  text.append(" ").append(head);
	      }
		 // Runs after all appends, so any run of spaces or commas formed where pieces meet becomes
		 // a single character.
		 return normalEngilish(text);
	}
	// Collapses repeated spaces and commas
	private String normalEngilish(StringBuilder text){
		return text.toString().replaceAll("[ ]+", " ").replaceAll("[,]+", ",");
	}
	@Override
	public String buildResultMessage(Bundle data) {
	    String resultMessage = null;
	    // Bundle.getInt returns 0 when the key is absent, so a bundle without "result" takes the
	    // success branch.
	    int result = data.getInt("result");
	    switch (result) {
	        case 0:
	            resultMessage = buildOKMessage(data);
	            break;
	        case 1:
	            resultMessage = context.getString(R.string.cancel);
	            break;
	        case 502:
	            resultMessage = buildExceedMessage(data);
	            break;
	        case 505:
	        	resultMessage = context.getString(R.string.onekey_resource_not_found);
	        	break;
	        case 501:
	        case 503:
	            resultMessage = buildNospaceMessage(data);
	            break;
	        case 504:
	            resultMessage = buildFormatMessage(data);
	            break;
	        case 100:
	            resultMessage = buildNoOperateMessage();
	            break;
	        case 110:
	            resultMessage = buildNoDataMessage();
	            break;
	        // Codes group by kind. 6, -3 and 3 give the network message, and -2, 5 and 500 give
	        // the service message. Any unlisted code, such as the 10 stored when a contact task
	        // fails to start, falls to the default system-error text.
	        case 6:
	        case -3:
	        case 3:
	            resultMessage = context.getString(R.string.net_not_connect);
	            break;
	        case -2:
	        case 5:
	        case 500:
	            resultMessage = getServiceErrorMessage();
	            break;
	        case 4:
	            resultMessage = buildSTAuthorizationExceptionMessage();
	            break;
	        default:
	            resultMessage = getSystemErrorMessage();
	            break;
	    }
	    return resultMessage;
	}
	protected String buildSTAuthorizationExceptionMessage() {
		return context.getString(R.string.dialog_authorization_error_message);
	}
	/**
	 * The partial-success helpers put the counts summary first and add the failure sentence
	 * directly after it, with no separator.
	 */
	private String buildNospaceMessage(Bundle data) {
		String message = buildPartialOKMessage(data);
		return message + context.getString(R.string.no_sdcard);
	}
	private String buildFormatMessage(Bundle data) {
		String message = buildPartialOKMessage(data);
		return message + context.getString(R.string.photo_finish_dialog_format_fail);
	}
	private String buildExceedMessage(Bundle data) {
		String message = buildPartialOKMessage(data);
		return message + context.getString(R.string.photo_finish_dialog_out_limit);
}
	/**
	 * Uses an empty head. When all counts are 0 no phrase is added and the result is a single
	 * space.
	 */
	protected String buildPartialOKMessage(Bundle data) {
		int addCount = data.getInt("countOfAdd");
		int updateCount = data.getInt("countOfUpdate");
		int deleteCount = data.getInt("countOfDel");
		return newOperationMessage("",addCount, updateCount, deleteCount);
	}
	protected String getSystemErrorMessage() {
		String message;
		if (mOpType == TASK_TYPE_BACKUP) {
			message = context.getString(R.string.onekey_error_undefined_backup);
		} else {
			message = context.getString(R.string.onekey_error_undefined_restore);
		}
		return message;
	}
	private String getServiceErrorMessage() {
		String message;
		if (mOpType == TASK_TYPE_BACKUP) {
			message = context.getString(R.string.onekey_error_undefined_backup_service);
		} else {
			message = context.getString(R.string.onekey_error_undefined_restore_service);
		}
		return message;
	}
	protected String buildNoOperateMessage() {
		String message;
		if (mOpType == TASK_TYPE_BACKUP) {
			message = context.getString(R.string.onekey_no_operate_backup);
		} else {
			message = context.getString(R.string.onekey_no_operate_restore);
		}
		return message;
	}
	/**
	 * Reads the same two resources as buildNoOperateMessage, so codes 100 and 110 show identical
	 * text.
	 */
	protected String buildNoDataMessage() {
		String message;
		if (mOpType == TASK_TYPE_BACKUP) {
			message = context.getString(R.string.onekey_no_operate_backup);
		} else {
			message = context.getString(R.string.onekey_no_operate_restore);
		}
		return message;
	}
	protected String buildOKMessage(Bundle data) {
		int addCount = data.getInt("countOfAdd");
		int updateCount = data.getInt("countOfUpdate");
		int deleteCount = data.getInt("countOfDel");
		String message;
		StringBuilder sb = new StringBuilder();
	    // With all counts zero, a comma is appended and then cut off by the substring, so the
	    // message is the no-operation resource text unchanged.
	    if (addCount + deleteCount + updateCount == 0) {
	        if (mOpType == TASK_TYPE_BACKUP) {
	            sb.append(context.getString(R.string.onekey_no_operate_backup));
	        } else {
	            sb.append(context.getString(R.string.onekey_no_operate_restore));
	        }
	        sb.append(",");
	        message = sb.substring(0, sb.length() - 1);
	    } else {
	        // At least one count is nonzero, so the result is the joined phrases followed by a
	        // trailing space from the empty head.
	        message = newOperationMessage("",addCount,updateCount,deleteCount);
	    }
	    return message;
	}

}
