/*
 * Holds the shared base for contact sync protocol messages: the JSON key and value strings used on
 * the wire, a visitor callback for walking response entries, and byte encoding of a message.
 * toBytes encodes whatever toString returns, so a subclass that overrides toString with its JSON
 * body gets that body as bytes. The inherited root starts as an empty JSONObject before any
 * subclass constructor body runs, and the base getResult reads its result key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class ContactProtocol implements Protocol{

	/**
	 * Callback used by the traverse methods of ContactChecksumResponse: each entry arrives in a
	 * fresh Bundle, and returning false stops the walk before the next entry, while true continues
	 * it.
	 */
	public static interface Visitor{
		public boolean onVisit(Bundle bundle);
	}
	
	/**
	 * Success code to compare with getResult; the base getResult also yields 0 when the key is
	 * absent, while both response subclasses return -1 then.
	 */
	public final static int VAL_RESULT_0K = 0;
	
	public final static String KEY_NO_CHANGE 			= "same";
	public final static String KEY_RET_LENGTH 			= "retLength"; 
	public final static String KEY_CRC 					= "crc";
	public final static String KEY_RESULT 				= "result";
	public final static String KEY_FAIL 				= "fails";
	public final static String KEY_FIELD 				= "fs";
	public final static String KEY_VALUE 				= "v";
	public final static String KEY_STATE 				= "state";
	public final static String KEY_MIMIETYPE 			= "t";
	public final static String KEY_NAME 				= "n";
	/**
	 * Shares the wire key "n" with KEY_NAME, so a title and a name cannot sit side by side in one
	 * JSON object; a put of one replaces the other.
	 */
	public final static String KEY_TITLE 				= "n";
	public final static String KEY_PHOTO 				= "p";
	public final static String KEY_STARED 				= "st";
	public final static String KEY_VERSION 				= "version";
	public final static String KEY_ERROR 				= "error";

	/**
	 * cg and ct name the group and contact sections of checksum requests and responses, and mc
	 * carries the merge flag of a contact checksum request.
	 */
	public final static String KEY_GROUP 				= "cg";
	public final static String KEY_OPERATION 			= "op";
	public final static String KEY_CONTACT 				= "ct";
	public final static String KEY_MERGER_CONTACT 		= "mc";
	public final static String VAL_ADD 					= "add";
	public final static String VAL_DELETE 				= "delete";
	public final static String VAL_UPDATE 				= "update";
	public final static String KEY_DELETE_EMPTY_CG      = "delete_empty_cg";
	
	/**
	 * 云端CheckSum协议
	 */
	public final static String KEY_KEYWORD               = "keyword";
	public final static String KEY_DIFF                  = "diff";
	public final static String KEY_S_DELETE              = "s_delete";
	public final static String KEY_S_ADD                 = "s_add";
	/**
	 * pt names the portrait section in both directions: an array of sid and len objects in
	 * requests, an object of sid lists in responses.
	 */
	public final static String KEY_PORTRAIT              = "pt";
	public final static String KEY_PORTRAIT_ADLER        = "adler";
	public final static String KEY_PORTRAIT_LENGTH       = "len";
	public final static String KEY_CLIENT_PORTRAIT       = "cpt";
	
	public final static String KEY_PORTRAIT_PART_SID     = "SID";
	public final static String KEY_PORTRAIT_PART_ADLER   = "ADLER";
	
	public final static String PREPARE_TYPE_ADD       = "ptadd";
	public final static String PREPARE_TYPE_DEL       = "ptdelete";
	public final static String PREPARE_TYPE_MODIF     = "ptmodif";
	public final static String PREPARE_KEY_NAME       = "name";
	public final static String PREPARE_KEY_EMAIL      = "email";
	public final static String KEY_OBJECT             = "object_key";
	
	/**
	 * optInt yields 0 when result is absent or not numeric, which equals VAL_RESULT_0K.
	 */
	public int getResult(){
		return root.optInt(KEY_RESULT);
	}
	
	@Override
	public byte[] toBytes() {
		// UTF-8 is tried first, then the platform default charset by name, and a failure there is
		// rethrown unchecked as IllegalStateException.
		try {
			return toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
				return toString().getBytes(Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException(e1);
			}
		}
	}

	/**
	 * Subclasses that declare their own root field hide this one, and their methods then read the
	 * hiding field instead.
	 */
	protected JSONObject root;
	{
		// Runs before any subclass constructor body, so this field is non-null for every method of
		// this class.
		root = new JSONObject();
	}
	
	/**
	 * Same string as KEY_PORTRAIT_ADLER; ContactChecksumRequest writes each contact's adler value
	 * under this key.
	 */
	public final static String KEY_ADLER                 	= "adler";
	public final static String KEY_FLAG                  	= "f";
	public final static String KEY_CUR                   	= "cur";
	public final static String KEY_TOTAL                 	= "total";
	
	public final static String KEY_LENGTH                   = "length";
	public final static String KEY_PHOTO_LENGTH             = "photolength";
	public final static String KEY_PHOTO_OBJECT             = "key";
	public final static String KEY_PHOTO_PATH               = "path";
	
	public final static String KEY_PHONE                 	= "phone";
	public final static String KEY_C_ADD                 	= "c_add";
	public final static String KEY_C_DEL                 	= "c_del";
	public final static String KEY_C_DIFF                	= "c_diff";
	public final static String KEY_S_CHECKSUM            	= "s_checksum";
	
	public final static String KEY_CONTACT_GROUP = "ct_cg";
	public final static String KEY_DEVICE_ID             	= "device_id";
	/**
	 * cid travels as an int; sid is written as a long in requests and read back as a string from
	 * responses.
	 */
	public final static String KEY_CID                   	= "cid";
	public final static String KEY_C_EXIST               	= "cexist";
	public final static String KEY_SID                   	= "sid";
	public final static String KEY_P_SID                 	= "psid";
	public final static String KEY_C_SID                 	= "csid";
	
	public final static String KEY_NFS_PORTRAIT          = "nfs_pt";
	public final static String KEY_PID					 = "pid";
	
	public final static String KEY_PORTRAIT_NAME         	= "img";
	
	public final static String KEY_S_DEL                 	= "s_del";
	public final static String KEY_S_DIFF                	= "s_diff";
	public final static String KEY_EXIST                 	= "exist";
	public final static String KEY_DELETE                	= "delete";
	public final static String KEY_LIMIT                 	= "limit";
	public final static String KEY_OFFSET                	= "offset";
	public final static String KEY_COUNT 					= "count";
	public final static String KEY_DUP 						= "dup";
	public final static String KEY_ADD						= "add";
	public final static String KEY_MERGER_COUNT             = "mcc";
}
