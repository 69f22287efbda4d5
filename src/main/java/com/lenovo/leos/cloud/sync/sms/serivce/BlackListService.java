/*
 * Declares the operations on the SMS blacklist held by the cloud service: adding, deleting and
 * replacing phone numbers, and reading the current list. Each call returns an
 * SmsBlackListResponse. Failures reach the caller as checked exceptions for authorization,
 * network, parsing, HTTP status, missing resources and user cancellation.
 */
package com.lenovo.leos.cloud.sync.sms.serivce;

import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBlackListResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public interface BlackListService {
	public SmsBlackListResponse add(List<String> phones) throws STAuthorizationException, JSONException , IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException;
	public SmsBlackListResponse delete(List<String> phones) throws STAuthorizationException, JSONException , IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException;
	/**
	 * Takes the numbers to remove and the numbers to put in their place as two separate lists.
	 */
	public SmsBlackListResponse update(List<String> oldPhone,List<String> newPhone) throws STAuthorizationException, JSONException , IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException;;
	public SmsBlackListResponse query() throws STAuthorizationException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException, JSONException;;
	
	 
}
