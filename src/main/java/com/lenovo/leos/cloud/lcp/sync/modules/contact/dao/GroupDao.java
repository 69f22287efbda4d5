/*
 * Declares the data-access contract for contact groups. Groups are looked up by local id, title,
 * sid or client ids, or walked one at a time through GroupVisitor. The newXxx methods return
 * ContentProviderOperation objects, so the caller collects them and applies them itself. Methods
 * such as createGroup, updateGroupsSid and deleteGroups return a Uri or nothing instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * 联系人组数据访问层接口
 */
public interface GroupDao {
	
	/**
	 * 查询所有可见的联系人组
	 * @param visitor
	 */
	public abstract void traverseVisiableGroup(GroupVisitor visitor);
	
	/**
	 * Unlike traverseVisiableGroup, this is not limited to visible groups.
	 */
	public abstract void traverseAllGroup(GroupVisitor visitor);
	
	public abstract List<Group> queryDeletedGroups();
	
	public abstract Group queryGroup(int groupId);
	
	public abstract Group queryGroupByTitle(String groupTitle);
	
	public abstract List<Group> queryGroupsByClientIds(String sid);
	
	public abstract String queryGroupSid(int localGroupId);
	
	public abstract Uri createGroup(Group group);
	
	public abstract ContentProviderOperation newCreateOpertion(Group group);
	
	public abstract void updateGroupsSid(int localGroupId, String sid);
	
	/**
	 * Two overloads build a delete: this one by local group id, the other by sid.
	 */
	public abstract ContentProviderOperation newDeleteOpertion(int groupId);
	
	/**
	 * @throws InvalidParameterException 
	 */
	public abstract Group loadGroup(String sid) throws InvalidParameterException;
	
	public abstract ContentProviderOperation newUpdateOpertion(Group group);
	
	/**
	 * The varargs form takes a list of field names, unlike the overload that receives only the
	 * group.
	 */
	public abstract ContentProviderOperation newUpdateOpertion(Group group, String... fields);
	
	public abstract void deleteGroupsSid(int localGroupId);
	
	public abstract void deleteGroups(int... localGroupIds);
	
	public abstract ContentProviderOperation newClearDeletedGroups();
	
	public abstract ContentProviderOperation newDeleteOpertion(String sid);
	
	/**
	 * onVisit receives each group with its position and the total size. Its boolean result is
	 * returned to the implementation driving the walk.
	 */
	public static interface GroupVisitor {
		
		public abstract boolean onVisit(Group group, int pos, int size);
	}
}
