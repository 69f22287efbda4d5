/*
 * Restores contact photos in two steps. It posts the request body to "v5/photorevert.action" and
 * reads the whole JSON reply. Each entry in the "pt" array then supplies a sid and a path; the
 * photo is fetched with its own GET and handed to visitPhoto. setRequestBody must be called first
 * to give the POST its bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDownloaderForPilot extends PhotoStreamExecutor {

	public PhotoStreamDownloaderForPilot(Context context) {
		super(context);
	}

	@Override
	protected String getBizUrl() {
		return "v5/photorevert.action";
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller)
			throws IOException {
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
			// optInt gives 0 when "result" is absent, so a reply without it counts as success.
			int result = jsonObj.optInt("result");
			if (result != 0) {
				throw new ServerRuntimeException();
				//返回错误码
			}
			JSONArray ptArray = jsonObj.optJSONArray("pt");
			// With no "pt" array, no photos are processed and no error is raised.
			if (ptArray != null) {
				for (int i = 0; i < ptArray.length(); i++) {
					JSONObject info = ptArray.optJSONObject(i);
					processSinglePhoto(info);
					// Cancel is checked after each photo and ends the download with
					// UserCancelException.
					if (isCanceled()) {
						throw new UserCancelException();
					}
				}
			}
		} catch (JSONException e1) {
			throw new BusinessException(e1);
		}
	}
	
	private void processSinglePhoto(JSONObject meta) throws IOException, BusinessException {
		String sid = meta.optString("sid");
		String path = meta.optString("path");
		BizURIRoller roller = new BizURIRoller(new String[] {""}, path);
		// Each photo is a separate request, and the whole photo is held in memory before
		// visitPhoto.
		byte[] photoBytes = httpMachine.getForBytes(roller);
		visitPhoto(sid, photoBytes);
	}
	
	private byte[] requestBody = null;
	
	public void setRequestBody(ContactPhotoRestoreRequest request) {
		this.requestBody = request.toBytes(); 
    }

}
