/*
 * Per-message callback with its position, the total and an update count; it may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.io.IOException;

public interface SmsVisitor {
	
	 boolean onVisit(Sms sms, int index, int total, int update) throws IOException;
}
