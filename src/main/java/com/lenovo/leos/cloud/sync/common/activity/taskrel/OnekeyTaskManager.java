/*
 * Runs a one-key backup or restore over four data slots (contacts, SMS, call log, apps) and
 * reports their combined progress and outcome to one activity listener. startTasks asks the
 * Builder for a manager for each checked slot, starts a backup when operationType is 1 and a
 * restore otherwise, and keeps the returned task in that slot's TaskInfo. Each slot's listener
 * tags its callbacks with the slot id under "moduleKey", forwards them, and on finish calls
 * taskFinish, which copies the result bundle into the slot. Once no slot is still running, one
 * summary log entry is saved and the activity listener's onFinish fires once per run. The step
 * field moves through init, running, cancelling and finish, and getStep exposes it.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.app.manager.impl.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.SDCardCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.builder.SDCardTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeySelectorDialog;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.impl.SdcardContactManagerImpl;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;
import com.lenovo.leos.cloud.sync.sms.manager.impl.SDCardSmsManagerImpl;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Slot ids double as indexes into taskInfos, fileNames and the checked array, so they must stay 0
 * to 3 in the order below.
 */
public class OnekeyTaskManager  implements TaskRunningKeeper{
	public static final int TASK_TITLE_CONTACT = R.string.contact_text; 
	public static final int TASK_TITLE_SMS = R.string.sms_text; 
	public static final int TASK_TITLE_CALLLOG = R.string.calllog_text; 
	public final static int TASK_TITLE_APP = R.string.app_text; 
	
	/**
	 * 1 selects backup throughout this class; any other value, including the 0 set by reset,
	 * selects restore. Set it through setOperationType so that each TaskInfo gets the same value.
	 */
	public int operationType ;
	/**
	 * Only the four-argument startTasks sets this, so the shorter overloads keep whatever listener
	 * an earlier call left.
	 */
	protected ProgressListener activityListener;
	
	private int step=TaskRunningKeeper.STEP_INIT;
	
	/**
	 * Set by cancel and cleared only by the three-argument startTasks, not by the two-argument
	 * one; taskFinish reports it as "task_iscanceled".
	 */
	private boolean isCancel = false;
	// task types: 0 contacts, 1 sms, 2 calllog, 3 apps
	private TaskInfo[] taskInfos = new TaskInfo[]{
			new TaskInfo(0,TASK_TITLE_CONTACT),
			new TaskInfo(1,TASK_TITLE_SMS),
			new TaskInfo(2,TASK_TITLE_CALLLOG),
			new AppTaskInfo(3,TASK_TITLE_APP),
	};
	/**
	 * Used for strings, the statistics reload and log saving when a slot finishes, so it must be
	 * set through setActivity or the four-argument startTasks before then.
	 */
	private Activity activity = null;
	public Builder builder;
	
	public OnekeyTaskManager (Builder builder){
		this.builder = builder;
		// The lock and recordCount together guard only the end-of-run block in taskFinish.
		recordLogLock = new ReentrantLock();
	}
	

	/**
	 * Drops each slot's task handles and running flag but keeps its checked flag, progress and
	 * results; it also zeroes recordCount, so the next all-finished check can log again.
	 */
	public void clearTaskInfo(){
		for (TaskInfo clearTi : this.taskInfos) {
			clearTi.task = null;
			clearTi.lcptask = null;
			clearTi.isRuning = false;
			recordCount = 0;
		}
	}
	
