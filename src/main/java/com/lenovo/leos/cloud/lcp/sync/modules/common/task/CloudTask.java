/*
 * Base class for server-backed tasks. start() wraps the subclass's startTask with start and finish
 * notifications and maps each exception type to a result code. Network helpers go through a
 * per-task HttpRequestMachine, decode replies as UTF-8, and add to two byte counters that
 * getParams reports with the progress step and result. notifyStart records the running thread's
 * id, which cancel uses to turn off that thread's requests and notifyFinish uses to turn them back
 * on, so cancel only has a real thread to target once start has begun.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;

public abstract class CloudTask implements Task, HttpRequestMachine.RequestIntercepter {
	protected static final int DEFAULT_PROGRESS_TOTAL = 100;
	protected TaskID taskId;
	/**
	 * Starts at 0; start's catch clauses, checkCancelOperation and subclasses overwrite it, and
	 * getParams reports it under result.
	 */
	protected int         result = 0;
	protected Context   mContext;

    protected  String currentUser;
	private boolean			cancelled	= false;
	protected ProgressListener	progressListener;
	protected ProblemResolver     problemResolver;
	protected int curProgressStep;

	/**
	 * Id of the thread that ran notifyStart; 0 until then.
	 */
	protected long currentThreadId;
	/**
	 * realFlow adds request bodies before compression and responses as received; gzipFlow adds
	 * request bodies as sent and responses after decompression. Only the byte-array post and the
	 * get helpers update them.
	 */
	private long   realFlow;
	private long   gzipFlow;

    private HttpRequestMachine httpMachine;
	
	/**
	 * Registers this task as the machine's request interceptor, so the beforeRequest and
	 * afterRequest overrides below apply to its requests.
	 */
	public CloudTask(TaskID taskId,Context context){
        this.taskId = taskId;
        this.mContext = context;
        httpMachine = new HttpRequestMachine();
        httpMachine.setRequestIntercepter(this);
	}

    public CloudTask(Context context){
        this(null, context);
    }
	
	protected String postForText(URIRoller uriRoller,MultipartEntity multipartEntity) throws IOException{
		byte[] returnData = httpMachine.postForBytes(uriRoller, multipartEntity);
		return new String(returnData, "UTF-8");
	}

    /**
     * With gzip on, a 1000-byte body compressed to 300 bytes and a 200-byte reply expanding to 800
     * add 1200 to realFlow and 1100 to gzipFlow; with gzip off both counters grow by the same
     * amount.
     */
    protected String postForText(URIRoller uriRoller,byte[] data,boolean gzip) throws IOException{
        byte[] postBytes = data;
        if(gzip){
            postBytes = GzipUtil.gzip(data);
        }
        realFlow += data.length;
        gzipFlow += postBytes.length;

        byte[] returnData = httpMachine.postForBytes(uriRoller, postBytes);
        realFlow += returnData.length;
        if(gzip){
            // If the reply cannot be ungzipped, the IllegalStateException is printed and the raw
            // bytes are counted and decoded as they are.
            try{
                returnData = GzipUtil.ungzip(returnData);
            }catch(IllegalStateException e){
                e.printStackTrace();
            }
        }
        gzipFlow += returnData.length;

        return new String(returnData, "UTF-8");
    }

    protected String getForText(URIRoller uriRoller,boolean gzip) throws IOException {
        byte[] returnData = getForBytes(uriRoller,gzip);
        return new String(returnData, "UTF-8");
    }

    /**
     * Unlike the byte-array post helper, a decompression failure here propagates to the caller.
     */
    protected byte[] getForBytes(URIRoller uriRoller,boolean gzip) throws IOException {
        byte[] returnData = httpMachine.getForBytes(uriRoller);
        realFlow += returnData.length;
        if(gzip){
            returnData = GzipUtil.ungzip(returnData);
        }
        gzipFlow += returnData.length;
        return returnData;
    }


	/**
	 * Catch order matters: UnknownHostException is an IOException, so its clause must precede the
	 * general IOException one. An IOException or other exception seen after cancel counts as
	 * RESULT_CANCEL rather than an error. The finally block logs the result and sends finish even
	 * when notifyStart itself throws.
	 */
	public void start() {
        try{
            notifyStart();
            startTask();
        }catch(HttpStatus401Exception e){
            result = RESULT_ERROR_AUTHORIZATION;
            LogUtil.e(e);
        }catch(HttpStatus403Exception e){
            result = RESULT_ERROR_HTTP_403;
            LogUtil.e(e);
        }catch(UnknownHostException e){
            result = RESULT_ERROR_NETWORK_UNKNOWN_HOST;
            LogUtil.w(e);
        }catch(IOException e){
            result = isCancelled() ? RESULT_CANCEL : RESULT_ERROR_NETWORK;
            LogUtil.w(e);
        }catch(UserCancelException e){
            result = RESULT_CANCEL;
            LogUtil.w(e);
        }catch(AuthenticationException e){
            result = RESULT_ERROR_AUTHORIZATION;
            LogUtil.e(e);
        }catch(ServerRuntimeException e){
            result = RESULT_ERROR_HTTP_500;
            LogUtil.e(e);
        }catch(Exception e){
            result = isCancelled() ? RESULT_CANCEL : RESULT_ERROR;
            LogUtil.e(e);

        }finally{
            LogUtil.i( toString()+", result:"+result);
            notifyFinish();
        }
    }
	protected abstract void startTask() throws BusinessException,IOException;
	protected void setProgressStep(int progressStep){
		this.curProgressStep = progressStep;
	}
	protected int getProgressStep(){
		return curProgressStep;
	}
	protected boolean isProgressStepPassed(int progressStep){
		return getProgressStep()>=progressStep;
	}
	@Override
	public Bundle  getParams() {
		Bundle params = new Bundle();
		params.putInt("progressstate", getProgressStep());
		params.putInt("result", getResult());

        params.putLong("real_flow", realFlow);
        params.putLong("gzip_flow", gzipFlow);
		return params;
	}

    /**
     * Forwards SmoothProgress updates to the listener with current params. Instance fields
     * initialize in textual order, so this must stay above smoothProgress or a null listener would
     * be passed to it.
     */
    protected SmoothProgress.ProxyListener smoothProgressListener = new SmoothProgress.ProxyListener() {
        @Override
        public void onProgress(int current, int total) {
            if(progressListener != null){
                Bundle params = getParams();
                progressListener.onProgress(current, total, params);
            }
        }
    };

    protected SmoothProgress smoothProgress = new SmoothProgress(smoothProgressListener);


    protected void notifyProgress(float current) {
        if(progressListener != null){
            Bundle params = getParams();
            progressListener.onProgress((int)current, DEFAULT_PROGRESS_TOTAL, params);
        }
    }

    /**
     * Sends extras as given instead of getParams, so step, result and counters are not added here.
     */
    protected void notifyProgress(float current, Bundle extras) {
        if(progressListener != null){
            progressListener.onProgress((int)current, 100L, extras);
        }
    }

    /**
     * getSubParams is an overridable hook; the base returns an empty Bundle.
     */
    protected void notifySubProgress(int subCurrent,int subTotal){
        Bundle params = getSubParams();
        if(progressListener != null){
            progressListener.onSubProgress(subCurrent,subTotal, params);
        }
    }

    protected Bundle getSubParams(){
        return new Bundle();
    }

	/**
	 * Records the thread first so a cancel during startTask targets this thread.
	 */
	protected void notifyStart(){
        currentThreadId = Thread.currentThread().getId();
		Bundle params = getParams();
		if(progressListener != null){
			progressListener.onStart(params);
		}
	}
	/**
	 * Turns requests back on for the thread id cancel turned off, before telling the listener.
	 */
	protected void notifyFinish(){
        HttpRequestMachine.turnOnRequest(currentThreadId);
		Bundle params = getParams();
		if(progressListener != null){
			progressListener.onFinish(params);
		}
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

    /**
     * Caches the first non-null lookup; once cached, the context argument is ignored.
     */
    public String getUserName(Context context) {
        if (currentUser == null) {
            currentUser = LSFUtil.getUserName(context);
        }
        return currentUser;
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
        HttpRequestMachine.turnOffRequest(currentThreadId);
	}
	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}
	@Override
	public TaskID getTaskId() {
		return this.taskId;
	}

    public HttpRequestMachine getHttpMachine(){
        return this.httpMachine;
    }



    /**
     * Default interceptor hooks: beforeRequest returns false and afterRequest does nothing;
     * subclasses may override either.
     */
    @Override
    public boolean beforeRequest(HttpRequestBase httpRequest,Exception e) {
        return false;
    }

    @Override
    public void afterRequest(HttpRequestBase httpRequest,HttpResponse httpResponse) {
    }

    @Override
    public void setProblemResolver(ProblemResolver problemResolver) {
        this.problemResolver = problemResolver;
    }

	/**
	 * Sets RESULT_CANCEL before throwing, so the result holds even if a subclass catches the
	 * exception itself.
	 */
	protected void checkCancelOperation() throws UserCancelException {
		if (isCancelled()) {
			result = RESULT_CANCEL;
            throw new UserCancelException();
		}
	}
    protected abstract void reaperRecord(String resp,String methodTag,String dataType,int operType,long uid,String localId,int otherType);
}
