/*
 * Base class for local tasks with no network. start() sends onStart, runs the subclass's
 * startTask, maps failures to a result code, then in a finally block pushes a closing progress
 * update and onFinish. Cancelling only sets a flag, so work stops only where a subclass calls
 * checkCancelOperation.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 与内容提供商相关的本地操作任务
 */
public abstract class LocalTask implements Task {
	protected static final int      DEFAULT_PROGRESS_TOTAL = 100;
	protected TaskID              			taskId;
	
	protected int                           result         = 0;

    protected  Context             mContext;
	private ProgressListener 				mProgressListener;
	private boolean                         cancelled      = false;
	protected int progressStep;	
	
	protected ProblemResolver               problemResolver;
	
	public LocalTask(TaskID taskId, Context context){
		this.taskId = taskId;
        this.mContext = context;
	}
	
	public LocalTask(Context context){
        this(null, context);
	}

    protected abstract void beforeTask() throws IOException;

	/**
	 * FileNotFoundException is an IOException caught ahead of the general clause and gets result
	 * 7; other failures after cancel count as RESULT_CANCEL.
	 */
	public void start(){
        if (mProgressListener != null) {
            mProgressListener.onStart(getParams());
        }
        try {
		    startTask();
		}catch(FileNotFoundException e){
            LogUtil.e(e);
            result = 7;
        }catch(UserCancelException e){
            LogUtil.w(e);
            result = RESULT_CANCEL;
        }catch(Exception e){
            result = isCancelled() ? RESULT_CANCEL : RESULT_ERROR;
            LogUtil.e(e);
        }finally {
            // The closing update passes through notifyProgress's step switch, so if the step is
            // still PROGRESS_STATUS_START the listener sees 0 of 100 rather than 100.
            notifyProgress(100f);
            notifyFinish();

            LogUtil.i(this+",result:"+result);
        }
	}
	protected abstract void startTask() throws BusinessException,IOException;

	protected abstract void reaperRecord(String resp,String methodTag,String dataType,int operType,long uid,String localId,int otherType);

	protected void setProgressStep(int progressStep){
		this.progressStep = progressStep;
	}
	protected int getProgressStep(){
		return progressStep;
	}
	protected boolean isProgressStepPassed(int progressStep){
		return getProgressStep()>=progressStep;
	}

    protected void notifyProgress(int current, int total,Bundle extras){
        if (mProgressListener != null) {
            mProgressListener.onProgress(current, total, extras);
        }
    }

    /**
     * Chooses the value by step: PROGRESS_STATUS_START reports 0 and Integer.MAX_VALUE reports 100
     * whatever current is; any other step truncates current, so 57.9 becomes 57 of 100.
     */
    protected void notifyProgress(float current) {
        Bundle params = getParams();
        switch (this.getProgressStep()) {
            case PROGRESS_STATUS_START:
                notifyProgress(0, DEFAULT_PROGRESS_TOTAL, params);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(DEFAULT_PROGRESS_TOTAL, DEFAULT_PROGRESS_TOTAL,params);
                break;
            default:
                notifyProgress((int)current, DEFAULT_PROGRESS_TOTAL, params);
                break;
        }
    }

	/**
	 * Unlike CloudTask, carries only progressstate and result, with no byte counters.
	 */
	@Override
	public Bundle getParams() {
		Bundle params = new Bundle();
		params.putInt("progressstate", getProgressStep());
		params.putInt("result", result);
		return params;
	}

    /**
     * Sub-progress updates carry an empty Bundle.
     */
    protected void notifySubProgress(int subCurrent,int subTotal){
        Bundle params = new Bundle();
        if(mProgressListener != null){
            mProgressListener.onSubProgress(subCurrent,subTotal, params);
        }
    }
	
	protected void notifyFinish(){
		Bundle params = getParams();
		if(mProgressListener != null){
			mProgressListener.onFinish(params);
		}
	}
	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.mProgressListener = progressListener;
	}
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	@Override
	public void cancel() {
		this.cancelled = true;
	}
	
	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}
	
	@Override
	public TaskID getTaskId() {
		return this.taskId;
	}
	
	/**
	 * Does not set result; start's UserCancelException clause sets RESULT_CANCEL.
	 */
	protected void checkCancelOperation() throws UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
	
	@Override
	public void setProblemResolver(ProblemResolver problemResolver) {
		this.problemResolver = problemResolver;
	}
}
