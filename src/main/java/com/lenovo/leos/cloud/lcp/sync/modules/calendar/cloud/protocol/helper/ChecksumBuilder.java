/*
 * Declares one method that builds an EventChecksumRequest, reporting progress through the given
 * listener and possibly throwing JSONException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;

import org.json.JSONException;

/**
 * 生成Event校验和请求的接口
 *
 */
public interface ChecksumBuilder {
	public EventChecksumRequest buildChecksumRequest(StepProgressListener listener) throws JSONException;
}
