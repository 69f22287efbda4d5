/*
 * Queues contact photo streams and sends them all in one multipart POST to the URL given at
 * construction when the executor runs. The addMimeItem methods and executeHttpMaker lock the same
 * list, so adding and draining from different threads do not interleave. The response is only
 * recycled, never read.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.ByteInputStreamBody;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class PhotoStreamUploader extends PhotoStreamExecutor {
	
	/**
	 * Relative path that getBizUrl returns for the request.
	 */
	private String contactPhotoBackupUrl = null;
	private List<MimeItem> uploadItems = new ArrayList<MimeItem>();

	public PhotoStreamUploader(Context context, String uploadUrl) {
		super(context);
		contactPhotoBackupUrl = uploadUrl;
	}

	@Override
	protected String getBizUrl() {
		return contactPhotoBackupUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
		HttpResponse response = null;
		// An empty queue produces no request and a null response.
		if (uploadItems.size() == 0) return response;

		// 定义multipart请求电文
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The parts are built and the queue cleared under one lock, so items added during the post
		// go into the next batch. The streams are read later, when the entity is posted outside
		// the lock.
		synchronized (uploadItems) {
			InputStreamBody inputPart = null;
			for (MimeItem item: uploadItems) {
				// The same part name serves as both the stream body's name and the form field
				// name.
				inputPart = new ByteInputStreamBody(item.inputStream,buildPartName(item));
				entity.addPart(buildPartName(item), inputPart);
			}
			uploadItems.clear();
		}
		response =  httpMachine.post(roller, entity);
		return response;
	}
	
	/**
	 * Without an adler value the name is the bare sid; with one, sid 12 and adler abc give
	 * "SID:12;ADLER:abc". TextUtils.isEmpty treats null and "" alike.
	 */
	private String buildPartName(MimeItem item){
		String contactSid = null;
		if(TextUtils.isEmpty(item.adler)){
			contactSid = item.contactSid;
		}else{
			StringBuilder sb = new StringBuilder();
			sb.append("SID").append(":").append(item.contactSid)
				.append(";").append("ADLER").append(":").append(item.adler);
			contactSid = sb.toString();
		}
		return contactSid;
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException {
		try {
			// An IOException while recycling the response is swallowed.
			HttpRequestMachine.recycleHttpResponse(response);
		} catch (IOException e) {
		}
	}
	
	public void addMimeItem(MimeItem item) {
		synchronized (uploadItems) {
			uploadItems.add(item);
		}
	} 


	public void addMimeItem(String contactSid,InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid, inputStream);
		synchronized (uploadItems) {
			uploadItems.add(item);
		}
	} 
	
	public void addMimeItem(String contactSid, String adler, InputStream inputStream){
		MimeItem item = new MimeItem(contactSid, adler, inputStream);
		synchronized (uploadItems) {
			uploadItems.add(item);
		}
	}

	/**
	 * Read without the lock, so a concurrent add may not be counted yet.
	 */
	public int getMimeItemCount() {
		return uploadItems.size();
	}

	public List<MimeItem> getUploadItems() {
		return uploadItems;
	}

	/**
	 * Replacing the list also replaces the object the other methods lock on.
	 */
	public void setUploadItems(List<MimeItem> uploadItems) {
		this.uploadItems = uploadItems;
	}

	public static class MimeItem {
		public String contactSid = null;
		public String adler = null;
		public InputStream inputStream = null;

		public MimeItem(String contactSid, InputStream inputStream) {
			this.contactSid = contactSid;
			this.inputStream = inputStream;
		}
		
		public MimeItem(String contactSid, String adler, InputStream inputStream){
			this.contactSid = contactSid;
			this.inputStream = inputStream;
			this.adler = adler;
		}
	}
}
