/*
 * Base class for sync tasks that call the server over HTTP and report progress to listeners.
 * Subclasses send requests through postRequest or getRequest, which run an HttpRequestTask kept in
 * currentTask and return the response stream for readTextFromGzipStream or
 * readTextFromStandardStream; the POST path and the gzip reader add byte counts to flow and
 * realFlow. notifyProgress and notifyTransferProgress send Bundles to the listener set during the
 * run, and notifyFinish sends the final result and unregisters the task from the login observer it
 * joined in the constructor. cancel can come from another thread or from a logout.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.auto.LenovoUserStatusReceiver;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class TaskAdapter implements ProgressableTask, LenovoUserStatusReceiver.LsfUserStatusObservable {

    // -----------------------------------------------------------
    // The field
    // -----------------------------------------------------------
    protected static final Map<String, String> REQUEST_HEADERS;
    static {
        // One static map shared by all instances and passed as the headers of every GET and POST
        // this class builds.
        REQUEST_HEADERS = new HashMap<String, String>();
        REQUEST_HEADERS.put("Connection", "Keep-Alive");
        REQUEST_HEADERS.put("Charset", "UTF-8");
        REQUEST_HEADERS.put("Content-Type", "application/jsonrequest;charset=utf-8");
    }
    /**
     * Starts as RESULT_OK and is overwritten by each request's start result and by cancel();
     * notifyFinish reports whatever value it holds last.
     */
    protected int result = Task.RESULT_OK;
    /**
     * Volatile because cancel() can run on another thread, for example through onLsfLogout, while
     * the worker reads the flag through isCancelled or netCancelLister.
     */
    protected volatile boolean cancelled = false;
    /**
     * The same array object is passed to listeners, so they see later updates. Only index 0
     * changes here: it holds the last overall progress, stays -1 until the first notifyProgress
     * call, and getCurProgress reads that -1 as 0.
     */
    protected int[] progressFactor = new int[] { -1, 0, 100};
    protected int progressStatus = STATUS_BEFORE_START;
    /**
     * Holds the request in flight so that cancel() on another thread can reach it; volatile so
     * that thread sees the newest one. It is null until the first request.
     */
    protected volatile HttpRequestTask currentTask;


    /**
     * Handed to network helpers, which poll isCanceled (it mirrors the task's cancelled flag) and
     * register the request they run so cancel() can abort it. Only the most recently set request
     * is kept.
     */
    protected BaseNetWorker.OnCancelListenner  netCancelLister = new BaseNetWorker.OnCancelListenner() {
        HttpRequestBase request = null;
        @Override
        public boolean isCanceled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            try {
                // No request is registered until a helper calls setHttpRequest. A failing abort is
                // only logged, so cancel() still goes on to cancel currentTask.
                if (request != null)
                    request.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setHttpRequest(HttpRequestBase request) {
            this.request = request;
        }
    };
    /**
     * A HashSet, so a listener added twice is notified only once per event.
     */
    private Set<ProgressListener> listenerSet = new HashSet<ProgressListener>();

    /**
     * Copied into TaskResult by getDetailResult. Nothing here changes them, so they stay 0 unless
     * a subclass updates them.
     */
    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;

    protected String errorMsg;
    protected Context context;

    // 已传输的流量字节数
    public long flow;
    /**
     * flow counts uncompressed bytes and realFlow counts bytes as sent or received. For a
     * 1000-byte request body that gzips to 300 bytes, postRequest adds 1000 to flow and 300 to
     * realFlow.
     */
    public long realFlow;

    /**
     * Registers with the singleton login observer so a logout can cancel the task. Only
     * notifyFinish removes it again, so a task that never calls notifyFinish stays registered.
     */
    public TaskAdapter(Context context) {
        this.context = context;
        LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().addObservable(this);
    }

    /**
     * The message is the description of the current progressStatus.
     */
    protected void notifyProgress(int progress) {
        String msg = getStatusDiscription(progressStatus);
        notifyProgress(progress,msg);
    }
    
    protected void notifyTransferProgress(int progress) {
        String msg = getStatusDiscription(progressStatus);
        notifyTransferProgress(progress,msg);
    }

    /**
     * Re-sends the last stored progress with a new message; before any progress has been set, that
     * value is -1.
     */
    protected void notifyProgress(String message) {
        notifyProgress(progressFactor[0],message);
    }

    /**
     * Caps progress at 100, so 130 becomes 100, but sets no lower bound. The value is stored in
     * progressFactor[0], and each listener gets progressStatus, the shared array and a fresh
     * Bundle. A listener that throws is logged and skipped, so the rest are still called.
     */
    protected void notifyProgress(int fProgress, String msg) {
        if(fProgress > 100){
            fProgress = 100;
        }
        progressFactor[0] = fProgress;
        Bundle params = new Bundle();
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_MESSAGE, msg);
        addOtherFinishParam(params);
        for (Iterator<ProgressListener> iterator = listenerSet.iterator(); iterator
              .hasNext(); ) {
          ProgressListener progressListener = iterator.next();
          try {
              progressListener.onProgress(progressStatus, progressFactor, params);
          } catch (Exception e) {
              e.printStackTrace();
          }
        }
    }

    /**
     * Turns the initial -1, or any value up to 0, into 0.
     */
    protected int getCurProgress() {
        return progressFactor[0] > 0 ? progressFactor[0] : 0;
    }

    /**
     * Unlike notifyProgress, the value is neither capped nor stored: it goes out in a new
     * one-element array, so transfer progress never touches progressFactor.
     */
    protected void notifyTransferProgress(int progress, String msg) {
        int[] pros = { progress };
        Bundle params = new Bundle();
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_MESSAGE, msg);
        addOtherFinishParam(params);
        for(ProgressListener progressListener : listenerSet) {
            try {
                progressListener.onTransferProgress(progressStatus, pros, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        if(progressListener != null) {
            listenerSet.clear();
            listenerSet.add(progressListener);
        }
    }
    @Override
    public void addProgressListener(ProgressListener progressListener) {
        if(progressListener != null) {
            listenerSet.add(progressListener);
        }
    }

    /**
     * Returns the live set, not a copy, so changes a caller makes apply to later notifications.
     */
    public Set<ProgressListener> getProgressListeners() {
        return listenerSet;
    }

    @Override
    public int getResult() {
        return result;
    }

    /**
     * Copies result and the three counters at call time; later changes to the task do not reach
     * the returned object.
     */
    public TaskResult getDetailResult() {
        TaskResult tr = new TaskResult();
        tr.result = result;
        tr.opAdd = opAddCount;
        tr.opUpdate = opUpdateCount;
        tr.opDelete = opDeleteCount;
        return tr;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;

        if(null != netCancelLister) {
            netCancelLister.cancel();
        }

        for (int i = 2; i > 0; i--) {
            if (currentTask != null) {
                currentTask.cancel();
                break;
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A request that finishes after this point can overwrite the value, because postRequest
        // and getRequest also assign result.
        result = Task.RESULT_CANCEL;
    }

    @Override
    public int getProgressStatus(){
        return progressStatus;
    }

    protected void traceResponse(String response) {
        Log.v("HttpConnection", "RESP: " + response);
    }

    /**
     * Serializes the protocol, gzips it and POSTs it. On a cancel, the response is read and
     * discarded before UserCancelException is thrown. flow and realFlow grow only on RESULT_OK;
     * for any other result the response is still opened, which throws unless the HTTP status is
     * 200.
     */
    protected InputStream postRequest(HttpURIMaker uriMaker,Protocol httpProtocol) throws IOException, STAuthorizationException,
            UserCancelException {

        byte[] rawData = httpProtocol.toBytes();
        byte[] gipData = GzipUtil.gzip(rawData);


        currentTask = HttpRequestTask.newPostInstance(context,uriMaker, REQUEST_HEADERS, gipData);
        result = currentTask.start();

        if(result == Task.RESULT_CANCEL){
            // 消耗掉服务器的返回
            readStreamWithoutReturn(getResponseInputStream());
            throw new UserCancelException();
        }else if(result == Task.RESULT_OK){
            flow = flow + rawData.length;
            realFlow = realFlow + gipData.length;
        }

        return getResponseInputStream();
    }

    /**
     * Same steps as postRequest without a body: nothing is counted, and a cancel throws at once
     * without reading the response.
     */
    protected InputStream getRequest(HttpURIMaker uriMaker) throws UserCancelException,
            STAuthorizationException, IOException {
        currentTask = HttpRequestTask.newGetInstance(context,uriMaker, REQUEST_HEADERS);

        result = currentTask.start();
        if(result == Task.RESULT_CANCEL){
            throw new UserCancelException();
        }
        return getResponseInputStream();
    }

    /**
     * Needs currentTask to have been started. Status 200 returns the body stream, 401 becomes
     * STAuthorizationException and any other code becomes IllegalStateException, each carrying the
     * task's error message.
     */
    private InputStream getResponseInputStream() throws IOException , STAuthorizationException{
        HttpURLConnection conn = currentTask.getHttpConnection();
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        } else {
            String errMsg = currentTask.getErrorMsg();
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                throw new STAuthorizationException("Authorization Failed , ResponseCode= "
                        + responseCode + ";ErrorMsg:" + errMsg);
            }else{
                throw new IllegalStateException("service error, ResponseCode=" + responseCode
                    + ";ErrorMsg:" + errMsg);
            }
        }
    }

    /**
     * Reads the whole stream, adds its compressed size to realFlow, ungzips it and adds the
     * decoded size to flow, then decodes the text as UTF-8. The stream is closed even when reading
     * fails.
     */
    protected String readTextFromGzipStream(InputStream is) throws IOException {
        String str = null;
        GZIPInputStream gis = null;
        try {
            byte[] realBytes = StreamUtil.readBytes(is);
            realFlow = realFlow + realBytes.length;

            byte[] unzipBytes = GzipUtil.ungzip(realBytes);
            str = new String(unzipBytes, "UTF-8");
            if(Devices.debug)traceResponse(str);

            flow = flow + unzipBytes.length;

        } finally {
            StreamUtil.close(gis);
            StreamUtil.close(is);
        }
        return str;
    }

    /**
     * Plain variant: no gunzip and no change to flow or realFlow, and the stream is closed in
     * every case.
     */
    protected String readTextFromStandardStream(InputStream is) throws IOException {
        String str = null;
        try {
            byte[] realBytes = StreamUtil.readBytes(is);
            str = new String(realBytes, "UTF-8");
            if(Devices.debug)traceResponse(str);
        } finally {
            StreamUtil.close(is);
        }
        return str;
    }

    /**
     * Passes the stream to IOUtils.readFully and logs the bytes as UTF-8 only when Devices.debug
     * is set; a null stream is skipped.
     */
    private void readStreamWithoutReturn(InputStream inStream) throws IOException{
        if(inStream != null){
            byte[] bs = IOUtils.readFully(inStream, 0, true);
            if(Devices.debug)traceResponse(new String(bs,"UTF-8"));
        }
    }

    /**
     * Marks the task ended, sends each listener one Bundle with the final result, flow, realFlow,
     * errorMsg and subclass extras, then leaves the login observer so a later logout no longer
     * cancels the task. Progress sent after this would still carry STATUS_END.
     */
    protected void notifyFinish() {
        progressStatus = STATUS_END;
        Bundle params = new Bundle();
        params.putInt(Task.KEY_RESULT, result);
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_ERROR_MESSAGE, errorMsg);
        addOtherFinishParam(params);
        for (Iterator<ProgressListener> iterator = listenerSet.iterator(); iterator
                .hasNext(); ) {
            ProgressListener progressListener = iterator.next();
            try {
                Log.d("progressListener","DocUploadTask start,progressListener:" + progressListener);
                progressListener.onFinish(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().removeObservable(this);
    }

    /**
     * Subclass hook that fills progress, transfer and finish Bundles alike, so any extras it adds
     * also appear mid-run.
     */
    protected void addOtherFinishParam(Bundle params){}

    /**
     * ops is always cleared, even on failure, so failed operations are dropped rather than retried
     * here. null means the batch was empty; a failed batch throws IllegalStateException. Each
     * failure lowers the stored batch size to size/2+1: 150 becomes 76, then 39, 20, 11, 6, 4, 3,
     * and settles at 2.
     */
    protected ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] results = null;
        if (null != ops && ops.size() > 0) {
            try {
                // Sends all queued operations in one batch against the contacts provider
                // authority.
                results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
            } catch (Exception e) {
                e.printStackTrace();
                // 缩小批量操作的数据量
                ops.clear();
                int commitSize = SettingTools.readInt(context,
                        "CONTACT_DB_COMMIT_SIZE", 150);
                commitSize = commitSize / 2 + 1;
                SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE",
                        commitSize);
                results = null;
                throw new IllegalStateException(e);
            }
        }

        return results;
    }

    //监听登陆
    public void onLsfLogin(){

    }

    //监听登出
    public void onLsfLogout(){
        // A logout takes the same path as a user cancel, so the result ends up RESULT_CANCEL.
        cancel();
    }
}
