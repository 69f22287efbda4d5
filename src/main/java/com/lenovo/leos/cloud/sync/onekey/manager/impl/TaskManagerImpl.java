/*
 * Runs a batch of one-key backup or restore tasks, one per module identifier, and merges their
 * callbacks into one listener. start resets state and launches each module through its manager
 * singleton, keeping a TaskInfo per identifier in taskMap. Per-module handler objects send
 * progress and finish callbacks to onProgressAction and onFinishAction, which update the TaskInfo
 * and forward to the activity listener. After each finish, checkAllManagedTasks tests whether
 * every identifier has an entry that is no longer running. If so, it sends one combined finish
 * Bundle and saves an operation log. tmLock serializes callback handling, the completion scan and
 * cancel's walk over the tasks.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.sync.app.manager.impl.NetAppManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.leos.cloud.sync.onekey.manager.log.OnekeyOperateLogger;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskManagerImpl implements TaskManager {
    
    /**
     * Keyed by module identifier and filled only by initTaskHolder. Its size is compared with
     * taskIdentifiers.length to decide whether the batch can be complete.
     */
    private Map<String, TaskInfo> taskMap;
    private int taskType;
    private ProgressListener activityListener;
    private String[] taskIdentifiers;
    /**
     * Set by cancel and cleared by start. While true, progress is no longer forwarded to the
     * listener, and the flag is copied into the outgoing bundles.
     */
    private boolean isCanceled;
    private Context context;
    private Lock tmLock;
    /**
     * endTime - startTime is the batch duration in milliseconds that is passed to the operation
     * logger as an int.
     */
    private long startTime = 0;
    private long endTime = 0;

    public TaskManagerImpl(Context context) {
        this.taskMap = new Hashtable<String, TaskInfo>();
        this.isCanceled = false;
        this.context = context;
        this.tmLock = new ReentrantLock();
    }

    /**
     * Resets first so entries from an earlier batch cannot count toward this one. taskType and the
     * listener are set before the loop because each handler built in startTask reads taskType, and
     * callbacks use activityListener. An unknown identifier throws from buildAndStartTask, leaving
     * earlier modules running. The return value is always 0.
     */
    public int start(String[] identifiers, int taskType, ProgressListener listener) {
        this.cleanUpManager();
        startTime = System.currentTimeMillis();
        this.activityListener = listener;
        this.taskIdentifiers = identifiers;
        this.taskType = taskType;
        for (String identifier : identifiers) {
            this.startTask(identifier);
        }
        return 0;
    }

    /**
     * An identifier that already has an entry in taskMap is not started again.
     */
    private void startTask(String identifier) {
        TaskInfo taskHolder = taskMap.get(identifier);
        if (taskHolder == null) {
            buildAndStartTask(identifier);
        }
    }

    /**
     * Only the exact, case-sensitive strings "contact", "sms", "calllog" and "app" are accepted.
     */
    private TaskInfo buildAndStartTask(String identifier) {
        TaskInfo taskHolder = new TaskInfo();
        if ("contact".equals(identifier)) {
                startContactTask(identifier, taskHolder);
        } else if ("sms".equals(identifier)) {
            startSMSTask(identifier, taskHolder);

        } else if ("calllog".equals(identifier)) {
            startCalllogTask(identifier, taskHolder);
        } else if("app".equals(identifier)){
        	startAppTask(identifier, taskHolder);
        }else {
            throw new IllegalArgumentException("task identifier:" + identifier + " not supported.");
        }
        return taskHolder;
    }

	/**
	 * App, SMS and call log return a ProgressableTask and report through ProgressHandler. Contact
	 * alone returns an LCPSyncAPI and uses LcpProgressHandler.
	 */
	private void startAppTask(String identifier, TaskInfo taskHolder) {
		ProgressableTask task;
		if(TASK_TYPE_BACKUP == taskType){
			task = NetAppManagerImpl.getInstance().startBackup(this.context,new ProgressHandler(identifier));
		}else{
			task = NetAppManagerImpl.getInstance().startRestore(this.context,new ProgressHandler(identifier));
		}
		initTaskHolder(identifier, taskHolder, task);
	}

    /**
     * Contact runs through LCPSyncAPI with an LcpProgressHandler. If the start throws, the
     * exception is logged and "contact" finishes at once with result 10.
     */
    private void startContactTask(String identifier, TaskInfo taskHolder) {
		try {
			LCPSyncAPI task;
			if(TASK_TYPE_BACKUP == taskType){
				task = NetContactManagerImpl.getInstance().startBackup(this.context,new LcpProgressHandler(identifier));
			}else{
				task = NetContactManagerImpl.getInstance().startRestore(this.context,new LcpProgressHandler(identifier));
			}
			initTaskHolder(identifier, taskHolder, task);
		} catch (UnSupportedTaskTypeException e) {
		    LogUtil.e(e);
		    storeUnstartedTask(identifier, taskHolder);
		} catch (DuplicateTaskException e) {
		    LogUtil.e(e);
		    storeUnstartedTask(identifier, taskHolder);
		}
	}

    /**
     * Stores the holder with a null task, so cancel has nothing to call for it. It then finishes
     * the module synchronously with result 10. onFinishAction marks that as finished rather than
     * cancelled, because it is not 1, and runs the batch completion check.
     */
    private void storeUnstartedTask(String identifier, TaskInfo taskHolder) {
        initTaskHolder(identifier, taskHolder, (LCPSyncAPI) null);
        Bundle bundle = new Bundle();
        bundle.putInt("result", 10);
        new LcpProgressHandler(identifier).onFinish(bundle);
    }
    
    private void startSMSTask(String identifier, TaskInfo taskHolder) {
        ProgressableTask task;
        if(TASK_TYPE_BACKUP == taskType){
            task = NetSmsManagerImpl.getInstance().startBackup(this.context,new ProgressHandler(identifier));
        }else{
            task = NetSmsManagerImpl.getInstance().startRestore(this.context,new ProgressHandler(identifier));
        }
        initTaskHolder(identifier, taskHolder, task);
    }
    
    private void startCalllogTask(String identifier, TaskInfo taskHolder) {
        ProgressableTask task;
        if(TASK_TYPE_BACKUP == taskType){
            task = NetCalllogManagerImpl.getInstance().startBackup(this.context,new ProgressHandler(identifier));
        }else{
            task = NetCalllogManagerImpl.getInstance().startRestore(this.context,new ProgressHandler(identifier));
        }
        initTaskHolder(identifier, taskHolder, task);
    }
    
    /**
     * The two overloads differ only in which holder field receives the task. Each overload marks
     * the holder running at progress 0 and registers it under its identifier.
     */
    private void initTaskHolder(String identifier, TaskInfo taskHolder, ProgressableTask task) {
		taskHolder._id = identifier;
        taskHolder.status = TASK_STATUS_DOING;
        taskHolder.progress = 0;
        taskHolder.task = task;
		taskMap.put(identifier, taskHolder);
	}
    
    private void initTaskHolder(String identifier, TaskInfo taskHolder, LCPSyncAPI task) {
		taskHolder._id = identifier;
        taskHolder.status = TASK_STATUS_DOING;
        taskHolder.progress = 0;
        taskHolder.lcptask = task;
		taskMap.put(identifier, taskHolder);
	}
    

    /**
     * Returns the live Hashtable, so callers see later updates.
     */
    public Map<String, TaskInfo> getTaskInfoMap() {
        return this.taskMap;
    }

    // -1: no tasks, 1: running, 0: all finished
    public int getTaskStatus() {
        if (taskMap.size() == 0) {
            return TASK_STATUS_NONE;
        }
        return !(this.isAllTaskFinished()) ? TASK_STATUS_DOING : TASK_STATUS_FINISH;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
    
    long cancelTime=0;
    /**
     * Sets the flag on the caller's thread at once, then cancels on a new thread under tmLock so
     * the caller never waits on a task's cancel. Only running holders are cancelled, and the
     * ProgressableTask is checked before the LCP task. An exception ends the loop and is printed.
     * cancelTime is used only in the finish log.
     */
    public void cancel() {
        cancelTime = System.currentTimeMillis();
        isCanceled = true;        
        new Thread(new Runnable() {          
            public void run() {
                tmLock.lock();
                try{
                    Log.d("TaskManagerImpl","taskMap:"+taskMap);
                    for (TaskInfo taskHolder : taskMap.values()) {
                        Log.d("TaskManagerImpl","taskHolder:"+taskHolder);
                        if (TASK_STATUS_DOING == taskHolder.status) {
                            long start = System.currentTimeMillis();
                            if(taskHolder.task != null){
                                taskHolder.task.cancel();
                            }else if(taskHolder.lcptask != null){
                                taskHolder.lcptask.cancel();
                            }
                            Log.i("TaskManagerImpl","task "+taskHolder._id+" cancelled used:"+(System.currentTimeMillis()-start));
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    tmLock.unlock();
                }   
            }
        }).start();
    }

    /**
     * A null taskIdentifiers makes isAllTaskFinished return false until start assigns the new
     * array.
     */
    private void cleanUpManager() {
        startTime = 0;
        endTime = 0;
        isCanceled = false;
        taskMap.clear();
        taskIdentifiers = null;
    }

    /**
     * The size check runs before locking. For example, with identifiers {"contact","sms"} and only
     * contact stored, 1 != 2 returns false before the running check.
     */
    private boolean isAllTaskFinished() {
        if (taskIdentifiers == null || taskMap.size() != taskIdentifiers.length) {
            return false;
        }
        boolean allTaskFinished = true;
        tmLock.lock();
        try {
            for (TaskInfo taskHolder : taskMap.values()) {
                if (TASK_STATUS_DOING == taskHolder.status) {
                allTaskFinished = false;
                break;
                }
            }
        } finally {
            tmLock.unlock();
        }
        return allTaskFinished;
    }
    
    
    /**
     * Only progress[0] is stored and forwarded as the task progress; for LCP callbacks this is the
     * offset. The TaskInfo is still updated after cancel, but the listener is not called. The
     * caller's bundle is changed in place.
     */
    private void onProgressAction(String module,int status,int[] progress,Bundle bundle){
    	tmLock.lock();
        try {
        	Log.d("ProgressHandler", "module:" + module + ", status:" + status + ", progress:" + progress[0]);
            TaskInfo taskHolder = taskMap.get(module);
            if (taskHolder != null) {
            	taskHolder.progress = progress[0];
            }
            bundle.putString("moduleKey", module);
            bundle.putInt("taskProgress", progress[0]);
            bundle.putInt("operateType", taskType);
            bundle.putBoolean("task_iscanceled", isCanceled);
            if (!isCanceled) {
                activityListener.onProgress(status, progress, bundle);
            }
        } finally {
            tmLock.unlock();
        }
    }
    
    private void onFinishAction(String module,IMessageBuilder msgBuilder,Bundle bundle){
    	Log.d("##########ProgressHandler", "module:" + module +" finish");
        tmLock.lock();
        try {
            // A missing "result" reads as 0 and counts as finished.
            int result = bundle.getInt("result");
            TaskInfo taskHolder = taskMap.get(module);
            if (taskHolder != null) {
                // result 1 means cancelled: status 2 (cancelled), otherwise 0 (finished)
                taskHolder.status = result==1?TASK_STATUS_CANCEL:TASK_STATUS_FINISH;
                if(msgBuilder != null){
                	String resultMessage = msgBuilder.buildResultMessage(bundle);
                	bundle.putString("resultMessage", resultMessage);
                	taskHolder.message = resultMessage;
                }
                bundle.putString("moduleKey", module);
                bundle.putInt("taskProgress", 100);
                bundle.putInt("operateType", taskType);
                taskHolder.finishBundle = bundle;
                // Cancelled modules skip the per-module callback but keep their finish bundle. The
                // completion check below runs even when no holder matched.
                if(taskHolder.status != TASK_STATUS_CANCEL){
                    activityListener.onProgress(0, new int[]{TASK_FINISH_PROGRESS_NUMBER}, bundle);
                }
            }
            this.checkAllManagedTasks();
        } finally {
            tmLock.unlock();
        }
    }
    


   /**
    * The message builder is created when the handler is constructed, using the current taskType,
    * so handlers must be built after start sets it. Transfer progress is ignored.
    */
   public class ProgressHandler implements ProgressListener {

        private String identifier;
        private IMessageBuilder msgBuilder;

        public ProgressHandler(String identifier) {
            this.identifier = identifier;
            msgBuilder = MessageBuilderFactory.getMessageBuilder(context, identifier, taskType);
        }

        public void onProgress(int status, int[] progress, Bundle bundle) {
        	TaskManagerImpl.this.onProgressAction(identifier, status, progress, bundle);
        }

        public void onFinish(Bundle data) {
        	TaskManagerImpl.this.onFinishAction(identifier, msgBuilder, data);
        }
		@Override
		public void onTransferProgress(int status, int[] progress, Bundle bundle) {
		}
    }
   
   /**
    * Turns long offset and total into the int array {offset, total}, so offset becomes the
    * progress value. Start and sub-progress callbacks are ignored.
    */
   public class LcpProgressHandler implements com.lenovo.leos.cloud.lcp.common.ProgressListener{
       private String identifier;
       private IMessageBuilder msgBuilder;

       public LcpProgressHandler(String identifier) {
           this.identifier = identifier;
           msgBuilder = MessageBuilderFactory.getMessageBuilder(context, identifier, taskType);
       }

       @Override
       public void onStart(Bundle data) {
       }
       @Override
       public void onProgress(long offset, long total, Bundle data) {
           TaskManagerImpl.this.onProgressAction(identifier, 0, new int[]{(int)offset,(int)total}, data);
       }
       @Override
       public void onSubProgress(long offset, long total, Bundle data) {
       }
       @Override
       public void onFinish(Bundle data) {
           TaskManagerImpl.this.onFinishAction(identifier, msgBuilder, data);
       }
   }
   
   /**
    * Public, but also called from onFinishAction while tmLock is already held; the lock is
    * reentrant, so locking again does not block. Each TaskInfo is added as a Parcelable under its
    * identifier, and flow and realFlow are summed. A missing long reads as 0.
    */
   public void checkAllManagedTasks() {
       boolean isAllFinished = this.isAllTaskFinished();
       if (isAllFinished) {
           tmLock.lock();
           try {
               Bundle bundle = new Bundle();
               long flow = 0;
               long realFlow = 0;
               for (TaskInfo taskHolder : taskMap.values()) {
                   bundle.putParcelable(taskHolder._id, taskHolder);
                   // A holder leaves the running status only in onFinishAction, which sets
                   // finishBundle under the same lock, so finishBundle is set for every entry by
                   // the time this runs.
                   flow += taskHolder.finishBundle.getLong("flow");
                   realFlow += taskHolder.finishBundle.getLong("realFlow");
               }
               bundle.putBoolean("task_iscanceled", isCanceled);
               bundle.putLong("flow", flow);
               bundle.putLong("realFlow", realFlow);
               bundle.putStringArray("operateKeys", taskIdentifiers);
               bundle.putInt("operateType", taskType);
               bundle.putBoolean("task_isFinish", true);
               activityListener.onFinish(bundle);
               endTime = System.currentTimeMillis();
               Log.d("#####","cancel time:"+(endTime - cancelTime));
               OnekeyOperateLogger.saveOperateLog(this.context,taskType,taskMap,Long.valueOf(endTime - startTime).intValue());
           } finally {
               tmLock.unlock();
           }
       }
   }
}
