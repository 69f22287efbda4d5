package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * The checksums remembered for one contact's photo: clientAdler of the thumbnail stored in the
 * data row, serverAdler of the full photo that goes to the cloud.
 */
public class ContactPortrait implements Serializable {

	private static final long serialVersionUID = 4408716522390476821L;

	public Integer rawContactId;

	public String serverAdler;

	public String clientAdler;

	public static ContactPortrait build(int rawContactId, String serverAdler, String clientAdler) {
		ContactPortrait portrait = new ContactPortrait();
		portrait.rawContactId = rawContactId;
		portrait.serverAdler = serverAdler;
		portrait.clientAdler = clientAdler;
		return portrait;
	}

	@Override
	public String toString() {
		return "ContactPortrait[rawContactId:" + rawContactId + ",serverAdler:" + serverAdler + ",clientAdler:"
				+ clientAdler + "]";
	}
}
