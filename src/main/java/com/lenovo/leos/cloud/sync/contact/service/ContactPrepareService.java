/*
 * Builds the preview of what a contact sync would change, both on the device and in the cloud,
 * from a single checksum comparison that is cached in a shared singleton. The first size or
 * metadata call runs a bubble checksum performer and keeps its response. Local counts and metadata
 * are read from that response's C lists. Cloud metadata combines two sources: device contacts
 * mapped from the server-deleted ids, and contacts fetched from the server by their added or
 * changed ids. Callers get a fresh checksum only by reloading the singleton.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBubbleChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactPrepareService {

	/**
	 * Turns the cached checksum response into local add, change and delete metadata in
	 * getPrepareLocalMetadata.
	 */
	private ContactMetadataManagerImpl manager = new ContactMetadataManagerImpl();
	/**
	 * Filled once by getChecksumResponse and reused by every later call until the singleton is
	 * replaced.
	 */
	private SyncChecksumResponse contactChecksumResponse;
	private static ContactPrepareService prepareService;
	
	/**
	 * Returns the existing instance and keeps its cached checksum.
	 */
	public static synchronized ContactPrepareService getInterfaces(){
		return getInterfaces(false);
	}

	/**
	 * Passing true drops the old instance and its cached checksum, so the next size or metadata
	 * call runs a new checksum. Both overloads synchronize on the class.
	 */
	public static synchronized ContactPrepareService getInterfaces(boolean isReload) {
		if (isReload) {
			prepareService = null;
		}
		if (prepareService == null) {
			prepareService = new ContactPrepareService();
		}
		return prepareService;
	}
	
	private ContactPrepareService() {}
	
	/**
	 * Runs the checksum only while no response is cached. Once a response is stored, later calls
	 * return without doing anything.
	 */
	private void getChecksumResponse(final Context context) {
        if (contactChecksumResponse == null) {
        	
        	ContactChecksumPerformer checksumPerformer = new ContactBubbleChecksumPerformer(context, null);
        	// The performer asks this resolver for the last known server version.
        	checksumPerformer.setProblemResolver(new ProblemResolver() {
				@Override
				public Object resolve(String problemName, Map<String, Object> problmenContext) {
					Long l = null;
					if (problemName.equals("CONTACT_BUBBLE_LAST_SERVER_VERSION")) {
						long contactVersion = SettingTools.readLong(context, "CONTACT_BUBBLE_LAST_SERVER_VERSION", -1L);
						long checkSumVersion = ContactDButil.readLastServerVersion(context);
						// Takes the larger of the two stored versions. For example, a setting of
						// 40 and a database value of 35 give 40. With no setting, the -1 default
						// lets the database value win.
						l = (contactVersion > checkSumVersion) ? Long.valueOf(contactVersion) : Long.valueOf(checkSumVersion);
					}
					// Any other problem name resolves to null.
					return l;
				}
			});
        	// start() runs before the response is read, which fills the cache for every later
        	// call.
        	checksumPerformer.start();
        	contactChecksumResponse = checksumPerformer.getChecksumResponse();
        }
    }
	
	//返回本地要处理的联系人个数，包括add del diff 类型
	public int getPrepareLocalSize(Context context) {
		// Stays 0 when no user ticket exists, and the checksum is not run in that case.
		int count = 0;
		String lpsust = ContactUtil.getContactUserTicket(context, false);
		if (!TextUtils.isEmpty(lpsust)) {
			getChecksumResponse(context);
			// Adds the three local lists. For example, 3 adds, 1 diff and 2 deletes give 6. An
			// exception is logged, and whatever had been added before it is returned.
			try{
				count += contactChecksumResponse.getContactCAdd().size();
				count += contactChecksumResponse.getContactCDiff().size();
				count += contactChecksumResponse.getContactCDel().size();
			}catch(Exception e){
				LogUtil.w(e);
			}
		}
		
		return count;
	}
	
	public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(Context context)
            throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		// Ensures a checksum exists before the manager maps it to local metadata.
		if (contactChecksumResponse == null){
			getChecksumResponse(context);
		}
        return manager.getPrepareMetadata(context, contactChecksumResponse);
    }
	
	//返回云端要处理的联系人个数，包括add del diff 类型
	public int getPrepareCloudSize(Context context) {
		// Adds the server add, diff and delete lists the same way as the local count, but without
		// catching exceptions.
		int count = 0;
		String lpsust = ContactUtil.getContactUserTicket(context, false);
		if (!TextUtils.isEmpty(lpsust)) {
			getChecksumResponse(context);
			count += contactChecksumResponse.getContactSAdd().size();
			count += contactChecksumResponse.getContactSDiff().size();
			count += contactChecksumResponse.getContactSDel().size();
		}
		
		return count;
	}
	
	/**
	 * Posts the server-added ids and server-changed ids to the restore endpoint and turns the
	 * returned contacts into preview entries. A non-200 status returns null instead of a list.
	 */
	private List<PrepareOperationContact> revertAllContact(Context context) throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		HttpResponse httpResponse = null;
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactRestoreRequest restRequest = new ContactRestoreRequest(deviceId, pid);
		restRequest.addContactArray(contactChecksumResponse.getContactSAdd());
		restRequest.addContactArray(contactChecksumResponse.getContactSDiff());
		// gzip=true in the URL matches the ungzip of the response body below.
		final String requestUrl = "v4/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		
		httpResponse = BaseNetWorker.doPostResponse(context, uriMaker, restRequest.toString(), true);
		StatusLine status = httpResponse.getStatusLine();
		int code = status.getStatusCode();
		String httpData = null;
        if (code == HttpStatus.SC_OK) {
            InputStream is = httpResponse.getEntity().getContent();
            // The body is read fully, decompressed and decoded as UTF-8 before it is parsed.
            byte[] data = GzipUtil.ungzip(is);
            httpData = new String(data, "UTF-8");
		}else{
			return null;
		}
        ContactRestoreResponse response = new ContactRestoreResponse(httpData);
        return buildDelRestoreContact(context,response);
	}
	
	/**
	 * Turns each contact in the restore response into a preview entry. A null response gives an
	 * empty list.
	 */
	private List<PrepareOperationContact> buildDelRestoreContact(final Context context,ContactRestoreResponse response){
		final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		if (response != null) {
			response.traverseContact(new ContactProtocol.Visitor(){
				@Override
				public boolean onVisit(Bundle entry) {
					Contact contact = (Contact)entry.get("ct");
					PrepareOperationContact prepareOperationContact = getPrepareOperationContact(context, contact);
					// Keeps an entry only when it has a phone number or a display name.
					if (!TextUtils.isEmpty(prepareOperationContact.phoneNum) || !TextUtils.isEmpty(prepareOperationContact.displayName)) {
						delList.add(prepareOperationContact);
					}
					// Returning true keeps the traversal going through every contact.
					return true;
				}
				
				// Fills sid from the contact's sourceid and id from its cid. The first phone found
				// is kept, and each structured name overwrites the previous one, so the last name
				// wins.
				private PrepareOperationContact getPrepareOperationContact(Context context, Contact contact){
					PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
					prepareOperationContact.sid = contact.sourceid;
					List<Field> fields = contact.fields;
					for (Field field : fields) {
						// Set inside the loop, so a contact with no fields is left without an id.
						prepareOperationContact.id = contact.cid;
						if (field instanceof Phone) {
							if (TextUtils.isEmpty(prepareOperationContact.phoneNum)) {
								Phone phone = (Phone) field;
								prepareOperationContact.phoneNum = phone.value.toString();
							}
						} else if (field instanceof StructuredName) {
							StructuredName name = (StructuredName)field;
							try {
								// The name value is JSON. If it cannot be parsed, the error is
								// printed and the name is left unset.
								JSONObject jsonObject = new JSONObject(name.value.toString());
								String displayName = ContactUtil.parseContactDisplayName(jsonObject);
								prepareOperationContact.displayName = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// Falls back to a localized placeholder when no name could be read.
					if (TextUtils.isEmpty(prepareOperationContact.displayName)){
						String nameStr = context.getString(R.string.contact_po_no_name);
						prepareOperationContact.displayName = nameStr;
					}
					return prepareOperationContact;
				}
			});
		}
		return delList;
	}
	
	public Map<String, List<PrepareOperationContact>> getPrepareCloudMetadata(Context context)
            throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		// Runs the checksum if needed, because findAllCloudContact reads the cached lists.
		if (contactChecksumResponse == null){
			getChecksumResponse(context);
		}
		return findAllCloudContact(context);
    }
	
	/**
	 * Returns a map keyed by "ptdelete", "ptadd" and "ptmodif". "ptdelete" comes from device
	 * contacts, and only when the server-delete list maps to at least one id. The other two keys
	 * are present only when the restore request succeeds.
	 */
	private Map<String, List<PrepareOperationContact>> findAllCloudContact(Context context) throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		Map<String, List<PrepareOperationContact>> allData = new HashMap<String, List<PrepareOperationContact>>();
		List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
		List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
		List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		List<Long> sdel = contactChecksumResponse.getContactSDel();
		// Adds "ptdelete" to allData from device contacts before any network request is made.
		buildContactDatas(context, sdel,allData);
		List<PrepareOperationContact> prepareOperationContacts = revertAllContact(context);
		if (prepareOperationContacts != null) {
			List<Long> sadd = contactChecksumResponse.getContactSAdd();
			List<Long> sdiff = contactChecksumResponse.getContactSDiff();
			for (PrepareOperationContact prepareOperationContact : prepareOperationContacts) {
				// Sorts each fetched contact by its source id. A source id in both the add and
				// diff lists counts as an add, because the add list is checked first.
				Long sid = Long.valueOf(prepareOperationContact.sid);
				if (sadd.contains(sid)) {
					addList.add(prepareOperationContact);
				} else if (sdiff.contains(sid)) {
					updateList.add(prepareOperationContact);
				} else if (sdel.contains(sid)) {
					delList.add(prepareOperationContact);
				}
			}
			allData.put("ptadd", addList);
			allData.put("ptmodif", updateList);
		}
		return allData;
	}

	/**
	 * Maps each server-deleted source id to a device contact id and shows those device contacts as
	 * deletions under "ptdelete".
	 */
	private void buildContactDatas(Context context, List<Long> sdel, Map<String, List<PrepareOperationContact>> datas) {
		String uerName = Utility.getUserName(context);
		StringBuffer buffer = new StringBuffer();
		// The list starts with -1. For example, server-deleted ids that map to device ids 12 and
		// 34 give "-1,12,34".
		buffer.append("-1");
		for (Long sid : sdel) {
			final int id = PrivateContactData.getContactCid(context, String.valueOf(sid), uerName);
			buffer.append(',').append(id);
		}
		// Length 2 means only "-1" is present, so an empty sdel list adds no "ptdelete" key.
		if (buffer.length() > 2) {
			final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
			RawContactDao rawContactDao = BizFactory.newRawContactDao(context);
			// The visitor is passed the id list built above as the second argument.
			rawContactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
				
				@Override
				public boolean onVisit(RawContact rawContact, List<Data> datas, int curIndex,int size) {
					PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
					String email = null;
					for (Data data : datas) {
						Field field = Field.newInstance(data);
						if (field == null) {
							continue;
						}
						// Stops reading fields once both a phone number and a name are known.
						if (!TextUtils.isEmpty(prepareOperationContact.phoneNum) && !TextUtils.isEmpty(prepareOperationContact.displayName)) {
							break;
						}
						if ("NAME".equals(field.mimetype)) {
							try {
								JSONObject jsonObject = new JSONObject(field.value.toString());
								String displayName = ContactUtil.parseContactDisplayName(jsonObject);
								prepareOperationContact.displayName = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if ("PHONE".equals(field.mimetype)) {
							if (TextUtils.isEmpty(prepareOperationContact.phoneNum)) {
								prepareOperationContact.phoneNum = field.value.toString();
							}
						} else if ("EMAIL".equals(field.mimetype)) {
							// Each email found overwrites the previous one. The last email is used
							// only if no phone number was found.
							email = field.value.toString();
						}
					}
					if (TextUtils.isEmpty(prepareOperationContact.phoneNum)){
						prepareOperationContact.phoneNum = email;
					}
					// Same placeholder rule as for cloud entries, so every deletion entry has a
					// display name.
					if (TextUtils.isEmpty(prepareOperationContact.displayName)){
						String nameStr = context.getString(R.string.contact_po_no_name);
						prepareOperationContact.displayName = nameStr;
					}
					delList.add(prepareOperationContact);
					// Returning true keeps the traversal going, so every visited contact is added
					// to the list.
					return true;
				}
			}, buffer.toString());
			datas.put("ptdelete", delList);
		}
	}
}
