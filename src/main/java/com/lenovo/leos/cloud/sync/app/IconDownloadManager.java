/*
 * Queues icon downloads for cloud app entries and runs them in the background, with at most two in
 * flight. Callers push a DownloadExecute onto a shared stack unless one for the same package name
 * is already queued or running, and runIt() makes sure an InvokeThread is polling. The worker pops
 * the newest request, takes a semaphore permit, records the name in the downloading list and hands
 * the task to AsyncTaskExecuter. Each task reads the icon from disk or downloads it, then frees
 * its name and permit, and finally updates an ImageView, a ListView or a handler.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public class IconDownloadManager {

	/**
	 * LIFO, so the most recently requested icon is fetched first; its size is capped by keep().
	 */
	private static Stack<DownloadExecute<? extends View>> waitExecutors = new Stack<DownloadExecute<? extends View>>();
	/**
	 * Package names whose tasks have been handed off but not finished; checked so the same icon is
	 * not requested twice while it is in flight.
	 */
	private static List<String> downloading = Collections.synchronizedList(Lists.<String>newList());
	/**
	 * A permit is taken before each hand-off and returned in exetuce's finally block, so at most
	 * two downloads run at once.
	 */
	private static Semaphore semaphore = new Semaphore(2);
	private static volatile Thread thread;
	private static boolean started = false;

	static class InvokeThread extends Thread {
		public InvokeThread() {
			super("IconCacheCaller");
		}

		public void run() {
			started = true;
			while(started && IconDownloadManager.thread == this) {
				try {
					while (!waitExecutors.isEmpty()) {
						// Blocks while two downloads are in flight.
						semaphore.acquire();
						// clean() may have emptied the stack while this thread waited, so the
						// permit is returned instead of popping nothing.
						if (waitExecutors.isEmpty()) {
							semaphore.release();
							break;
						}
						DownloadExecute<?> execute = waitExecutors.pop();
						if (execute != null) {
							// Recorded before the hand-off so addExecutor rejects a duplicate
							// during the gap before the task starts.
							downloading.add(execute.name);
							AsyncTaskExecuter.execute(execute.ctx, execute);
						} else {
							semaphore.release();
						}
					}
					// Once the stack drains, the thread polls every 300 ms. It stops after
					// clean() sets started to false or a newer worker replaces it.
					sleep(300);
				} catch(InterruptedException e) {
					// An interrupt from clean() lands here; the outer loop then sees started false
					// and exits.
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void clean() {
		started = false;
		// Interrupting wakes a worker blocked in acquire() or sleep() so it can see started turn false.
		Thread worker = thread;
		if (worker != null) {
			worker.interrupt();
		}
		// Pending requests are dropped; tasks already handed off still run and return their
		// permits.
		downloading.clear();
		waitExecutors.clear();
	}
	
	public static void addExecutor(Context ctx, ListItem item, Handler handler) {
		CloudAppInfo app = (CloudAppInfo)item;
		String key = app.getPackageName();
		DownloadExecute<View> excuter = new DownloadExecute<View>(ctx, item, handler);
		// contains() calls excuter.equals, which matches any queued executor with the same package
		// name.
		if (!waitExecutors.contains(excuter)
				&& !downloading.contains(key)) {
			keep();
			waitExecutors.push(excuter);
			runIt();
		}
	}
	
	// Drops queued executors beyond index 15 to bound the wait queue.
	private static void keep() {
		try {
			for(int i = 15; i < waitExecutors.size(); i++) {
				waitExecutors.remove(i);
			}
		} catch(Exception ex) {
		}
	}
	
	public synchronized static void addExecutor(Context context, CloudAppInfo app, View view, Handler handler) {
		Context ctx;
		if(context != null){
			// The application context is kept so a queued task does not hold an activity; the
			// view's context is the fallback when none is passed.
			ctx = context.getApplicationContext();
		}else{
			ctx = view.getContext().getApplicationContext();
		}
		if(ctx == null){
			return;
		}
		String key = app.getPackageName();
		DownloadExecute<View> excuter = new DownloadExecute<View>(ctx, app, view, handler);
		if (!waitExecutors.contains(excuter)
				&& !downloading.contains(key)) {
			keep();
			waitExecutors.push(excuter);
			runIt();
		}
	}
	
	/**
	 * A new worker starts when none exists, the last one has terminated or clean() stopped it;
	 * a replaced worker exits, so one InvokeThread polls the stack.
	 */
	static synchronized void runIt() {
		if (waitExecutors.size() > 0
				&& (thread == null || !started || thread.getState() == Thread.State.TERMINATED)) {
			started = true;
			thread = new InvokeThread();
			thread.start();
		}
	}
	
	/**
	 * One icon request, identified only by its package name; view is null for requests made from a
	 * ListItem, which report back through the handler instead.
	 */
	static class DownloadExecute<T> extends AsyncTaskExecuter.HttpExecute<Bitmap> {
		private CloudAppInfo app;
		private T view;
		private Context ctx;
		private Handler handler;
		private String name;
		private ListItem item;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj instanceof String) {
				return TextUtils.equals(name, (String)obj);
			}
			if (getClass() != obj.getClass())
				return false;
			@SuppressWarnings("rawtypes")
			DownloadExecute other = (DownloadExecute) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		public DownloadExecute(Context ctx, CloudAppInfo app, T t, Handler handler) {
			this.app = app;
			this.view = t;
			this.ctx = ctx;
			this.handler = handler;
			name = app.getPackageName();
		}
		
		public DownloadExecute(Context ctx, ListItem item, Handler handler) {
			this(ctx, (CloudAppInfo)item, null, handler);
			this.item = item;
		}
		
		/**
		 * Reads the scaled PNG from the icon directory and, when one is found, also stores it in
		 * the memory cache.
		 */
		private Bitmap loadFromLocalDb(Context context, String packageName) {
			Bitmap icon = NewIconCache.readFile(context, packageName);
			if(icon != null)
				NewIconCache.put(context, packageName, icon);
			return icon;
		}
		
		@Override
		protected Bitmap exetuce(AppBackupService service) throws IOException {
			try {
				// A file already on disk skips the network.
				Bitmap icon = loadFromLocalDb(ctx, name);
				if(icon == null) {
					long start = System.currentTimeMillis();
					File file = service.downloadIcon(name, app.getIconUrl());
					// The downloaded file is read back through the same path, so the bitmap is
					// scaled and cached like a disk hit.
					if (file != null && file.exists()) {
						icon = loadFromLocalDb(ctx, name);
					}
					Log.d("AsyncLoadIcon", "Async load icon from "+app.getIconUrl() + " -> "
							+ (System.currentTimeMillis()-start));
				}
				return icon;
			} finally {
				downloading.remove(name);
				semaphore.release();
			}
		}
		
		void notifyDataChanged(ListView list) {
			try {
				if (handler != null) {
					// The message's what is the app's index and its obj is the list.
					Message msg = handler.obtainMessage(app.getIndex(), list);
					handler.sendMessage(msg);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onUpdateUI(Context context, Bitmap result) {
			if (result != null) {
				try {
					NewIconCache.put(context, app.getPackageName(), result);
					// ListItem requests have no view, so the icon is set on the app and an
					// ID_ICON_UPDATE message carries the app to the handler.
					if(view == null && handler != null) {
						app.setIcon(new BitmapDrawable(result));
						Message message = handler.obtainMessage(NewIconCache.ID_ICON_UPDATE, app);
						if(message != null) {
							message.sendToTarget();
						}
					} else {
						// The ImageView is updated only while its tag still equals this app's icon
						// URL, so a view rebound to another app keeps that app's image.
						if (view instanceof ImageView
								&& app.getIconUrl().equals(((ImageView) view).getTag())) {
							((ImageView) view).setImageBitmap(result);
						}
						if (view instanceof ListView) {
						    notifyDataChanged((ListView)view);
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void cancel() {
		}

	}
}
