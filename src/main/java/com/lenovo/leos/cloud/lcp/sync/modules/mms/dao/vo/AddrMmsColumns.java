/*
 * Holds the column-name strings (message id, address, contact id, type, charset) for an address
 * table, alongside the BaseColumns keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import android.provider.BaseColumns;

public interface AddrMmsColumns extends BaseColumns{
	static final String ID = "_id";
	static final String ADDRESS = "address";
	static final String CONTACT_ID = "contact_id";
	static final String TYPE = "type";
	static final String CHARSET = "charset";
	static final String MESSAGE_ID = "msg_id";
}
