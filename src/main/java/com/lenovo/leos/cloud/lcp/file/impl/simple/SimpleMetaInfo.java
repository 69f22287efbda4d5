/*
 * Collects metadata as string pairs: set stores String.valueOf of any object, so null becomes the
 * text "null", and getData returns the live map.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;

import java.util.HashMap;
import java.util.Map;

public class SimpleMetaInfo implements MetaInfo {

	protected Map<String, String> storage = new HashMap<String, String>();

	@Override
	public void set(String key, Object object) {
		storage.put(key, String.valueOf(object));
	}

	public Map<String, String> getData() {
		return storage;
	}

}
