/*
 * Downloads contact photos from one POST whose body is a JSON metadata array followed by the raw
 * photo bytes. The "retLength" header gives the byte length of that JSON. Each array element's sid
 * and length then drive visitPhoto to read that many bytes from the same stream, in array order.
 * The URL comes from the constructor or setter, and setRequestBody supplies the posted bytes
 * before the request runs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDownloaderForNfs extends PhotoStreamExecutor {
    
    private String photoRestoreUrl = null;
    private byte[] requestBody = null;

    public PhotoStreamDownloaderForNfs(Context context,String url) {
        super(context);
        photoRestoreUrl = url;
    }

    @Override
    protected String getBizUrl() {
        return photoRestoreUrl; 
    }

    @Override
    protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
        return httpMachine.post(roller, requestBody, null);
    }
    
    @Override
    protected void processResponse(HttpResponse response) throws IOException, BusinessException {
        InputStream inStream = null;
        try {
            inStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header lenHeader = response.getFirstHeader("retLength");
            // A missing, empty or non-digit header ends processing with no photos and no error.
            // The finally block still closes the stream.
            if (lenHeader == null || TextUtils.isEmpty(lenHeader.getValue()) || !TextUtils.isDigitsOnly(lenHeader.getValue())) {
                return;
            }
            int retLength = Integer.parseInt(lenHeader.getValue());
            // Reads just the metadata block, leaving the stream at the first photo's bytes.
            byte[] jsonb = IOUtil.readBytes(inStream, retLength, false);
            JSONArray jmetas = new JSONArray(new String(jsonb, "UTF-8"));
            for (int i = 0; i < jmetas.length(); i++) {
                JSONObject meta = jmetas.optJSONObject(i);
                // Photos share one stream, so each must be consumed fully and in order before the
                // next is read.
                processSinglePhoto(meta, inStream);
                // Cancel returns quietly here, without throwing.
                if (isCanceled()) {
                    return;
                }
            }
        } catch (JSONException e) {
            throw new BusinessException(e);
        }finally{
            IOUtil.close(inStream);
        }
        
    }
    
    private void processSinglePhoto(JSONObject meta,InputStream inStream) throws IOException{
        String sid = meta.optString("sid");
        // A missing "length" reads as 0.
        int length = meta.optInt("length");
        visitPhoto(sid, inStream, length);
    }
    
    public String getPhotoRestoreUrl() {
        return photoRestoreUrl;
    }

    public void setPhotoRestoreUrl(String photoRestoreUrl) {
        this.photoRestoreUrl = photoRestoreUrl;
    }

    public void setRequestBody(ContactPhotoRestoreRequest request) {
        this.requestBody = request.toBytes();
    }
}
