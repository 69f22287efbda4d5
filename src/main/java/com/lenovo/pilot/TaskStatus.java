package com.lenovo.pilot;

/**
 * State of a data transfer as reported to a PilotOssListener.
 */
public enum TaskStatus {
	TASK_RUNNING,
	TASK_COMPLETED
}
