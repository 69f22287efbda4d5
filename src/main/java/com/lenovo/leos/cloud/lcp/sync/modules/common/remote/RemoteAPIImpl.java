/*
 * Binds to a remote service through an intent action and asks it, over the AIDL interface, which
 * task ids it is running, so a caller can tell whether another process runs a task of the same
 * kind. One lazily created instance holds the application context, the bound flag and the service
 * proxy. connectionService must come first, since checkRunningTask answers false until
 * onServiceConnected has set the proxy, and destroyConnection unbinds and clears it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl;

import java.util.List;

/**
 * 封装远程API接口的访问，鉴定是否有其他进程的任务远程访问
 * 
 * <p>
 * 该类实现了单例模式，使用前需先通过 {@link #getInstance(Context)}初始化并取得实例
 */
public class RemoteAPIImpl {

	private static final String CONNECT_LCP_SERVICE_KEY = "com.lenovo.lcp.remoteTaskService";
	private ILCPRemoteAidl lcpService = null;
	private Context context;

	/**
	 * volatile so the double-checked lock in getInstance publishes a fully set-up instance to
	 * other threads.
	 */
	private static volatile RemoteAPIImpl instance;

	/**
	 * True once a bindService call has succeeded; destroyConnection unbinds only while it is set,
	 * so a second call does nothing.
	 */
	private boolean bound = false;

	/**
	 * 设置上下文
	 * 
	 * @param context
	 *            上下文
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	private RemoteAPIImpl() {
	}

	/**
	 * 获取远程API的实现类，通过该接口可以进行任务判定
	 * 
	 * @param context
	 *            上下文context
	 * @return RemoteAPIImpl 句柄
	 */
	public static RemoteAPIImpl getInstance(Context context) {
		assert (context != null);
		if (instance == null) {
			synchronized (RemoteAPIImpl.class) {
				// Only the first call stores a context, and it stores the application context;
				// contexts passed on later calls are ignored.
				if (instance == null) {
					RemoteAPIImpl created = new RemoteAPIImpl();
					created.setContext(context.getApplicationContext());
					instance = created;
				}
			}
		}
		return instance;
	}

	/**
	 * 连接远程服务，进行监听和执行远程列表
	 */
	public void connectionService() {
		// Until onServiceConnected runs, lcpService is still null, so a second call in that gap
		// binds again.
		if (lcpService == null) {
			connectLCPToService();
		}
	}

	/**
	 * 摧毁连接
	 */
	public void destroyConnection() {
		if (bound) {
			bound = false;
			context.unbindService(this.lcpConnection);
			lcpService = null;
		}
	}

	/**
	 * 获取远程方辅助服务处于运行状态的同样的任务 <br>
	 * 这里判断是否是远程方正在执行该类型的task
	 * 
	 * @param taskID
	 *            判定任务id
	 * @return 是否在远程方运行该id同样的任务
	 * @throws RemoteException
	 *             远程通信异常 aidl没有找到
	 */
	public boolean checkRunningTask(TaskID taskID) throws RemoteException {
		boolean isRunning = false;
		// Without a connected proxy the answer is false, not an exception.
		if (lcpService != null) {
			List<String> taskRunList = lcpService.getRunningTaskList();
			isRunning = checkRunnTaskByList(taskID, taskRunList);
		}
		return isRunning;
	}

	/**
	 * 判定任务列表里面是否有该任务
	 * 
	 * @param taskID
	 *            任务id
	 * @param taskRunList
	 *            任务列表
	 * @return 判定在任务列表中 是否拥有
	 */
	private boolean checkRunnTaskByList(TaskID taskID, List<String> taskRunList) {
		boolean isRunning = false;
		if (taskRunList != null && !taskRunList.isEmpty()) {
			for (String runningId : taskRunList) {
				// Each entry must be a decimal string or Integer.valueOf throws
				// NumberFormatException; e.g. the list ["1","7"] with CALENDAR (7) returns true at
				// the second entry.
				int id = Integer.valueOf(runningId);
				if (taskID.getValue() == id) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	/**
	 * 远程接口执行
	 */
	private ServiceConnection lcpConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			lcpService = ILCPRemoteAidl.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			lcpService = null;
		}
	};

	/**
	 * 进行远程调用，通过aidl
	 */
	private void connectLCPToService() {
		Intent lcpService = new Intent(CONNECT_LCP_SERVICE_KEY);
		// The OR keeps bound true when an earlier bind succeeded and this one fails; startService
		// is then called with the same intent.
		bound = context.bindService(lcpService, lcpConnection, Context.BIND_AUTO_CREATE) || bound;
		context.startService(lcpService);
	}
}
