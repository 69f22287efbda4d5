/*
 * Contract for collecting every SIM contact the device exposes into one list.
 */
package com.lenovo.leos.cloud.sync.contact.icc.service;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public interface IccContactsService {
	public List<IccContact> queryAllIccContacts();
}
