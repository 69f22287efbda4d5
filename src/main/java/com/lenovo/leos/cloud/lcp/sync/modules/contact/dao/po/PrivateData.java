package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app remembers about one user's contacts between syncs: local group id to cloud id,
 * local raw contact id to cloud id, and each synced raw contact's version at the last sync.
 */
public class PrivateData implements Serializable {

	private static final long serialVersionUID = 6125930725478134517L;

	public String currentUser;

	public DuplexHashMap<Integer, String> cgMap = new DuplexHashMap<Integer, String>();

	public DuplexHashMap<Integer, String> ctMap = new DuplexHashMap<Integer, String>();

	public Map<Integer, Integer> vrMap = new HashMap<Integer, Integer>();

	public PrivateData(String currentUser) {
		this.currentUser = currentUser;
	}
}
