package com.lenovo.leos.cloud.sync.contact.manager.vo;

import java.io.Serializable;

/**
 * One contact a backup or restore would add, change or delete, as the preview lists it: its local
 * raw contact id, its cloud id, and the name and number shown.
 */
public class PrepareOperationContact implements Serializable {

	private static final long serialVersionUID = 3287461520394186725L;

	public int id;

	public String sid;

	public String displayName;

	public String phoneNum;

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	@Override
	public String toString() {
		return "PrepareOperationContact[id:" + id + ",sid:" + sid + ",name:" + displayName + ",phone:" + phoneNum + "]";
	}
}
