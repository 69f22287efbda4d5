/*
 * Declares the call log access that sync code uses: counting rows, visiting records through a
 * callback, and deleting, inserting and updating single rows.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

public interface CalllogDao {
	Integer queryLocalCalllogNumber(Context context);
	void traverseCalllog(Context context, Visitor visitor, String where,
			String[] selectionArgs);

	void traverseAllCalllog(Context context, Visitor visitor, String orderBy) throws UserCancelException;

	/**
	 * In CalllogDaoImpl, returning false from onVisit stops the traversal; cur is the zero-based
	 * index of the record and total is the row count of the query.
	 */
	public interface Visitor {
		boolean onVisit(Calllog calllog, int cur, int total);
	}

	void delCalllog(Context context, int id);

	String createCalllog(Context context, Calllog calllog);

	void updateCalllog(Context context, Calllog calllog);
	
	/**
	 * getCalllogCount:(获取符合条件的通话记录数)
	 *
	 */
	String getCalllogCount(Context context, String where, String[] selectionArgs);
}
