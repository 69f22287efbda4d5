/*
 * Uploads and batch-downloads files for one storage bucket by handing the transfers to
 * PilotSupport and wrapping each one in a common lifecycle. Each public operation registers the
 * calling thread's id as its task id and tells the listener it has started. It then turns every
 * exception into an integer result code, tells the listener it has finished, clears the task and
 * records a tracking event with the elapsed time. The cancel map is shared between the operations
 * and cancel. When cancel flags a task it also switches off that task's HTTP requests, so an
 * aborted request on a flagged thread is reported as a cancel rather than a network error.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.file.LCPFileAPI;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.FileResult;
import com.lenovo.leos.cloud.lcp.file.impl.PilotSupport;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LCPFileAPIImpl<T extends Entity<SimpleMetaInfo>> implements LCPFileAPI<T>{
	private static final String TAG = "LCPFileAPIImpl";

	/**
	 * One shared instance per bucket name; getInstance fills it lazily while holding the class
	 * lock.
	 */
	private static Map<String, LCPFileAPIImpl<Entity<SimpleMetaInfo>>> instanceCache = new HashMap<String, LCPFileAPIImpl<Entity<SimpleMetaInfo>>>();

	/**
	 * Maps a task id (a thread id) to its cancel flag. An entry exists only between initTaskId and
	 * cleanTask, and every access goes through a synchronized method.
	 */
	private Map<Long, Boolean> cancelMap = new HashMap<Long, Boolean>();

	private PilotSupport<T> pilotSupport;
	private Context context;
	/**
	 * Scale for start, finish and per-file sub-progress; a list upload instead reports item counts
	 * as its overall progress.
	 */
	private static final int PROGRESS_HIT_TOTAL = 100;
	private long start;
	private long cost;

	private LCPFileAPIImpl(Context context, LenovoId lenovoId, String realmId, String bucketName) {
		assert (bucketName != null);
		pilotSupport = new PilotSupport<T>(context, lenovoId, realmId, bucketName);
		this.context = context;
	}

	/**
	 * Returns null for a null or empty bucket name. The first call for a bucket builds the
	 * instance from that call's context and the user id read from the config hub; later calls
	 * return the cached instance and ignore their context.
	 */
	public synchronized static LCPFileAPIImpl<Entity<SimpleMetaInfo>> getInstance(Context context, String bucketName) {
		if(TextUtils.isEmpty(bucketName)){
			return null;
		}
		LCPFileAPIImpl<Entity<SimpleMetaInfo>> instance = instanceCache.get(bucketName);
		if (instance == null) {
			String realmId = "contact.cloud.lps.lenovo.com";
			LcpConfigHub config = LcpConfigHub.init(context);
			final LenovoId lenovoId = config.getLenovoId();
			instance = new LCPFileAPIImpl<Entity<SimpleMetaInfo>>(context, lenovoId, realmId, bucketName);
			instanceCache.put(bucketName, instance);
		}
		return instance;
	}

	/**
	 * Uploads one entity and returns its result code; the finally block reports finish and a
	 * tracking event with a file count of 1 whatever the outcome.
	 */
	public int upload(ProgressListener listener, T entity) {
		long start = System.currentTimeMillis();
		int result = FileResult.RESULT_OK;
		long taskId = initTaskId();
		try {
			notifyStart(listener, taskId);
			notifyProgress(listener, 0, PROGRESS_HIT_TOTAL);
			result = startUploadOnce(listener, entity);
		} finally {
			notifyFinish(listener, result, taskId);
			long cost = System.currentTimeMillis() - start;
			reaperRecord("LCPFile", "FILE_UPLOAD", LSFUtil.getUserName(context), 
					result, cost, "3", 1);
		}
		return result;
	}

	/**
	 * Sends one tracking event with the error code as text, the cost narrowed to int, and a param
	 * map holding the user name and the file count as a string.
	 */
	protected void reaperRecord(String category,String action, String userName, int error_code, long cost, String operateType, int changeNum) {
		ParamMap paramMap = new ParamMap();
		paramMap.put(1, "userName", userName);
		paramMap.put(2,"fileNum", changeNum+"");
		paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(
				category,action,
				String.valueOf(error_code),
				Long.valueOf(cost).intValue(), 
				paramMap
		);
	}
	
	/**
	 * Uploads the entities one at a time and stops at the first result that is not OK, returning
	 * that code. With three entities where the second fails with a network error, progress reaches
	 * 1/3, the loop ends and the network code is returned without touching the third. The tracking
	 * event still reports all three.
	 */
	public int upload(ProgressListener listener, List<T> entityList) {
		long start = System.currentTimeMillis();
		int result = FileResult.RESULT_OK;
		long taskId = initTaskId();
		try {
			notifyStart(listener, taskId);
			notifyProgress(listener, 0, PROGRESS_HIT_TOTAL);
			for (int i = 0; i < entityList.size() && result == FileResult.RESULT_OK; i++) {
				T entity = entityList.get(i);
				result = startUploadOnce(listener, entity);
				// stop at once when the user cancelled
				if (result == FileResult.RESULT_EXCEPTION_CANCEL) {
					// This early return still runs the finally block, so finish and tracking also
					// happen on cancel.
					return result;
				}
				// Item-based progress, e.g. 2 of 3 after the second file.
				notifyProgress(listener, i + 1, entityList.size());
			}
			return result;
		} finally {
			notifyFinish(listener, result, taskId);
			long cost = System.currentTimeMillis() - start;
			reaperRecord("LCPFile", "FILE_UPLOAD", LSFUtil.getUserName(context), 
					result, cost, "3", entityList.size());
		}
	}

	/**
	 * 执行一次文件上传
	 * @param listener
	 *            进度接口
	 * @param entity
	 *            entity实例
	 * @return 执行结果
	 */
	private int startUploadOnce(ProgressListener listener, T entity) {
		// Maps every failure to a result code, so uploads never throw; a server error passes its
		// own code through.
		int errorCode;
		try {
			errorCode = startUpload(listener, entity);
		} catch (HttpAbortException e) {
			errorCode = FileResult.RESULT_EXCEPTION_NETWORK;
			// An aborted request counts as a network error unless cancel has flagged this thread's
			// task.
			if (isCurrentTaskCancelled()) {
				errorCode = FileResult.RESULT_EXCEPTION_CANCEL;
			}
		} catch (IOException e) {
			errorCode = FileResult.RESULT_EXCEPTION_NETWORK;
			Log.w(TAG, "IOException", e);
		} catch (AuthenticationException e) {
			errorCode = FileResult.RESULT_EXCEPTION_AUTHENTICATION;
			Log.w(TAG, "AuthenticationException", e);
		} catch (ServerRuntimeException e) {
			// server error, return the server's error code
			errorCode = e.getErrorCode();
			Log.w(TAG, "ServerRuntimeException", e);
		} catch (Exception e){
			// unexcepted situtation, just return failed
			errorCode = 1;
			Log.w(TAG, "Unexcepted Exception", e);
		}

		return errorCode;
	}

	/**
	 * Brackets the transfer with sub-progress 0 and 100. It passes the meta info map as extra
	 * parameters, or null when the entity has none, and returns PilotSupport's status unchanged.
	 */
	private int startUpload(ProgressListener listener, T entity) throws BusinessException, IOException {
		notifySubProgress(listener, 0);
		SimpleMetaInfo info = entity.getMetaInfo();
		Map<String, String> extraParams = info == null ? null : info.getData();
		int status = pilotSupport.uploadToPilot(entity, extraParams,
				new ProfilesFileAPIImpl.AppConfigListenerProxy(listener));
		notifySubProgress(listener, PROGRESS_HIT_TOTAL);
		return status;
	}

	/**
	 * Uploads the whole list in one PilotSupport call. Per-file results are stored only when that
	 * call returns; on any exception the result keeps its empty list and only the code shows the
	 * failure.
	 */
	@Override
	public BatchResult batchUpload(ProgressListener listener,
			List<T> fileList) {
		long start = System.currentTimeMillis();
		int errorCode = FileResult.RESULT_OK;
		long taskId = initTaskId();
		BatchResult result = new BatchResult();
		try {
			notifyStart(listener, taskId);
			List<BatchResult.ResultObject> resultList = pilotSupport.uploadToPilot(fileList,listener);
			result.setResultObjectList(resultList);
		} catch (IOException e) {
			errorCode = FileResult.RESULT_EXCEPTION_NETWORK;
			Log.w(TAG, "IOException", e);
		} catch (AuthenticationException e) {
			errorCode = FileResult.RESULT_EXCEPTION_AUTHENTICATION;
			Log.w(TAG, "AuthenticationException", e);
		} catch (ServerRuntimeException e) {
			// may server error must over, just return failed
			errorCode = FileResult.RESULT_EXCEPTION_SERVICE;
			Log.w(TAG, "ServerRuntimeException", e);
		} catch (UserCancelException e) {
			errorCode = FileResult.RESULT_EXCEPTION_CANCEL;
		} catch (Exception e) {
			// unexcepted situtation, just return failed
			errorCode = 1;
			Log.w(TAG, "Unexcepted Exception", e);
		}
		finally {
			// Set in finally so the returned object always carries the final code.
			result.setResult(errorCode);
			notifyFinish(listener, errorCode, taskId);
			long cost = System.currentTimeMillis() - start;
			reaperRecord("LCPFile", "FILE_BATCH_UPLOAD", LSFUtil.getUserName(context), 
					errorCode, cost, "5", fileList.size());
		}
		
		return result;
	}

	/**
	 * Hands the keys, listener and visitor to PilotSupport.download and returns its status, or a
	 * code mapped from the exception in the same order as batchUpload; the tracking file count is
	 * the number of keys.
	 */
	@Override
	public int batchDownload(List<String> keyList, ProgressListener listener,
			BatchResult.BatchDownloadVisitor visitor) {
		long start = System.currentTimeMillis();
		int errorCode = FileResult.RESULT_OK;
		long taskId = initTaskId();
		try {
			notifyStart(listener, taskId);
			errorCode = pilotSupport.download(keyList, listener, visitor);
		} catch (IOException e) {
			errorCode = FileResult.RESULT_EXCEPTION_NETWORK;
			Log.w(TAG, "IOException", e);
		} catch (AuthenticationException e) {
			errorCode = FileResult.RESULT_EXCEPTION_AUTHENTICATION;
			Log.w(TAG, "AuthenticationException", e);
		} catch (ServerRuntimeException e) {
			// may server error must over, just return failed
			errorCode = FileResult.RESULT_EXCEPTION_SERVICE;
			Log.w(TAG, "ServerRuntimeException", e);
		} catch (UserCancelException e) {
			errorCode = FileResult.RESULT_EXCEPTION_CANCEL;
		} catch (Exception e) {
			// unexcepted situtation, just return failed
			errorCode = 1;
			Log.w(TAG, "Unexcepted Exception", e);
		}
		finally {
			notifyFinish(listener, errorCode, taskId);
			long cost = System.currentTimeMillis() - start;
			reaperRecord("LCPFile", "FILE_BATCH_UPLOAD", LSFUtil.getUserName(context), 
					errorCode, cost, "5", keyList.size());
		}
		
		return errorCode;
	}

	/**
	 * Sends progress 100/100, then passes the code under "result" to onFinish. cleanTask runs in
	 * finally, so a listener that throws cannot leave the task registered or its requests switched
	 * off.
	 */
	private void notifyFinish(ProgressListener listener, int errorCode, long taskId) {
		if (listener != null) {
			try {
				notifyProgress(listener, PROGRESS_HIT_TOTAL, PROGRESS_HIT_TOTAL);
				Bundle bundle = new Bundle();
				bundle.putInt("result", errorCode);
				listener.onFinish(bundle);
			} finally {
				cleanTask(taskId);
			}
		} else {
			cleanTask(taskId);
		}

	}

	/**
	 * Drops the cancel flag and switches requests for this id back on, so a later operation on the
	 * same thread starts uncancelled.
	 */
	private synchronized void cleanTask(long taskId) {
		cancelMap.remove(taskId);
		HttpRequestMachine.turnOnRequest(taskId);
	}

	/**
	 * Because the task id is the current thread's id, isCurrentTaskCancelled finds the entry only
	 * on that same thread; this holds because each operation runs synchronously within one method.
	 */
	private synchronized long initTaskId() {
		long id = Thread.currentThread().getId();
		cancelMap.put(id, false);
		return id;
	}

	/**
	 * Sends progress 0/100, then calls onStart with the task id under "taskId"; that id is the
	 * value a caller passes to cancel.
	 */
	private void notifyStart(ProgressListener listener, long taskId) {
		if (listener != null) {
			notifyProgress(listener, 0, PROGRESS_HIT_TOTAL);
			Bundle bundle = new Bundle();
			bundle.putLong("taskId", taskId);
			listener.onStart(bundle);
		}
	}

	private void notifySubProgress(ProgressListener listener, int current, int total) {
		if (listener != null) {
			listener.onSubProgress(current, total, null);
		}
	}

	private void notifySubProgress(ProgressListener listener, int current) {
		notifySubProgress(listener, current, PROGRESS_HIT_TOTAL);
	}

	private void notifyProgress(ProgressListener listener, int current, int total) {
		if (listener != null) {
			listener.onProgress(current, total, null);
		}
	}

	/**
	 * True only when this thread has an entry set to true; no entry means not cancelled.
	 */
	private synchronized boolean isCurrentTaskCancelled() {
		boolean isUserCancelled = false;
		long id = Thread.currentThread().getId();
		Boolean cancel = cancelMap.get(id);
		if (cancel != null && cancel.booleanValue() == true) {
			isUserCancelled = true;
		}
		return isUserCancelled;
	}


	/**
	 * Flags a running task and switches off its HTTP requests so the transfer aborts; for an
	 * unknown or finished id it only logs a warning.
	 */
	public synchronized void cancel(long taskId) {
		Boolean isCancelled = cancelMap.get(taskId);
		if (isCancelled == null) {
			Log.w(TAG, "No task is running, to check if code logic wrong , taskId : " + taskId);
		} else {
			cancelMap.put(taskId, true);
			HttpRequestMachine.turnOffRequest(taskId);
		}
	}

	
}
