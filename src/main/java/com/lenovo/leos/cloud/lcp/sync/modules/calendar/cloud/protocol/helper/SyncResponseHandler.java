package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * 处理最终同步响应的接口
 *
 */
public interface SyncResponseHandler {
	/**
	 * 处理还原响应
	 * @param resp
	 * @param listener
	 * @return
	 * @throws Exception 
	 */
	public TaskResult handleRestoreResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception;

	/**
	 * 处理备份响应
	 * @param resp
	 * @param listener
	 * @return
	 * @throws Exception 
	 */
	public TaskResult handleBackupResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception;


}
