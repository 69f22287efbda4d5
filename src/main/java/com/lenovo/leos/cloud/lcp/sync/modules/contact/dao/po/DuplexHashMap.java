package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that can be looked up from either side. Putting a key or a value that is
 * already mapped replaces the old pair, so each key has one value and each value one key.
 */
public class DuplexHashMap<K, V> implements Serializable, Cloneable {

	private static final long serialVersionUID = -3390541839620144707L;

	private HashMap<K, V> keyMap = new HashMap<K, V>();

	private HashMap<V, K> valueMap = new HashMap<V, K>();

	public synchronized void put(K key, V value) {
		removeByKey(key);
		removeByValue(value);
		keyMap.put(key, value);
		valueMap.put(value, key);
	}

	public synchronized V getValue(K key) {
		return keyMap.get(key);
	}

	public synchronized K getKey(V value) {
		return valueMap.get(value);
	}

	public synchronized V removeByKey(K key) {
		V value = keyMap.remove(key);
		if (value != null) {
			valueMap.remove(value);
		}
		return value;
	}

	public synchronized K removeByValue(V value) {
		K key = valueMap.remove(value);
		if (key != null) {
			keyMap.remove(key);
		}
		return key;
	}

	public synchronized void clear() {
		keyMap.clear();
		valueMap.clear();
	}

	public synchronized int size() {
		return keyMap.size();
	}

	/**
	 * The key-to-value side itself, not a copy; callers that change it work on a clone.
	 */
	public Map<K, V> keyMap() {
		return keyMap;
	}

	/**
	 * Both sides are copied, so changes to the clone leave this map as it is.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized DuplexHashMap<K, V> clone() throws CloneNotSupportedException {
		DuplexHashMap<K, V> copy = (DuplexHashMap<K, V>) super.clone();
		copy.keyMap = (HashMap<K, V>) keyMap.clone();
		copy.valueMap = (HashMap<V, K>) valueMap.clone();
		return copy;
	}
}
