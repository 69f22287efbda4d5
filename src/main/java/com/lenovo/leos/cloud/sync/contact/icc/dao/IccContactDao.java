/*
 * Declares a single query that returns all ICC contacts as a list.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public interface IccContactDao {
	
	public List<IccContact> queryAll();
	
}
