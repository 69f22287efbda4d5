/*
 * Sends GET, POST and PUT requests through a shared HttpClient with retries, and returns the raw
 * response, its body as bytes, or its body as text. Each public call builds a request with no URI.
 * doRetryRequest then asks a URIRoller for the URI of each attempt and runs the ban-list and
 * interceptor checks in beforeRequest. It executes the request, applies server options from the
 * response header, calls afterRequest and rejects non-2xx statuses. Static maps keyed by thread
 * id, guarded by a per-thread lock, let another thread turn requests off for a thread and abort
 * the request it is sending. The retry count, default charset and interceptor belong to each
 * instance, while the maps and the ban list are shared by all instances.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus404Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus405Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequestMachine{

	/**
	 * Hook around each attempt. beforeRequest gets the exception from the previous attempt, which
	 * is null on the first, and returning true stops the request without sending it. afterRequest
	 * gets the wrapped response before its status is checked, so it also sees error responses.
	 * Both run while the calling thread's on/off lock is held.
	 */
	public static interface RequestIntercepter{
		public boolean beforeRequest(HttpRequestBase httpRequest,Exception retryReasonException);
		public void afterRequest(HttpRequestBase httpRequest,HttpResponse httpResponse);
	}
	private static final String TAG = "HttpRequestMachine";
	private static final String LESYNC_OPTIONS_HEADER = "X-LeSync-Options";
    /**
     * Inclusive bounds of the status codes that checkAndReturnResponse accepts as success.
     */
    private static final int HTTP_STATUS_OK_START = 200;
    private static final int HTTP_STATUS_OK_END = 299;
    private static final int DFT_RETRY_TIMES=3;

    /**
     * Per-thread lock, created on demand by getOnOffLock and never removed.
     */
    private static final Map<Long,Lock> LOCK = Collections.synchronizedMap(new HashMap<Long, Lock>());
	/**
	 * The request the thread last registered in beforeRequest, kept so turnOffRequest can abort
	 * it.
	 */
	private static final Map<Long,HttpRequestBase>  REQUEST = Collections.synchronizedMap(new HashMap<Long, HttpRequestBase>());
	/**
	 * The value "off" makes checkRequestOnOff reject new attempts on that thread; "on" or no entry
	 * lets them through.
	 */
	private static final Map<Long,String>  REQUEST_ON_OFF = Collections.synchronizedMap(new HashMap<Long, String>());
	
	/**
	 * Called for a target thread id: under that thread's lock it sets the flag and aborts the
	 * thread's registered request, if there is one. beforeRequest checks the flag and registers
	 * under the same lock, so an attempt either sees "off" and throws HttpAbortException, or is
	 * registered first and then aborted. If the aborted execute throws an IOException,
	 * doRetryRequest sees isAborted and stops without retrying.
	 */
	public static void turnOffRequest(long threadId){
	    Lock lock = getOnOffLock(threadId);
	    try{
	        lock.lock();
	        REQUEST_ON_OFF.put(Long.valueOf(threadId), "off");
            HttpRequestBase httpRequest = REQUEST.get(Long.valueOf(threadId));
            abortRequest(httpRequest);
	    }finally{
	        lock.unlock();
	    }
	}
	/**
	 * Lets the thread send again; the entry stays in the map with the value "on".
	 */
	public static void turnOnRequest(long threadId){
        Lock lock = getOnOffLock(threadId);
        try {
            lock.lock();
            REQUEST_ON_OFF.put(Long.valueOf(threadId), "on");
        } finally {
            lock.unlock();
        }
    }
	/**
	 * Synchronized so two callers cannot create different locks for one thread id. The entry is
	 * kept, so every call for one thread id returns the same lock.
	 */
	private static synchronized Lock getOnOffLock(long threadId){
	    Lock lock = LOCK.get(threadId);
	    if(lock == null){
	        lock = new ReentrantLock();
	        LOCK.put(threadId, lock);
	    }
	    return lock;
	}
	
	/**
	 * Counts attempts, not extra retries. With the default 3 a request is sent at most three
	 * times. With 0 or less nothing is sent and HttpAbortException is thrown.
	 */
	private int retryTimes=DFT_RETRY_TIMES;
	/**
	 * Used whenever a content type, form charset or response names no charset.
	 */
	private String defaultCharset="UTF-8";
	private RequestIntercepter requestIntercepter;

	public int getRetryTimes() {
		return retryTimes;
	}
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	
	/**
	 * The aborts run on a new thread, so this returns without waiting for them. Null entries are
	 * skipped, so passing one null request starts a thread that does nothing.
	 */
	public static void abortRequest(final HttpRequestBase ... requests){
		if(requests != null && requests.length > 0){
			Thread abortThread = new Thread(){
				public void run(){
					for(HttpRequestBase request:requests){
						if(null != request){
							request.abort();
						}
					}
				}
			};
			abortThread.start();
		}
	}
	
	/**
	 * String and byte bodies pass a null content type, so no Content-Type is set on the entity,
	 * and a String body is encoded with defaultCharset.
	 */
	public String postForText(URIRoller uriRoller,String postData) throws IOException {
			HttpResponse httpResponse=post(uriRoller,postData,null);
			return readTextFromResponse(httpResponse);
	}
	
	public String postForText(URIRoller uriRoller,byte postData[]) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData,null);
		return readTextFromResponse(httpResponse);
	}		
	/**
	 * Form pairs are sent as application/x-www-form-urlencoded in defaultCharset.
	 */
	public String postForText(URIRoller uriRoller,List<BasicNameValuePair> postData) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData,defaultCharset);
		return readTextFromResponse(httpResponse);
	}
	public String postForText(URIRoller uriRoller,HttpEntity postData) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData);
		return readTextFromResponse(httpResponse);
	}
	public String putForText(URIRoller uriRoller,HttpEntity putEntity) throws IOException {
		HttpResponse httpResponse=put(uriRoller,putEntity);
		return readTextFromResponse(httpResponse);
	}			
	
	
	public byte[] postForBytes(URIRoller uriRoller,String postData) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData,null);
		return readBytesFromResponse(httpResponse);
	}
	
	public byte[] postForBytes(URIRoller uriRoller,byte postData[]) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData,null);
		return readBytesFromResponse(httpResponse);
	}		
	
	public byte [] postForBytes(URIRoller uriRoller,List<BasicNameValuePair> postData) throws IOException {
		HttpResponse httpResponse=post(uriRoller,postData,defaultCharset);
		return readBytesFromResponse(httpResponse);
	}
	public byte [] postForBytes(URIRoller uriRoller,HttpEntity postData) throws IOException{
		HttpResponse httpResponse=post(uriRoller,postData);
		return readBytesFromResponse(httpResponse);
	}
	public byte [] putForBytes(URIRoller uriRoller,HttpEntity putData) throws IOException{
		HttpResponse httpResponse=put(uriRoller,putData);
		return readBytesFromResponse(httpResponse);
	}
	
	/**
	 * The request is built with a null URI; doRetryRequest sets the URI from the roller before
	 * each attempt.
	 */
	public HttpResponse post(URIRoller uriRoller,byte postData[],String contentType) throws IOException{
		HttpPost httpPost=buildHttpPost(null, postData, null, contentType);
		return doRetryRequest(httpPost, uriRoller);		
	}
	
	public HttpResponse post(URIRoller uriRoller,String postData,String contentType) throws IOException {
			HttpPost httpPost=buildHttpPost(null, postData, null,contentType);
			return doRetryRequest(httpPost, uriRoller);
	}
	
	public HttpResponse put(URIRoller uriRoller,HttpEntity putEntity) throws IOException {
		HttpPut httpPut=new HttpPut();
		httpPut.setEntity(putEntity);
		return doRetryRequest(httpPut, uriRoller);
	}	
	
	public HttpResponse post(URIRoller uriRoller,HttpEntity postEntity) throws IOException {
		HttpPost httpPost=new HttpPost();
		httpPost.setEntity(postEntity);	
		return doRetryRequest(httpPost, uriRoller);
	}

	public HttpResponse post(URIRoller uriRoller,List<BasicNameValuePair> postData,String charset) throws IOException{
		HttpPost httpPost = buildHttpPost(null, postData, null, charset);
		return doRetryRequest(httpPost,uriRoller);
	}
	
	/**
	 * Encodes the text with the charset named in contentType, so "text/plain; charset=GBK" gives
	 * GBK; if none is named it uses defaultCharset.
	 */
	private HttpPost buildHttpPost(URI url,String requestData,String contentEncoding,String contentType) throws IOException{
		String charset=findCharset(contentType);
		StringEntity entity = null;
		if(requestData!=null){
			entity=new StringEntity(requestData, charset);
		}
		return buildHttpPost(url,entity, contentEncoding, contentType);
	}
	
	private HttpPost buildHttpPost(URI url,byte requestData[],String contentEncoding,String contentType) throws IOException{
		ByteArrayEntity entity = null;
		if(requestData!=null){
			entity=new ByteArrayEntity(requestData);
		}
		return buildHttpPost(url,entity, contentEncoding, contentType);
	}	
	
	/**
	 * A null charset falls back to defaultCharset, and the content type always names the charset
	 * used, such as "application/x-www-form-urlencoded; charset=UTF-8". A null list gives a POST
	 * with no body.
	 */
	private HttpPost buildHttpPost(URI url,List<BasicNameValuePair> requestData,String contentEncoding,String charset) throws IOException{
		String dftCharset=charset;
		if(charset==null){
			dftCharset=defaultCharset;
		}
		String contentType="application/x-www-form-urlencoded; charset="+dftCharset;
		UrlEncodedFormEntity entity=null;
		if(requestData!=null){
			entity = new UrlEncodedFormEntity(requestData, dftCharset);
		}
		return buildHttpPost(url,entity, contentEncoding, contentType);
	}
	
	/**
	 * Encoding and content type are set only when a non-empty value is given and the entity is not
	 * null; with no entity the POST has no body.
	 */
	private HttpPost buildHttpPost(URI url,AbstractHttpEntity entity,String contentEncoding,String contentType){				
		HttpPost httppost = new HttpPost(url);
		if(entity!=null && !TextUtils.isEmpty(contentEncoding)){
			entity.setContentEncoding(contentEncoding);
		}
		if(entity!=null && !TextUtils.isEmpty(contentType)){
			entity.setContentType(contentType);
		}	
		if(entity!=null){
			httppost.setEntity(entity);
		}
		return httppost;
	}
	
	public byte[] getForBytes(URIRoller uriRoller) throws IOException {
		HttpResponse httpResponse=get(uriRoller);
		return readBytesFromResponse(httpResponse);			
	}
	
	public String getForText(URIRoller uriRoller) throws IOException{
		HttpResponse httpResponse=get(uriRoller);
		return readTextFromResponse(httpResponse);			
	}
	
	
	public HttpResponse get(URIRoller uriRoller) throws IOException {		
		HttpGet httpGet=buildHttpGet(null);		
		return this.doRetryRequest(httpGet, uriRoller);
	}
	
	private HttpGet buildHttpGet(URI url) {
		return new HttpGet(url);
	}
	
	private byte[] readBytesFromResponse(HttpResponse response) throws IOException{
		InputStream inputStream=getUnzipedContent(response);
		return IOUtil.readBytes(inputStream);
	}
	
	/**
	 * The charset comes from the response's Content-Type header, not from the entity.
	 */
	private String readTextFromResponse(HttpResponse response) throws IOException{
		InputStream inputStream=getUnzipedContent(response);
		String charset = findCharset(response);
		return IOUtil.readText(inputStream, charset);
	}	

    /**
     * Masks the lpsust query value for logging, so "a?lpsust=abc&x=1" becomes
     * "a?lpsust=[protected]&x=1". Every match is replaced, and null is returned unchanged.
     */
    public static String replaceUST(String text){
        if(text != null){
            return text.replaceAll("lpsust=[^&=]+", "lpsust=[protected]");
        }else{
            return text;
        }
    }
    public static String replaceUST(URI uri){
        return replaceUST(uri.toString());
    }
	/**
	 * The same request object is reused for every attempt, and only its URI changes. The roller
	 * receives the last failure when it picks the next URI. Only an IOException on a request that
	 * is not aborted counts as a retryable failure; an abort, a stop from beforeRequest or a
	 * RuntimeException ends the loop. With retryTimes 3 and three IOExceptions, roll is called
	 * with null, e1 and e2, and then e3 is thrown.
	 */
	private HttpResponse doRetryRequest(HttpRequestBase request,URIRoller uriRoller) throws IOException {
		IOException retryReasonException = null;
		int retryCount = 0;
		while (retryCount < retryTimes) {
			try {
				URI uri = uriRoller.roll(retryReasonException);
				request.setURI(uri);
				Log.d(TAG, "doRequest times: "+retryCount+" uri:"+replaceUST(request.getURI()));
				HttpClient httpClient = HttpClientFactory.getHttpClient();
				// Holds the thread's lock while it checks on/off, registers the request, and
				// consults the ban list and the interceptor.
				boolean breakRequest = beforeRequest(request,retryReasonException);
				if(!breakRequest){
					HttpResponse httpResponse=httpClient.execute(request);
					// Wrapped so that body streams come from LCPHttpEntity and the response
					// carries the request that produced it.
					httpResponse = new LCPHttpResponse(httpResponse, request);
					// Server options are applied before the status check, so they take effect even
					// when the response is an error.
					checkHttpOptions(httpResponse);
					afterRequest(request, httpResponse);
					return checkAndReturnResponse(httpResponse);		
				}
				// the request was stopped by the ban list or the interceptor
				break;
			} catch (HttpAbortException hae){
				retryReasonException = hae;
				break;
			} catch (IOException e) {				
				retryReasonException = e;
				if(request.isAborted()){
					// An abort arrives here as an ordinary IOException; isAborted tells it apart,
					// so a cancelled request is not retried.
					retryReasonException = new HttpAbortException("请求被取消");
					break;
				}
				retryCount++;
			} catch (RuntimeException re){
				// Unchecked errors end the loop, and only their message is carried in an
				// IOException, with no cause attached.
				retryReasonException = new IOException(re.getMessage());
				break;
			}
		}
		// This is null when retryTimes is 0 or less, or when beforeRequest stopped the first
		// attempt. A stop on a later attempt rethrows the previous failure instead.
		if(retryReasonException == null){
			retryReasonException = new HttpAbortException("请求被中止");
		}
		throw retryReasonException;
	}
	
	/**
	 * Uses the calling thread's id, so it only works on the thread that sends the request;
	 * beforeRequest calls it while holding that thread's lock.
	 */
	private void checkRequestOnOff() throws HttpAbortException{
        long tid = Thread.currentThread().getId();
        String onOffFlag = REQUEST_ON_OFF.get(Long.valueOf(tid));
        if(onOffFlag!=null && onOffFlag.equals("off")){
            throw new HttpAbortException("CurrentThead has been avoid to do httpRequest!");
        }
    }
	
	/**
	 * The thread's registered request is cleared only here, after a response has arrived.
	 */
	private void afterRequest(HttpRequestBase httpRequest,HttpResponse httpResponse){
	    long tid = Thread.currentThread().getId();
	    Lock lock = getOnOffLock(tid);
	    try{
	        lock.lock();
	        if(requestIntercepter!=null){
	            requestIntercepter.afterRequest(httpRequest, httpResponse);
	        }
	    }finally{
	        try{
	            REQUEST.remove(Long.valueOf(tid));
	        }finally{
	            lock.unlock();    
	        }
	    }
    }
    // Options are ';'-separated entries carrying a "ban" or "approve" prefix before the URI path
    private void checkHttpOptions(HttpResponse httpResponse){
	    Header[] httpHeader = httpResponse.getHeaders(LESYNC_OPTIONS_HEADER);
	    if(httpHeader == null || httpHeader.length <= 0){
	        return;
	    
	    }
	    for(Header header : httpHeader){
	        // An entry starting with "ban" loses its first four characters, e.g. "ban /a/b" gives
	        // "/a/b"; one starting with "approve" loses eight. What remains is the path added to or
	        // removed from the ban list. "ban" is tested first.
	        String[] options = header.getValue().split(";");
	        for(String option : options){
	            if(option.startsWith("ban")) {
	                option = option.length() > 4 ? option.substring(4) : "";
	                if(!TextUtils.isEmpty(option)){
	                    LcpHttpOptions.addBanUri(option);
	                }
	            } else if(option.startsWith("approve")){
	                option = option.length() > 8 ? option.substring(8) : "";
	                if(!TextUtils.isEmpty(option)){
	                    LcpHttpOptions.removeBanUri(option);
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Returns true to stop the attempt without sending it. The ban list is checked with contains
	 * on the URI path alone, so the query plays no part. A banned path never reaches
	 * requestIntercepter.beforeRequest. Throws HttpAbortException when the thread has been turned
	 * off.
	 */
	private boolean beforeRequest(HttpRequestBase httpRequest,Exception retryReasonException) throws HttpAbortException{
		long tid = Thread.currentThread().getId();
		URI uri = httpRequest.getURI();
		Lock lock = getOnOffLock(tid);
	    try{
	        lock.lock();
	        checkRequestOnOff();
	        REQUEST.put(Long.valueOf(tid), httpRequest);
	        if(LcpHttpOptions.getBanList().contains(uri.getPath())) {
	            return true;
	        }
	        if(requestIntercepter==null){
	            return false;
	        }else{
	            boolean breakRequest = requestIntercepter.beforeRequest(httpRequest,retryReasonException);
	            if(breakRequest){
	                return true;
	            }else{
	                return false;  
	            }
	        }    
	    }finally{
	        lock.unlock();
	    }
	}
	
    /**
     * Only the first Content-Type header is read; with no header it returns defaultCharset.
     */
    private String findCharset(HttpResponse response){
		String charset;
		Header[] headers = response.getHeaders("Content-Type");
		if(headers==null || headers.length<=0){
			charset=defaultCharset;
		}else{
			String contentType=headers[0].getValue();
			charset=findCharset(contentType);				
		}
		return charset;
	}
	
	/**
	 * Needs the exact marker "; charset=" after position 0 and takes everything after it to the
	 * end. So "text/html; charset=GBK" gives GBK. "text/html;charset=GBK" has no match and gives
	 * defaultCharset, and so does a blank value such as "text/html; charset=".
	 */
	private String findCharset(String contentType){
		String charset;
		if(contentType==null){
			charset = defaultCharset;
		}else{
			String regName="; charset=";
			int pos=contentType.indexOf(regName);
			if(pos<=0){
				charset=defaultCharset;
			}else{
				charset=contentType.substring(pos+regName.length());
				if(!StringUtil.isNotBlank(charset)){
					charset=defaultCharset;
				}
			}
		}
		return charset;
	}
	
	/**
	 * Drains the body by reading it as text and logging it, then closes the stream; a null
	 * response is ignored.
	 */
	public static void recycleHttpResponse(HttpResponse response) throws IOException{
		if(null != response){
			InputStream in = null;
			try{
				in = getUnzipedContent(response);
				if(in!=null){
					String cnt=IOUtil.readText(in);
					Log.d(TAG, cnt);	
				}
			}finally{
				IOUtil.close(in);
			}
		}		
	}
	
	/**
	 * The content is unzipped only when the entity declares gzip encoding. On an LCPHttpResponse
	 * without an entity, getEntity returns null and this throws NullPointerException.
	 */
	private static InputStream getUnzipedContent(HttpResponse response) throws IOException{
		return AndroidHttpClient.getUngzippedContent(response.getEntity());	
	}
	
	
	/**
	 * Accepts 200 to 299 inclusive and returns the response unread. For any other code the body is
	 * drained first and the code is mapped to an exception. 401, 403, 404 and 405 each have their
	 * own type, and 500 gives HttpStatus50XException. Every other code, such as 302 or 503, gives
	 * HttpStatusXXXException with that code.
	 */
	private HttpResponse checkAndReturnResponse(HttpResponse response) throws IOException{
        final StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if(statusCode >= HTTP_STATUS_OK_START && statusCode <= HTTP_STATUS_OK_END ){
            return response;
        }else{
        	recycleHttpResponse(response);
        }
        Log.e(TAG, "Http failed, server error code:" + statusCode);
        switch(statusCode){
        case 401:
        	throw new HttpStatus401Exception();
        case 403:
        	throw new HttpStatus403Exception();
        case 404:
        	throw new HttpStatus404Exception();
        case 405:
        	throw new HttpStatus405Exception();
        case 500:
        	throw new HttpStatus50XException(statusCode);
        default:
        	throw new HttpStatusXXXException(statusCode);
        }
		
	}
	

	public RequestIntercepter getRequestIntercepter() {
		return requestIntercepter;
	}

	public void setRequestIntercepter(RequestIntercepter requestIntercepter) {
		this.requestIntercepter = requestIntercepter;
	}
	
}
