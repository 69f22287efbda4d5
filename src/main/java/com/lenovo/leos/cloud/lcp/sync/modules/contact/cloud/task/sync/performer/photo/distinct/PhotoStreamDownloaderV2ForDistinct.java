/*
 * Downloads one worker's share of contact photos from two sources. NFS items are fetched one at a
 * time by path over HTTP, and PILOT items are fetched in one batch through the file API for the
 * portrait space. Items are queued with addNfsMimeIten and addPilotMimeIten before execute runs,
 * and every photo is handed to the shared AutoCommitPhotoVisitor along with this downloader.
 * commitOperation writes the database operations collected in ops, and cancel stops both the
 * inherited flow and any running batch task.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus404Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.impl.simple.LCPFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 照片下载器
 */
public class PhotoStreamDownloaderV2ForDistinct extends PhotoStreamExecutor{
    /**
     * Must be set through setVisitor before execute. visitPhoto calls it without a null check, so
     * an unset visitor causes a NullPointerException on the first photo.
     */
    private AutoCommitPhotoVisitor autoCommitVisitor;
    /**
     * This class never adds to ops itself. The visitor receives this downloader, so it can reach
     * ops through getOps.
     */
    private ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
    private long opsTransactionCounter = 0;
    private ArrayList<DownloadMimeItem> nfsItems = new ArrayList<DownloadMimeItem>();
    private ArrayList<DownloadMimeItem> pilotItems = new ArrayList<DownloadMimeItem>();

    private LCPFileAPIImpl<Entity<SimpleMetaInfo>> fileApi;

    public PhotoStreamDownloaderV2ForDistinct(Context context) {
        super(context);
        fileApi = LCPFileAPIImpl.getInstance(context,"portrait");
    }

    /**
     * No URL or request is built here, because execute calls processResponse directly. These
     * inherited hooks therefore return null.
     */
    @Override
    protected String getBizUrl() {
        return null;
    }

