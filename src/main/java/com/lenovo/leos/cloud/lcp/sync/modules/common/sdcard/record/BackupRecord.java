/*
 * Plain data holder for one backup package: its path, item count, timestamp, task kind and an
 * untyped slot for extra data.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

public class BackupRecord {

	/**
	 * 备份包路径
	 */
	public String backupPackagePath;
	/**
	 * 备份条数
	 */
	public int backupNumber;
	/**
	 * 备份日期
	 */
	public long backupDatetime;
	/**
	 * 任务ID
	 */
	public TaskID.BackupTaskID taskID;
	
	/**
	 * 可扩展数据对象
	 */
	public Object extensibleData;
}
