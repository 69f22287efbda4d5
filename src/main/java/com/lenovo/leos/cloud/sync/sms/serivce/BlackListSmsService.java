/*
 * Carries out the blacklist operations as HTTP calls to the cloud service. Add, delete and update
 * each build a SmsBlackListRequest and hand it to blackup, which posts it to one shared endpoint.
 * Update puts both its add and delete lists in a single request, so it costs one round trip. Query
 * instead sends a GET to a separate endpoint. Both paths build the URI through
 * Utility.getSmsURIMaker with the stored Context and wrap the reply text in a
 * SmsBlackListResponse.
 */
package com.lenovo.leos.cloud.sync.sms.serivce;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBlackListRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBlackListResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class BlackListSmsService implements BlackListService {

	/**
	 * Used by every request, both to build the endpoint URI and to run the HTTP call; it is held
	 * for the service's lifetime.
	 */
	private Context context;
	
	public BlackListSmsService(Context context){
		this.context = context;
	}

	public SmsBlackListResponse add(List<String> phones) throws STAuthorizationException, JSONException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		requestBody.add(phones);
		return blackup(requestBody);
	}
	
	/**
	 * Shared by add, update and delete: all three post to the same endpoint and differ only in
	 * which lists the request body carries. Any exception from the call or from parsing the reply
	 * reaches the caller unchanged.
	 */
	private SmsBlackListResponse blackup(SmsBlackListRequest requestBody) throws JSONException, STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		String requestUrl = "pcs/v3/blacklist";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, requestUrl);
		String response = BaseNetWorker.doPost(context, uriMaker, requestBody.toString());
		return new SmsBlackListResponse(response);

	}

	public SmsBlackListResponse update(List<String> oldPhone, List<String> newPhone) throws STAuthorizationException, JSONException,
			IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		requestBody.add(newPhone);
		requestBody.del(oldPhone);
		return blackup(requestBody);
	}

	public SmsBlackListResponse delete(List<String> phones) throws STAuthorizationException, JSONException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		requestBody.del(phones);
		return blackup(requestBody);
	}

	/**
	 * Reads the list with a GET and no body, from a separate endpoint under the sms path.
	 */
	public SmsBlackListResponse query() throws STAuthorizationException, UserCancelException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException, JSONException {
		String requestUrl = "pcs/v3/queryblacklist/sms";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, requestUrl);
		String response = BaseNetWorker.doGet(context, uriMaker);
		return new SmsBlackListResponse(response);
	}
}
