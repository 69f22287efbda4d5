/*
 * Restores calendars from the cloud through three methods whose types chain. doCheckSum posts a
 * request from CalendarChecksumBuilder to v2/checksum.action. doAction turns the parsed checksum
 * reply into a restore request and posts it to v1/calendarrevert.action. handleResult passes the
 * restore reply to CalendarSyncResponseHandler. Each method reports progress codes through
 * setProgressStatus and rethrows any exception as BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class CalendarRestoreStep extends BaseStep<EventChecksumResponse, CalendarRestoreResponse, TaskResult> {

	public CalendarRestoreStep(Task task, Context context, String owner){
		super(task, context, owner);
	}
	
	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {
		try {
			// This builder gets only the context and this step, unlike the main and sub event
			// builders, which also take the task. Progress 1002 is set only after the request is
			// built, so a build failure never reports it.
			EventChecksumRequest checksumRequest = new CalendarChecksumBuilder(this.context).buildChecksumRequest(this);
			setProgressStatus(1002);
			
			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String json = postForText(roller, checksumRequest.toBytes(), true);
			
			// The raw JSON reply is parsed here into the EventChecksumResponse type that doAction
			// takes.
			return new EventChecksumResponse(json);
		} catch (Exception e) {
			// Any failure in building, posting or parsing is rethrown as BusinessException with
			// the original as its cause.
			throw new BusinessException(e);
		}
	}

	@Override
	public CalendarRestoreResponse doAction(EventChecksumResponse response) throws BusinessException {
		setProgressStatus(1003);
		SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(context, task);
		try {
			CommonRestoreRequest restoreRequest = (CommonRestoreRequest)requestBuilder.buildRestoreRequest(response, this);
			
			// Stays null when there is nothing to restore, so handleResult can be handed a null
			// response.
			CalendarRestoreResponse restoreResponse = null;
			// A request with size 0 skips the network call entirely: no 1004 is reported,
			// calendarrevert is never posted and null is returned.
			if(restoreRequest.getRestoreReqSize() > 0){
				setProgressStatus(1004);
				BizURIRoller roller = buildURIRoller("v1/calendarrevert.action");
				String json = postForText(roller, restoreRequest.toBytes(), true);
				try{
					restoreResponse = new CalendarRestoreResponse(json);
				}finally{
					// The finally block reports 1005 even when parsing the reply throws, so
					// progress moves on before the exception is wrapped below; handleResult then
					// sets 1005 again.
					setProgressStatus(1005);
				}
			}
			
			return restoreResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(CalendarRestoreResponse response) throws BusinessException {
		setProgressStatus(1005);
		try {
			// A new handler is created on every call and receives the possibly null restore
			// response along with this step.
			SyncResponseHandler respHandler = new CalendarSyncResponseHandler(context, task);
			return respHandler.handleRestoreResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

}