	/**
	 * Copies flags by slot index: a shorter array leaves the remaining slots unchanged, and one
	 * longer than four throws ArrayIndexOutOfBoundsException.
	 */
	public void setChecked(boolean[] checked){
		for(int i=0;i<checked.length;i++){
			this.taskInfos[i].checked = checked[i];
		}
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Unlike getTaskInfo, this has no bounds check, so taskId must be 0 to 3.
	 */
	public void setTaskProgress(int taskId, int progress){
		this.taskInfos[taskId].progress = progress;
	}
	/**
	 * Returns null instead of throwing for an id outside 0 to 3.
	 */
	public TaskInfo getTaskInfo(int taskId){
		TaskInfo ti = null;
		if(taskId>=0 && taskId<this.taskInfos.length){
			ti = this.taskInfos[taskId];
		}
		return ti; 
	}
	/**
	 * Returns the field itself, so a caller's changes to its elements change this manager's state.
	 */
	public TaskInfo[] getTaskList(){
		return this.taskInfos; 
	}
	
	public boolean isTaskChecked(int taskId){
		boolean checked= false;
		if(taskId>=0 && taskId<this.taskInfos.length){
			checked = this.taskInfos[taskId].checked;
		}
		return checked; 
	}
	
	
	/**
	 * True when any slot's result, as copied from a finish bundle, equals 1.
	 */
	public boolean hasCancelledTask(){
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo!=null && taskInfo.result ==1){
				return true;
			}
		}
		return false;
	}
	/**
	 * 0 until this run's end log is written, then 1; the two-argument startTasks and clearTaskInfo
	 * reset it, and cancel keeps its value.
	 */
	private int recordCount;
	private Lock recordLogLock;
	/**
	 * Missing counters default to 0. The forwarded progress is always {100} with status 0. The
	 * wrap-up runs only when no slot is running, a listener is set and the lock is free, and
	 * recordCount limits it to once. For example, with contacts and SMS checked, the first finish
	 * sees SMS still running and stops after forwarding; the second finds nothing running and
	 * recordCount 0, so it logs, fires onFinish and sets the step to finish.
	 */
	public synchronized void taskFinish(int taskId, Bundle bundle){
		TaskInfo ti = this.taskInfos[taskId];
		ti.isRuning = false;
		ti.result = bundle.getInt("result");
		ti.flow = bundle.getLong("flow", 0);
		ti.realFlow = bundle.getLong("realFlow", 0);
		ti.countOfAdd = bundle.getInt("countOfAdd", 0);
		ti.countOfUpdate = bundle.getInt("countOfUpdate", 0);
		ti.countOfDel = bundle.getInt("countOfDel", 0);
		// The local merge count comes from the "result_local_merge" key, not from a "countOf" key
		// like the lines around it.
		ti.countOfLocalMerge = bundle.getInt("result_local_merge", 0);
		ti.countOfCloudMerge = bundle.getInt("countOfCloudMerge", 0);
		this.setTaskProgress(taskId, 100);
		this.reloadStatisticData(ti.taskType);
		// The same bundle goes to onProgress and possibly onFinish, so the slot id is added before
		// either call.
		bundle.putInt("moduleKey", taskId);
		if(this.activityListener!=null){
			activityListener.onProgress(0, new int[]{100}, bundle);
		}
		if(!hasRuningTask() && activityListener!=null && recordLogLock.tryLock()){
			if(recordCount == 0) {
				recordCount = 1;
				bundle.putBoolean("task_isFinish", true);
				bundle.putBoolean("task_iscanceled",isCancel);
				this.recordOperationLog(isCancel, taskInfos);
				if(activityListener!=null){
					activityListener.onFinish(bundle);
				}
				this.step = TaskRunningKeeper.STEP_FINISH;
			}
			recordLogLock.unlock();
		}
	}
	
	/**
	 * Refreshes the cached statistics for the finished slot's data type; a type outside 0 to 3
	 * does nothing.
	 */
	private void reloadStatisticData(int taskType){
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(activity);
		switch (taskType) {
		case 0:
			dataSource.reloadContactData();
			break;
		case 1:
			dataSource.reloadSmsData();
			break;
		case 2:
			dataSource.reloadCalllogData();
			break;
		case 3:
			dataSource.reloadAppData();
			break;
		}
	}
	private int getUserLogActionType(){
		return operationType == 1 ? R.string.backup_sdcard: R.string.regain_sdcard;
	}
	
	private String getStringByRid(Context context, int rId){
		return context.getString(rId);
	}
	/**
	 * Builds one summary log from each checked slot's own log. The first slot log with flag 0
	 * marks the run failed and ends the loop. On success the operate text is the slot texts joined
	 * by commas (two slots give "A,B"). On failure or cancel it is the localized result word. The
	 * title is the action label plus that word, and cancel overrides success.
	 */
	private void recordOperationLog(boolean isCancel, TaskInfo... taskInfos){
		UserLog allUserLog=new UserLog();
		allUserLog.setSuccess(false);
		allUserLog.setFlux("0");
		String title = getStringByRid(activity, getUserLogActionType());
		boolean success=true;
		StringBuilder sb=new StringBuilder();
		UserLog userLog;
		SDCardTaskMessageBuilder onkeyResultMsgBuilder = new SDCardTaskMessageBuilder(activity, operationType);
		int count=0;
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo != null && taskInfo.checked){
				userLog=onkeyResultMsgBuilder.buildUserLog(taskInfo, null);
				if(userLog.getFlag()==0){
					success=false;
					break;
				}
				if(count!=0){
					sb.append(",");
				}
				sb.append(userLog.getOperate());
				
				count++;
			}
		}
		String result;
		if(isCancel){
			String cancel = activity.getString(R.string.result_cancel);
			title += cancel;
			success=false;
			result=cancel;
			allUserLog.setOperate(result);
		}else{
			if(success){
				result=activity.getString(R.string.result_success);
				title += result;
				allUserLog.setOperate(sb.toString());
			}else{
				result=activity.getString(R.string.result_failed);
				title += result;
				allUserLog.setOperate(result);
			}
		}
				
		allUserLog.setStatusDescription(title);
		allUserLog.setSuccess(success);
		OperateLogTools.save(activity, allUserLog);
	}
	
	/**
	 * Stores the listener and activity, then runs the three-argument overload; the nested
	 * synchronized calls re-enter the same monitor, which Java allows.
	 */
	public synchronized void startTasks(Activity activity,String[] fileNames,List<AppInfo> appInfos,ProgressListener activityListener){
		this.activityListener=activityListener;
		this.activity = activity;
		startTasks(activity,fileNames,appInfos);
	}
	/**
	 * Starts contacts, SMS and call log through the two-argument overload, then the app slot,
	 * which only this path starts. The app timestamp is read first and can differ from the one the
	 * other slots get. fileNames needs index 3 when apps are checked.
	 */
	public synchronized void startTasks(Activity  activity,String[] fileNames,List<AppInfo>  appInfos) {
        long time = System.currentTimeMillis();
		isCancel = false;
		this.startTasks(activity,fileNames);
		if(this.taskInfos[3].checked){
			AppManager appManager = builder.getAppManager(time,fileNames[3], appInfos);
			ProgressableTask appTask = operationType == 1 ? appManager.startBackup(activity, new TaskProgressListener(3)):appManager.startRestore(activity,new TaskProgressListener(3));
			this.taskStart(3,appTask);
		}
	}
	
	
	/**
	 * Starts each checked slot in the order contacts, SMS, call log, reading fileNames at the same
	 * index; these three share one timestamp. Resetting recordCount lets this run write its own
	 * end log.
	 */
	public synchronized void startTasks(Activity activity,String[] fileNames) {
		recordCount = 0;
        long time = System.currentTimeMillis();
		if(this.taskInfos[0].checked){
        	try {
        		ContactManager contactManager = builder.getContactManager(time,fileNames[0]);
        		LCPSyncAPI contactTask = operationType ==1 ? contactManager.startBackup(activity, new LCPTaskProgressListener(0)): contactManager.startRestore(activity, new LCPTaskProgressListener(0));
      			this.taskStart(0, contactTask);	
			} catch (UnSupportedTaskTypeException e) {
				LogUtil.e(e);
			} catch (DuplicateTaskException e) {
				LogUtil.e(e);
			}
      	}
		if(this.taskInfos[1].checked){
			SmsManager smsManager = builder.getSmsManager(time,fileNames[1]);
			ProgressableTask smsTask=operationType == 1 ? smsManager.startBackup(activity, new TaskProgressListener(1)):smsManager.startRestore(activity,new TaskProgressListener(1));
			this.taskStart(1,smsTask);
   		}
		if(this.taskInfos[2].checked){
			CalllogManager calllogManager = builder.getCalllogManager(time,fileNames[2]);
			ProgressableTask calllogTask = operationType == 1 ? calllogManager.startBackup(activity, new TaskProgressListener(2)):calllogManager.startRestore(activity,new TaskProgressListener(2));
			this.taskStart(2,calllogTask);
		}
	}
	
	/**
	 * A null task leaves the slot not running and the step unchanged, so that slot never holds up
	 * the all-finished check.
	 */
	private void taskStart(int taskId,ProgressableTask task){
		this.taskInfos[taskId].task = task;
		this.taskInfos[taskId].isRuning = task!=null;
		if(this.taskInfos[taskId].isRuning){
			this.step = TaskRunningKeeper.STEP_RUNNING;
		}
	}
	
	/**
	 * Same as the other overload, but stores the contact task's LCPSyncAPI handle.
	 */
	private void taskStart(int taskId,LCPSyncAPI task){
		this.taskInfos[taskId].lcptask = task;
		this.taskInfos[taskId].isRuning = task!=null;
		if(this.taskInfos[taskId].isRuning){
			this.step = TaskRunningKeeper.STEP_RUNNING;
		}
	}
	
	/**
	 * Puts every slot back to its TaskInfo.reset state and the step back to init; operationType
	 * becomes 0 (restore) here only, not in the slots.
	 */
	public void reset(){
		for (TaskInfo taskInfo : taskInfos) {
			taskInfo.reset();
		}
		this.operationType=0;
		this.step = TaskRunningKeeper.STEP_INIT;
	}
	
	public boolean hasRuningTask(){
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo.isRuning){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when no slot holds a task handle of either kind and none is running, as after a
	 * clear or reset.
	 */
	public boolean isInitStatus(){
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo.task!=null||taskInfo.lcptask!=null){
				return false;
			}
		}
		return !hasRuningTask();
		
	}
	/**
	 * Sets the cancelling step and the cancel flag at once, then runs the cancel calls on a new
	 * thread so the caller does not wait for them.
	 */
	public void cancel(){
		this.step = TaskRunningKeeper.STEP_CANCELLING;
		this.isCancel = true;
		Thread thread = new Thread("OnekeyTaskRunningKeeper.cancel"){

			@Override
			public void run() {
				for (TaskInfo taskInfo : taskInfos) {
					// Only checked slots are cancelled: through the ProgressableTask if the slot
					// has one, otherwise through its LCP handle.
					if(taskInfo.task!=null && taskInfo.checked){
						taskInfo.task.cancel();
					}else if(taskInfo.lcptask!=null && taskInfo.checked){
						taskInfo.lcptask.cancel();
					}
				}
				// Clears under the manager's monitor so it cannot interleave with taskFinish, then
				// restores recordCount. If the end log was already written it is not written
				// again; if not, the next taskFinish finds nothing running and writes it with the
				// cancel flag set.
				synchronized (OnekeyTaskManager.this) {
					int keptRecordCount = recordCount;
					clearTaskInfo();
					recordCount = keptRecordCount;
				}
			}
			
		};
		thread.start();
	}
	
	/**
	 * Needs activity set; the title is the backup text when operationType is 1 and the restore
	 * text otherwise.
	 */
	public void initSelectDialog(OnekeySelectorDialog selectDialog){
		selectDialog.resetItemData();
		selectDialog.setOperationType(operationType);
		if(operationType == 1){
			selectDialog.setTitleText(activity.getString(R.string.backup_onekey));
		}else{
			selectDialog.setTitleText(activity.getString(R.string.regain_onekey));
		}
	}
	/**
	 * When nothing has started, the message is blanked and the title left as it was; otherwise
	 * both are built from the slots' current results.
	 */
	public void initFinishDialog(FinishDialog onekeyfinishDialog){
		if(this.isInitStatus()){
			onekeyfinishDialog.setMessage("");
		}else{
			TaskMessageBuilder onkeyResultMsgBuilder = new TaskMessageBuilder(this.activity, this.operationType);
			String message = onkeyResultMsgBuilder.buildResultMessage(taskInfos);
			String title = onkeyResultMsgBuilder.buildResultTitle(taskInfos);
			onekeyfinishDialog.setMessage(message);
			onekeyfinishDialog.setTitle(title);
		}
	}
	
	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
		for (TaskInfo taskInfo : this.taskInfos) {
			taskInfo.operationType = operationType;
		}
	}


	@Override
	public int getStep() {
		return this.step;
	}
	
	/**
	 * Adapter for the ProgressableTask slots (SMS, call log, apps).
	 */
	public class TaskProgressListener implements ProgressListener{
		private int taskId;
		public TaskProgressListener(int taskId){
			this.taskId = taskId;
		}
		@Override
		public void onTransferProgress(int status, int[] progressFactor,Bundle data) {
		}
		@Override
		public void onProgress(int status, int[] progressFactor,Bundle data) {
			// progressFactor[0] becomes the slot's progress, so the array must have at least one
			// element.
			OnekeyTaskManager.this.setTaskProgress(taskId, progressFactor[0]);
			// Locks this listener, not the manager, so it only orders callbacks within this one
			// slot.
			synchronized (this) {
				if(activityListener!=null){
					data.putInt("moduleKey", taskId);
					activityListener.onProgress(status, progressFactor, data);
				}
			}
		}
		@Override
		public void onFinish(Bundle data) {
			OnekeyTaskManager.this.taskFinish(taskId, data);
			
		}
		
	}
	
	/**
	 * Adapter for the contact slot, whose task reports through the LCP progress interface.
	 */
	public class LCPTaskProgressListener implements com.lenovo.leos.cloud.lcp.common.ProgressListener{
		private int taskId;
		public LCPTaskProgressListener(int taskId){
			this.taskId = taskId;
		}
		@Override
        public void onStart(Bundle service) {
            //NOP
        }
		
		@Override
		public void onProgress(long progress, long totalProgress,
				Bundle params) {
			// The long progress is narrowed to int and stored as is. The forwarded array carries
			// both progress and total, for example {30, 200}, while TaskProgressListener forwards
			// the array it received.
			OnekeyTaskManager.this.setTaskProgress(taskId, (int) progress);
			synchronized (this) {
				if(activityListener!=null){
					params.putInt("moduleKey", taskId);
					activityListener.onProgress(0, new int[]{(int)progress,(int)totalProgress}, params);
				}
			}
		}

		@Override
		public void onSubProgress(long progress, long totalProgress,
				Bundle params) {
		}
		
		@Override
		public void onFinish(Bundle bundle) {
			OnekeyTaskManager.this.taskFinish(taskId, bundle);	
		}

	}
	
	/**
	 * time is the run's timestamp and fileName is the slot's entry from fileNames.
	 */
	public static interface Builder{
		ContactManager getContactManager(long time,String fileName);
		SmsManager getSmsManager(long time,String fileName);
		CalllogManager getCalllogManager(long time,String fileName);
		AppManager getAppManager(long time,String fileName, List<AppInfo> selectedAppInfos);
	}
	/**
	 * Ignores time and fileName and returns each manager's getInstance result.
	 */
	public static class NetBuilder implements Builder{

		@Override
		public ContactManager getContactManager(long time,String fileName) {
			return NetContactManagerImpl.getInstance();
		}

		@Override
		public SmsManager getSmsManager(long time,String fileName) {
			return NetSmsManagerImpl.getInstance();
		}

		@Override
		public CalllogManager getCalllogManager(long time,String fileName) {
			return NetCalllogManagerImpl.getInstance();
		}

		@Override
		public AppManager getAppManager(long time,String fileName, List<AppInfo> selectedAppInfos) {
			return null;
		}
		
	}
	/**
	 * Passes the timestamp and per-slot file name to each SD-card manager, and also the selected
	 * app list to the app manager.
	 */
	public static class SDCardBuilder implements Builder{

		@Override
		public ContactManager getContactManager(long time, String fileName) {
			return SdcardContactManagerImpl.getInstance(time, fileName);
		}

		@Override
		public SmsManager getSmsManager(long time, String fileName) {
			return SDCardSmsManagerImpl.getInstance(time, fileName);
		}

		@Override
		public CalllogManager getCalllogManager(long time, String fileName) {
			return SDCardCalllogManagerImpl.getInstance(time, fileName);
		}
		@Override
		public AppManager getAppManager(long time, String fileName, List<AppInfo> selectedAppInfos) {
			return SDCardAppManagerImpl.getInstance(time, fileName, selectedAppInfos);
		}
		
	}


	
	
}
