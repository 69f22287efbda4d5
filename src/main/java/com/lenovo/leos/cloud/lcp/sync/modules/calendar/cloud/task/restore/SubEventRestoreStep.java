/*
 * Restores sub events from the cloud through the checksum, restore and result chain. doCheckSum
 * posts a SubEventChecksumBuilder request to v2/checksum.action. doAction turns that reply into a
 * restore request posted to v1/partrevert.action. handleResult passes the reply to
 * SubEventSyncResponseHandler. Progress codes 1011 to 1015 are reported in call order across the
 * three methods, and any exception raised inside a try is rethrown as BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class SubEventRestoreStep extends BaseStep<EventChecksumResponse, SubEventRestoreResponse, TaskResult> {

	public SubEventRestoreStep(Task task, Context context, String owner){
		super(task, context, owner);
	}
	
	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {
		// 1011 is reported before the builder exists and 1012 only after the request is built, so
		// a build failure stops progress at 1011.
		setProgressStatus(1011);
		ChecksumBuilder checksumBuilder = new SubEventChecksumBuilder(context, task);
		try{
			EventChecksumRequest checksumRequest = checksumBuilder.buildChecksumRequest(this);
			
			setProgressStatus(1012);
			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String json = postForText(roller, checksumRequest.toBytes(), true);
			
			return new EventChecksumResponse(json);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public SubEventRestoreResponse doAction(EventChecksumResponse response) throws BusinessException {
		// 1013 is set before the restore request is built, and 1014 only once there is something
		// to post.
		setProgressStatus(1013);
		SyncRequestBuilder requestBuilder = new SubEventSyncRequestBuilder(context, task);
		try {
			CommonRestoreRequest RestoreRequest = (CommonRestoreRequest)requestBuilder.buildRestoreRequest(response, this);
			
			// Stays null when the request is empty; in that case partrevert is never called and
			// 1014 is skipped.
			SubEventRestoreResponse restoreResponse = null;
			if(RestoreRequest.getRestoreReqSize() > 0){
				setProgressStatus(1014);
				BizURIRoller roller = buildURIRoller("v1/partrevert.action");
				// The reply text is parsed straight into SubEventRestoreResponse, and a parse
				// error is wrapped below.
				restoreResponse = new SubEventRestoreResponse(postForText(roller, RestoreRequest.toBytes(), true));
			}
			
			return restoreResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(SubEventRestoreResponse response) throws BusinessException {
		// 1015 is reported whether or not the response is null.
		setProgressStatus(1015);
		try {
			SyncResponseHandler respHandler = new SubEventSyncResponseHandler(context, task);
			// Returns whatever TaskResult the handler derives from the response and this step.
			return respHandler.handleRestoreResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

}
