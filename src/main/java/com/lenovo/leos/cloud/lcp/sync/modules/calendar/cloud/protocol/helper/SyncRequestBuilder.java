package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;

/**
 * 生成最终同步请求的接口
 *
 */
public interface SyncRequestBuilder {
	/**
	 * 创建还原请求
	 * @param checksumRes
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumRes,StepProgressListener listener) throws Exception;		
	
	/**
	 * 创建备份请求
	 * @param checksumRes
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumRes, StepProgressListener listener) throws Exception;
}
