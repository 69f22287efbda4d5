package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * One row of the raw contacts table. sourceid is the id the cloud gave this contact, which the
 * app keeps per user in its private data, not in the provider's column.
 */
public class RawContact implements Serializable {

	private static final long serialVersionUID = 2035624861374523491L;

	/** The raw contact's _id. */
	public int cid;

	/** The aggregate contact the raw contact belongs to. */
	public int contactId;

	public String sourceid;

	public int version;

	public int deleted;

	public int dirty;

	public int starred;

	public String accountName;

	public String accountType;

	public String displayName;

	public RawContact() {
	}

	public RawContact(int cid, String sourceid) {
		this.cid = cid;
		this.sourceid = sourceid;
	}

	public RawContact(int cid, long sourceid) {
		this(cid, String.valueOf(sourceid));
	}

	@Override
	public String toString() {
		return "RawContact[cid:" + cid + ",contactId:" + contactId + ",sid:" + sourceid + ",version:" + version
				+ ",deleted:" + deleted + ",starred:" + starred + "]";
	}
}
