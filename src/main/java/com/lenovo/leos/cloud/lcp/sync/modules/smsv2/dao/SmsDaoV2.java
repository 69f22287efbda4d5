package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.List;

public interface SmsDaoV2 {
	public final static Uri SMS_URI = Uri.parse("content://sms");
	public static final String DEFAULT_SORT_ORDER = " date DESC,body ";
	/**
	 * Puts locked messages first, then the newest, then orders by body.
	 */
	public static final String DEFAULT_SORT_ORDER_LOCKED = " locked desc,date DESC,body ";

	public static final int MESSAGE_TYPE_ALL = 0;
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_OUTBOX = 4;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;

	// 1.查询本地的短信数
	// @where 查询条件 可为空
	// @selectionArgs 占位符使用的参数数组 可为空
	// @return 符合条件的短信总数
	public int getSmsSize(String where, String[] selectionArgs);

	// 2.按查询条件遍历短信，并将每条短信交给mVisitor处理
	// 从偏移量offsetIndexInSet处开始遍历获取limit数目短信
	public boolean traverseSms(SmsVisitor mVisitor, String where,
			String[] selectionArgs, String orderBy, int limit,
			int offsetIndexInSet);

	/**
	 * Returns one page of conversations: limit rows starting at offset.
	 */
	public List<SmsConversation> queryConversation(int limit, int offset);

	/**
	 * The three build methods only append an operation to the caller's list; nothing is applied
	 * until that list is passed to applyBatch.
	 */
	public void buildDeleteSms2Opertions(List<ContentProviderOperation> ops,
			int localId);

	public void buildUpdateSms2Opertions(List<ContentProviderOperation> ops,
			Sms sms);

	public void buildInsertSms2Opertions(List<ContentProviderOperation> ops,
			Sms sms);

	/**
	 * Deletes the given local message ids directly and returns how many rows were removed.
	 */
	public int asycDeleteSms(List<Integer> delSmsList);

	public int queryThreadIdByPhoneNumber(String phoneNumber);
}
