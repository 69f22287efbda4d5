package com.lenovo.pilot;

import java.util.Map;

/**
 * Extra data that goes with an object write: the header entries of the current request
 * ("partnumber" is sent with each chunk, "range" is the chunk's place within its part and stays
 * with the caller).
 */
public class CallbackData {
	private Map<String, String> headerData;

	public Map<String, String> getHeaderData() {
		return headerData;
	}

	public void setHeaderData(Map<String, String> headerData) {
		this.headerData = headerData;
	}
}
