/*
 * Base for the MMS cloud request and response types. It holds the JSON field names used on both
 * sides and a default toBytes that encodes whatever toString returns. The request subclasses
 * override toString to return their JSON body, so toBytes sends that text. The response subclasses
 * override toBytes to return null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class MmsProtocol implements Protocol {
	
	/**
	 * Field names as they appear in the JSON exchanged with the server, so changing a value
	 * changes the wire format for every class here.
	 */
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_PID = "pid";
	public static final String KEY_DATA = "data";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_DATE = "date";
	public static final String KEY_TYPE = "type";
	public static final String KEY_READ = "read";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_SERVICE_CENTER = "service_center";
	public static final String KEY_LOCKED = "locked";
	public static final String KEY_RELATED = "related";
	public static final String KEY_ABST = "abst";
	public static final String KEY_UPDATE_NUM = "update_num";
	public static final String KEY_ERROR = "error";
	public static final String KEY_S_ADD = "s_add";
	public static final String KEY_C_ADD = "c_add";
	public static final String KEY_DIFF = "diff";
	public static final String KEY_MESSAGE_CLASS = "message_class";
	public static final String KEY_MESSAGE_TYPE = "message_type";
	public static final String KEY_RESULT = "result";
	public static final String KEY_ADD_NUM = "add_num";
	public static final String KEY_MONTH = "month";
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_NUMS = "nums";
	public static final String KEY_STATUS = "status";
	public static final String KEY_BODY = "body";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_PHONELIST = "phonelist";
	public static final String KEY_TIMESUM = "timesum";
	public static final String KEY_COUNT = "count";
	
	/**
	 * Extra top-level fields that MmsBackupRequest adds to a backup body.
	 */
	public static final String LOCAL_NUMBER="local_number";
	public static final String LOCAL_TIME="local_time";
	public static final String LOCAL_CATOGARY="local_catogary";

	@Override
	public byte[] toBytes() {
		// Relies on the subclass toString, because without an override this would encode the
		// Object.toString class-name-and-hash text.
		String bodyString = toString();
		byte[] result = null;
		try {
			// UTF-8 is tried first, so a non-ASCII character such as "é" in an address or subject
			// becomes two bytes. Java platforms are required to support UTF-8, so the
			// default-charset fallback and the IllegalStateException are not reached in practice.
			result = bodyString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			try {
				result = bodyString.getBytes(Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

}
