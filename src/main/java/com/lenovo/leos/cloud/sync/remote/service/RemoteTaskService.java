package com.lenovo.leos.cloud.sync.remote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBubbleChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.remote.aidl.ContactChangeData;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.Map;

/**
 * Lets other apps back up the contacts and ask how they differ from the cloud, through
 * IRemoteTaskService. A backup is the contact sync run towards the cloud, as the contact page's
 * backup runs it; the registered callbacks hear its progress and result.
 */
public class RemoteTaskService extends Service {

	private final RemoteCallbackList<IRemoteTaskCallback> callbacks = new RemoteCallbackList<IRemoteTaskCallback>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private boolean isLogin() {
		return PsAuthenServiceL.getStatus(this) == 2;
	}

	private final IRemoteTaskService.Stub binder = new IRemoteTaskService.Stub() {

		@Override
		public boolean isUserLogin() throws RemoteException {
			return isLogin();
		}

		@Override
		public boolean isTaskRunning() throws RemoteException {
			return LCPSyncAPICloudImpl.getInstance(getApplicationContext()).getRunningTaskID()
					.contains(TaskID.SyncTaskID.CONTACT);
		}

		@Override
		public void stopRunningTask() throws RemoteException {
			LCPSyncAPICloudImpl.getInstance(getApplicationContext()).cancel(TaskID.SyncTaskID.CONTACT);
		}

		/**
		 * Does nothing while a contact sync runs or nobody is signed in.
		 */
		@Override
		public void startBackupTask(String appkey) throws RemoteException {
			if (!isLogin() || isTaskRunning()) {
				return;
			}
			ReaperUtil.trackUserAction("remoteContactBackup", appkey);
			final Context context = getApplicationContext();
			LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
			syncAPI.setProgressListenter(TaskID.SyncTaskID.CONTACT, progressListener);
			syncAPI.setProblemResolver(TaskID.SyncTaskID.CONTACT, new ProblemResolver() {
				@Override
				public Object resolve(String problemName, Map<String, Object> problemContext) {
					if (ContactSyncTask.PROBLEM_SYNC_TYPE.equals(problemName)) {
						return ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP;
					} else if (ContactSyncTask.PROBLEM_SYNC_CONTACT_PHOTO.equals(problemName)) {
						return SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
					}
					return null;
				}
			});
			try {
				syncAPI.sync(TaskID.SyncTaskID.CONTACT);
			} catch (Exception e) {
				notifyFinish(10);
			}
		}

		/**
		 * The local and cloud changes one checksum with the cloud finds; needs a signed-in user
		 * and Wi-Fi.
		 */
		@Override
		public ContactChangeData getContactDiff() throws RemoteException {
			ContactChangeData data = new ContactChangeData();
			if (!isLogin()) {
				data.setResult(ContactChangeData.RESULT_NOT_LOGIN);
				return data;
			}
			if (!Networks.isWIFI(getApplicationContext())) {
				data.setResult(ContactChangeData.RESULT_WIFI_NOT_CONNECTED);
				return data;
			}
			ContactChecksumPerformer performer = new ContactBubbleChecksumPerformer(getApplicationContext(), null);
			performer.start();
			SyncChecksumResponse response = performer.getChecksumResponse();
			if (performer.getResult() != 0 || response == null) {
				data.setResult(performer.getResult() != 0 ? performer.getResult() : -3);
				return data;
			}
			data.setResult(ContactChangeData.RESULT_OK);
			data.setLocalAddCount(response.getContactCAdd().size());
			data.setLocalDiffCount(response.getContactCDiff().size());
			data.setLocalDelCount(response.getContactCDel().size());
			data.setCloudAddCount(response.getContactSAdd().size());
			data.setCloudDiffCount(response.getContactSDiff().size());
			data.setCloudDelCount(response.getContactSDel().size());
			return data;
		}

		@Override
		public void registerCallback(IRemoteTaskCallback cb) throws RemoteException {
			if (cb != null) {
				callbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException {
			if (cb != null) {
				callbacks.unregister(cb);
			}
		}
	};

	private final ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onStart(Bundle params) {
			notifyProgress(0);
		}

		@Override
		public void onProgress(long progress, long totalProgress, Bundle params) {
			notifyProgress(totalProgress <= 0 ? 0 : (int) (100 * progress / totalProgress));
		}

		@Override
		public void onSubProgress(long progress, long totalProgress, Bundle params) {
		}

		@Override
		public void onFinish(Bundle params) {
			notifyFinish(params == null ? 0 : params.getInt("result", 0));
		}
	};

	private synchronized void notifyProgress(int progress) {
		int n = callbacks.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				try {
					callbacks.getBroadcastItem(i).onProgress(progress);
				} catch (RemoteException e) {
					// the app is gone; the list drops it
				}
			}
		} finally {
			callbacks.finishBroadcast();
		}
	}

	private synchronized void notifyFinish(int result) {
		int n = callbacks.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				try {
					callbacks.getBroadcastItem(i).onFinish(result);
				} catch (RemoteException e) {
					// the app is gone; the list drops it
				}
			}
		} finally {
			callbacks.finishBroadcast();
		}
	}

	@Override
	public void onDestroy() {
		callbacks.kill();
		super.onDestroy();
	}
}
