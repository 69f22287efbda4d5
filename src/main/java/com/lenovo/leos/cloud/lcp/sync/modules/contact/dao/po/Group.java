package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * One contact group. sourceid is the cloud id, kept per user in the app's private data.
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 7316295012498570336L;

	/** The group's _id. */
	public int cid;

	public String title;

	public String sourceid;

	public int dirty;

	public int deleted;

	@Override
	public String toString() {
		return "Group[cid:" + cid + ",title:" + title + ",sid:" + sourceid + ",deleted:" + deleted + "]";
	}
}
