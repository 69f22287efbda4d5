/*
 * Declares the contract for running a task over several modules, along with the constants its
 * callers exchange: task type and status codes, Bundle keys for progress and finish data, module
 * names with their int codes, and broadcast action strings.
 */
package com.lenovo.leos.cloud.sync.onekey.manager;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.Map;

public interface TaskManager {
	
	/**
	 * These type codes are passed to start; OnekeyHolder stores BACKUP or RESTORE in its status
	 * and replays progress with NA.
	 */
	public static final int TASK_TYPE_NA = 0;// 未知
	public static final int TASK_TYPE_BACKUP = 1; // 备份
	public static final int TASK_TYPE_RESTORE = 2; // 恢复
	public static final int TASK_TYPE_SYNC = 3; // 同步
	public static final int TASK_TYPE_REVERT_CONTACT = 3;
	public static final int TASK_TYPE_OPERATE = 4; // 操作

	/**
	 * FINISH is 0 and NONE is -1; OnekeyHolder starts a run only when getTaskStatus returns one of
	 * these two, and it uses CANCEL for a run that finished every module without being canceled.
	 */
	public static final int TASK_STATUS_DOING = 1; // 执行中
	public static final int TASK_STATUS_FINISH = 0; // 执行结束
	public static final int TASK_STATUS_CANCEL = 2; // 取消
	public static final int TASK_STATUS_NONE = -1; // 未执行

	public static final int TASK_FINISH_PROGRESS_NUMBER = 999;

	/**
	 * Bundle keys: moduleKey holds the module identifier, operateType the task type, and the two
	 * flags mark a cancel or the finish of every module.
	 */
	public static final String TASK_VALUE_MODULE_KEY = "moduleKey";
	public static final String TASK_VALUE_OPERATOR_TYPE = "operateType";
	public static final String TASK_VALUE_IS_CANCELED = "task_iscanceled";
	public static final String TASK_VALUE_IS_FINISH = "task_isFinish";

	/**
	 * taskProgress holds a module's progress value; the other keys carry further per-module
	 * progress and result data.
	 */
	public static final String TASK_VALUE_PROGRESS = "taskProgress";
	public static final String TASK_VALUE_REAL_FLOW = "realFlow";
	public static final String TASK_VALUE_FLOW = "flow";
	public static final String TASK_VALUE_PROGRESS_MSG = "message";
	public static final String TASK_VALUE_RESULT_MSG = "resultMessage";

	public static final String TASK_VALUE_OPERATOR_KEYS = "operateKeys";

	/**
	 * Each module has a string key, used in operate key arrays and as the moduleKey value, paired
	 * with an int code; MessageBuilderFactory maps six of these strings to their ints.
	 */
	public static final String TASK_MOD_CONTACT = "contact";
	public static final int TASK_MOD_INT_CONTACT = 0;
	
	public static final String TASK_MOD_SMS = "sms";
	public static final int TASK_MOD_INT_SMS = 1;

	public static final String TASK_MOD_CALLLOG = "calllog";
	public static final int TASK_MOD_INT_CALLLOG = 2;
	
	public static final String TASK_MOD_APP = "app";
	public static final int TASK_MOD_INT_APP = 3;
	
	public static final String TASK_MOD_PHOTO = "photo";
	public static final int TASK_MOD_INT_PHOTO = 4;
	
	public static final String TASK_MOD_ONEKEY = "onekey";
	public static final int TASK_MOD_INT_ONEKEY = 5;
	
	public static final String TASK_MOD_MMS = "mms";
	public static final int TASK_MOD_INT_MMS = 6;
	
	public static final String TASK_MOD_DOC = "doc";
	public static final int TASK_MOD_INT_DOC = 7;
	
	public static final String TASK_MOD_CALENDAR = "calendar";
	public static final int TASK_MOD_INT_CALENDAR = 8;
	
	public static final String TASK_MOD_CONTACT_SIM = "contactSim";
	public static final int TASK_MOD_INT_CONTACT_SIM = 9;
	
	public static final String TASK_MOD_SDCARD = "sdcard";
	public static final int TASK_MOD_INT_BAKCUP_ALL = 10;
	
	public static final String TASK_MOD_CONTACT_SYNC = "contactSync";
	public static final int TASK_MOD_INT_CONTACT_SYNC = 11;

	/**
	 * Keys under which a task type and an int module code can be stored.
	 */
	public static final String TASK_TYPE_KEY = "taskTypeKey";
	public static final String TASK_MOD_INT_KEY = "taskModIntKey";
	
	/**
	 * The value -1 means no module code.
	 */
	public static final int TASK_MOD_INT_NA = -1;

	/**
	 * Intent action strings for the progress, per-module finish and all-finish broadcasts.
	 */
	public static final String INTENT_ACTION_BROADCAST_PROGRESS = "com.lenovo.leos.cloud.sync.broadcast.TASK_PROGRESS";
	public static final String INTENT_ACTION_BROADCAST_FINISH = "com.lenovo.leos.cloud.sync.broadcast.TASK_FINISH";
	public static final String INTENT_ACTION_BROADCAST_ALL_FINISH = "com.lenovo.leos.cloud.sync.broadcast.TASK_ALL_FINISH";
	/**
	 * 开始执行多个任务
	 * 
	 * @param operateKeys
	 *            需要执行的模块key
	 * @param taskType
	 *            需要执行的任务类型
	 * @param listener
	 *            执行进度监听器，任务执行的进度和结果将由listener返回
	 */
	public int start(String[] operateKeys, int taskType, ProgressListener listener);

	/**
	 * 关闭任务
	 */
	public void cancel();

	/**
	 * 获取当前任务的执行状态
	 */
	public int getTaskStatus();

	/**
	 * 获取当前任务的取消状态
	 * 
	 * @return boolean true当前任务已经取消，false则当前任务未取消
	 */
	public boolean isCanceled();
	
	/**
	 * Per-module task information, keyed by string.
	 */
	Map<String, TaskInfo> getTaskInfoMap();

}
