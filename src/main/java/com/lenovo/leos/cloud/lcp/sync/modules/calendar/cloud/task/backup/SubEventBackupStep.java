/*
 * Backup half of sub-event sync, with the same three calls as the main-event step. doCheckSum
 * posts to v2/checksum.action. doAction posts a non-empty backup request to v1/partbackup.action.
 * handleResult gives the parsed reply to SubEventSyncResponseHandler. Each phase reports an SE
 * progress code before working, and failures inside each try are wrapped in BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SetpSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class SubEventBackupStep
		extends
		BaseStep<EventChecksumResponse, SubEventBackupResponse, TaskResult> {

	public SubEventBackupStep(Task task, Context context, String currentUser) {
		super(task, context, currentUser);
	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {

		// Posts to the same v2/checksum.action URL as the other two backup steps; only the request
		// built by SubEventChecksumBuilder differs.
		setProgressStatus(SetpSync.ONGOING_SE_CHECKSUM_PRE);
		ChecksumBuilder checksumBuilder = new SubEventChecksumBuilder(context,
				task);
		try {
			EventChecksumRequest checksumRequest = checksumBuilder
					.buildChecksumRequest(this);

			setProgressStatus(SetpSync.ONGOING_SE_CHECKSUM_NET);

			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String responseText = postForText(roller, checksumRequest.toBytes(),
					true);
			return new EventChecksumResponse(responseText);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public SubEventBackupResponse doAction(EventChecksumResponse response)
			throws BusinessException {
		setProgressStatus(SetpSync.ONGOING_SE_BACKUP_PRE);

		// The builder is created outside the try, so an exception from its constructor propagates
		// unwrapped.
		SyncRequestBuilder requestBuilder = new SubEventSyncRequestBuilder(
				context, task);
		try {
			SubEventBackupRequest backupRequest = (SubEventBackupRequest) requestBuilder
					.buildBackupRequest(response, this);

			SubEventBackupResponse backupResponse = null;
			// Zero items means no post and a null return; CalendarSyncTask then makes up RESULT_OK
			// or RESULT_CANCEL without calling handleResult.
			if (backupRequest.getBackupReqSize() > 0) {
				setProgressStatus(SetpSync.ONGOING_SE_BACKUP_NET);

				BizURIRoller roller = buildURIRoller("v1/partbackup.action");
				String responseText = postForText(roller,
						backupRequest.toBytes(), true);

				// If parsing throws, the failure is wrapped below, and no AFT status is reported,
				// because AFT is only set in handleResult.
				backupResponse = new SubEventBackupResponse(responseText);
			}
			return backupResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(SubEventBackupResponse response)
			throws BusinessException {
		// AFT is reported on entry, before the handler runs, so it appears even if handling then
		// fails.
		setProgressStatus(SetpSync.ONGOING_SE_BACKUP_AFT);
		try {
			// A new handler is bound to this step's context and task on each call.
			SyncResponseHandler respHandler = new SubEventSyncResponseHandler(
					context, task);
			return respHandler.handleBackupResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

}
