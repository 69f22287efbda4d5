package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

/**
 * A PHONE field: value is the number, flag its type (MOBILE, HOME, ...).
 */
public class Phone extends Field {

	private static final long serialVersionUID = 4150994652029525514L;
}
