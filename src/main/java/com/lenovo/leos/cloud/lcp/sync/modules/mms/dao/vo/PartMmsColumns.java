/*
 * Holds the column-name strings for rows that each carry a message id, a sequence, content
 * headers, a file path and text, alongside the BaseColumns keys. The short names are the literal
 * column names that queries must use.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import android.provider.BaseColumns;

public interface PartMmsColumns extends BaseColumns{
	static final String ID = "_id";
	static final String MESSAGE_ID = "mid";
	static final String SEQUENCE = "seq";
	static final String CONTENT_TYPE = "ct";
	static final String NAME = "name";
	static final String CHARSET = "chset";
	static final String CONTENT_DISPOSITION = "cd";
	static final String FILENAME = "fn";
	static final String CONTENT_ID = "cid";
	static final String CONTENT_LOCATION = "cl";
	static final String CONTENT_TYPE_START = "ctt_s";
	static final String CONTENT_TYPE_TYPE = "ctt_t";
	static final String DATA = "_data";
	static final String TEXT = "text";
}
