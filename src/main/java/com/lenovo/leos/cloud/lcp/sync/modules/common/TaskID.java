/*
 * Identifies a task kind by an int value, with one enum each for restore, sync and backup tasks
 * sharing one numbering, so CALENDAR is 7 in all three and getValue alone doesn't tell which enum
 * an id came from.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

/**
 * 定义任务id类，任务id为当前任务的唯一表示 <br>
 * <br>
 * 
 * <p>
 * 对于唯一的id来表示当前任务，目前实现了恢复与备份，因此包含了恢复id，备份id等
 * 当然后续还有同步以及其他的id功能同理
 * 类中包含了id值 value
 * <p>
 * <p>
 */
public interface TaskID {
	// 返回id的int值
	int getValue(); 
	// 恢复class相关list 任务表示id
	public  enum RestoreTaskID implements TaskID {
		CONTACT(1), CALLLOG(2), SMS(3), MMS(4), APP(5), SETTING(6), CALENDAR(7);

		public int getValue() {
			return value;
		}

		private RestoreTaskID(int value) {
			this.value = value;
		}

		private final int value;
	}
	// 同步class相关list 任务表示id
	public  enum SyncTaskID implements TaskID {
		/**
		 * Sync keeps the gapped values 1, 7 and 8, so each still matches the same data type in the
		 * other enums.
		 */
		CONTACT(1),  CALENDAR(7) , BOOKMARK(8);

		public int getValue() {
			return value;
		}

		private SyncTaskID(int value) {
			this.value = value;
		}

		private final int value;
	}
	// 备份class相关list 任务表示id
	public  enum BackupTaskID implements TaskID {
		CONTACT(1), CALLLOG(2), SMS(3), MMS(4), APP(5), SETTING(6), CALENDAR(7);

		public int getValue() {
			return value;
		}

		private BackupTaskID(int value) {
			this.value = value;
		}

		private final int value;
	}

}
