/*
 * Downloads contact photos with one batched POST and splits the single response stream into
 * photos. setRequestBody serializes the PhotoBatchRestoreRequest and records its photo count.
 * executeHttpMaker posts those bytes to the URL given at construction. processResponse reads a
 * JSON metadata block and then the raw photo bytes, passing each photo in stream order to the
 * inherited visitPhoto.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
import android.content.Context;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片下载器
 * 1. 提交恢复请求，获取响应流
 * 2. 按retLength头读取JSON元数据，再按每张照片的长度依次读取照片数据
 */
public class PhotoStreamDownloaderForDistinctNfs extends PhotoStreamExecutor{
    private List<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();

    private String photoRestoreUrl =null;
    /**
     * Set by setRequestBody. It must be set before the request runs, because executeHttpMaker
     * posts it as it is.
     */
    private byte[] requestBody=null;
    
    private int portraitCount = 0;

    public PhotoStreamDownloaderForDistinctNfs(Context context,String restoreUrl) {
        super(context);
        photoRestoreUrl = restoreUrl;
    }
    
    

    @Override
    protected String getBizUrl()
    {
        return photoRestoreUrl;
    }



    @Override
    protected HttpResponse executeHttpMaker(BizURIRoller roller)
            throws IOException
    {
        return  httpMachine.post(roller,requestBody,null);
    }



    @Override
    protected void processResponse(HttpResponse response) throws IOException,
            BusinessException
    {
        InputStream  inStream=null;
        try {
            inStream =AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header lenHeader=response.getFirstHeader("retLength");
            // If there is no retLength header made only of digits, nothing is read: the method
            // returns and the finally block closes the stream. Digits beyond Integer.MAX_VALUE
            // make parseInt throw NumberFormatException.
            if(lenHeader == null || TextUtils.isEmpty(lenHeader.getValue()) || !TextUtils.isDigitsOnly(lenHeader.getValue())){
                return ;
            }
            //解析返回的JSON头
            int retLength=Integer.parseInt(lenHeader.getValue());
            // Exactly retLength bytes form the UTF-8 JSON array, and everything after them is
            // photo data, so this read must come first. For example, with retLength 120 and
            // metadata [{psid a, length 3000}, {psid b, length 2000}], bytes 120 to 3119 are photo
            // a and the next 2000 bytes are photo b.
            byte[] jsonb= IOUtil.readBytes(inStream, retLength,false);
            JSONArray jmetas=new JSONArray(new String(jsonb,"UTF-8"));
            for(int i=0;i<jmetas.length();i++){
                JSONObject meta=jmetas.optJSONObject(i);
                processSinglePhoto(meta,inStream);
                // Cancellation is checked only after a whole photo has been consumed, so the
                // current photo is still passed on.
                if(isCanceled()){
                    return ;
                }
            }
        } catch (JSONException e) {
            // Malformed metadata JSON is rethrown as a BusinessException, and the stream is still
            // closed.
            throw new BusinessException(e); 
        }
        finally {
            IOUtil.close(inStream);
        }
    }


    private void processSinglePhoto(JSONObject meta,InputStream inStream) throws IOException{
        //按元数据中的长度从流中读取该照片
        String psid=meta.optString("psid");
        // optInt gives 0 when length is absent, and that value reaches visitPhoto unchanged.
        int length=meta.optInt("length");
        visitPhoto(psid, inStream,length);
    }

    public String getPhotoRestoreUrl()
    {
        return photoRestoreUrl;
    }

    public void setPhotoRestoreUrl(String photoRestoreUrl)
    {
        this.photoRestoreUrl = photoRestoreUrl;
    }

    public void setRequestBody(PhotoBatchRestoreRequest request)
    {
        this.requestBody=request.toBytes();
        this.portraitCount = request.getPortraitSize();
    }


    public int getPortraitCount() {
        return portraitCount;
    }

}
