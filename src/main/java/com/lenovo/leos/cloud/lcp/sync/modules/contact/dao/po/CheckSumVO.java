package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * The checksums of one contact: adler32 (alger) and crc32 of its checksum text, with its local
 * and cloud ids. Two checksums are equal when their adler32 and crc32 values are, whoever they
 * belong to.
 */
public class CheckSumVO implements Serializable {

	private static final long serialVersionUID = -1538064624367019834L;

	public int cid;

	public String sid;

	public String alger;

	public String crc;

	/** How many photo rows the contact has. */
	public int photos;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CheckSumVO)) {
			return false;
		}
		CheckSumVO other = (CheckSumVO) o;
		return same(alger, other.alger) && same(crc, other.crc);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (alger == null ? 0 : alger.hashCode()) * 31 + (crc == null ? 0 : crc.hashCode());
	}

	@Override
	public String toString() {
		return "CheckSumVO[cid:" + cid + ",sid:" + sid + ",adler:" + alger + ",crc:" + crc + ",photos:" + photos + "]";
	}
}
