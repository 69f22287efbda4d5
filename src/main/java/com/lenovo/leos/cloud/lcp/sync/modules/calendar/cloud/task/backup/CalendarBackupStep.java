/*
 * Backup half of calendar sync. It posts a checksum request to v2/checksum.action and parses the
 * reply. It then builds a backup request from that reply and posts it to v1/calendarbackup.action
 * only when the request holds at least one item. Finally it hands the parsed reply to
 * CalendarSyncResponseHandler, which yields a TaskResult. Any failure inside the try blocks is
 * wrapped in BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SetpSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class CalendarBackupStep
		extends
		BaseStep<EventChecksumResponse, CalendarBackupResponse, TaskResult> {

	public CalendarBackupStep(Task task, Context context, String currentUser) {
		super(task, context, currentUser);
	}

	/**
	 * Unlike the two event steps, no PRE status is reported before the request is built; only the
	 * NET status comes before the post.
	 */
	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {
		try {
			EventChecksumRequest checksumRequest = new CalendarChecksumBuilder(
					context).buildChecksumRequest(this);

			setProgressStatus(SetpSync.ONGOING_C_CHECKSUM_NET);
			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String responseText = postForText(roller, checksumRequest.toBytes(),
					true);
			return new EventChecksumResponse(responseText);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public CalendarBackupResponse doAction(EventChecksumResponse response)
			throws BusinessException {

		setProgressStatus(SetpSync.ONGOING_C_BACKUP_PRE);
		SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(context, task);
		try {
			CalendarBackupRequest backupRequest = (CalendarBackupRequest) requestBuilder
					.buildBackupRequest(response, this);

			CalendarBackupResponse backupResponse = null;
			// An empty backup request skips the network and returns null, which CalendarSyncTask
			// turns into RESULT_OK or RESULT_CANCEL without calling handleResult.
			if (backupRequest.getBackupReqSize() > 0) {
				setProgressStatus(SetpSync.ONGOING_C_BACKUP_NET);
				BizURIRoller roller = buildURIRoller("v1/calendarbackup.action");
				String responseText = postForText(roller,
						backupRequest.toBytes(), true);
				// AFT is set in finally, so it is reported even when parsing the reply throws. The
				// event steps report AFT from handleResult instead.
				try {
					backupResponse = new CalendarBackupResponse(responseText);
				} finally {
					setProgressStatus(SetpSync.ONGOING_C_BACKUP_AFT);
				}
			}
			return backupResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Builds a new handler on each call. When called from CalendarSyncTask, the response is never
	 * null, since null responses skip this method.
	 */
	@Override
	public TaskResult handleResult(CalendarBackupResponse response)
			throws BusinessException {

		try {
			SyncResponseHandler respHandler = new CalendarSyncResponseHandler(
					context, task);
			return respHandler.handleBackupResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}
}
