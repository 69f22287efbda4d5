/*
 * Creates DefaultMessageBuilder instances for a given module and task type, and offers helpers
 * that test the language of the device locale.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.DefaultMessageBuilder;

public class MessageBuilderFactory {

	/**
	 * Compares the language code of the configuration locale using TextUtils.equals, so a null
	 * language argument gives false instead of throwing.
	 */
	public static boolean isLanguage(Resources resource, String language) {
		String lang = resource.getConfiguration().locale.getLanguage();
		return TextUtils.equals(lang, language);
	}

	/**
	 * Returns true only for the two-letter code "en".
	 */
	public static boolean isEnglish(Resources resource) {
		return isLanguage(resource, "en");
	}

	/**
	 * Passes the int module code straight through without checking it.
	 */
	public static IMessageBuilder getMessageBuilder(Context context,
			int moduleType, int type) {
		return new DefaultMessageBuilder(context, moduleType, type);
	}
	
	/**
	 * Maps contact, sms, mms, calllog, photo and app to their int codes; any other string, such as
	 * "calendar", or a null moduleType returns null, so callers must check the result.
	 */
	public static IMessageBuilder getMessageBuilder(Context context,
			String moduleType, int type) {
		DefaultMessageBuilder builder = null;
		if(TaskManager.TASK_MOD_CONTACT.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_CONTACT, type);
		}else if(TaskManager.TASK_MOD_SMS.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_SMS, type);
		}else if(TaskManager.TASK_MOD_MMS.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_MMS, type);
		}else if(TaskManager.TASK_MOD_CALLLOG.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_CALLLOG, type);
		}else if(TaskManager.TASK_MOD_PHOTO.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_PHOTO, type);
		}else if(TaskManager.TASK_MOD_APP.equals(moduleType)){
			builder = new DefaultMessageBuilder(context, TaskManager.TASK_MOD_INT_APP, type);
		}
		return builder;
	}

}
