/*
 * Restores contact photos from one batch reply of "v5/batch/photorevert.action" that holds two
 * lists. Entries in "nfs_pt" carry a path and are fetched one by one over HTTP. Entries in
 * "object_key" carry storage keys and are fetched together through the "portrait" file API. Both
 * routes hand bytes to visitPhoto by sid, with the path list handled first. currentTaskId is set
 * and cleared by the batch listener, so cancel() can stop a running batch download.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.impl.simple.LCPFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDownloaderV2 extends PhotoStreamExecutor {
	
    private LCPFileAPIImpl<Entity<SimpleMetaInfo>> fileApi;
    /**
     * Volatile because listener callbacks write it while cancel() reads it. A value of 0 means no
     * batch download is active.
     */
    public volatile long currentTaskId; 
	public PhotoStreamDownloaderV2(Context context) {
		super(context);
		fileApi = LCPFileAPIImpl.getInstance(context, "portrait");
	}

	@Override
	protected String getBizUrl() {
		return "v5/batch/photorevert.action";
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
		return httpMachine.post(roller, requestBody, null);
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException,
			BusinessException {
		
	    InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
		String respStr = IOUtil.readText(is);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(respStr);
			int result = jsonObj.optInt("result");
			if (result != 0) {
				throw new ServerRuntimeException();
				//返回错误码
			}
			// Path-based photos are processed fully before the batch download starts.
			processNfsPhoto(jsonObj);
			processPilotPhoto(jsonObj);
		} catch (JSONException e1) {
			throw new BusinessException(e1);
		}
	}
	
	/**
	 * Only tracks the batch task id for cancel(); progress callbacks are ignored.
	 */
	private class PhotoDownloadProgressListener implements ProgressListener {
        
        @Override
        public void onStart(Bundle bundle) {
            currentTaskId = bundle.getLong("taskId");
        }
        
        @Override
        public void onProgress(long done, long total, Bundle bundle) {
            
        }
        
        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }
        
        @Override
        public void onFinish(Bundle bundle) {
            currentTaskId = 0;
        }
    };
	
	private void processPilotPhoto(JSONObject jsonObj) throws UserCancelException {
	    JSONArray pilotArray = jsonObj.optJSONArray("object_key");
	    List<String> keyList = new ArrayList<String>();
	    final Map<String, String> key2Sid = new HashMap<String, String>();
	    if (pilotArray != null) {
	        for (int i = 0; i < pilotArray.length(); i++) {
	            JSONObject info = pilotArray.optJSONObject(i);
	            String sid = info.optString("sid");
	            String objectKey = info.optString("key");
	            if (objectKey != null && sid != null) {
	                keyList.add(objectKey);
	                // key2Sid keeps the last sid for a repeated key, while keyList still holds
	                // that key twice.
	                key2Sid.put(objectKey, sid);
	            }
	            // Cancel is checked while keys are collected, before any download begins.
	            if (isCanceled()) {
	                throw new UserCancelException();
	            }
	        }
	        // Runs only when "object_key" is present. Each downloaded object is matched back to
	        // its sid, and objects whose sid is empty or unknown are skipped.
	        fileApi.batchDownload(keyList, new PhotoDownloadProgressListener(), new BatchResult.BatchDownloadVisitor() {

                @Override
                public void onVisit(String objectKey, byte[] singleBytes)
                        throws IOException, BusinessException {
                    String sid = key2Sid.get(objectKey);
                    if (!TextUtils.isEmpty(sid)) {
                        visitPhoto(sid, singleBytes);
                    }
                }
            });
	    }
	}
	
	private void processNfsPhoto(JSONObject jsonObj) throws IOException, BusinessException {
	    JSONArray nfsPtArray = jsonObj.optJSONArray("nfs_pt");
	    
	    // With no "nfs_pt" array, this step does nothing.
	    if (nfsPtArray != null) {
            for (int i = 0; i < nfsPtArray.length(); i++) {
                JSONObject info = nfsPtArray.optJSONObject(i);
                processNfsSinglePhoto(info);
                // Cancel is checked after each photo and ends the download with
                // UserCancelException.
                if (isCanceled()) {
                    throw new UserCancelException();
                }
            }
        }
	    
	}
	
	private void processNfsSinglePhoto(JSONObject meta) throws IOException, BusinessException {
        String sid = meta.optString("sid");
        String path = meta.optString("path");
        BizURIRoller roller = new BizURIRoller(new String[] {""}, path);
        // Each photo is fetched with its own request and held whole in memory before visitPhoto.
        byte[] photoBytes = httpMachine.getForBytes(roller);
        visitPhoto(sid, photoBytes);
    }
	
	private byte[] requestBody = null;
	
	public void setRequestBody(ContactPhotoRestoreRequest request) {
		this.requestBody = request.toBytes(); 
    }

	/**
	 * Cancels the base task and, when a batch download is active (currentTaskId > 0), also cancels
	 * it by id through the file API.
	 */
	@Override
	public void cancel() {
	    super.cancel();
	    if (currentTaskId > 0) {
	        fileApi.cancel(currentTaskId);
	    }
	}

}
