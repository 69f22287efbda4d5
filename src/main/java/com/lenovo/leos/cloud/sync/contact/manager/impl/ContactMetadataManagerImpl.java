/*
 * Works out which local contacts differ from what was last synced for the current user, both as
 * counts and as lists of ids and display rows. The count and list methods share one pattern.
 * First, they seed a set with every contact id saved for the user in PrivateContactData. Then they
 * walk the local raw contacts: rows without a sourceid are additions, and synced rows whose
 * version changed are updates or deletions. Saved ids never visited are counted as deletions.
 * getPrepareMetadata instead starts from a server checksum response and builds named display rows,
 * fetching deleted contacts back from the server.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactMetadataManagerImpl implements ContactMetadataManager {

	@Override
	public BackupResult checkBackup(final Context context) {
		final String currentUser = Utility.getUserName(context);
		final RawContactDao dao = BizFactory.newRawContactDao(context);
		final BackupResult info = new BackupResult();
		
		
		// The default "-1" means an unset preference never matches a real user name; the
		// comparison ignores case.
		String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
		if (currentUser != null && currentUser.equalsIgnoreCase(lastSyncUser)){
			info.backuped = true;
		}
	
		// With no saved sync data for this user, the else branch counts every local contact as an
		// addition.
		if (!TextUtils.isEmpty(currentUser) && PrivateContactData.containsContactSid(context, currentUser)){
			
			// tempIds starts as all saved contact ids. Each synced row seen locally is removed, so
			// whatever remains was synced before but is gone from the device.
			final Set<Integer> tempIds = new HashSet<Integer>();
			Map<Integer, String> tmpContactMap = PrivateContactData.getClonedContactData(context, currentUser).keyMap();
			if (tmpContactMap != null) {
				Set<Integer> allIds = tmpContactMap.keySet();
				for (Integer id : allIds) {
					tempIds.add(id);
				}
			}
			
			dao.traverseContact(new RawContactDao.ContactVisitor() {
				public boolean onVisit(RawContact contact, List<Data> datas, int stepCount, int totalCount) {
					// A row with no sourceid has never been uploaded, so it counts as an add
					// unless it is already marked deleted.
					if (TextUtils.isEmpty(contact.sourceid)) {
						if (contact.deleted == 0) {
							info.opAdd++;
						}
					} else {
						info.backuped = true;

						Integer savedVersion = PrivateContactData.getRawContactVersion(context, contact.cid, currentUser);
						tempIds.remove(contact.cid);
						
						// A saved version of null means the contact was never recorded, so it
						// counts as neither update nor delete. A version change alone is not
						// enough for an update; the checksum of its data rows must also differ.
						if (savedVersion != null && contact.version != savedVersion) {
							if (contact.deleted == 0) {
								if(checkContactBeModifiedByData(context,contact,datas)){
									info.opUpdate++;
								}
							} else {
								info.opDelete++;
							}
						}
					}
					return true;
				}
			},null,null);
			// For example, if 10 ids were saved and 8 synced rows were visited, 2 more deletions
			// are added.
			info.opDelete += tempIds.size();
		} else {
			
			String contactNum = ContactUtil.doQueryLocalContactNumber(context);
			// An empty or non-numeric count becomes "0", so parseInt never sees bad input.
			if(TextUtils.isEmpty(contactNum) || !TextUtils.isDigitsOnly(contactNum)){
				contactNum = "0";
			}
			
			info.opAdd = Integer.parseInt(contactNum);
		}
		
		return info;
	}
	
	/**
	 * Returns true when data rows exist and the freshly computed codes differ from the saved
	 * checksum (index 0 against alger, index 1 against crc), or no checksum was saved. An empty
	 * data list always gives false.
	 */
	private boolean checkContactBeModifiedByData(Context context,RawContact contact, List<Data> datas){
		boolean result = false;
		ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(context, null);
		if(datas.size()>0){
			List<Field> contactField = new ArrayList<Field>();
			for(Data d :datas){
				Field f = Field.newInstance(d);
				if(f != null){
					contactField.add(f);
				}
			}
			String[] checkCodes = checksum.computeChecksum(contact, contactField);
			CheckSumVO savedChecksumVo = PrivateContactData.getContactChecksumMap(context, LSFUtil.getUserName(context)).get(contact.cid);
			if(savedChecksumVo==null || !savedChecksumVo.alger.equals(checkCodes[0]) 
					|| !savedChecksumVo.crc.equals(checkCodes[1])){
				result = true;
			}
		}else{
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Rebuilds the checksum for this one contact id and compares it with the saved one. It returns
	 * true only when both exist and are not equal, so a contact with no saved checksum is not
	 * reported as modified.
	 */
	private boolean checkContactBeModified(Context context, RawContact contact){
		ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(context, null);
		Map<Integer, CheckSumVO> checksumMap = checksum.buidChecksum(String.valueOf(contact.cid)).allContactChecksumObjectMap;
		CheckSumVO checksumVo = checksumMap.get(contact.cid);
		CheckSumVO savedChecksumVo = PrivateContactData.getContactChecksumMap(context, LSFUtil.getUserName(context)).get(contact.cid);
		return checksumVo!=null && savedChecksumVo!=null && !checksumVo.equals(savedChecksumVo);
	}
	
	@Override
	public boolean checkNeedBackup(Context context){
		// True when at least one of add, update or delete is nonzero. A null result gives false.
		return check(checkNeedBackupResult(context));
	}
	
	private boolean check(BackupResult result){
		return result != null && !(result.opAdd == 0 && result.opUpdate == 0 && result.opDelete == 0);
	}
	
	/**
	 * Same rules as checkBackup, but it walks raw contacts without their data rows and compares
	 * through checkContactBeModified.
	 */
	private BackupResult checkNeedBackupResult(final Context context) {
		final String currentUser = Utility.getUserName(context);
		final RawContactDao dao = BizFactory.newRawContactDao(context);
		final BackupResult info = new BackupResult();
		
		
		String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
		if (currentUser != null && currentUser.equalsIgnoreCase(lastSyncUser)){
			info.backuped = true;
		}
		if (!TextUtils.isEmpty(currentUser) && PrivateContactData.containsContactSid(context, currentUser)){
			final Set<Integer> tempIds = new HashSet<Integer>();
			Map<Integer, String> tmpContactMap = PrivateContactData.getClonedContactData(context, currentUser).keyMap();
			if (tmpContactMap != null) {
				// Iterates over a copy of the key set rather than the saved map's own view.
				Set<Integer> allIds = new HashSet<Integer>(tmpContactMap.keySet());
				for (Integer id : allIds) {
					tempIds.add(id);
				}
			}
			
			dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
				public boolean onVisit(RawContact contact, int stepCount, int totalCount) {
					if (TextUtils.isEmpty(contact.sourceid)) {
						if (contact.deleted == 0) {
							info.opAdd++;
							// The visitor returns false as soon as a change is counted, since
							// check only asks whether any count is nonzero. Rows that yield no
							// change return true.
							return false;
						}
					} else {
						info.backuped = true;

						Integer savedVersion = PrivateContactData.getRawContactVersion(context, contact.cid, currentUser);
						tempIds.remove(contact.cid);
						
						if (savedVersion != null && contact.version != savedVersion) {
							if (contact.deleted == 0) {
								if(checkContactBeModified(context,contact)){
									info.opUpdate++;
									return false;
								}
							} else {
								info.opDelete++;
								return false;
							}
						}
					}
					return true;
				}
			},null,null);
			info.opDelete += tempIds.size();
		} else {
			String contactNum = ContactUtil.doQueryLocalContactNumber(context);
			if(TextUtils.isEmpty(contactNum) || !TextUtils.isDigitsOnly(contactNum)){
				contactNum = "0";
			}
			info.opAdd = Integer.parseInt(contactNum);
		}
		
		return info;
	}

	@Override
	public Map<String, List<Integer>> checkPrepareLocal(final Context context) {
		final String currentUser = Utility.getUserName(context);
		final RawContactDao dao = BizFactory.newRawContactDao(context);
		final List<Integer> opAdd = new ArrayList<Integer>();
		final List<Integer> opUpdate = new ArrayList<Integer>();
		final List<Integer> opDelete = new ArrayList<Integer>();
		

		// Without saved sync data for the user, all three lists are returned empty.
		if (!TextUtils.isEmpty(currentUser) && PrivateContactData.containsContactSid(context, currentUser)){
			final Set<Integer> tempIds = new HashSet<Integer>();
			Map<Integer, String> tmpContactMap = PrivateContactData.getClonedContactData(context, currentUser).keyMap();
			if(tmpContactMap != null) {
				Set<Integer> allIds = new HashSet<Integer>(tmpContactMap.keySet());
				for (Integer id : allIds) {
					tempIds.add(id);
				}
			}			
			
			dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
				public boolean onVisit(RawContact contact, int stepCount, int totalCount) {
					if (TextUtils.isEmpty(contact.sourceid)) {
						if (contact.deleted == 0) {
							opAdd.add(contact.cid);
						}
					} else {
						Integer savedVersion = PrivateContactData.getRawContactVersion(context, contact.cid, currentUser);
						tempIds.remove(contact.cid);
						
						if (savedVersion != null && contact.version != savedVersion) {
							if (contact.deleted == 0) {
								if(checkContactBeModified(context,contact)){
									opUpdate.add(contact.cid);
								}
							} else {
								opDelete.add(Integer.valueOf(contact.sourceid));
							}
						}
					}
					return true;
				}
			},"deleted=0",null);
			// Saved contacts missing locally are mapped back to their saved server id; ids with no
			// stored sid are skipped.
			for(Integer cid : tempIds){
				String sid = PrivateContactData.getContactSid(context, cid, currentUser);
				if(!TextUtils.isEmpty(sid)){
					opDelete.add(Integer.valueOf(sid));
				}
			}
		}
		
		Map<String, List<Integer>> resultInfo = new HashMap<String, List<Integer>>();  
		resultInfo.put("ptadd", opAdd);
		resultInfo.put("ptmodif", opUpdate);
		resultInfo.put("ptdelete", opDelete);
		return resultInfo;
	}

	@Override
	public Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context,
			SyncChecksumResponse contactChecksumResponse) throws STAuthorizationException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		Map<String, List<PrepareOperationContact>> resultMap = new HashMap<String, List<PrepareOperationContact>>();
		if(contactChecksumResponse != null) {
			buildAddUpdateMetadata(context, contactChecksumResponse, resultMap);		
			buildDeleteMetadata(context, contactChecksumResponse, resultMap);
		}

		return resultMap;
	}

	/**
	 * This will invoke revert.action method to retrieve metadata of information to be deleted.
	 * @param context
	 * @param contactChecksumResponse
	 * @param resultMap
	 * @throws STAuthorizationException
	 * @throws IOException
	 * @throws ServiceException
	 * @throws ResourceNotFoundException
	 * @throws BadHttpCodeException
	 * @throws UserCancelException
	 * @throws JSONException
	 */
	private void buildDeleteMetadata(Context context, SyncChecksumResponse contactChecksumResponse, 
			Map<String, List<PrepareOperationContact>> resultMap) throws STAuthorizationException, IOException, ServiceException, 
			ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		// These are server ids of contacts the checksum response reports as deleted.
		List<Long> opDelete = contactChecksumResponse.getContactCDel();

		if(opDelete != null && opDelete.size() != 0){

			String deviceId = PsDeviceInfo.getDeviceId(context);
			String pid = Utility.getPID(context);

			ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);			
			requestBody.addContactArray(opDelete);

			// The request asks for a gzipped body, which is why the response is passed through
			// GzipUtil.ungzip before being decoded as UTF-8.
			String requestUrl = "v4/revert.action?gzip=true";
			HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context, requestUrl);
			HttpResponse response =BaseNetWorker.doPostResponse(context, revertUriMaker, requestBody.toString(), true);
			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200 leaves "ptdelete" out of the map instead of throwing.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String content = new String(GzipUtil.ungzip(response.getEntity().getContent()), "UTF-8");
				ContactRestoreResponse restoreResponse = new ContactRestoreResponse(content);
				List<PrepareOperationContact> delList = buildDelRestoreContact(context, restoreResponse);
				resultMap.put("ptdelete", delList);
			} 
		}
	}

	/**
	 * This will parse restore action response.
	 * @param context
	 * @param restoreResponse
	 * @return
	 */
	private List<PrepareOperationContact> buildDelRestoreContact(final Context context, ContactRestoreResponse restoreResponse){
		final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		if(restoreResponse != null) {
			restoreResponse.traverseContact(new ContactProtocol.Visitor(){
				@Override
				public boolean onVisit(Bundle bundle) {
					// Each visited bundle carries the restored contact under the key "ct".
					Contact c = (Contact)bundle.get("ct");// 取得联系人对象
					PrepareOperationContact prepareOperationContact = getPrepareOperationContact(context, c);
					// Contacts that end up with neither a phone number nor a display name are left
					// out of the list.
					if (!TextUtils.isEmpty(prepareOperationContact.phoneNum) || !TextUtils.isEmpty(prepareOperationContact.displayName)) {
						delList.add(prepareOperationContact);
					}
					return true;
				}

				// The phone number comes from the first Phone field. The display name is parsed
				// from each StructuredName field's JSON value, so the last parsable one wins. A
				// parse failure only logs and keeps the earlier value.
				private PrepareOperationContact getPrepareOperationContact(Context context,
						Contact c) {
					PrepareOperationContact prepareOperationContact = new PrepareOperationContact();  
					List<Field> fieldList = c.fields;
					prepareOperationContact.sid = c.sourceid;
					for(Field  field : fieldList){
						prepareOperationContact.id = c.cid;
						if(field instanceof Phone){
							if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
								Phone phone = (Phone)field;
								prepareOperationContact.phoneNum = phone.value.toString();
							}
						} else if(field instanceof StructuredName) {
							StructuredName name = (StructuredName) field;
							try {
								JSONObject jsonName = new JSONObject(name.value.toString());
								String displayName = ContactUtil.parseContactDisplayName(jsonName);
								prepareOperationContact.displayName = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}		
						}
					}
					// An empty name is replaced by the localized "no name" string, so every
					// returned row has a display name.
					if(TextUtils.isEmpty(prepareOperationContact.displayName)){
						String noName = context.getString(R.string.contact_po_no_name);
						prepareOperationContact.displayName = noName;
					}
					return prepareOperationContact;
				}
				
			});
		}
		return delList;
	}

	/**
	 * Builds metadata of the local contacts to add and to update.
	 * @param context
	 * @param contactChecksumResponse
	 * @param resultMap
	 */
	private void buildAddUpdateMetadata(Context context, SyncChecksumResponse contactChecksumResponse, Map<String, List<PrepareOperationContact>> resultMap) {
		// Additions arrive as local contact ids, while updates arrive as server ids and are mapped
		// back to local ids below.
		List<Integer> opAdd = contactChecksumResponse.getContactCAdd();

		List<Long> opUpdate = contactChecksumResponse.getContactCDiff();
		StringBuilder builder = new StringBuilder();
		// -1 is a leading placeholder id
		builder.append("-1");

		// For example, adds [5, 7] and an update for server id 100 stored locally as cid 9 give
		// "-1,5,7,9".
		for (Integer cid : opAdd) {
			builder.append(',').append(cid);
		}

		String currentUser = LSFUtil.getUserName(context);
		for (Long sid : opUpdate) {
			int cid = PrivateContactData.getContactCid(context, String.valueOf(sid), currentUser);
			builder.append(',').append(cid);
		}

		// "-1" alone has length 2, so this is true only when at least one real id was appended.
		if(builder.length()>2){
			buildContactDatas(context, opAdd, builder.toString(), resultMap);
		}
	}

	/**
	 * Loads each visible contact in the comma-separated id list and turns it into a display row. A
	 * row goes to "ptadd" when its cid is in opAdd, otherwise to "ptmodif". Both keys are
	 * overwritten in resultMap.
	 */
	private void buildContactDatas(final Context context, final List<Integer> opAdd, String ids, final Map<String, List<PrepareOperationContact>> resultMap) {
		final List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
		final List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
		final RawContactDao dao = BizFactory.newRawContactDao(context);		
		dao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			public boolean onVisit(RawContact contact, List<Data> datas, int stepCount, int totalCount) {
				PrepareOperationContact operationContact = new PrepareOperationContact();
				String email = null;
				for(Data data:datas){
					Field field = Field.newInstance(data);
					if(field ==null){
						continue;
					}
					// Scanning stops once both a phone and a name are found, so later data rows
					// are not examined. An EMAIL value seen before that point is kept, the last
					// one winning.
					if(TextUtils.isEmpty(operationContact.phoneNum) || TextUtils.isEmpty(operationContact.displayName)){
						if("NAME".equals(field.mimetype)) {
							try {
								JSONObject jsonName = new JSONObject(field.value.toString());
								String displayName = ContactUtil.parseContactDisplayName(jsonName);
								operationContact.displayName = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if("PHONE".equals(field.mimetype)){
							if(TextUtils.isEmpty(operationContact.phoneNum)){
								operationContact.phoneNum = field.value.toString();
							}
						}else if("EMAIL".equals(field.mimetype)){
							email = field.value.toString();
						}
					}else{
						break;
					}
				}
				// A contact with no phone shows its email instead; if there was no email either,
				// phoneNum stays null.
				if(TextUtils.isEmpty(operationContact.phoneNum)){
					operationContact.phoneNum = email;
				}
				if(TextUtils.isEmpty(operationContact.displayName)){
					String noName = context.getString(R.string.contact_po_no_name);
					operationContact.displayName = noName;
				}
				int cid = contact.cid;
				if (opAdd.contains(cid)) {
					addList.add(operationContact);
				} else {
					updateList.add(operationContact);
				}
				return true;
			}
		}, ids);
		resultMap.put("ptadd", addList);
		resultMap.put("ptmodif", updateList);
	}
}
