package com.lenovo.leos.cloud.lcp.file;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;

import java.util.List;

/**
 * Entity-based file transfer API; T fixes which entity and metadata type an implementation
 * accepts.
 */
public interface LCPFileAPI<T extends Entity<? extends MetaInfo>> {
	/**
	 * Key name for a task id.
	 */
	public static final String KEY_TASK_ID =  "taskId";
	/**
	 * 批量上传
	 * 
	 * @param listener
	 * @param entities
	 * @return
	 */
	public BatchResult batchUpload(ProgressListener listener, List<T> entities);
	
	/**
	 * 根据一系列的key批量下载，下载到的内容回调给BatchDownloadVisitor
	 * 
	 * @param keyList
	 *            被下载文件的key
	 * @param listener
	 * @param visitor
	 * @return
	 */
	public int batchDownload(List<String> keyList, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor);
	
	/**
	 * 取消一个任务
	 * 
	 * @param taskId
	 */
	public void cancel(long taskId);
	
	/**
	 * 上传单个文件
	 * @param listener
	 * @param entity
	 * @return
	 */
	public int upload(ProgressListener listener, T entity);
	
	/**
	 * 上传多个文件
	 * @param listener
	 * @param entitys
	 * @return
	 */
	public int upload(ProgressListener listener, List<T> entitys);
}
