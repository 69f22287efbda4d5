/*
 * Spreads photo uploads over several PhotoStreamUploader instances on the v5 endpoint, each
 * running on its own thread. addMimeItem picks an uploader by cur modulo the pool size. When that
 * uploader reaches 30 items, flush starts every idle uploader that has queued items and blocks
 * until all of them report finished. result keeps the last failure from any thread: 3 for a
 * BusinessException, 2 for any other exception.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoStreamUploaderPool {
	
	private List<PhotoStreamUploader> pool;
	/**
	 * Written by upload threads and returned by flush. Nothing resets it, so once a failure is
	 * recorded, every later flush returns it.
	 */
	private int result = 0;
	
	private static final int DEFAULT_POOL_SIZE = 5;
	/**
	 * The limit applies to one uploader's queue, not to the whole pool.
	 */
	private static final int UPLODER_ITEM_SIZE = 30;
	
	public PhotoStreamUploaderPool(Context context,int poolSize){
		pool = new ArrayList<PhotoStreamUploader>(poolSize);
		for(int i = 0;i<poolSize;i++){
			pool.add(new PhotoStreamUploader(context,"v5/stream/photobackup.action"));
		}
	}
	
	public PhotoStreamUploaderPool(Context context){
		this(context,DEFAULT_POOL_SIZE);
	}
	
	
	/**
	 * When the limit is reached, flush blocks the caller until every uploader is idle. With a pool
	 * of 5, cur 7 goes to uploader 2.
	 */
	public void addMimeItem(String contactSid,String adler, InputStream is, int cur) {
		PhotoStreamUploader freeUploader = getCurUploader(cur);
		freeUploader.addMimeItem(contactSid, adler, is);
		if(freeUploader.getMimeItemCount() >= UPLODER_ITEM_SIZE ){
			flush();
		}
	}
	
	// items are spread over the uploaders round-robin by their position
	private PhotoStreamUploader getCurUploader(int cur){
		// Needs a non-empty pool and a cur of zero or more, or the modulo or get throws.
		int index = cur % pool.size();
		return pool.get(index);
	}
	
	private void executeUploader(final PhotoStreamUploader freeUploader){
		// prepare runs on the calling thread before the worker thread starts.
		freeUploader.prepare();
		new Thread(new Runnable() {
			public void run() {
				try {
					freeUploader.execute();
				} catch (BusinessException e) {
					LogUtil.w(e);
					result = 3;
				} catch (Exception e) {
					LogUtil.e(e);
					result = 2;
				}
			}
		}).start();
	}
	
	private void waitAllUploadFinish(){
		// Polls every two seconds. An interrupt is printed and the loop continues, so this wait
		// cannot be interrupted out of.
		while(true){
			boolean isFinish = true;
			for(PhotoStreamUploader uploader : pool){
				if(!uploader.isFinish()) isFinish = false;
			}
			
			if(isFinish) break;
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

	public int flush() {
		for(PhotoStreamUploader uploader : pool){
			// An uploader that is still running is not started again; its new items wait for a
			// later flush, though the wait below still covers its current run.
			if(uploader.isFinish() && uploader.getMimeItemCount() > 0){
				executeUploader(uploader);
			}
		}
		waitAllUploadFinish();
		return result;
	}
	
	/**
	 * Cancels running uploaders without waiting; items still queued are not sent.
	 */
	public void close() {
		for(PhotoStreamUploader uploader : pool){
			if(!uploader.isFinish()){
				uploader.cancel();
			}
		}
	}


}
