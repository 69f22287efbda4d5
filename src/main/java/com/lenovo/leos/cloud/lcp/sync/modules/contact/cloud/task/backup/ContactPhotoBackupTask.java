/*
 * Backs up contact photos to the server by streaming them in batches through the uploader that
 * getNetTask supplies. In checksum mode, startTask first posts each local photo's source id and
 * byte length, and then uploads only the photos the server lists as differing or deleted on its
 * side. Otherwise it walks every photo data row and queues each one whose raw contact has a source
 * id. The checksum pass fills sid2cidMap and sid2fieldIdMap, and the checksum upload path reads
 * sid2cidMap back, so the compare must run before streamBackupPortrait. Each phase reports
 * progress up to 0.3.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactPhotoBackupTask extends PhotoTask {

	/**
	 * Page size: the uploader is executed after every tenth queued photo, so 25 photos are sent at
	 * 10, at 20, and by a final call for the remaining 5.
	 */
	private static final int PHOTO_PAGE_NUMBER = 10;
	/**
	 * Public count of photos handled. The full-scan path adds one per row with photo bytes, even
	 * when no stream could be opened. The checksum path overwrites it with the length of the
	 * server's list.
	 */
	public int syncedNumber = 0;

	public ContactPhotoBackupTask(Context context) {
		super(context);
	}

	/**
	 * In checksum mode the compare must pass before any upload. Server result 2 sets result 3, any
	 * other nonzero or a reply that is not valid JSON sets -2, and nothing is uploaded.
	 */
	@Override
	protected void startTask() throws IOException, BusinessException {
		// Stays null when checksum mode is off; doPortraitBackup reads it only in checksum mode.
		ContactChecksumResponse checksumResonse = null;
		if (isChecksum()) {// 计算摘要后再开始同步
			checksumResonse = doPhotoCompare();
			if (checksumResonse == null) {
				result = RESULT_ERROR_BIZ;
				return;
			}
			if (checksumResonse.getResult() != 0) {
				if (checksumResonse.getResult() == 2) {// 中断执行逻辑
					result = RESULT_ERROR_NETWORK;
					return;
				} else {
					result = RESULT_ERROR_BIZ;
					return;
				}
			}
		}
		doPortraitBackup(checksumResonse);
	}

	private void doPortraitBackup(ContactChecksumResponse checksumResonse)
			throws BusinessException {
		
		if (isChecksum()) {
			// A zero diff count skips the upload entirely and leaves syncedNumber unchanged.
			int diffCount = checksumResonse.getPortraitNumber();
			if (diffCount != 0) {
				doAddPortraitOperations(checksumResonse);
			}
		} else {
			doAddPortraitOperations();
		}
	}
	
	/**
	 * Full-scan path over every photo row with data15 set. onVisit cannot throw checked
	 * exceptions, so an upload failure is parked in failure and stops the traversal. After the
	 * traversal it is rethrown: a BusinessException as is, anything else wrapped in a
	 * RuntimeException.
	 */
	private void doAddPortraitOperations() throws BusinessException{
		
		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = {
				CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
		// A one-element array lets the anonymous visitor record the exception, since it cannot
		// assign a local variable.
		final Exception[] failure = new Exception[1];
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
				// Belongs to this visitor instance, so paging restarts at zero for each traversal;
				// syncedNumber may already hold an earlier value.
				int photoCount = 0;
				public boolean onVisit(Data data, int cur,int total) {
					
					boolean ret = false;
					RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
					String sid = rawcontact.sourceid;
					if(sid != null){
						byte[] byteImage = data.data15;
						if(byteImage != null && byteImage.length > 0){
							// The stream is opened by the raw contact's contactId, not by this
							// data row.
							addPhotoMimeItem2Task(sid,rawcontact.contactId);
							photoCount++;
							syncedNumber++;
							if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER ==0){
								try {
									netTask.execute();
								} catch (Exception e) {
									e.printStackTrace();
									failure[0] = e;
									// Returning false ends traverseContactData.
									return ret;
								}
							}
						}
					}
					// cur is zero-based, so row 4 of 10 reports 0.3 * 5 / 10 = 0.15.
					notifyProgress(0.3f * (cur + 1) / total);
					// Cancelling only stops the traversal; nothing is thrown, so the final execute
					// below still sends the items already queued.
					ret = !isCancelled();
					return ret;
					}
				}, where, whereArg, null);
		if (failure[0] instanceof BusinessException) {
			throw (BusinessException) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
		// Sends what is left after the last full page of ten; with an empty queue,
		// PhotoStreamUploader.executeHttpMaker posts nothing.
		netTask.execute();
	}

	/**
	 * Checksum path: queues one photo per source id from the server's list. syncedNumber ends
	 * equal to the list length even when a contact is not found or has no stream.
	 */
	private void doAddPortraitOperations(ContactChecksumResponse checksumResonse)
			throws BusinessException {
		int photoCount = 0;
		List<String> contactSidList = getAddPhotoContactSidList(checksumResonse);
		int len = contactSidList.size();
		for (int i = 1; i <= len; i++) {
			streamBackupPortrait(contactSidList,i,len);
			photoCount++;
			if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER ==0){
				netTask.execute();
			}
		}
		netTask.execute();
		syncedNumber = photoCount;
	}
	
	
	/**
	 * A UserCancelException escapes the loop in the caller and skips its final execute, so photos
	 * queued since the last full page are not sent.
	 */
	private void streamBackupPortrait(List<String> contactSidList,int i,int len) throws UserCancelException {

			if (isCancelled()) throw new UserCancelException();

			String contactSid = contactSidList.get(i - 1);
			// Relies on sid2cidMap having been filled by buildPortraitCheckSum during the compare.
			Integer dataCid = sid2cidMap.get(contactSid);
			RawContact rc = contactDao.queryRawContact(dataCid);
			if(rc != null){
				addPhotoMimeItem2Task(contactSid,rc.contactId);
			}
			// With i starting at 1, the last item reports 0.3 * len / len, e.g. 0.3 for len
			// 10.
			notifyProgress(0.3f * i / len);
	}
	
	/**
	 * Callers pass a contact id here despite the parameter name. When the proxy returns null,
	 * nothing is queued.
	 */
	private void addPhotoMimeItem2Task(String contactSid,Integer dataCid){
		InputStream is =  ContactPhotoProxy.openContactPhotoInputStream(mContext,dataCid.longValue());
		if(is != null){
			((PhotoStreamUploader)netTask).addMimeItem(contactSid,is);
		}
	}


	/**
	 * Merges two server lists into one upload list: portraits that differ, counted in
	 * opUpdateCount, and portraits deleted on the server, counted in opAddCount. Both need a fresh
	 * upload. A cancel ends each traversal early and then throws.
	 */
	private List<String> getAddPhotoContactSidList(ContactChecksumResponse checksumResonse)throws UserCancelException {
		final List<String> contactSidList = new ArrayList<String>();

		checksumResonse.traversePortraitDiff(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				opUpdateCount ++;
				contactSidList.add(data.getString("sid"));
				return !isCancelled();
			}
		});

		checksumResonse.traversePortraitSDelete(new ContactProtocol.Visitor() {
			public boolean onVisit(Bundle data) {
				opAddCount ++;
				contactSidList.add(data.getString("sid"));
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new UserCancelException();
		}
		return contactSidList;
	}

	/**
	 * A reply that fails JSON parsing is logged and returns null, which startTask turns into an
	 * error; an IOException from postForText propagates out.
	 */
	private ContactChecksumResponse doPhotoCompare() throws IOException {
		ContactChecksumResponse photoCompareRequest = null;
		ContactChecksumRequest requestBody = buildPortraitCheckSumRequest();
		String requestUrl = "v4/checksum.action?gzip=true";

		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller =  new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl, lenovoId, "contact.cloud.example");
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			photoCompareRequest = new ContactChecksumResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photoCompareRequest;
	}

	/**
	 * Reads the same rows as the full-scan upload. The visitor always returns true, so a cancel is
	 * not noticed during this pass.
	 */
	private ContactChecksumRequest buildPortraitCheckSumRequest() {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactChecksumRequest checksumRequest = ContactChecksumRequest.newPortraitChecksumRequest(deviceId);

		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = {
				CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			public boolean onVisit(Data data, int cur,int total) {
				buildPortraitCheckSum(checksumRequest, data);
				notifyProgress(0.3f * (cur + 1) / total);
				return true;
			}
		}, where, whereArg, null);

		return checksumRequest;
	}

	/**
	 * Adds an entry only when the raw contact has a source id, data15 is non-empty and the proxy
	 * reports a positive length. The entry sends the length, not the bytes. It also records the
	 * source id's data-row cid and raw-contact cid for the later upload lookup.
	 */
	private void buildPortraitCheckSum(
			ContactChecksumRequest checksumRequest, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
		String sid = rawcontact.sourceid;
		if(sid != null){
			byte[] byteImage = data.data15;
			if(byteImage != null && byteImage.length >0 ){
				int photoSize =  ContactPhotoProxy.getContactPhotoLength(mContext,rawcontact.contactId);
				if(photoSize > 0){
					checksumRequest.addPortrait(sid,photoSize);
					sid2fieldIdMap.put(sid,data.cid);
					sid2cidMap.put(sid,rawcontact.cid);
				}
			}
		}

	}
	
	@Override
	protected PhotoStreamExecutor getNetTask() {
		// Single uploader on the v4 stream endpoint; PhotoStreamUploaderPool uses v5.
		return new PhotoStreamUploader(mContext, "v4/stream/photobackup.action");

	}
	
	/**
	 * Left empty, so this task records nothing.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName,
			int result, long time, String care, int count) {
	}
}
