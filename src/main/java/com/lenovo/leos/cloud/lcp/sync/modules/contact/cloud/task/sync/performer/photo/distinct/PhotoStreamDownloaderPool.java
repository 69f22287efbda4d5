/*
 * Downloads a list of photos in parallel across a fixed set of PhotoStreamDownloaderV2ForDistinct
 * workers. setPortraitList deals the items out round-robin, and setVisitor gives every worker the
 * same photo handler. execute starts one thread per worker, waits until all are finished and then
 * commits each worker's collected operations. The threads share result to report the outcome, and
 * cancel stops the workers that are still running.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoStreamDownloaderPool {
    private static final int DEFAULT_POOL_SIZE=5;
    private List<PhotoStreamDownloaderV2ForDistinct> pool;
    /**
     * Stays 0 when no worker throws. A failing thread writes 3 for a BusinessException and 2 for
     * any other exception. When several threads fail, the last write stands.
     */
    private volatile int result =0;

    public PhotoStreamDownloaderPool(Context context) {
        this(context,DEFAULT_POOL_SIZE);
    }

    public PhotoStreamDownloaderPool(Context context,int poolSize) {
        pool = new ArrayList<PhotoStreamDownloaderV2ForDistinct>(poolSize);
        for(int i = 0;i < poolSize ;i++){
            pool.add(new PhotoStreamDownloaderV2ForDistinct(context));
        }
    }

    public void setPortraitList(List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> mimeItemList){
        for(int i=0; i<mimeItemList.size(); i++){

            PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem item = mimeItemList.get(i);
            // Round-robin: with 5 workers and 7 items, items 0 to 4 go to workers 0 to 4, item 5
            // to worker 0 and item 6 to worker 1. A pool size of zero makes this modulo throw
            // ArithmeticException. An item with both a path and an object key is queued on both
            // lists of the same worker.
            int downloaderIdx = i % pool.size();
            PhotoStreamDownloaderV2ForDistinct downloader =  pool.get(downloaderIdx);

            // NFS 多路分配
            if(!TextUtils.isEmpty(item.getPath())){
                downloader.addNfsMimeIten(item);
            }

            // PILOT 多路分配
            if(!TextUtils.isEmpty(item.getObjectKey())){
                downloader.addPilotMimeIten(item);
            }
        }
    }

    public int execute() throws BusinessException {
        List<Thread> threads = new ArrayList<Thread>(pool.size());
        for(final PhotoStreamDownloaderV2ForDistinct downloder : pool){

            downloder.prepare();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        downloder.execute();
                    } catch (BusinessException e) {
                        LogUtil.e(e);
                        result = 3;
                    } catch (Exception e){
                        LogUtil.e(e);
                        result = 2;
                    }
                }
            },"photoDownloader");
            threads.add(thread);
            thread.start();
        }
        // Polls isFinish before joining. Each worker sets it in a finally block, so a worker that
        // failed also counts as finished.
        waitDownloadFinish();
        for(Thread thread : threads){
            // An interrupt is printed and the join is retried, so this loop ends only after the
            // thread has ended.
            while(thread.isAlive()){
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Commits happen only after every thread has ended, one worker after another on the
        // calling thread.
        flushOperations();
        return result;
    }

    private void waitDownloadFinish(){
        while(true){
            boolean isFinish = true;
            for(PhotoStreamDownloaderV2ForDistinct downloader : pool){
                if(!downloader.isFinish()){
                    isFinish = false;
                }
            }
            if(isFinish){
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void flushOperations() throws BusinessException {
        for(PhotoStreamDownloaderV2ForDistinct downloader : pool){
            downloader.commitOperation();
        }
    }

    public void cancel(){
        for(PhotoStreamDownloaderV2ForDistinct downloader : pool){
            // Workers that have already finished, whether they succeeded or failed, are not
            // cancelled.
            if(!downloader.isFinish())
                //下载器内部流程未结束(不是成功或者失败,说明用户取消)
                downloader.cancel();
        }
    }

    public void setVisitor(PhotoStreamDownloaderV2ForDistinct.AutoCommitPhotoVisitor photoVisitor) {
        for(PhotoStreamDownloaderV2ForDistinct downloder : pool){
            downloder.setVisitor(photoVisitor);
        }
    }

}
