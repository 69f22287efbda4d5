/*
 * Contract for a contact-merge data source. It clears data, looks up group names, fields and
 * contacts, returns merge candidates as a string-keyed map of contact groups, and merges sets of
 * contact ids. It also takes a cancel flag, a progress listener and a Context to rebind to a user.
 */
package com.lenovo.leos.cloud.sync.combine.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MergeContactDao {
	/**
	 * Interface fields are implicitly public static final, so these two strings are constants
	 * shared by every implementation.
	 */
	static String AUTO_MERGE_LIST = "auto_merge_list";
	static String MANUAL_MERGE_LIST = "manual_merge_list";

	/**
	 * 清除联系人的数据
	 */
	public void clear();

	public String getGroupName(String groupIdWithUsername);

	public Field getFieldByFieldId(int fieldId);

	public Map<String, List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple();

	public int mergeAll(ArrayList<Set<Integer>> contactIdSetList);

	public ContactSimpleInfo getSimpleContactDataById(int contactId);

	public void mergeOneGroup(List<Field> fullFields,
			List<Field> selectedFields);

	public List<Field> getSelectContactByIds(List<Integer> list);

	public ArrayList<Integer> getFullContactDataById(int contactId);

	public void setCancel(boolean cacel);

	public void setTaskListener(ProgressListener taskListener);

	public void refreshDaoForUsername(Context context);

}
