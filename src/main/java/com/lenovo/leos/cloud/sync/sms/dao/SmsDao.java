/*
 * Contract for SMS storage access. Read methods take a Context plus an SQL-style selection, its
 * arguments and a sort order, and hand each matching Sms to a Visitor instead of returning a list.
 * Write methods add, create, update or delete messages, and the conversation methods return
 * SmsConversation lists.
 */
package com.lenovo.leos.cloud.sync.sms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.util.List;
import java.util.Map;

public interface SmsDao {

	public static interface Visitor {
		/**
		 * Receives each message along with a counter and a total, and returns a boolean to the
		 * traversal.
		 */
		public boolean onVisit(Sms sms, int counter, int total);
	}

	public void getSelectSms(Context context, Visitor visitor,
			String selection, String[] selectionArgs, String sortOrder,
			List<Boolean> xysms, List<SmsConversation> smsConversationSearch);

	public void getSmsRestoreSelectSms(Context context, Visitor visitor,
			String selection, String[] selectionArgs, String sortOrder,
			List<Boolean> xysms, List<SmsConversation> smsConversationSearch);

	public List<SmsConversation> getSmsConversation(Context context);
	
	public List<SmsConversation> getSmsConversationName(List<SmsConversation> smsConversationHadName
			,Context context);

	public void traverseSms(Context context, Visitor visitor, String selection,
			String[] selectionArgs, String sortOrder);

	/**
	 * Takes no selection or selection arguments, unlike traverseSms.
	 */
	public void traverseAllSms(Context context, Visitor visitor,
			String sortOrder);

	/**
	 * Here xysms is a map of String to Integer arrays, a different type from the List<Boolean>
	 * parameter of the same name in the select methods.
	 */
	public void addSms(Context context, Sms sms, Map<String, Integer[]> xysms);

	/**
	 * 添加短信
	 */
	public String createSms(Context context, Sms sms);

	/**
	 * 删除同步短信
	 * 
	 */
	public void delSmsOpertion(Context context, int serverId);

	/**
	 * Takes a list of ids, whereas delSmsOpertion and delSms each take a single int serverId.
	 */
	public void commitDelSmsLastBatch(Context context,List<Integer> sysId);

	public void delSms(Context context, int serverId);

	public void updateSms(Context context, Sms sms);

	public String doQueryLocalSmsNumber(Context context);

	/**
	 * Overload that adds a list of String params; like the other overload, the count comes back as
	 * a String rather than a number.
	 */
	public String doQueryLocalSmsNumber(Context context, List<String> params);
	
	public List<SmsConversation> getSmsConversation(Context context,List<String> params);
}
