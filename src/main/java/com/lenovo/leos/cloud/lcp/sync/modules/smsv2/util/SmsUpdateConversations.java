/*
 * Background service that deletes conversation rows whose thread_id is below 1 through the mms-sms
 * conversations provider. Each start request adds a marker to a queue. doWork runs one deletion at
 * a time on a worker thread and stops the service once the queue is empty. The queue and isRunning
 * are shared by the main thread and the worker, and are guarded by the service's own monitor.
 * isServiceRunning is a separate static check that looks for a class name among the running
 * services.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SmsUpdateConversations extends Service {
	private Queue<Object> queue;
	private boolean isRunning = false;
	private final static String TAG = "SmsUpdateConversations";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		queue = new LinkedList<Object>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			// Each start adds one marker, so three starts during a running update cause three
			// further runs.
			queue.add(true);
		}
		doWork();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * When idle, takes one queued request and runs it on a new thread. The flag stays set until
	 * that update returns; then the next queued request runs, or the service stops when none
	 * remain. When busy, queued requests wait for the running thread.
	 */
	private synchronized void doWork() {
		if (!isRunning) {
			Object obj = queue.poll();
			if (obj != null) {
				isRunning = true;
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							updateConversations(getApplicationContext());
						} catch (NoSuchFieldException e) {
							Log.d(TAG, "", e);
						}
						// The flag is cleared and the queue polled again under the same lock. A
						// start that arrives at that moment is either queued before the poll or
						// sees isRunning false and starts the next run itself.
						synchronized (SmsUpdateConversations.this) {
							isRunning = false;
							doWork();
						}
					}
				});
				thread.start();
			} else {
				this.stopSelf();
			}
		}
	}
	
	private void updateConversations(Context context) throws NoSuchFieldException {
		try {
			Uri conversationUri = Uri.parse("content://mms-sms/conversations");
			// Any exception from the provider is ignored here, so the worker always reaches the
			// code that clears isRunning.
			context.getContentResolver().delete(conversationUri, "thread_id<1", null);
		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);

		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {
			String cn = serviceList.get(i).service.getClassName();
			// Compares fully qualified class names exactly.
			if (cn.equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
