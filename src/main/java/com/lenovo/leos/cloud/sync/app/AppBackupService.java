/*
 * Talks to a cloud app-backup server. It builds JSON or multipart requests that describe the
 * device and its apps, sends them through BaseNetWorker, and turns the replies into result
 * objects. Path-based requests get the "v3" prefix in make. Every request then passes through
 * onResponse, which turns transport exceptions and non-200 statuses into thrown exceptions and
 * hands 200 bodies to wapper for JSON parsing. APK downloads stream into a temp file that is
 * renamed only after a size check. Cancellation is shared through the isCanceled flag and
 * cancelListenner, which can abort the in-flight download request.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.data.util.PolitService;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.FileBodyOffset;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupService {
	public static final int RETRY_TIMES = 1;
	
	private static final String TAG = "AppBackupService";
	/**
	 * The single shared instance. getInstance creates it once and afterwards only refreshes its
	 * context.
	 */
	private static AppBackupService service;
	
    private Context mContext;
    private BackupUtils backupUtil;
    private PolitService politService;
    /**
     * Prepended to every path by make, so "/appcount?mc=true" is requested as
     * "v3/appcount?mc=true".
     */
    private static String version = "v3";
    /**
     * Fallback charset for toString when the response declares none; uploadIcon also uses it for
     * its multipart entity.
     */
    private String charset = "UTF-8";
    /**
     * Written by downloadApp and uploadApp from their CancelListener and set to true by cancel().
     * BaseNetWorker reads it through cancelListenner.isCanceled().
     */
    private boolean isCanceled = false;
    /**
     * Passed to BaseNetWorker only by downloadApp. The request it records through setHttpRequest
     * is what cancel() aborts.
     */
    private BaseNetWorker.OnCancelListenner cancelListenner = new BaseNetWorker.OnCancelListenner() {
		private HttpRequestBase requestBase;
		
		@Override
		public boolean isCanceled() {
			return isCanceled;
		}
		
		@Override
		public void cancel() {
			// Stays null until a download registers a request, so cancel() before any download
			// aborts no HTTP request.
			if (requestBase != null) {
				requestBase.abort();
			}
		}
		
		@Override
		public void setHttpRequest(HttpRequestBase request) {
			requestBase = request;
		}
	};
	
	/**
	 * Stores the context exactly as given; getInstance then swaps it for the application context
	 * when one is supplied.
	 */
	private AppBackupService(Context context) {
        mContext = context;
        backupUtil = new BackupUtils(context);
    }
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. BackupUtils keeps the
	 * context from the first call, while mContext is replaced on each call with a non-null
	 * argument's application context. A first call with null leaves mContext null.
	 */
	public synchronized static AppBackupService getInstance(Context context) {
        if (service == null) {
        	service = new AppBackupService(context);
        }
        
        if (context != null) {
        	service.mContext = context.getApplicationContext();
        }
        
        return service;
    }
    
	/**
	 * Device description sent by backupCheck and recoveryCheck. A null device id is replaced by a
	 * fixed placeholder so the field is never missing.
	 */
	private synchronized JSONObject buildDeviceInfoJson() throws JSONException {
		JSONObject json = new JSONObject();
        json.put("device_id", Devices.getDeviceId() == null ? "000000000000" : Devices.getDeviceId());
        json.put("device_model", Devices.getDeviceModel());
        json.put("os_version", Devices.getSdk());
        json.put("lang", Devices.getLanguage());
        json.put("screen", Devices.getScreen());
        json.put("dpi", Devices.getDpi());
        return json;
	}
	
	/**
	 * Exceptions that onException rethrows unchanged instead of wrapping them in a new
	 * IOException.
	 */
	boolean onExceptionThrow(Exception e) {
		return e instanceof STAuthorizationException
			|| e instanceof HttpCancelException
			|| e instanceof UnknownHostException;
	}
	
	/**
	 * Returns true for NoHttpResponseException, SocketException, and a NullPointerException whose
	 * top stack frame is in an org.apache.http.impl.client class. An NPE raised anywhere else, or
	 * one with an empty stack trace, gives false, as does every other exception.
	 */
	boolean  onExceptionContinue(Exception e) {
        if (e instanceof NoHttpResponseException) {
        	return true;
        } else if (e instanceof SocketException) {
        	return true;
        } else if (e instanceof NullPointerException) {
        	StackTraceElement[] ex = e.getStackTrace();
        	if (ex != null && ex.length > 0) {
        		String className = ex[0].getClassName();
        		if (className.startsWith("org.apache.http.impl.client")) {
        			return true;
        		}
        	}
        }
        return false;
	}
    
	/**
	 * Fills the given result from a 200 response body; result must be an HttpResult subtype or the
	 * cast fails. A body that looks like JSON goes to res.parse, and any parse failure is only
	 * logged, leaving result as constructed. A body starting with "[" passes the check but fails
	 * as a JSONObject, so it ends up the same way. Any other body, or an IOException while
	 * reading, sets an error and status 500.
	 */
	private <T> T wapper(HttpEntity entity, T result) {
		HttpResult res = (HttpResult)result;
        try {
            String html = toString(entity);
            if (Devices.debug) {
                Log.d(TAG, html);
            }
            if(isJosnString(html)) {
                try {
                	//返回Json格式字符串的正确处理
                    try {
                        JSONObject json = new JSONObject(html);
                        res.parse(json);
                    } catch (Exception e) {
                        Log.e(TAG, "Parse json error!", e);
                    }
                } catch (Throwable e) {
                    throw e;
                }
            } else {
            	res.setError("Unknown protocol response!");
            	res.setResult(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            	
                if (Devices.debug) {
                    Log.d(TAG, "Error response: " + html);
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
            res.setError(e.getMessage());
            res.setResult(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
		return result;
	}
	
    /**
     * Reads the whole entity into a String through the gzip-aware stream. A declared length above
     * Integer.MAX_VALUE is rejected, and an unknown length (-1) starts the buffer at 4096
     * characters.
     */
    private String toString(HttpEntity entity) throws IOException, ParseException {
        InputStream outstream = AndroidHttpClient.getUngzippedContent(entity);
        Reader reader = null;
        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
            }
            int i = (int)entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            
            // The local variable shadows the field, so this.charset has to be named explicitly.
            // The ISO-8859-1 step is reached only if that field is null.
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
                charset = this.charset;
            }
            if (charset == null) {
                charset = "ISO-8859-1";
            }
            reader = new InputStreamReader(outstream, charset);
            
            CharArrayBuffer charArrayBuffer = new CharArrayBuffer(i);
            char[] tmp = new char[1024];
            // Copies 1024-character chunks until read returns -1, letting the buffer grow past its
            // initial size.
            do  {
                int l = reader.read(tmp);
                if (l == -1) {
                    break;
                }
                charArrayBuffer.append(tmp, 0, l);
            } while (true);
            return  charArrayBuffer.toString();
        } finally {
            // Closing the reader also closes the underlying content stream, on both success and
            // failure.
            StreamUtil.close(reader);
        }
    }
    
    /**
     * Looks only at the first non-blank character: "  [1]" gives true, while "<html>" and null
     * give false.
     */
    private boolean isJosnString(String html) {
        if(html != null){
            String temp = html.trim();
            if(temp.startsWith("{") || temp.startsWith("["))
                return true; 
        }
        return false;
    }
    
    /**
     * Builds the request URI from the current context and the versioned path, so headers added
     * later by callers apply to this one request.
     */
    private HttpURIMaker make(String uri) {
    	return Utility.getAppURIMaker(mContext, version+uri);
    }
    
    public BackupCheckResult backupCheck() throws IOException, STAuthorizationException {
        return backupCheck(false);
    }

    /**
     * Posts the device info, the full list of locally installed apps and the datalist flag. Any
     * failure while building the JSON, including one from Devices.localAppList, is rethrown as an
     * IOException carrying only the message. The time spent listing apps is logged.
     */
    public BackupCheckResult backupCheck(boolean isShowDatalist) throws IOException, STAuthorizationException {
    	long start = System.currentTimeMillis();
        String data = null;
        try {
            JSONObject json = buildDeviceInfoJson();
            List<SelectableAppInfo> localAppList = Devices.localAppList(mContext,false);
            long localAppTime = System.currentTimeMillis();
            LogUtil.i("localAppList:" + (localAppTime-start));
            JSONArray array = new JSONArray();
            for (AppInfo appInfo : localAppList) {
                array.put(appInfo.asJson());
            }
            json.put("applist", array);
            
            json.put("datalist", isShowDatalist);
            data = json.toString();
            
            if (Devices.debug) {
                Log.d(TAG, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        
        return executeMethod("POST", "/backupcheck", data, true, new BackupCheckResult());
    }
    
    public RecoveryCheckResult recoveryCheck() throws IOException, STAuthorizationException {
        return recoveryCheck(false);
    }
    
    /**
     * Reloads the cached local app statistics first so that later comparisons see current
     * installs. A JSONException is only printed, and the caller then gets the empty
     * RecoveryCheckResult created here.
     */
    public RecoveryCheckResult recoveryCheck(boolean isDataList) throws IOException, STAuthorizationException {
        RecoveryCheckResult result = new RecoveryCheckResult();
        try {
        	//需要刷新本地已安装应用的信息
        	StatisticsInfoDataSource.getInstance(mContext).reloadAppData();
        	
            JSONObject json = buildDeviceInfoJson();
            String data = json.toString();
            // The flag and language go into the query string; with isDataList false the path
            // starts "/appquery?dl=false&lang=".
            result = executeMethod("GET", "/appquery?dl=" + isDataList + "&lang=" + Devices.getLanguage(), data, true, result);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts the given apps as "applist" to /applink. Returns null if building the JSON throws a
     * JSONException.
     */
    public HttpResult uploadExistApp(List<LocalAppInfo> toUploadList) throws IOException, STAuthorizationException {
    	HttpResult result = null;
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (AppInfo appInfo : toUploadList) {
                array.put(appInfo.asJson());
            }
            json.put("applist", array);
            String data = json.toString();
            result = executeMethod("POST", "/applink", data, false, new HttpResult());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Plain GET with no body; the server reply is parsed into a generic HttpResult.
     */
    public HttpResult getCloudBackupCount() throws IOException, STAuthorizationException {
    	return executeMethod("GET", "/appcount?mc=true", null, false, new HttpResult());
    }

    /**
     * Takes an already serialized JSON body; the public deleteApp overloads build it.
     */
    HttpResult deleteApp(String data) throws IOException, STAuthorizationException {
        return executeMethod("POST", "/removelink", data, false, new HttpResult());
    }
    
    private boolean isPost(String method) {
    	return "POST".equals(method);
    }
    
    /**
     * Any transport exception is handled first by onException. With no exception and no response,
     * a bare IOException is thrown. Only 200 yields a result, through wapper. 401 and 403 become
     * STAuthorizationException, 404 becomes HttpCancelException with the status line, and every
     * other status, including 400, 500 and 502, falls through to an IOException carrying the
     * status line.
     */
    public <Result> Result onResponse(HttpResponse response, Exception ex, boolean isGzip, Result result) throws IOException, STAuthorizationException {
    	onException(ex);
    	
        if (response == null) {
            throw new IOException();
        }
        
        StatusLine statusLine = response.getStatusLine();
        String message = statusLine.toString();
        
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_OK:
                return wapper(response.getEntity(), result);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_BAD_GATEWAY:
            	break;
            case HttpStatus.SC_FORBIDDEN:
            case HttpStatus.SC_UNAUTHORIZED:
            	throw new STAuthorizationException();
            case HttpStatus.SC_NOT_FOUND:
            	throw new HttpCancelException(message);
            default:
                if (Devices.debug) {
                    Log.i( TAG, "Response: " + statusLine.toString());
                }
                break;
        }
        throw new IOException(message);
    }
    
    /**
     * Rethrows the exception in order to catch it with its static type. The three kinds picked out
     * by onExceptionThrow are rethrown cast to IOException. Anything else is printed and replaced
     * by a new IOException that keeps only the message, not the cause.
     */
    protected void onException(Exception ex) throws IOException {
    	if (ex != null) {
    		try {
				throw ex;
			} catch(Exception e) {
				if (onExceptionThrow(ex)) {
					throw (IOException)e;
				} else {
					e.printStackTrace();
					throw new IOException(ex.getMessage());
				}
			}
    	}
    }
    
    /**
     * Multipart variant used by the uploads, whose callers have already added headers to the
     * maker. Send failures are captured rather than thrown, so onResponse decides how to surface
     * them.
     */
    protected <Result> Result executeMethod(String method, HttpURIMaker maker, MultipartEntity postData, boolean isGzip, Result result) throws IOException, STAuthorizationException {
    	HttpResponse response = null;
    	Exception ex = null;
    	try {
    		if (isPost(method)) {
    			response = BaseNetWorker.doPostResponse(mContext, maker, postData);
            } else {
            	response = BaseNetWorker.doGetResponse(mContext, maker, false, null);
            }  
		} catch (Exception e) {
			ex = e;
		}
		return onResponse(response, ex, isGzip, result);
    }
    
    /**
     * String-body variant: the path is prefixed through make, and POST sends data as the request
     * body.
     */
    protected <Result> Result executeMethod(String method, String path, String data, boolean isGzip, Result result) throws IOException, STAuthorizationException {
        HttpURIMaker maker = make(path);
        HttpResponse response = null;
        Exception ex = null;
        try {
            if(isPost(method)) {
            	response = BaseNetWorker.doPostResponse(mContext, maker, data, false);
            } else {
            	response = BaseNetWorker.doGetResponse(mContext, maker, false, null);
            }
        } catch(Exception e) {
        	ex = e;
        }
        return onResponse(response, ex, isGzip, result);
    }
    
    /**
     * Returns the cached icon file on a 200 reply. Any other status, or any exception (printed),
     * gives null. The input stream is closed on every path.
     */
    public File downloadIcon(String name, String url) throws IOException {
    	InputStream inputStream = null;
    	try {
            HttpResponse response = BaseNetWorker.doGetResponse(mContext, url, true);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            File cache = NewIconCache.getIconPath(mContext, name);
    		IOUtils.write(inputStream, cache, true);
    		return cache;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		IOUtils.cleanup(inputStream);
    	}
    	return null;
    }
    
    
    /**
     * If Devices.isDownload reports this version as already present, it succeeds without network
     * access. Otherwise the APK is streamed into the temp file, cancellation is checked before the
     * request, before writing and on every chunk, and the temp file is renamed to the final file
     * only after the byte count matches the expected size. The result carries the final file path
     * whatever the outcome.
     */
    public AppResult downloadApp(AppInfo appInfo, Version version, HttpProgressListener listener, CancelListener cannel) throws IOException, STAuthorizationException {
    	if (cannel.isCanneled()) {
    		throw new HttpCancelException();
    	}

        AppResult result = new AppResult();
        // Copies the caller's state into the shared flag so that cancelListenner reports it to
        // BaseNetWorker; cancel() can later set it to true.
        isCanceled = cannel.isCanneled();
        File file = Devices.getDownloadFile(appInfo.getPackageName(), appInfo.getSize());
        File tmpFile = Devices.getTempDownloadFile(appInfo.getPackageName(), appInfo.getSize());
        if (Devices.isDownload(appInfo, version)) {
	        if (Devices.debug) {
	            Log.d(TAG, "The version exists local!");
	        }
			result.setResult(HttpResult.RESULT_SUCCESS);
        } else {
        	InputStream inputStream = null;
        	FileOutputStream outputStream = null;
	        try {
	        	if (cannel.isCanneled()) {
	        		tmpFile.delete();
	        		throw new HttpCancelException();
	        	}
	        	
	    		HttpResponse response = BaseNetWorker.doGetResponse(mContext, version.getUrl(), true, cancelListenner);
	    		StatusLine statusLine = response.getStatusLine();
	            if ( statusLine.getStatusCode() != HttpStatus.SC_OK) {
	            	throw new IOException("Network request fail!");
	            }
	            
	            inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
	            if (cannel.isCanneled()) {
	        		tmpFile.delete();
	        		throw new HttpCancelException();
	        	}
	            outputStream = getOutputStream(tmpFile);
	            final byte data[] = new byte[8192];
	            // Progress is reported as bytes so far over the expected size. For a 20000-byte
	            // APK read in full 8192-byte chunks, the calls are 8192, 16384 and then 20000.
	            int totalCount = (int)appInfo.getSize();
				int count = 0;
				int readCount = 0;
	            while ((readCount = inputStream.read(data)) > -1) {
	            	if (cannel.isCanneled()) {
		        		tmpFile.delete();
		        		throw new HttpCancelException();
		        	}
	                outputStream.write(data, 0, readCount);
					count += readCount;
	                listener.onTransferProgress(count, totalCount);
	            }
	            
	            // A short or over-long stream becomes an IOException. The IOException catch below
	            // then turns it into either a no-space result or an abort.
	            if (count != totalCount) {
	            	Log.e(TAG, "downloaded file lentgh mismatching!");
	            	throw new IOException("download file has not been completed!");
	            }
	    		if (Devices.debug) {
	                Log.d(TAG, "download done! " + appInfo.getPackageName());
	            }
	    		result.setResult(HttpResult.RESULT_SUCCESS);
	    		// The rename happens only after the size check, so the final name is used only for
	    		// a complete download.
	    		tmpFile.renameTo(file);
	        } catch(HttpCancelException e) {
	        	throw e;
	        } catch (STAuthorizationException hae) {
		    	StringBuffer temp = new StringBuffer();
	            temp.append("url:").append(version.getUrl()).append("app:").append(appInfo);
	            LogUtil.e(temp.toString());
	            LogUtil.e(hae);
	            throw hae;
            } catch(IOException ioe) {
	        	// Only an IOException that ExceptionUtils treats as a no-space condition is
	        	// returned as RESULT_NONE_ENOUGH_SPACE; any other aborts the surrounding task with
	        	// AbortException.
	        	if (!ExceptionUtils.onNoneSpaceIOException(mContext, ioe)) {
		    		if (Devices.debug) {
		                Log.d(TAG, "Occured IOException!", ioe);
		            }
		    		throw new AsyncTaskExecuter.AbortException();
		    	}
	        	result.setResult(HttpResult.RESULT_NONE_ENOUGH_SPACE);
	        	result.setError(ioe.getMessage());
	        } catch(Exception e) {
	        	result.setResult(HttpResult.RESULT_FAILURE);
	        	result.setError(e.getMessage());
	    		Log.e(TAG, "Exception", e);
	        } finally {
	        	// Both streams are closed whichever branch ran, including when an exception is
	        	// rethrown.
	        	StreamUtil.asynchronousClose(inputStream);
	        	IOUtils.cleanup(outputStream);
	        }
        }
        result.setDownloadFile(file);
        return result;
    }
    
    /**
     * Sets the shared flag, aborts any download request registered with cancelListenner, and
     * aborts backupUtil. The flag stays true until the next downloadApp or uploadApp copies its
     * listener's state.
     */
    public void cancel() {
    	isCanceled = true;
    	cancelListenner.cancel();
    	backupUtil.abort();
    }

	private FileOutputStream getOutputStream(File file)
			throws FileNotFoundException {
		return new FileOutputStream(file);
	}
	
	/**
	 * Only a BitmapDrawable icon is uploaded, re-encoded as PNG at quality 100. For any other
	 * drawable no request is made and null is returned. Cancellation is checked after encoding and
	 * before sending.
	 */
	public HttpResult uploadIcon(LocalAppInfo toUploadApp, CancelListener cannel) throws IOException, STAuthorizationException {
        HttpResult result = null;
        StringBuffer sb = new StringBuffer();
        sb.append("/iconupload");
        sb.append("?package_name=").append(toUploadApp.getPackageName());
        sb.append("&version_code=").append(toUploadApp.getVersionCode());
        HttpURIMaker maker = make(sb.toString());
        maker.addHeader("Apk-PublicKey", toUploadApp.getPKMD5());
        Charset charset = Charset.forName(this.charset);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
        Drawable icon = toUploadApp.getIcon();
        if (icon instanceof BitmapDrawable) {
        	Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        	ByteArrayBody iconBody = new ByteArrayBody(byteArrayOutputStream.toByteArray(), "icon.png");
        	entity.addPart("file", iconBody);
        	
        	byteArrayOutputStream.close();
        	if (cannel.isCanneled()) {
        		throw new HttpCancelException();
        	}
        	
        	result = executeMethod("POST", maker, entity, false, new HttpResult());
		}
		return result;
	}
	
    /**
     * Uploads the whole APK in one request, from offset 0 to the app's size, with metadata in
     * headers. FileBodyOffset reports progress and checks cancellation while the body is written.
     */
    public HttpResult uploadApp(LocalAppInfo toUploadApp, HttpProgressListener listener, CancelListener cannel) throws IOException, STAuthorizationException {
    	isCanceled = cannel.isCanneled();
        StringBuffer sb = new StringBuffer("/appupload");
        sb.append("?package_name=").append(toUploadApp.getPackageName());
        sb.append("&version_code=").append(toUploadApp.getVersionCode());
        HttpURIMaker maker = make(sb.toString());
        File file = toUploadApp.asFile();
        maker.addHeader("Upload-Offset", "0");
        maker.addHeader("Apk-Length", Long.toString(toUploadApp.getSize()));
        maker.addHeader("Apk-PublicKey", toUploadApp.getPKMD5());
        maker.addHeader("Apk-Dpi", Devices.getDpi());
        
        String apkName = toUploadApp.getName();
		try {
			// If UTF-8 encoding fails, the raw name is kept in the header.
			apkName = URLEncoder.encode(apkName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		maker.addHeader("Apk-Name", apkName);
		// Locale.CHINA matches only zh_CN, so only that default locale adds the extra
		// language-tagged name header.
		if (Locale.CHINA.equals(Locale.getDefault())) {
			maker.addHeader("Apk-Name-" + Devices.getLanguage(Locale.SIMPLIFIED_CHINESE), apkName);
		}
		String versionName = toUploadApp.getVersionName();
		// An empty or null version name is sent as "0" so the header is always present.
		if (TextUtils.isEmpty(versionName)) {
			versionName = "0";
		}
        maker.addHeader("Version-Name", versionName);
        Charset charset = Charset.forName("UTF-8");
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);

        FileBodyOffset contentBody = new FileBodyOffset(file, "UTF-8", 0L, toUploadApp.getSize());
        contentBody.setListener(listener, cannel);
        entity.addPart("file", contentBody);
        
        return executeMethod("POST", maker, entity, false, new HttpResult());
	}

	/**
	 * Wraps the arguments in a fixed-size list for the List overload.
	 */
	public HttpResult deleteApp(AppInfo... localAppInfos) throws IOException, STAuthorizationException {
		return deleteApp(Arrays.asList(localAppInfos));
	}

	/**
	 * A LocalAppInfo gives one entry, and a CloudAppInfo gives one entry per stored version, using
	 * that version's code and md5. Other AppInfo types are skipped, so an input with none of them
	 * sends "applist":[]. A JSONException returns null, while an IOException is printed and
	 * rethrown.
	 */
	public HttpResult deleteApp(List<AppInfo> localAppInfos) throws IOException, STAuthorizationException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			for (AppInfo localAppInfo : localAppInfos) {
				if (localAppInfo instanceof LocalAppInfo) {
					JSONObject temp = new JSONObject();
					temp.put("package_name", localAppInfo.getPackageName());
					temp.put("version_code", localAppInfo.getVersionCode());
					temp.put("checksum", localAppInfo.getChecksum());
					array.put(temp);
				} else if (localAppInfo instanceof CloudAppInfo) {
					CloudAppInfo cloudAppInfo = (CloudAppInfo)localAppInfo;
					List<Version> infos = cloudAppInfo.getVersions();
					for (Version version : infos) {
						JSONObject temp = new JSONObject();
						temp.put("package_name", localAppInfo.getPackageName());
						temp.put("version_code", version.getVersionCode());
						temp.put("checksum", version.getMd5());
						array.put(temp);
					}
				}
			}
			json.put("applist", array);
			String data = json.toString();
			
			return deleteApp(data);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}
}
