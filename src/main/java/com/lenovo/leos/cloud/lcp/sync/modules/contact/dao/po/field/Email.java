package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

/**
 * An EMAIL field: value is the address, flag its type (HOME, WORK, ...).
 */
public class Email extends Field {

	private static final long serialVersionUID = 5986155902074337949L;
}
