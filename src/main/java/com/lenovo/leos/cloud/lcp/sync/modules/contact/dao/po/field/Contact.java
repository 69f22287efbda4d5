package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact with its fields, as the cloud and the backup files carry it; op is the operation the
 * cloud gave it ("add", "update", "delete").
 */
public class Contact extends RawContact {

	private static final long serialVersionUID = -2796402355318806513L;

	public String op;

	public List<Field> fields = new ArrayList<Field>();

	@Override
	public String toString() {
		return "Contact[cid:" + cid + ",sid:" + sourceid + ",op:" + op + ",starred:" + starred + ",fields:" + fields
				+ "]";
	}
}
