/*
 * Runs one HTTP request against the contact server for photo data and hands downloaded photo bytes
 * to a visitor. execute builds a BizURIRoller from the contact server address and the subclass's
 * getBizUrl, lets the subclass send the request through executeHttpMaker, and passes only a 200
 * response to processResponse. The instance registers itself as the HttpRequestMachine's
 * interceptor, so beforeRequest captures each outgoing request and cancel can abort it. Subclasses
 * that read photos call a visitPhoto overload, which needs setVisitor to have been called first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * 联系人同步公共继承类 NET请求-> 回调子类的 executeHttpMaker(roller) -> [processResponse
 * 子类处理数据流] -> cancel
 */
public abstract class PhotoStreamExecutor implements
		HttpRequestMachine.RequestIntercepter {
	private static final String TAG = "PhotoStreamExecutor";

	protected static final int NET_BUFFER_SIZE = 4 * 1024; // 网络IO缓存
	protected static final int RETRY_TIMES = 3;

	protected Context context;
	protected HttpRequestMachine httpMachine;
	private HttpRequestBase request;
	/**
	 * Starts true, so an executor that was never prepared reports finished; prepare clears it and
	 * execute's finally block sets it again.
	 */
	protected boolean isFinish = true;
	protected boolean isCanceled;
	protected long flux;
	private PhotoVisitor visitor = null;

	public PhotoStreamExecutor(Context context) {
		this.context = context;
		this.httpMachine = new HttpRequestMachine();
		this.httpMachine.setRequestIntercepter(this);
	}

	public void prepare() {
		isFinish = false;
	}

	public boolean isFinish() {
		return isFinish;
	}
	
	public boolean isCanceled() {
		return isCanceled;
	}
	
	public void execute() throws BusinessException {
		long startupload = System.currentTimeMillis();
		LenovoId lid = LcpConfigHub.init(context).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(context), getBizUrl(), lid, "contact.cloud.example");
		HttpResponse response = null;
		// Stays 0 when executeHttpMaker returns null or throws, so the finally block still treats
		// the call as not successful.
		int respCode = 0;
		try {
			response = executeHttpMaker(roller);
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				respCode = statusLine.getStatusCode();
				// A 200 response is not recycled below because respCode equals SC_OK, so its
				// entity is left as processResponse left it.
				if (respCode == HttpStatus.SC_OK) {
					processResponse(response);
				} else if (respCode == HttpStatus.SC_UNAUTHORIZED) {
					throw new HttpStatus401Exception();
				} else {
					// For any status other than 200 or 401, the body is read and logged before a
					// plain BusinessException is thrown.
					String s = EntityUtils.toString(response.getEntity());
					Log.d("NetTaskExecutor", s+"");
					throw new BusinessException();
				}
			}
		} catch (IOException e) {
			// IOExceptions from sending the request or from processResponse reach the caller
			// wrapped in BusinessException.
			throw new BusinessException(e);
		} finally {
			// Recycles on every path except a 200, including a null response and exceptions thrown
			// before a status was read.
			if (respCode != HttpStatus.SC_OK) {
				try {
					HttpRequestMachine.recycleHttpResponse(response);
				} catch (IOException e) {
					Log.e("NetTaskExecutor",
							"Unexcepted IOException when recyle httpResponse", e);
				}
			}
			// Runs on success and failure alike, so isFinish is true whenever execute returns or
			// throws.
			isFinish = true;
		}
		Log.d("DEBUG_TAG", "uploadTask.execute:" + (System.currentTimeMillis()-startupload));
	}

	/**
	 * 得到apiUrl
	 */
	protected abstract String getBizUrl();
	
	/**
	 * 子类去执行请求
	 */
	protected abstract HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException;

	/**
	 * 默认子类不用处理数据
	 */
	protected void processResponse(HttpResponse httpResponse) throws IOException, BusinessException {
	}
    
	/**
	 * 当请求中止时，httpRequestBase request，abort请求，stream也会被关掉。
	 */
	public void cancel() {
		try {
			// Set before the abort so the cancel is recorded even when no request has been
			// captured yet or abort throws.
			isCanceled = true;
			if (request != null) {
				request.abort();
			}
		} catch (Exception ex) {
			Log.e(TAG, "cancel Exception", ex);
		}
	}

	@Override
	public boolean beforeRequest(HttpRequestBase httpRequestBase,
			Exception retryReasonException) {
		// Each call replaces the stored request, so cancel aborts the one most recently handed
		// over by the machine.
		request = httpRequestBase;
		return false;
	}

	@Override
	public void afterRequest(HttpRequestBase httpRequestBase, HttpResponse httpResponse) {
	}

	public static interface PhotoVisitor {
		public void onVisit(String sid, byte[] bytes);
	}

	public void setVisitor(PhotoVisitor visitor) {
		this.visitor = visitor;
	}

	public void visitPhoto(final String sid, final InputStream inStream, final int length)
			throws IOException {
		// Reads the whole photo into memory, then passes sid and bytes to the visitor.
		final byte[] photo = IOUtil.readBytes(inStream, length, false);
		visitor.onVisit(sid, photo);
	}

	public void visitPhoto(final String sid, final InputStream inStream) throws IOException {
		final byte[] photo = IOUtil.readBytes(inStream);
		visitor.onVisit(sid, photo);
	}

	public void visitPhoto(final String sid, final byte[] bytes) throws IOException, BusinessException {
		visitor.onVisit(sid, bytes);
	}
}
