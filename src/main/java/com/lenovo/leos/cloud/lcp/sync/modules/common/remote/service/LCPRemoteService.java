/*
 * Bound service answering the AIDL query from another process: each getRunningTaskList call
 * gathers running task ids from both the cloud and the local sync API instances, merges them into
 * one set and turns each id into its decimal string, the form RemoteAPIImpl parses back with
 * Integer.valueOf.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 用于进行远程调用的stub实现
 * 
 */
public class LCPRemoteService extends Service {
	protected static final String TAG = "LCPRemoteService";

	private Service mContext = this;

	 /**
     * 	对方应用的AIDL调用实现，返回的是task id集合
     */
	private final ILCPRemoteAidl.Stub mBinder = new ILCPRemoteAidl.Stub() {
		
		/**
		 * 获取任务id列表
		 * @see com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl#getRunningTaskList()
		 */
		@Override
		public List<String> getRunningTaskList() throws RemoteException {
			List<String> taskList = new ArrayList<String>();
			Set<TaskID> cloudTask = LCPSyncAPICloudImpl.getInstance(mContext)
					.getRunningTaskID();
			LogUtil.d(TAG,"cloudTask;" + LCPSyncAPICloudImpl.getInstance(mContext)
					+ cloudTask);
			
			Set<TaskID> localTask = LCPSyncAPILocalImpl.getInstance(mContext)
					.getRunningTaskID();
			LogUtil.d(TAG,"localTask;" + LCPSyncAPILocalImpl.getInstance(mContext)
					+ localTask);
			// addAll writes into the set the cloud API returned; ids from different enums with the
			// same value, such as a sync and a backup CONTACT, both stay and give two "1" strings.
			cloudTask.addAll(localTask);
			buildRunningTask(taskList, cloudTask);
			return taskList;
		}
	
		/**
		 * 任务列表集合
		 * @param taskList list
		 * @param cloudTask 任务ids
		 */
		private void buildRunningTask(List<String> taskList, Set<TaskID> cloudTask) {
			// A null or empty set leaves the list empty, so the client gets an empty list, not
			// null.
			if (cloudTask != null && !cloudTask.isEmpty()) {
				for (TaskID taskID : cloudTask) {
					taskList.add(String.valueOf(taskID.getValue()));
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent paramIntent) {
		// Every client receives this same stub instance.
		return mBinder;
	}

}
