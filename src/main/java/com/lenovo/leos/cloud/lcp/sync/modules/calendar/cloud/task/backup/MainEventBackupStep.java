/*
 * Backup half of main-event sync, done in three calls. doCheckSum posts a checksum request to
 * v2/checksum.action. doAction builds a backup request from that reply and posts it to
 * v1/eventbackup.action. handleResult passes the parsed reply to MainEventSyncResponseHandler.
 * Each call reports its phase through setProgressStatus before working, and wraps failures in its
 * try block in BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SetpSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class MainEventBackupStep
		extends
		BaseStep<EventChecksumResponse, MainEventBackupResponse, TaskResult> {

	public MainEventBackupStep(Task task, Context context, String currentUser) {
		super(task, context, currentUser);
	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {
		// PRE is reported before the request is built and NET just before the post, so the last
		// status seen shows which phase was reached.
		setProgressStatus(SetpSync.ONGOING_ME_CHECKSUM_PRE);
		ChecksumBuilder checksumBuilder = new MainEventChecksumBuilder(context,
				task);
		try {
			EventChecksumRequest checksumRequest = checksumBuilder
					.buildChecksumRequest(this);

			setProgressStatus(SetpSync.ONGOING_ME_CHECKSUM_NET);

			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String responseText = postForText(roller, checksumRequest.toBytes(),
					true);
			return new EventChecksumResponse(responseText);

		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public MainEventBackupResponse doAction(EventChecksumResponse response)
			throws BusinessException {

		setProgressStatus(SetpSync.ONGOING_ME_BACKUP_PRE);
		// The builder is created outside the try, so an exception from its constructor is not
		// wrapped in BusinessException.
		SyncRequestBuilder requestBuilder = new MainEventSyncRequestBuilder(
				context, task);
		try {
			MainEventBackupRequest backupRequest = (MainEventBackupRequest) requestBuilder
					.buildBackupRequest(response, this);

			MainEventBackupResponse backupResponse = null;
			// With zero items nothing is posted and null is returned; CalendarSyncTask then skips
			// handleResult and makes up the result itself.
			if (backupRequest.getBackupReqSize() > 0) {
				setProgressStatus(SetpSync.ONGOING_ME_BACKUP_NET);

				BizURIRoller roller = buildURIRoller("v1/eventbackup.action");
				String responseText = postForText(roller,
						backupRequest.toBytes(), true);

				// No AFT status is set here, so a parse failure ends with NET as the last status
				// reported.
				backupResponse = new MainEventBackupResponse(responseText);
			}
			return backupResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(MainEventBackupResponse response)
			throws BusinessException {
		// AFT is reported on entry, so it appears only when a non-null response reached this
		// method.
		setProgressStatus(SetpSync.ONGOING_ME_BACKUP_AFT);

		// 执行结束以后，做如下的事情
		try {
			// A new handler is bound to this step's context and task on each call.
			SyncResponseHandler respHandler = new MainEventSyncResponseHandler(
					context, task);
			return respHandler.handleBackupResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}

	}

}
