package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

/**
 * Base of the calendar requests and responses: each is one JSON value, sent as UTF-8 text.
 */
public abstract class BaseCalendarProtocol implements Protocol {

	/** The JSON value of the message. */
	protected abstract Object getProtocolRoot();

	@Override
	public byte[] toBytes() throws UnsupportedEncodingException {
		return toString().getBytes("UTF-8");
	}

	@Override
	public String toString() {
		Object root = getProtocolRoot();
		return root == null ? "" : root.toString();
	}
}
