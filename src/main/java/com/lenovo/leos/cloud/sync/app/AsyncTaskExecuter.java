/*
 * Runs a pluggable network job on an Android AsyncTask: the static execute method binds a
 * NetworkExecute to a new AsyncTaskExecuter, starts it, and forwards every AsyncTask callback to
 * the job. HttpExecute holds the context, the bound task and the progress throttling. AppExecute
 * adds a network check before the run and turns exceptions from the backup service into coded
 * results. The concrete jobs delete, download, upload or link one app and relay their lifecycle to
 * an optional OnSurroundListener. A job reports cancellation from the task when bound, otherwise
 * from its own flag.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.data.task.DataCompressException;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;

public class AsyncTaskExecuter extends AsyncTask<Context, Integer, Object> {
	
	private static final String TAG = "Execute";
	
	/**
	 * The job that every callback below is delegated to; set once by the private constructor.
	 */
	private NetworkExecute<?,Integer> invoke;
	
	@Override
	protected Object doInBackground(Context... params) {
		// Runs on the background thread; params[0] is the context handed to the static execute
		// method.
		return invoke.execute(params[0]);
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the calling thread inside executer.execute, so an AbortException thrown by the
		// job's before() propagates out to the static execute method.
		invoke.before();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// AsyncTask calls this on the main thread only for runs that were not cancelled; cancelled
		// runs get onCancelled instead.
		invoke.after(result);
	}
	
	private AsyncTaskExecuter(NetworkExecute<?, Integer> invoke) {
		this.invoke = invoke;
	}
	
	@Override
	protected void onCancelled() {
		invoke.onCancelled();
	}
	
	/**
	 * The context is injected and the task bound before starting, because before(),
	 * doPublishProgress and isCanneled read mContext and mExecuter. An AbortException from
	 * before() becomes onAbort. Any other start failure is logged and reported to the job as
	 * onCancelled. The returned task can be used to cancel the run.
	 */
	public static AsyncTaskExecuter execute(Context context, NetworkExecute<?, Integer> invoke) {
		AsyncTaskExecuter executer = new AsyncTaskExecuter(invoke);
		if (invoke instanceof ContextAware) {
			((ContextAware) invoke).setContext(context);
		}
		invoke.bind(executer);
		try {
			executer.execute(context);
		} catch (AbortException e) {
			if (Devices.debug) {
				Log.d(TAG, "Execute has been aborted");
			}
			invoke.onAbort();
		} catch(Exception e) {
			Log.w(TAG, "Execute error: " + e.getMessage(), e);
			executer.onCancelled();
		}
		return executer;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		invoke.onProgressUpdate(values);
	}
	
	/**
	 * Deletes one app from the cloud backup and shows a success toast or a retry toast.
	 */
	public static class AppDeleteExecute extends AppExecute<HttpResult> {
		
		protected AppInfo mAppInfo;
		
		public AppDeleteExecute(AppInfo appInfo) {
			mAppInfo = appInfo;
		}
		
		@Override
		protected HttpResult exetuce(AppBackupService service)
				throws IOException, STAuthorizationException {
			return service.deleteApp(mAppInfo);
		}
		
		@Override
		protected void onUpdateUI(Context context, HttpResult result) {
			super.onUpdateUI(context, result);
			if(result.getResult()==HttpResult.RESULT_SUCCESS){
				ToastUtil.showMessage(context, "删除成功");
			}else{
				ToastUtil.showMessage(context, "删除失败,请重试");
			}
		}
		
		@Override
		protected HttpResult newResult() {
			return new HttpResult();
		}
		@Override
		public void cancel() {
			
		}
		/**
		 * AppExecute.after sends 401 results here instead of to onUpdateUI, so an authorization
		 * failure still shows the retry toast.
		 */
		@Override
		protected void onUnauthorized(HttpResult r) {
			ToastUtil.showMessage(mContext, "删除失败,请重试");
		}
	}
	
	/**
	 * Lifecycle shell for downloading app data: forwards before, after, progress, cancel and abort
	 * to the listener and exposes its cancel state as a CancelListener.
	 */
	public static class AppdataDownloadExecute extends AppExecute<AppResult> implements CancelListener, SurroundAble<Integer> {
		protected CloudAppInfo mAppInfo;
		private boolean canceled;
		private OnSurroundListener<Integer> listener;
		private boolean isDownApp;
		
		public AppdataDownloadExecute(CloudAppInfo appInfo) {
			mAppInfo = appInfo;
		}
		public AppdataDownloadExecute(CloudAppInfo app,boolean isDownApp){
			this(app);
			this.isDownApp = isDownApp;
		}
		@Override
		public void setListener(OnSurroundListener<Integer> listener) {
			this.listener = listener;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			if (listener != null) {
				listener.onProgressUpdate(values);
			}
		}
		
		/**
		 * When no task is bound, progress goes straight to onProgressUpdate and the listener on
		 * the current thread, with no percent throttling.
		 */
		protected void doPublishProgress(int progress, int total) {
			if(mExecuter != null) {
				super.doPublishProgress(progress, total);
			} else {
				onProgressUpdate(progress, total);
			}
		}
		
		@Override
		protected AppResult exetuce(AppBackupService service)
				throws IOException, STAuthorizationException {
			return null;
		}
		
		@Override
		public void before() {
			super.before();
			if (listener != null) {
				listener.before(mAppInfo);
			}
		}
		
		@Override
		public void after(Object result) {
			super.after(result);
			// The result can be null here, so it is checked before its code is read; the listener
			// is told in every case.
			AppResult appResult = (AppResult)result;
			if(appResult != null && appResult.getResult() == HttpResult.RESULT_NONE_ENOUGH_SPACE) {
				onNoneEnoughSpace(appResult);
			}
			if (listener != null) {
				listener.after(result);
			}
		}
		
		/**
		 * Hook called from after() when the result reports not enough space; empty here so
		 * subclasses can override it.
		 */
		protected void onNoneEnoughSpace(HttpResult r) {
		}
		
		@Override
		public void onCancelled() {
			super.onCancelled();
			if (listener != null) {
				// The listener receives null rather than the app info.
				listener.onCancelled(null);
			}
		}
		@Override
		public boolean isCanneled() {
			// Uses the bound task's cancelled state when there is a task, otherwise the flag set
			// by cancel().
			return mExecuter != null ? mExecuter.isCancelled() : canceled;
		}
		
		@Override
		protected AppResult newResult() {
			return new AppResult();
		}
		
		@Override
		public void onAbort() {
			if (listener != null) {
				listener.onAbort();
			}
		}
		@Override
		public void cancel() {
			canceled = true;
		}
	}
	
	/**
	 * Downloads one app version from the cloud and reports progress to the listener; the version
	 * is read from the app info at construction.
	 */
	public static class AppDownloadExecute extends AppExecute<AppResult> implements CancelListener, SurroundAble<Integer> {
		
		protected CloudAppInfo mAppInfo;
		
		protected Version version;
		
		private OnSurroundListener<Integer> listener;
		
		private boolean canceled;
		private boolean isDownApp;
		
		public AppDownloadExecute(CloudAppInfo appInfo) {
			mAppInfo = appInfo;
			version = appInfo.getVersion();
		}
		public AppDownloadExecute(CloudAppInfo app,boolean isDownApp){
			this(app);
			this.isDownApp = isDownApp;
		}
		
		@Override
		public void setListener(OnSurroundListener<Integer> listener) {
			this.listener = listener;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			if (listener != null) {
				listener.onProgressUpdate(values);
			}
		}
		
		protected void doPublishProgress(int progress, int total) {
			if(mExecuter != null) {
				super.doPublishProgress(progress, total);
			} else {
				onProgressUpdate(progress, total);
			}
		}
		
		@Override
		protected AppResult exetuce(AppBackupService service)
				throws IOException, STAuthorizationException {
			// Passes this as the CancelListener, whose isCanneled reflects task cancellation or
			// cancel().
			return service.downloadApp(mAppInfo, version, new HttpProgressListener() {
				
				@Override
				public void onTransferProgress(int progress, int total) {
					int allTotal = total;
					int allProgress = progress;
					// When the app's data will also be downloaded, the data size is added to the
					// total, so the APK fills only its share of the bar. For example, 4,000,000
					// bytes of APK plus 1,000,000 bytes of data gives a total of 5,000,000, and a
					// finished APK shows 80%.
					if(isDownApp){
						allTotal = total + (int) mAppInfo.getAppDataSize().longValue();
					}
					doPublishProgress(allProgress, allTotal);
				}
			}, this);
		}
		
		@Override
		public void before() {
			// super.before() runs first and may throw AbortException; in that case the listener
			// never sees before and gets onAbort instead.
			super.before();
			if (listener != null) {
				listener.before(mAppInfo);
			}
		}
		
		@Override
		public void after(Object result) {
			super.after(result);
			AppResult appResult = (AppResult)result;
			// A not-enough-space result triggers the onNoneEnoughSpace hook before the listener is
			// told.
			if(appResult.getResult() == HttpResult.RESULT_NONE_ENOUGH_SPACE) {
				onNoneEnoughSpace(appResult);
			}
			if (listener != null) {
				listener.after(result);
			}
		}
		
		protected void onNoneEnoughSpace(HttpResult r) {
		}
		
		@Override
		public void onCancelled() {
			super.onCancelled();
			if (listener != null) {
				listener.onCancelled(null);
			}
		}
		@Override
		public boolean isCanneled() {
			return mExecuter != null ? mExecuter.isCancelled() : canceled;
		}
		
		@Override
		protected AppResult newResult() {
			return new AppResult();
		}
		
		@Override
		public void onAbort() {
			if (listener != null) {
				listener.onAbort();
			}
		}
		@Override
		public void cancel() {
			canceled = true;
		}
	}
	
	/**
	 * Links an app instead of uploading its file. Only an app whose status is EXISTS goes through
	 * uploadExistApp; any other app gets a plain success. A short timed progress sequence follows.
	 */
	public static class AppLinkExecute extends AppUploadExecute {
		
		private boolean isBackupData = false;
		
		public AppLinkExecute(LocalAppInfo appInfo) {
			super(appInfo);
		}
		public AppLinkExecute(LocalAppInfo appInfo, boolean isBackupData) {
			super(appInfo);
			this.isBackupData = isBackupData;
		}
		@Override
		protected HttpResult exetuce(AppBackupService service)
				throws STAuthorizationException, IOException,
				UserCancelException, ServiceException,
				ResourceNotFoundException, BadHttpCodeException, JSONException,
				InterruptedException {
			// The first 5% is published before any work, even when the run is cancelled.
			doPublishProgress(5, 100);
			HttpResult result;
			if(isCanneled()) {
				// A cancelled run returns an empty result from newResult.
				result = newResult();
			} else {
				result = new HttpResult();
				result.setResult(HttpResult.RESULT_SUCCESS);
				if(mAppInfo.getStatus() == com.lenovo.leos.cloud.sync.app.content.Status.EXISTS) {
					result = service.uploadExistApp(Collections.singletonList(mAppInfo));
				}
				
				if(HttpResult.isSuccessful(result)) {
					int i = 5;
					// After a successful link, i takes 5, 35, 65 and 95, each after a 100 ms
					// sleep, and then 100 is published. Throttling drops the repeated 5, so the
					// bar shows 5, 35, 65, 95 and 100. An interrupt ends the loop early, but 100
					// is still published.
					for(i = 5; i < 100; i+=30) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
						doPublishProgress(Math.min(100, i), 100);
					}
					doPublishProgress(100, 100);
					// Pauses another 100 ms after 100%; an interrupt only ends the pause.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			return result;
		}
		
	}
	
	/**
	 * Uploads one local app's APK, plus its icon when the upload result asks for it, and relays
	 * lifecycle events to the listener.
	 */
	public static class AppUploadExecute
		extends AppExecute<HttpResult>
		implements CancelListener, SurroundAble<Integer>{
		
		private boolean isBackupData = false;
		
		protected LocalAppInfo mAppInfo;
		
		private OnSurroundListener<Integer> onSurroundListener;
		
		private boolean canceled;
		
		public AppUploadExecute(LocalAppInfo appInfo) {
			mAppInfo = appInfo;
		}
		public AppUploadExecute(LocalAppInfo appInfo, boolean isBackupData) {
			mAppInfo = appInfo;
			this.isBackupData = isBackupData;
		}
		@Override
		public void setListener(OnSurroundListener<Integer> listener) {
			this.onSurroundListener = listener;
		}
		
		@Override
		protected HttpResult newResult() {
			return new HttpResult();
		}
		
		@Override
		public void onAbort() {
			if(onSurroundListener != null) {
				onSurroundListener.onAbort();
			}
		}
		
		@Override
		public void after(Object result) {
			super.after(result);
			if(onSurroundListener != null) {
				onSurroundListener.after(result);
			}
		}
		
		@Override
		public void before() { 
			if(onSurroundListener != null) {
				onSurroundListener.before(mAppInfo);
			}
			super.before();
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			if(onSurroundListener != null) {
				onSurroundListener.onProgressUpdate(values);
			}
		}
		
		protected void doPublishProgress(int progress, int total) {
			if(mExecuter != null) {
				super.doPublishProgress(progress, total);
			} else {
				onProgressUpdate(progress, total);
			}
		}
		
		@Override
		protected HttpResult exetuce(AppBackupService service)
				throws STAuthorizationException, IOException,
				UserCancelException, ServiceException,
				ResourceNotFoundException, BadHttpCodeException, JSONException,
				InterruptedException {
			final HttpResult result;
			final long dataFileSize;
			// Cancellation is checked before any work and again inside the try; a cancelled run
			// returns an empty newResult.
			if(isCanneled()) {
				result = newResult();
			} else {
				try {
					// dataFileSize is always 0 here, so the progress total is the app size alone.
					dataFileSize = 0;
					
					if(isCanneled()) {
						result = newResult();
					} else {
						File file = mAppInfo.asFile();  // get apk file
						// A missing APK gives result code 2, with the file name in the error,
						// instead of an exception.
						if(!file.exists()) { // check it exists
							result = newResult();
							result.setResult(2);
							result.setError(file.getName() + " has not be found");
						} else {
							result = uploadApp(service, (int) dataFileSize);
						}
					}
				} catch (Throwable e) {
					throw e;
				}
			}
			return result;
		}
		
		private HttpResult uploadApp(AppBackupService service, int dataFileSize) throws IOException, STAuthorizationException {
			// Progress is measured against this total rather than the total the service reports,
			// so the percent is progress over dataFileSize plus the app size.
			final int appTotal = (int) (dataFileSize + mAppInfo.getSize());
			HttpResult result = service.uploadApp(mAppInfo, new HttpProgressListener() {
				
				@Override
				public void onTransferProgress(int progress, int total) {
					doPublishProgress(progress, appTotal);
				}
			}, this);
			// When the upload result sets upIcon, the icon is sent in a second request. Its
			// outcome is only logged, and the app upload's result is returned.
			if(result != null && result.upIcon) {
				if(Devices.debug) {
					Log.i(TAG, "other upload icon...");
				}
				HttpResult iconResult = service.uploadIcon(mAppInfo, this);
				if(HttpResult.isSuccessful(iconResult)&&Devices.debug) {
					Log.i(TAG, "additional upload icon success!");
				}
			}
			return result;
		}
		
		@Override
		public boolean isCanneled() {
			return mExecuter != null ? mExecuter.isCancelled() : canceled;
		}
		
		/**
		 * Empty: a 401 result skips onUpdateUI, but after() still hands it to the listener.
		 */
		@Override
		protected void onUnauthorized(HttpResult r) {
			
		}
		
		@Override
		public void cancel() {
			canceled = true;
		}
	}
	
	/**
	 * Adds a network check to before(), maps service exceptions to result codes and sends 401
	 * results to onUnauthorized.
	 */
	public static abstract class AppExecute<Result extends HttpResult> extends HttpExecute<Result> {
		
		@Override
		public Result execute(final Context context) {
			mContext = context;
			long d = System.currentTimeMillis();
			// The error result is created before the try so every catch can fill it. The method
			// returns exetuce's result or this error with a code: 401 for authorization, -200 for
			// an HTTP cancel, 507 for compression, 500 for anything else. The specific catches
			// must stay ahead of Exception.
			Result error = newResult();
			try {
				return exetuce(AppBackupService.getInstance(context));
			} catch (STAuthorizationException e) {
				error.setResult(401);
				error.setError(e.getMessage());
				return error;
			} catch (HttpCancelException e){
				error.setResult(-200);
				error.setError(e.getMessage());
				return error;
			} catch (DataCompressException e) {
				error.setResult(507);
				error.setError(e.getMessage());
				return error;
			} catch (Exception e) {
				error.setResult(500);
				error.setError(e.getMessage());
				if (Devices.debug) {
					Log.w(TAG, "Execute faulty: " + e.getMessage(), e);
				}
				return error;
			} finally {
				if(Devices.debug) {
					Log.d(TAG, getThreadName() +" execute use = " + (System.currentTimeMillis() - d));
				}
			}
		}
		
		@Override
		public void before() {
			super.before();
			// With no connection, a toast is shown if this runs on the main thread, and
			// AbortException stops the start; AsyncTaskExecuter.execute catches it and calls
			// onAbort. mContext must already be set through setContext.
			if(!Networks.isConnected(mContext)) {
				if(UI.inMainThread()) {
					ToastUtil.showMessage(mContext, R.string.net_not_connect);
				}
				throw new AbortException();
			}
		}
		
		@Override
		protected void onUpdateUI(Context context, Result result) {
			
		}
		@Override
		public void after(Object result) {
			Result r = (Result)result;
			// Only 401 is diverted, and onUpdateUI is skipped for it.
			if(r != null && 401 == r.getResult()) {
				onUnauthorized(r);
			} else {
				super.after(result);
			}
		}
		
		/**
		 * Supplies the result object used for errors and cancelled runs.
		 */
		protected abstract Result newResult();
		
		protected void onUnauthorized(HttpResult r) {
			
		}
	}
	
	/**
	 * Base job holding the context, the bound task and the last published percent.
	 */
	public static abstract class HttpExecute<Result> implements NetworkExecute<Result, Integer>, ContextAware {
		
		protected Context mContext;
		
		protected AsyncTaskExecuter mExecuter;
		
		/**
		 * Highest whole percent published so far; it is never reset, so each instance tracks a
		 * single run.
		 */
		private int lastPercent;
		
		public String getThreadName() {
			return Thread.currentThread().getName();
		}
		
		@Override
		public void setContext(Context context) {
			mContext = context;
		}
		
		protected void doPublishProgress(int progress, int total) {
			// Publishes only when the whole percent rises: 512 of 2048 gives 25 and is sent, while
			// 520 of 2048 also gives 25 and is dropped. It needs mExecuter to be bound. A total of
			// 0 with progress above 0 gives infinity, which casts to Integer.MAX_VALUE, so only
			// that one update goes out.
			int d = (int) ((float) progress / total * 100);
			if(d > lastPercent) {
				mExecuter.publishProgress(progress, total);
				lastPercent = d;
			}
		}
		
		@Override
		public Result execute(final Context context) {
			// Keeps a context that setContext already injected.
			if(mContext == null) {
				mContext = context;
			}
			AppBackupService service = AppBackupService.getInstance(context);
			Result exetuce = null;
			long d = System.currentTimeMillis();
			try {
				// Exceptions are printed and swallowed, so a failed run returns null; AppExecute
				// overrides this method to return coded errors.
				exetuce = exetuce(service);
			} catch (STAuthorizationException e) {
				e.printStackTrace();
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} finally {
				if(Devices.debug) {
					long use = System.currentTimeMillis() - d;
					// Only runs longer than one second are logged.
					if(use > 1000) {
						Log.d(TAG, getThreadName() + " execute use = " + use);
					}
				}
			}
			return exetuce;
		}
		@Override
		public void onProgressUpdate(Integer... values) {
		}
		
		@Override
		public void before() {
		}
		
		@Override
		public void after(Object result) {
			long d = System.currentTimeMillis();
			try {
				// Exceptions from onUpdateUI are caught, so the overriding after() methods still
				// reach their listener.
				onUpdateUI(mContext, (Result)result);
			}catch(Exception e) {
				e.printStackTrace();
			}
			long use = System.currentTimeMillis() - d;
			if(use > 100 && Devices.debug) {
				Log.d(TAG, getThreadName() + " onUpdateUI use = " + use);
			}
		}
		
		@Override
		public void onAbort() {
			
		}
		
		/**
		 * Called by AsyncTaskExecuter.execute before the task starts; doPublishProgress and
		 * isCanneled depend on it.
		 */
		@Override
		public final void bind(AsyncTaskExecuter executer) {
			mExecuter = executer;
		}
		
		/**
		 * Does no work and returns null; subclasses supply the actual request.
		 */
		protected Result exetuce(AppBackupService service) 
			throws IOException, Exception{
			return null;
		}
		protected abstract void onUpdateUI(Context context, Result result);
		@Override
		public void onCancelled() {
			
		}
	}
	
	/**
	 * Checked IOException subtypes; if thrown through AppExecute.execute, they fall to the generic
	 * branch and become code 500.
	 */
	public static class NoneEnoughException extends IOException {
		private static final long serialVersionUID = 3002802774468229891L;
		
	}
	public static class SDCardNotEnoughException extends IOException {
		private static final long serialVersionUID = 3002802774468229923L;
	}
	
	/**
	 * Unchecked so before() can throw it through onPreExecute; AsyncTaskExecuter.execute turns it
	 * into onAbort.
	 */
	public static class AbortException extends IllegalStateException {
		
		private static final long serialVersionUID = 3002802774468229890L;
		
	}
	
	public interface SurroundAble<Progress> {
		public void setListener(OnSurroundListener<Progress> listener);
	}
	
	public interface ContextAware {
		
		public void setContext(Context context);
	}
	
	/**
	 * Mirrors the job lifecycle for an observer; before receives the job's app info, and the jobs
	 * here pass null to onCancelled.
	 */
	public interface OnSurroundListener<Progress> {
		
		public void before(Object appInfo);
		
		public abstract void onCancelled(Object appInfo);
		
		public abstract void onProgressUpdate(Progress... progress);
		
		public abstract void after(Object result);
		
		public abstract void onAbort();
	}
	
	/**
	 * Contract driven by AsyncTaskExecuter: bind and before run on the starting thread, execute on
	 * a background thread, then onProgressUpdate and after or onCancelled through the task.
	 * onAbort replaces the run when before throws AbortException.
	 */
	public interface NetworkExecute<T, Progress> {
		
		public void before();
		
		public void bind(AsyncTaskExecuter executer);
		
		public T execute(Context context);
		
		public void after(Object result);
		
		public void onCancelled();

		public void onProgressUpdate(Progress... progress);

		public void onAbort();

		/**
		 * In the jobs here, this sets the flag isCanneled reads when no task is bound; the delete
		 * job ignores it.
		 */
		public void cancel();
	}
	
}
