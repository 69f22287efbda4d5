/*
 * Adds contact-sync code 10 to the shared result codes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.sync.modules.common.ResultCode;

public interface ContactResultCode extends ResultCode{
	
	int RESULT_CONTACT_SYNC_EXT = 10;

}
