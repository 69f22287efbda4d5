package com.lenovo.leos.cloud.sync.common.activity.taskrel;

public interface TaskRunningKeeper {

	
	/**
	 * Consecutive values 0 to 3, in the order a run moves through them.
	 */
	public final static int STEP_INIT = 0;
	public final static int STEP_RUNNING = STEP_INIT+1;
	public final static int STEP_CANCELLING = STEP_RUNNING +1;
	public final static int STEP_FINISH = STEP_CANCELLING +1;
	
	/**
	 * if checked taskId
	 * @param taskId
	 * @return
	 */
	boolean isTaskChecked(int taskId);
	
	
	/**
	 * current step of task
	 * @return
	 */
	int getStep();
}
