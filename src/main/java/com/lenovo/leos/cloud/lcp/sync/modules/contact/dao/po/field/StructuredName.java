package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

/**
 * A NAME field: value is a JSONObject of the name's parts (givenName, familyName, middleName,
 * prefix, suffix, displayName and the phonetic parts).
 */
public class StructuredName extends Field {

	private static final long serialVersionUID = 4398336194355863792L;
}
