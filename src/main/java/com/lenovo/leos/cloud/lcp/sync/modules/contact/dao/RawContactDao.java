/*
 * Declares the data-access contract for raw contacts and their field rows. Reads come either as
 * single objects and lists, or as walks that hand each contact or field to a visitor together with
 * its position and the total count. Writes are mostly built as ContentProviderOperation objects
 * that the build methods append to a caller-supplied list, so several changes can be applied in
 * one batch. The counting methods and the sid lookup and update methods return values or act
 * directly instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;

import java.util.List;
import java.util.Map;

/**
 *  联系人表（RawContact）数据访问对象（Dao）接口类
 */
public interface RawContactDao {

    public void commitPrivateData();
    
	/**
	 * The overload with phoneNumber takes an extra filter string. Both report contacts through
	 * ContactVisitor, which receives each contact together with its Data fields.
	 */
	public void fastTraverseVisibleContact(ContactVisitor visitor);
	
	public void fastTraverseVisibleContact(ContactVisitor visitor,String phoneNumber);
	
	/**
	 * 遍历所有可见的联系人，使用固定条件，即非SIM卡，非删除，非已在线联系人
	 */
	public void traverseAllVisibleContact(ContactVisitor visitor, String accountName);
	
	/**
	 * 遍历不可见的联系人
	 */
	public void traverseAllInvisibleContact(ContactVisitor visitor);
	
	public RawContact getRawContactByPhoneNo(String phoneNo);
	
	/**
	 * Takes the phone numbers as a single String rather than a collection, and returns a list.
	 */
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos);
	/**
	 * 遍历所有联系人
	 */
	public void traverseAllContact(ContactVisitor visitor);
	
	public RawContact queryRawContact(int rawContactId);
	
	/**
	 * 更新联系人云端服务器id
	 * @param rawContact
	 */
	public abstract void updateContactGSid(RawContact rawContact);
	
	/**
	 * @param visitor
	 * @param where
	 * @param params
	 */
	public void traverseRawContacts(final RawContactVisitor visitor, final String where, final String params[]);

	/**
	 * 遍历特定的联系人(包括其对应的字段)
	 * @param visitor
	 * @param selection
	 */
	public abstract void traverseContact(ContactVisitor visitor, String selection);

	/**
	 * Same as the selection-only overload, with arguments supplied for the selection.
	 */
	public abstract void traverseContact(ContactVisitor visitor, String selection, String[] selectArgs);

    /**
     * 检测特定条件的联系人数量(例如通过accountName判断sim卡与非sim卡)
     * @param where
     * @param params
     * @return
     */
    public int queryLocalContactNumber(String where, String[] params);

    /**
     * 查询所有通过特定条件的字段，会过滤掉类型为com.android.email.exchange的字段
     * @param context
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    public abstract Cursor getAllContactDataCursor(Context context, String selection,
                                                   String[] selectionArgs, String sortOrder );

    /**
     * 遍历特定条件(联系人)的字段，会过滤掉类型为com.android.email.exchange的字段
     * @param visitor
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     */
    public abstract void traverseContactData( DataVisitor visitor,
                                              String selection, String[] selectionArgs, String sortOrder );
    /**
     * 遍历所有的字段
     * @param visitor
     * @param selection
     */
    public abstract void traverseAllContactData( DataVisitor visitor,
                                                 String selection );
    
    
    /**
     * Overload without selection arguments or sort order.
     */
    public abstract void traverseContactData(DataVisitor visitor,
                                             String selection);

    /**
     * 获取特定联系人的所有信息
     */
    public abstract RawContact getExtendRawContactInfo(int contactId);

	public abstract Data queryContactData(int dataId);

    /**
     * The overload with a DataVisitor also takes a visitor alongside the operations list and
     * contact.
     */
    public abstract void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact rawContact);
    public abstract void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact rawContact, DataVisitor visitor);

    /**
     * Appends the operation for one Data row to the list, tied to the given rawContactId.
     */
    public abstract void newCreateDataOperation(List<ContentProviderOperation> operations, Data data, int rawContactId);

    public abstract void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact rawContact);
    public abstract void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact rawContact, DataVisitor visitor );

    /**
     * Returns a single operation instead of appending to a list.
     */
    public abstract ContentProviderOperation newCreateFieldDataOperation(Data data);

	public abstract ContentProviderOperation newDeleteOpertion(int rawContactId);
    /**
     * Kept separate from newDeleteOpertion(int), which takes the same id.
     */
    public ContentProviderOperation newLogicalDeleteOpertion(int rawContactId);

	public abstract ContentProviderOperation newDeleteFieldDataOpertion(int dataId);
	
	public abstract ContentProviderOperation newUpdateOpertion(final RawContact rawContact);

	/**
	 * The varargs form takes a list of field names, unlike the overload that receives only the
	 * contact.
	 */
	public abstract ContentProviderOperation newUpdateOpertion(final RawContact rawContact, String... fields);
	
	/**
	 * 构建删除某个联系人的所有字段(文本、多媒体)操作
	 * @param operations
	 * @param dbContact 
	 */
	public abstract void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> operations, Contact dbContact);

	/**
	 * 构建删除文本类字段(轨迹类已删除)的操作
	 * @param operations
	 * @param contact
	 */
	public abstract void buildDeleteTextFieldsOpertions(List<ContentProviderOperation> operations, Contact contact);

	/**
	 * 删除组相关字段信息
	 * @param operations
	 * @param rawContactId
	 * @param sid 
	 */
	public abstract void buildDeleteGroupFieldsOpertions(List<ContentProviderOperation> operations,  String rawContactId, String sid);

	/**
	 * 构建除组外的字段删除操作
	 * @param operations
	 * @param srcContact
	 */
	public abstract void buildDeleteNotGroupPortraitFieldsOpertions(List<ContentProviderOperation> operations, Contact srcContact);

	/**
	 * The no-argument form is used by ProgressMocker to size a first backup. The overload that
	 * takes where and params counts a filtered subset instead.
	 */
	public abstract int queryLocalContactNumber();

	public abstract int updateContactDirty(int rawContactId);
	
	public abstract int queryContactCId(String sid);
	
	public abstract Map<String,String> loadAllPhoneNo2DisplayNameMap();

	/**
	 * Builds a delete from a raw where clause and its parameters instead of a single id.
	 */
	public abstract ContentProviderOperation newDeleteOpertion(String where, String[] params);

	public abstract int clearRawContacts();

	public abstract String queryContactSId(int rawContactId);

	/**
	 * Visitor for walks over contacts without their field rows.
	 */
	public abstract interface RawContactVisitor 
	{
		public abstract boolean onVisit(RawContact c, int pos, int size);
	}
	
	public interface ContactVisitor {
		
		public abstract boolean onVisit(RawContact contact, List<Data> fields, int pos, int size);
	}

    /**
     * Visitor for walks over single field rows, each with its position and the total count.
     */
    public interface DataVisitor{
        public abstract boolean onVisit(Data data,int pos,int size);
    }

    /**
     * Lowercase "sim" constant kept on the interface, in line with the note above that accountName
     * separates SIM and non-SIM contacts.
     */
    public static final String SIM_LOWER = "sim";

}
