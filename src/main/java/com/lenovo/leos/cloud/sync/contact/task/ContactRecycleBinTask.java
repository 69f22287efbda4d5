/*
 * Restores contacts from a cloud recycle bin into the device contacts provider and reports
 * progress to the caller. queryRecyclableContacts fetches the deleted-contact list on a worker
 * thread and caches it as RecyclableContact records. recycleContacts takes a chosen subset and, in
 * order, inserts each one locally in batched provider operations, downloads and saves their
 * photos, records raw contact versions, and then tells the server which sids were reverted. Both
 * entry points set up the shared DAO and user name through initParams, and cancel() sets a flag
 * that the loops check between steps.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Email;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRecycleBinTask implements Task {

	/**
	 * Receives the outcome of a recycle-bin query on the worker thread; "result" is set in every
	 * case, and on success "totalCount" and "dataList" are set as well.
	 */
	public interface RecycleCallback {
		void onCallback(Map<String, Object> resultMap);
	}

	public static final String RECYCLEBIN_REVERT_DESCRPTION = "revertDescription";
	
	public static final String RECYCLEBIN_DATA_LIST = "dataList";
	public static final String RECYCLEBIN_TOTAL_COUNT = "totalCount";
	// maximal number for recycle page size
	public static final int RECYCLEBIN_PAGE_SIZE = Integer.MAX_VALUE;
	/**
	 * recycleContacts commits once the pending operation list grows past this count, checked after
	 * each contact's operations are added, so a batch may exceed 100 by one contact's worth.
	 */
	public static final int DB_COMMIT_SIZE = 100;

	// current recycled contacts map
	private Map<Long, RecyclableContact> latestRecycleMap = new HashMap<Long, RecyclableContact>();
	
	// indicate current progress
	private static final int RECYCLE_PREPARE_PROGRESS = 5;
	/**
	 * The three progress shares add up to 100: 5 for setup, 50 spread over the contacts, then 45
	 * spread over the photos.
	 */
	private static final int RECYCLE_CONTACT_PROGRESS = 50;
	private static final int RECYCLE_PHOTO_PROGRESS = 45;
	
	/**
	 * Count of photos visited in the current restore; reset before the portrait loop and used to
	 * place the photo phase between 55 and 100.
	 */
	private int contactIconRecyclePosition = 0;
	
	/**
	 * Shared photo downloader; each batch sets its request body and visitor before execute, and
	 * cancel() stops it.
	 */
	private PhotoStreamDownloaderV2 netTask;
    private Context context;
    private String currentUser;
	private RawContactDao contactDao;
    /**
     * Pairs of [index of a contact's first insert operation within the pending batch, cloud sid],
     * filled by restoreAddContact and emptied by commit, so the indices refer to the batch
     * currently held in ops.
     */
    private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();
	/**
	 * Only the constructor sets this to false, so after cancel() the instance stays cancelled.
	 */
	boolean isCancelled = false;
	
	/**
	 * One recycle-bin entry parsed from the server JSON: sid, state, starred and photo flags, the
	 * raw field array "fs" and group entries "cg", plus displayName and phone picked out for
	 * listing. isSelected is not set by this class.
	 */
	public static class RecyclableContact{
		public Long sid;
		public String displayName;
		public String phone;
		public int state;
		public boolean photoed;
		public boolean isSelected;
		public boolean starred;
		public JSONArray fields;
		public JSONArray cg;
	}
	
	public ContactRecycleBinTask(Context context){
		this.context = context;
		isCancelled = false;
		netTask = new PhotoStreamDownloaderV2(context);
		contactIconRecyclePosition = 0;
		
	}
	
	/**
	 * query contact list from server
	 * 
	 * @param offset
	 * @param keyword
	 * @param callback
	 */
	public void queryRecyclableContacts(final int offset, final String keyword, final RecycleCallback callback){
		// Runs the query off the calling thread; onCallback is invoked on this worker thread
		// whether the query succeeds or fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, Object> resultMap = new HashMap<String, Object>();
				try {
					initParams();
					backgroundQueryRecyclableContacts(offset, keyword, resultMap);
				} catch (STAuthorizationException e) {
					LogUtil.e(e);
					resultMap.put("result", RESULT_EXCEPTION_AUTHORIZATION);
				} catch (UserCancelException e) {
					LogUtil.e(e);
					resultMap.put("result", RESULT_CANCEL);
				} catch (UnknownHostException e) {
					LogUtil.e(e);
					resultMap.put("result", RESULT_EXCEPTION_UNKNOWN_HOST);
				} catch (IOException e) {
					LogUtil.e(e);
					resultMap.put("result", RESULT_NETWORK_ERROR);
				} catch (Exception e) {
					LogUtil.e(e);
					resultMap.put("result", RESULT_EXCEPTION);
				}
				callback.onCallback(resultMap);
			}
		}).start();
	}
	
	/**
	 * query current user's recyclable contact list
	 * 
	 * @param offset
	 * @param keyword
	 * @param resultBundle
	 * @throws JSONException
	 * @throws STAuthorizationException
	 * @throws IOException
	 * @throws ServiceException
	 * @throws ResourceNotFoundException
	 * @throws BadHttpCodeException
	 * @throws UserCancelException
	 */
	private void backgroundQueryRecyclableContacts(int offset, String keyword, Map<String, Object> resultBundle) 
			throws JSONException, STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		JSONObject request = new JSONObject();
		request.put("limit", RECYCLEBIN_PAGE_SIZE);
		request.put("offset", offset);
		// Blank or whitespace-only keywords are left out, so the server applies no keyword filter.
		if(!TextUtils.isEmpty(keyword) && !keyword.trim().equals("")) {
			request.put("keyword", keyword);
		}
		
		// add ct data field
		request.put("ct", queryDeletedContact());
		
	    HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/queryrecycle.action?gzip=true");
	    String respContent = BaseNetWorker.doPost(context, maker, request.toString(), true);
	    JSONObject respJson = new JSONObject(respContent);

	    // The server's code is passed through as "result"; only a 0 fills totalCount and dataList.
	    resultBundle.put("result", respJson.optInt("result"));
	    
	    if(respJson.optInt("result") == 0) {
	    	resultBundle.put("totalCount", respJson.optInt("count"));
	    	// Replaces the cache wholesale; dataList is a new list in HashMap order rather than
	    	// server order, and a repeated sid keeps only its last entry.
	    	latestRecycleMap = convertRespJson2Map(respJson);
	    	resultBundle.put("dataList", new ArrayList<RecyclableContact>(latestRecycleMap.values()));
	    }else{
	    	LogUtil.i(respContent);
	    }
	}

	/**
	 * Returns an empty array, which is sent as the request's "ct" field.
	 */
	private JSONArray queryDeletedContact(){
		return new JSONArray();
	}
	
	/**
	 * Keys entries by sid; a missing or empty "ct" array yields an empty map.
	 */
	private Map<Long, RecyclableContact> convertRespJson2Map(JSONObject respJson){
		Map<Long, RecyclableContact> recycleMap = new HashMap<Long, RecyclableContact>();
		JSONArray cts = respJson.optJSONArray("ct");
		if(cts!=null && cts.length() >0){
			for(int i =0;i<cts.length();i++){
				JSONObject ct = cts.optJSONObject(i);
				RecyclableContact rc = new RecyclableContact();
				rc.state = ct.optInt("state");
				rc.starred = ct.optBoolean("st");
				rc.photoed = ct.optBoolean("p");
				rc.sid = ct.optLong("sid");
				rc.fields = ct.optJSONArray("fs");
				rc.cg = ct.optJSONArray("cg");
				parseMainInfo(rc, rc.fields);
				recycleMap.put(rc.sid, rc);
			}
		}
		return recycleMap;
	}
	
	/**
	 * Example: fields [Email a, StructuredName, Phone p1, Email b, Phone p2] give phone p1 and the
	 * name parsed from the StructuredName; if that name parses empty, displayName becomes b, the
	 * last email rather than the first.
	 */
	private void parseMainInfo(RecyclableContact rc, JSONArray fields){
		if(fields!=null && fields.length()>0){
			boolean bFindName = false;
			boolean bFindPhone = false;
			String email = "";
			for(int i = 0;i<fields.length();i++){
				JSONObject jsonfield = fields.optJSONObject(i);
				Field f = Field.newInstance(jsonfield);
				if(!bFindName && (f instanceof StructuredName)){
					bFindName = true;
					rc.displayName = ContactUtil.parseContactDisplayName((JSONObject)f.value);
				}
				if(!bFindPhone && (f instanceof Phone)){
					bFindPhone = true;
					rc.phone = (String)f.value;
				}
				if(f instanceof Email){
					email = (String)f.value;
				}
			}
			if(TextUtils.isEmpty(rc.displayName))
				rc.displayName = email;
		}
	}
	
	/**
	 * Reports 5%, marks CONTACT_MODIFY_TASK_RUNNING, then does the work. The finally block runs
	 * after success, failure or cancel alike: it forces progress to 100, reloads statistics,
	 * clears the flag and calls onFinish with the bundle.
	 */
	public void recycleContacts(final List<RecyclableContact> selectedContacts, final ProgressListener progressListener){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle resultBundle = new Bundle();
				try{
					progressListener.onProgress(0, new int[]{RECYCLE_PREPARE_PROGRESS}, null);
					initParams();
					SettingTools.saveBoolean(context, "CONTACT_MODIFY_TASK_RUNNING", true);
					backgroundRecycleContacts(selectedContacts, resultBundle, progressListener);
				}catch (STAuthorizationException ste) {
					ste.printStackTrace();
					resultBundle.putInt("result", RESULT_EXCEPTION_AUTHORIZATION);	
				} catch (UserCancelException e) {
					resultBundle.putInt("result", RESULT_CANCEL);
					
				} catch (IOException e) {
					resultBundle.putInt("result", RESULT_NETWORK_ERROR);
				} catch (BusinessException e) {
					resultBundle.putInt("result", RESULT_NETWORK_ERROR);
				} catch (Exception e) { 
					LogUtil.e(e);
					resultBundle.putInt("result", RESULT_EXCEPTION);
				}finally{
					progressListener.onProgress(0, new int[]{100}, null);
					reloadStatisticData(context);
					SettingTools.saveBoolean(context, "CONTACT_MODIFY_TASK_RUNNING", false);
					progressListener.onFinish(resultBundle);
				}
			}
		}).start();
	}

	/**
	 * batch recycle selected contact array from server
	 * 
	 * @param selectedContacts
	 * @param resultBundle
	 * @param progressListener
	 * @throws JSONException
	 * @throws UserCancelException 
	 * @throws IOException 
	 * @throws BusinessException 
	 * @throws BadHttpCodeException 
	 * @throws ResourceNotFoundException 
	 * @throws ServiceException 
	 */
	private void backgroundRecycleContacts(List<RecyclableContact> selectedContacts, Bundle resultBundle, ProgressListener progressListener) 
			throws JSONException, UserCancelException, IOException, BusinessException, ServiceException, ResourceNotFoundException, BadHttpCodeException {
		// A cancel that came before the thread started stops the run before any database work.
		if(isCancelled()) throw new UserCancelException();
		
		ArrayList<String> revertNameList = new ArrayList<String>();
		
		JSONObject recycleRequest = new JSONObject();
		
		JSONArray contactJsonArray = new JSONArray();
		recycleRequest.put("ct", contactJsonArray);
		
		List<RecyclableContact> photoContacts = new ArrayList<RecyclableContact>();
		// Local inserts come first because saveSinglePhoto finds each contact through its sid, and
		// the snapshot step uses the raw contact ids that commit collects. The server is told
		// last, using the sids gathered in contactJsonArray. An exception before the post skips
		// the server call, but contacts already committed stay in the local database.
		StringBuilder addIds = recycleContacts(selectedContacts, progressListener, revertNameList, contactJsonArray, photoContacts);
		// avatar revert from recyclebin 
		recycleContactPortrait(photoContacts, progressListener);
		// snapshot store contact version
		recycleSnapshotVersion(addIds);
		
        //get URI maker
	    HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/revertrecycle.action?gzip=true");
	    String respContent = BaseNetWorker.doPost(context, maker, recycleRequest.toString(), true);
	    JSONObject respJson = new JSONObject(respContent);
    	
	    // countOfAdd is the number of sids sent, not the number of rows inserted.
	    resultBundle.putInt("result", respJson.optInt("result")); 
	    resultBundle.putInt("countOfAdd", contactJsonArray.length());
	    resultBundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, revertNameList);

	}
	
	private StringBuilder recycleContacts(List<RecyclableContact> selectedContacts, ProgressListener progressListener, List<String> revertNameList, JSONArray contactJsonArray, List<RecyclableContact> photoContacts)  
			throws UserCancelException {
		// total is nonzero whenever the loop body runs, because the list is then nonempty.
		int total = selectedContacts.size();
		int cur = 0;
		StringBuilder addIds = new StringBuilder();
	    List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    
		for(RecyclableContact rc : selectedContacts) {
			Contact c = convert2Contact(rc);
			
			restoreAddContact(contactDao, ops, c, rc.sid.toString());
			contactJsonArray.put(rc.sid);
			
			cur++;
			// Example: with 200 selected, the 100th contact gives 100*50/200+5 = 30, and the last
			// one reaches 55.
			int tmpProgress = cur * RECYCLE_CONTACT_PROGRESS / total + RECYCLE_PREPARE_PROGRESS;
			progressListener.onProgress(0, new int[]{tmpProgress}, null);
			if(isCancelled()) throw new UserCancelException();
			
			// temporary keep first 3 most contacts display name
			if(revertNameList.size() < 3 && !TextUtils.isEmpty(rc.displayName)){
				// Only the first three non-empty names are kept for the result description.
				revertNameList.add(rc.displayName);
			}
			
			// commit batch operations to DB
			if(ops.size() > DB_COMMIT_SIZE){
				// Executes the batch, maps each new raw contact id back to its sid, and empties
				// both ops and the index list, so the next contact's index counts from 0 again.
				commit(contactDao, currentUser, ops, addIds);
			}
			
			// Contacts flagged as having a photo are queued for the photo phase.
			if(rc.photoed){
				photoContacts.add(rc);
			}
			
			if(isCancelled()) throw new UserCancelException();
		}
		
		// commit rest batch operations to DB
		commit(contactDao, currentUser, ops, addIds);
		// Holds ",id1,id2,..." with a leading comma, which doSnapshotRawContact strips.
		return addIds;
	}
	
	private Contact convert2Contact(RecyclableContact rc){
		Contact c = new Contact();
		// sourceid carries the cloud sid, so restoreAddContact can find an earlier local copy.
		c.sourceid = rc.sid.toString();
		c.starred = rc.starred?1:0;
		// Group fields are added only when the contact has at least one field.
		if(rc.fields!=null && rc.fields.length()>0){
			for(int i = 0;i<rc.fields.length();i++){
				c.fields.add(Field.newInstance(rc.fields.optJSONObject(i)));
			}
			buildContactGroupFields(c, rc.cg);
		}
		return c;
	}
	
	private void buildContactGroupFields(Contact c, JSONArray jsonGroups) {
		if(jsonGroups!=null){
			int length = jsonGroups.length();
			for(int i=0;i<length;i++){
				Field f = Field.newInstance("GROUP");
				// Each group entry is mapped to this user's local group id; entries with no local
				// group (id 0 or less) are dropped.
				int groupCid = PrivateContactData.getGroupCid(context, jsonGroups.optString(i), currentUser);
				if(groupCid>0){
					f.value = groupCid;
					c.fields.add(f);
				}
			}
		}
	}
	
	/**
	 * If the device already has a contact with this sid, a delete is queued ahead of the inserts
	 * and its private sid mapping is removed, so the restore replaces that contact instead of
	 * duplicating it.
	 */
	private void restoreAddContact(RawContactDao contactDao, List<ContentProviderOperation> ops, Contact c, String sid) {
		int cid = contactDao.queryContactCId(c.sourceid);
		if(cid>0){
			ops.add(contactDao.newDeleteOpertion(cid));
			PrivateContactData.delContactSid(context, cid, currentUser);
		}
		// store the inserted sid
		Long[] idx2sid = new Long[2];
		// The index is taken before the inserts are built, so it points at the first create
		// operation, whose result URI carries the new raw contact id. Example: with 3 pending
		// operations plus a queued delete, the index is 4.
		idx2sid[0] = Long.valueOf(ops.size());
		// The sid is kept as the long the cloud gives it.
		idx2sid[1] = Long.parseLong(sid);
		operationIndex2SidList.add(idx2sid);
		contactDao.buildCreateContactOpertions((ArrayList<ContentProviderOperation>) ops, c);
	}

	private void commit(RawContactDao contactDao, String currentUser, List<ContentProviderOperation> ops, StringBuilder addIds) {
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		// A failed batch with pending sids discards the mapping and throws, which aborts the whole
		// restore.
		if(results == null && !operationIndex2SidList.isEmpty()){
			operationIndex2SidList.clear();
			throw new IllegalStateException("contact batch insert failed");
		}
		try {
			if(results!=null){

				// mark server response id
				for(Long[] idx2sid : operationIndex2SidList){
					// A cancel here is caught by the outer catch below; the loop stops and the
					// list is cleared, but the exception does not reach the caller.
					if(isCancelled()) throw new UserCancelException();
					Long opPosition = idx2sid[0];
					Long gsid = idx2sid[1];
					if(opPosition!=null && gsid!=null){
			        	// Example: a result URI whose path is raw_contacts/57 yields id 57 from
			        	// path segment 1.
			        	Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
			        	RawContact rawcontact = new RawContact(gcid.intValue(), String.valueOf(gsid));
						// Stores the cloud sid on the newly inserted raw contact.
						contactDao.updateContactGSid(rawcontact);

						// snapshot checksum
						ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(context, null);
						try {
							// Computes the checksum for this contact alone and stores it in the
							// user's cached checksum map when that map exists.
							Map<Integer, CheckSumVO> checksumMap = checksum.buidChecksum(String.valueOf(gcid)).allContactChecksumObjectMap;
							CheckSumVO checksumVo = checksumMap.get(gcid);
							if(checksumVo!=null){
								if(PrivateContactData.getContactChecksumMap(context, currentUser)!=null)
									PrivateContactData.getContactChecksumMap(context, currentUser).put(gcid, checksumVo);
							}
							
							// collect ids of the added contacts
							if(addIds!=null)
								addIds.append(",").append(gcid);

						} catch (Exception e) { 
							// A failure here affects only this contact's checksum and id entry;
							// the other pairs are still processed.
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			// clear operation index & sid list
			operationIndex2SidList.clear();
		}
	}
	
	/**
	 * Returns null for a null or empty list or for a failed batch; a non-empty list is cleared in
	 * both the success and failure paths.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
		ContentProviderResult[] results = null;
		if(ops != null && ops.size() >0){
			try{
				results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,(ArrayList<ContentProviderOperation>) ops);
				ops.clear();
			}catch(Exception e){
				e.printStackTrace();
				// clear current operations first
				ops.clear();
				// adjust batch commit size 
				int COMMIT_SIZE = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 150);
				// Example: the default of 150 becomes 76, then 39 on the next failure. This
				// adjusts the stored setting, not DB_COMMIT_SIZE.
				COMMIT_SIZE = COMMIT_SIZE/2+1;
				SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", COMMIT_SIZE);
			}
		}
		return results;
	}

	/**
	 * recycle portrait during recycleContact's process
	 * 
	 * @param photoContacts contacts that have a portrait
	 * @param progressListener progress indicator
	 * @throws UserCancelException
	 * @throws IOException
	 * @throws BusinessException
	 */
	private void recycleContactPortrait(List<RecyclableContact> photoContacts, ProgressListener progressListener) 
			throws UserCancelException, IOException, BusinessException {
		// request set of contact portrait
		if(photoContacts!=null && photoContacts.size()!=0){
			// The photo request is identified by the device id and pid.
			String deviceId = PsDeviceInfo.getDeviceId(context);
	    	String pid = Utility.getPID(context); 
	    	ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId, pid);
	    	
			int total = photoContacts.size();
			contactIconRecyclePosition = 0;
			for(RecyclableContact rc : photoContacts){
				request.addPortrait(String.valueOf(rc.sid));
				
				// Sends a batch as soon as more than 10 sids are queued, so batches hold 11 sids.
				if(request.getPortraitSize() > 10) { // batch operation
					batchDownloadPortrait(request, progressListener, total);
				}
				
				if(isCancelled()) throw new UserCancelException();
			}
			
			// Sends whatever remains after the loop, from 1 to 10 sids.
			if(request.getPortraitSize() > 0) { // batch final operation
				batchDownloadPortrait(request, progressListener, total);
			}
		}
	}
	
	/**
	 * temporary method to limit photo download request's execution
	 * 
	 * @param request
	 * @param progressListener
	 * @param total
	 * @throws IOException
	 * @throws BusinessException
	 */
	private void batchDownloadPortrait(ContactPhotoRestoreRequest request, ProgressListener progressListener, int total) throws IOException, BusinessException {
		// Clearing afterwards lets the next batch start from an empty request.
		streamPortraitRestore(request, progressListener, total);
		request.clearPortraits();
	}
	
    private void streamPortraitRestore(ContactPhotoRestoreRequest request, final ProgressListener progressListener, final int total) 
    		throws IOException, BusinessException {
		// Shared with the visitor, which may commit early once more than 50 operations pile up;
		// the remainder is committed after execute returns.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		netTask.setRequestBody(request);
		netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid, byte[] photoBytes) {
				try {
					// The counter advances for every visited photo, including ones whose contact
					// is not found.
					contactIconRecyclePosition++;
					saveSinglePhoto(ops, sid, photoBytes);
					// Example: with 20 photos, the 10th gives 10*45/20 = 22, plus 55, which is 77.
					int tmpProgress = (contactIconRecyclePosition * RECYCLE_PHOTO_PROGRESS) / total	+ RECYCLE_CONTACT_PROGRESS + RECYCLE_PREPARE_PROGRESS;
					progressListener.onProgress(0, new int[] {tmpProgress}, null);
				} catch (BusinessException e) {
					e.printStackTrace();
				}
			}
		});
		
		netTask.execute();
		if(ops.size() > 0){
			ContactDButil.commitOperations(context, ops);
			ops.clear();
		}
    }
    
    private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes) throws BusinessException{
    	Integer cid = null;
    	Integer fieldId = null;
    	// Looks up the local id in the private sid mapping first and falls back to a DAO query by
    	// sid; if both give 0, the photo is skipped.
    	cid = PrivateContactData.getContactCid(context, sid, currentUser);
    	if(cid.intValue()==0){
    		int qcid = contactDao.queryContactCId(sid);
    		if(qcid!=0)
    		cid = qcid;
    	}
		if (cid != null && cid != 0) {
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}
		
		// Flushes the batch once it exceeds 50 operations, which keeps the held photo bytes
		// bounded.
		if(ops.size() > 50){
			ContactDButil.commitOperations(context, ops);
			ops.clear();
		}
    }
    
    
    private void buildSinglePhotoOperation(List<ContentProviderOperation> ops,
			byte[] photoBytes, Integer fieldId, Integer cid) {
		Data photo = new Data();
		photo.mimetype = "vnd.android.cursor.item/photo";
		photo.rawContactId = cid;
		photo.data15 = photoBytes;
		
		// saveSinglePhoto always passes a null fieldId, so the insert-only branch runs; the other
		// branch deletes an existing photo row first.
		if(fieldId == null){
			contactDao.newCreateDataOperation(ops, photo, cid);
		} else {
			// delete before insert
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation(ops, photo, cid);
		}
	}
		    
	private void recycleSnapshotVersion(StringBuilder addIds) {
		doSnapshotRawContact(addIds);
	}
	
	// store versions of the added raw contacts
	private void doSnapshotRawContact(StringBuilder addIds) {

		// Example: ",57,58" becomes "57,58" and is used in the selection _id in (57,58); a buffer
		// of length 0 or 1 skips the traversal. commitPrivateData runs either way.
		if(addIds.length() > 1) {
			addIds.deleteCharAt(0);
			contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
				@Override
				public boolean onVisit(RawContact contact, int cur, int total) {
			    	// Versions are stored only for raw contacts that carry a sourceid.
			    	if(!TextUtils.isEmpty(contact.sourceid)){
			    		PrivateContactData.setRawContactVersion(context, contact.cid, contact.version, currentUser);
			    	}
					return true;
				}
			}, "_id in (" + addIds.toString() + ")", null);
		}
		contactDao.commitPrivateData();
	}
    
    private RawContactDao initParams() {
	    // Creates the user name and DAO on first use, and again if either one is null.
	    if(contactDao ==null || currentUser == null) {
	    	currentUser = Utility.getUserName(context);
	    	contactDao = BizFactory.newRawContactDao(context);
	    }
	    
	    return contactDao;
    }
    
    private void reloadStatisticData(Context context){
    	// A positive server version is saved in both the settings and ContactDButil.
    	Long version = ContactUtil.doQueryContactVersion(context);
    	if(version>0){
    		SettingTools.saveLong(context, "CONTACT_BUBBLE_LAST_SERVER_VERSION", version);
    		ContactDButil.writeLastServerVersion(context, version);
    	}
		// update server data's state
		updateFastCheckSign(context);
		// load contact data's information
		StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
		// load bubble data's information
		stateInfo.doLoadContactBubbleNumber();
		// Refreshes the cached contact statistics after the bubble count is loaded.
		stateInfo.reloadContactData();
    }
	/**
	 * Sets the fast-check flag to true only when the cloud and local counts are equal; a missing
	 * server count reads as -1. Any exception leaves the flag unchanged.
	 */
	private void updateFastCheckSign(Context context) {
		try {
			int cloudContactCount = queryServerContactCount(); // cloud
			int localContactCount = contactDao.queryLocalContactNumber(); // local

			// 如果云端联系人数不等于本地联系人数，则标记禁止快速保护箱比较法
			if (cloudContactCount != localContactCount) {
				SettingTools.saveBoolean(context, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",false);
			} else {
				SettingTools.saveBoolean(context, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BusinessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns -1 when the response has no "count"; a body that is not JSON becomes a
	 * BusinessException.
	 */
	protected int queryServerContactCount() throws IOException, BusinessException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException {
		HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/count.action");
		String respContent = BaseNetWorker.doGet(context, maker);
		JSONObject object;
		try{
			object = new JSONObject(respContent);
		}catch(JSONException e){
			throw new BusinessException(e);
		}
		return object.optInt("count", -1);
	}

	/**
	 * getResult and start both return 0; the work is started through queryRecyclableContacts and
	 * recycleContacts instead.
	 */
	@Override
	public int getResult() {
		return 0;
	}

	@Override
	public int start() {
		return 0;
	}

	/**
	 * Besides setting the flag, this stops any photo download in progress.
	 */
	@Override
	public void cancel() {
		isCancelled = true;
		if(netTask!=null)
		netTask.cancel();
	}

	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

}
