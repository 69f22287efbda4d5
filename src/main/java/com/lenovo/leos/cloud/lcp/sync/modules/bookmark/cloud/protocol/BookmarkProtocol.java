/*
 * Holds the JSON field names shared by the bookmark request and response classes, which implement
 * this interface so they can use them unqualified.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface BookmarkProtocol extends Protocol {

  String KEY_RESULT = "result";
  String KEY_ERROR = "error";
  String KEY_VERSION = "version";
  String KEY_TITLE = "title";
  String KEY_DEVICE_ID = "device_id";
  String KEY_REVERT = "revert";
  String KEY_DELETE = "delete";
  String KEY_BACKED = "backed";
  String KEY_URL = "url";
  String KEY_VISITS = "visits";
  String KEY_DATE = "date";
  String KEY_FAVICON = "favicon";
  String KEY_EXTEND = "extend";
  String KEY_SID = "sid";

  //for check sum
  String KEY_S_ADD = "s_add";
  String KEY_S_DEL = "s_del";
  String KEY_S_DIFF = "s_diff";
  String KEY_C_ADD = "c_add";
  String KEY_C_DEL = "c_del";
  String KEY_C_DIFF = "c_diff";

  /**
   * Used by the checksum request: data names its array of entries, and checksum is the second
   * field of each entry.
   */
  String KEY_CHECKSUM = "checksum";
  String KEY_DATA = "data";

}
