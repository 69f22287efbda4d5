/*
 * Three-phase contract for one sync step: doCheckSum produces C, doAction turns C into S, and
 * handleResult turns S into R. The int codes are progress statuses the steps report, grouped by
 * data kind (calendar, main event, sub event) and by phase (PRE, NET, AFT).
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

public interface SetpSync<C, S, R> {

	// 通用状态
	public static final int STATUS_ONGOING = 1000;

	// 日历 -- checkSum
	public static final int ONGOING_C_CHECKSUM_PRE = 1001;
	public static final int ONGOING_C_CHECKSUM_NET = 1002;

	// 日历 - Backup
	public static final int ONGOING_C_BACKUP_PRE = 1003;
	public static final int ONGOING_C_BACKUP_NET = 1004;
	public static final int ONGOING_C_BACKUP_AFT = 1005;

	// 日历- 日程主事件 - checkSum
	public static final int ONGOING_ME_CHECKSUM_PRE = 1006;
	public static final int ONGOING_ME_CHECKSUM_NET = 1007;

	// 日历- 日程主事件 - Backup
	public static final int ONGOING_ME_BACKUP_PRE = 1008;
	public static final int ONGOING_ME_BACKUP_NET = 1009;
	public static final int ONGOING_ME_BACKUP_AFT = 1010;

	// 日历- 日程备注事 - checkSum
	public static final int ONGOING_SE_CHECKSUM_PRE = 1011;
	public static final int ONGOING_SE_CHECKSUM_NET = 1012;

	// 日历- 日程备注事 - Backup
	public static final int ONGOING_SE_BACKUP_PRE = 1013;
	public static final int ONGOING_SE_BACKUP_NET = 1014;
	public static final int ONGOING_SE_BACKUP_AFT = 1015;

	public C doCheckSum() throws BusinessException;

	/**
	 * 进行实际的业务化操作 - 获取响应数据
	 * 
	 * @param checksumResponse
	 * @return
	 * @throws BusinessException
	 */
	public S doAction(C checksumResponse) throws BusinessException;
	
	/**
	 * Although named backupResponse, the parameter is whatever S doAction produced; the backup
	 * steps here map it to a TaskResult.
	 */
	public R handleResult(S backupResponse) throws BusinessException;
	
}