    @Override
    protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
        return null;
    }

    public void execute() throws BusinessException {
        long startDownload = System.currentTimeMillis();
        try {
            processResponse(null);
        } catch (IOException e) {
            throw new BusinessException(e);
        }finally{
            // Set even when the download fails, so the pool's wait loop, which polls isFinish, can
            // end.
            isFinish = true;
        }
        Log.d("DEBUG_TAG","downloadTask.execute:"+(System.currentTimeMillis() - startDownload));
    }

    @Override
    protected void processResponse(HttpResponse response) throws IOException, BusinessException  {

        // NFS items always run before PILOT items, and an empty list skips its source.
        if(nfsItems.size() > 0){
            processNfsPhoto();
        }

        if(pilotItems.size() > 0){
            processPilotPhoto();
        }

    }

    private void processPilotPhoto() throws UserCancelException {

        final List<String> keyList = new ArrayList<String>();
        final Map<String ,String > key2Sid = new HashMap<String, String >();

        for(DownloadMimeItem item : pilotItems){
            keyList.add(item.getObjectKey());
            // When two items share an object key, the later sid replaces the earlier one in
            // key2Sid.
            key2Sid.put(item.getObjectKey(), item.getSid());
            // Cancellation is checked while the key list is built, before any download starts.
            if(isCanceled()){
                throw new UserCancelException();
            }
        }

        // The progress listener stores the batch task id on start and clears it on finish, which
        // is what lets cancel stop this batch.
        fileApi.batchDownload(keyList, new PhotoDownloadProgressListener(), new BatchResult.BatchDownloadVisitor() {

            @Override
            public void onVisit(String objectKey, byte[] singleBytes)
                    throws IOException, BusinessException
            {
                //根据objectKey找到对应的sid后转储
                String sid = key2Sid.get(objectKey);
                // Bytes for a key with no known sid are dropped.
                if( TextUtils.isEmpty(sid) )
                    return ;
                visitPhoto(sid, singleBytes);                
            }
        });

    }

    private void processNfsPhoto() throws IOException, BusinessException {

        for(DownloadMimeItem item : nfsItems){
            // A 404 for one item is logged with its path and the loop continues. Any other error
            // leaves the loop and propagates.
            try{
                //请求相对测路径
                BizURIRoller roller=new BizURIRoller(
                        new String[]{""},
                        item.getPath());
                byte[] photoBytes = httpMachine.getForBytes(roller);
                //转储
                visitPhoto(item.getSid(), photoBytes);
                // Cancellation is checked after the photo has been handed on, so the current photo
                // is kept before UserCancelException ends the loop.
                if(isCanceled()){
                    throw new UserCancelException();
                }
            }catch (HttpStatus404Exception e){
                // 照片可能错误, 或者照片被删除
                // 此类错误可容忍, 不计入失败总数
                LogUtil.w(item.getPath());
                LogUtil.w(e);
            }
        }
    }


    public void setVisitor(AutoCommitPhotoVisitor visitor){
        this.autoCommitVisitor=visitor;
    }

    public void visitPhoto(String sid,byte[] bytes) throws IOException, BusinessException {
        autoCommitVisitor.onVisit(sid, bytes,this);
    }

    public void commitOperation() throws BusinessException
    {
        // Nothing is written when no operations were collected. Otherwise all of ops goes to
        // ContactDButil.commitOperations in a single call.
        if(this.ops.size()>0){
            ContactDButil.commitOperations(context,this.ops);
        }       
    }
    
    
 
    public ArrayList<ContentProviderOperation> getOps()
    {
        return ops;
    }

    public void setOps(ArrayList<ContentProviderOperation> ops)
    {
        this.ops = ops;
    }

    public long getOpsTransactionCounter()
    {
        return opsTransactionCounter;
    }

    public void setOpsTransactionCounter(long opsTransactionCounter)
    {
        this.opsTransactionCounter = opsTransactionCounter;
    }

    /**
     * 添加需要下载PILOT的item
     * @param item
     */
    public void addPilotMimeIten(DownloadMimeItem item) {
        this.pilotItems.add(item);
    }

    /** 添加需要下载NFS的item */
    public void addNfsMimeIten(DownloadMimeItem item) {
        this.nfsItems.add(item);
    }

    // PILOT下载任务ID
    public long  currentTaskId ;
    @Override
    public void cancel() {
        super.cancel();        
        // currentTaskId is above zero only between the listener's onStart and onFinish. A cancel
        // outside that window stops only the inherited flow.
        if(currentTaskId > 0){
            fileApi.cancel(currentTaskId);
        }
    }


    private class PhotoDownloadProgressListener implements ProgressListener{

        @Override
        public void onStart(Bundle param) {
            // Bundle.getLong returns 0 when there is no taskId, and cancel then skips the file
            // API.
            currentTaskId = param.getLong("taskId");
        }

        @Override
        public void onProgress(long completed, long totalSize, Bundle param) {
        }

        @Override
        public void onSubProgress(long completed, long totalSize, Bundle param) {
        }

        @Override
        public void onFinish(Bundle param) {
            currentTaskId = 0;
        }

    }

    /**
     * 处理下载到的单张照片
     */
    public interface AutoCommitPhotoVisitor {
        /**
         * Called once for each downloaded photo, with its server sid, its bytes and the downloader
         * that fetched it.
         */
        void onVisit(String sid,byte[] data,PhotoStreamDownloaderV2ForDistinct photoDownloader);
    }

    /**
     * One photo to download. When the pool sorts items, a non-empty path makes it an NFS item and
     * a non-empty objectKey makes it a PILOT item.
     */
    public static class DownloadMimeItem{

        private String sid;

        private String path;

        private String objectKey;

        public DownloadMimeItem(String sid, String path, String objectKey){
            this.sid = sid;
            this.path = path;
            this.objectKey = objectKey;
        }

        public String getSid() {
            return sid;
        }

        public String getPath() {
            return path;
        }

        public String getObjectKey() {
            return objectKey;
        }
    }

}
