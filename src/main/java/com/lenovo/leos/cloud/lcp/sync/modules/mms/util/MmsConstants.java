/*
 * Shared string constants for the MMS modules: seven URL_ names, each equal to its own suffix in
 * lowercase, plus the RESULT key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

public interface MmsConstants {
	public static final String URL_BACKUP = "backup";
	public static final String URL_CHECKSUM = "checksum";
	public static final String URL_CHANGELOCKED = "changelocked";
	public static final String URL_PHONELIST = "phonelist";
	public static final String URL_COUNT = "count";
	public static final String URL_VERSION = "version";
	public static final String URL_REVERT = "revert";

	public static final String RESULT = "result";
}
