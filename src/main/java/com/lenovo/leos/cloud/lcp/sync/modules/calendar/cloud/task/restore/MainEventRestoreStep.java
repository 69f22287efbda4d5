/*
 * Restores main calendar events from the cloud with the same checksum, restore and result chain as
 * the calendar step. doCheckSum posts a MainEventChecksumBuilder request to v2/checksum.action.
 * doAction builds a restore request from that reply and posts it to v1/eventrevert.action.
 * handleResult hands the reply to MainEventSyncResponseHandler. Unlike the calendar and sub event
 * steps, none of these methods reports a progress code, and each rethrows failures inside its try
 * as BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class MainEventRestoreStep extends BaseStep<EventChecksumResponse, MainEventRestoreResponse, TaskResult> {

	public MainEventRestoreStep(Task task, Context context, String owner){
		super(task, context, owner);
	}
	
	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException {
		// The builder is constructed before the try, so an exception from its constructor leaves
		// the method unwrapped instead of as BusinessException.
		ChecksumBuilder checksumBuilder = new MainEventChecksumBuilder(context, task);
		try{
			EventChecksumRequest checksumRequest = checksumBuilder.buildChecksumRequest(this);
			
			BizURIRoller roller = buildURIRoller("v2/checksum.action");
			String json = postForText(roller, checksumRequest.toBytes(), true);
			
			return new EventChecksumResponse(json);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public MainEventRestoreResponse doAction(EventChecksumResponse response) throws BusinessException {
		// Created outside the try as in doCheckSum, so only failures from buildRestoreRequest
		// onward are wrapped.
		SyncRequestBuilder requestBuilder = new MainEventSyncRequestBuilder(context, task);
		try {
			CommonRestoreRequest RestoreRequest = (CommonRestoreRequest)requestBuilder.buildRestoreRequest(response, this);
			
			// Left null when the restore request is empty, and handleResult then receives null.
			MainEventRestoreResponse restoreResponse = null;
			// Only a request holding at least one item reaches v1/eventrevert.action; with size 0
			// nothing is posted.
			if(RestoreRequest.getRestoreReqSize() > 0){
				BizURIRoller roller = buildURIRoller("v1/eventrevert.action");
				// The JSON reply is parsed directly into the response, and a parse failure is
				// wrapped below just like a network error.
				restoreResponse = new MainEventRestoreResponse(postForText(roller, RestoreRequest.toBytes(), true));
			}
			
			return restoreResponse;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(MainEventRestoreResponse response) throws BusinessException {
		try {
			// The handler is built per call with the same context and task the builders used.
			SyncResponseHandler respHandler = new MainEventSyncResponseHandler(context, task);
			return respHandler.handleRestoreResponse(response, this);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

}
