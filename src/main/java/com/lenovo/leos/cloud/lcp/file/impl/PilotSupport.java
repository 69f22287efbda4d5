/*
 * Runs uploads and downloads through the PilotAPI for one bucket. Each public operation first
 * calls preparePilot, which refreshes server settings through PilotUtils and logs in with the
 * LenovoId token for realmId. It then hands EntityInputPipes or keys to PilotAPI and pauses
 * SLEEP_TIME milliseconds before returning. Batch upload joins per-file progress into one total
 * through BatchUploadProgressListener and matches the returned CosObjects to entities by position.
 * Failures come out as checked exceptions; a normal end returns RESULT_OK or the result list.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PilotSupport<T extends Entity<? extends MetaInfo>> {
	protected static final String TAG = "AppConfFileService";
    protected Context context;
    protected LenovoId lenovoId;
    protected String realmId;
    protected PilotAPI pilotApi;

    /**
     * The context, lenovoId and realmId are kept only for preparePilot, which runs before every
     * transfer.
     */
    public PilotSupport(Context context, LenovoId lenovoId, String realmId, String bucketName){
    	this.context = context;
    	this.lenovoId = lenovoId;
    	this.realmId = realmId;
        this.pilotApi = PilotAPI.getInstance(bucketName);
    }
    
    /**
     * The caller's listener sees this one file's progress directly through the pipe. RESULT_OK is
     * returned whenever upload returns without throwing; an interrupted pause is only logged.
     */
    public int uploadToPilot(Entity<? extends MetaInfo> entity, Map<String, String> appServerCallbackData, ProgressListener listener) throws AuthenticationException, ServerRuntimeException, IOException, UserCancelException{
    	preparePilot();
    	EntityInputPipe inputPipe = new EntityInputPipe(entity);
        inputPipe.setProgressListener(listener);
        
        pilotApi.upload(inputPipe, appServerCallbackData);
        
        // 上传结束后短暂等待
        try {
        	Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
	        Log.w(TAG, "InterruptedException", e);
        }
        return FileResult.RESULT_OK;
    }

    public List<BatchResult.ResultObject> uploadToPilot(List<T> entities, ProgressListener listener) throws AuthenticationException, ServerRuntimeException, IOException, UserCancelException{
    	preparePilot();
        List<BatchResult.ResultObject> resultList = new ArrayList<BatchResult.ResultObject>();
        List<BatchResult.ResultObject> uploadedResults = new ArrayList<BatchResult.ResultObject>();
        List<CosObject> cosList;
        List<InputPipe> pipeList = new ArrayList<InputPipe>();

        // A null or empty list gives an empty result, but only after preparePilot has run, so
        // login and the config check still happen.
        if(entities == null || entities.size() == 0){
            return resultList;
        }
        
        //计算所有文件的总大小
        long totalLength = 0;
        for(T entity:entities){
        	totalLength += entity.length();
        }
        
        //创建上传进度监听器
        BatchUploadProgressListener batchUploadProgressListener = new BatchUploadProgressListener(totalLength, listener);
	        
        // All pipes share one listener, so its counters build up across files in the order
        // PilotAPI reads them.
        for(T entity:entities){
        	EntityInputPipe inputPipe = new EntityInputPipe(entity);
            inputPipe.setProgressListener(batchUploadProgressListener);
            pipeList.add(inputPipe);
        }

        cosList = pilotApi.batchUpload(pipeList);
        // Only objects the server marks as written get an entry, so the list can be shorter than
        // entities.
        uploadedResults= buildResultObjects(entities, cosList);
        
        try {
        	Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
	        Log.w(TAG, "InterruptedException", e);
        }
        return uploadedResults;
    }

    /**
     * Assumes cosList follows the order of the entity list. A size mismatch throws
     * ServerRuntimeException instead of pairing wrong entries. Each ResultObject takes the
     * entity's name and length and the object's location.
     */
    private List<BatchResult.ResultObject> buildResultObjects(List<T> entities, List<CosObject> cosList)throws ServerRuntimeException{
        if(entities.size()!=cosList.size()){
        	throw new ServerRuntimeException("entityList size is not equal to cosList size");
        }

        List<BatchResult.ResultObject> resultList = new ArrayList<BatchResult.ResultObject>();
        for(int i=0;i<cosList.size();i++){
            CosObject cosObj = cosList.get(i);
            Entity<? extends MetaInfo> entity = entities.get(i);
            if(cosObj.isWritten()){
                resultList.add(new BatchResult.ResultObject(entity.name(), cosObj.getLocation(), entity.length()));
            }
        }
        return resultList;
    }
    
    /**
     * A null or empty key list returns RESULT_OK without any transfer, after preparePilot has run.
     * The downloaded content reaches the caller only through the visitor.
     */
    public int download(List<String> keyList, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor) throws IOException, JSONException, BusinessException{
    	preparePilot();
		if(keyList == null || keyList.size() == 0){
            return FileResult.RESULT_OK;
        }

		pilotApi.batchDownload(keyList, listener, visitor);
		
        try {
        	Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
	        Log.w(TAG, "InterruptedException", e);
        }
		
		return FileResult.RESULT_OK;
    }
    
    /**
     * An empty session token fails with AuthenticationException before PilotAPI is contacted.
     */
    private void preparePilot() throws UserCancelException, IOException, AuthenticationException{
    	PilotUtils.loadPilotParameter(context);
        String lpsust = lenovoId.getSt(realmId);
        if(TextUtils.isEmpty(lpsust)){
            throw new AuthenticationException("获取的Lpsust为null, 请检查是否登录或LenovoId的Bug");
        }
        pilotApi.ensureLogin(realmId, lenovoId.getSt(realmId));
    }
    


    /**
     * Joins the progress of several pipes into one total. progress holds the bytes of finished
     * files, and subProgress holds the position in the current file. For example, with files of
     * 300 and 700 bytes, "300 of 300" moves progress to 300 and forwards 300/1000, then "200 of
     * 700" forwards 500/1000.
     */
    private static final class BatchUploadProgressListener implements ProgressListener{
        
        private long progress;
        private long subProgress;
        private long totalLength;
        private ProgressListener totalProgressListener;
        
        public BatchUploadProgressListener(long totalLength, ProgressListener totalProgressListener){
            this.totalLength = totalLength;
            this.totalProgressListener = totalProgressListener;
        }
        
        @Override
        public void onStart(Bundle extraData) {
        	// Forwarded only while no file has finished, so the start reports of later files are
        	// swallowed.
        	if(progress == 0){
        		totalProgressListener.onStart(extraData);
        	}
        }

        @Override
        public void onProgress(long current, long total, Bundle extraData) {
            // A file counts as done only when a reported position equals its length exactly.
            if(current == total){
                progress += total;
                subProgress = 0;
            }else{
                subProgress = current;
            }
            totalProgressListener.onProgress(progress + subProgress, totalLength, extraData);
        }

        @Override
        public void onSubProgress(long current, long total, Bundle extraData) {
            // NOT NOTIFY SUB PROGRESS 
        }

        @Override
        public void onFinish(Bundle extraData) {
        	// Forwarded only once the finished bytes reach the total, so the finish reports of
        	// earlier files are swallowed.
        	if(progress == totalLength){
        		totalProgressListener.onFinish(extraData);
        	}
        }

    }
    
    /**
     * Pause in milliseconds after each transfer.
     */
    private static final int SLEEP_TIME = 100;
}
