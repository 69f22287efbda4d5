package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What one calendar task's steps hand each other: the phone's items and their checksums, read
 * once by the checksum builders and used again by the request builders and response handlers.
 * Cleared when a task has finished well.
 */
public final class TaskCache {

	private static final ConcurrentHashMap<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	private TaskCache() {
	}

	public static void put(String key, Object value) {
		if (value == null) {
			CACHE.remove(key);
		} else {
			CACHE.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key) {
		return (T) CACHE.get(key);
	}

	public static void clear() {
		CACHE.clear();
	}
}
