/*
 * Implements the PilotOss entry point by routing its work through one OssManager that it creates
 * and then hands to every object it returns, so those objects share its login session. A
 * successful login sets a flag, and createObject and both getOssObject overloads refuse to run
 * until it is set. Objects come either from the map the manager returns on creation or from a
 * locally built object whose existence is confirmed through getObjectInfo, where a non-null
 * "location" entry counts as existing.
 */
package com.lenovo.pilot;

import java.io.IOException;
import java.util.Map;

class PilotOssForLeSync implements PilotOss {
	private OssManager ossMgr = new OssManager();
	/**
	 * Set only after a login call returns without an IOException and reset by a login that fails
	 * with one, so a failed re-login blocks object calls even after an earlier success.
	 */
	private boolean loginSuccessed = false;
	protected PilotOssForLeSync() {
	}
	/******************************
	 *Desc : login normal
	 *@param[in] : appID
	 *@param[in] : devKeyID 
	 *@param[in] : devKey
	 *@param[in] : userName 
	 *@param[in] : userPassword
	 *@param[in] : domainName 
	 *@param[in] : groupName
	 *@return : void
	 ******************************/
	@Override
	public void login(String appID, String devKeyID, String devKey,
			String userName, String userPassword, String domainName,
			String groupName) throws PilotException {
		try {
			ossMgr.loginByNormal(userName, userPassword, devKeyID, devKey, appID, domainName, groupName);
			loginSuccessed = true;
		} catch (IOException e) {
			loginSuccessed = false;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	/******************************
	 *Desc : login by lenovo_st
	 *@param[in] : appID
	 *@param[in] : devKeyID 
	 *@param[in] : devKey
	 *@param[in] : idType 
	 *@param[in] : serverToken
	 *@param[in] : domainName 
	 *@param[in] : groupName
	 *@return : void
	 ******************************/
	@Override
	public void loginByLenovoST(String appID, String devKeyID, String devKey,
			String idType, String serverToken, String domainName,
			String groupName) throws PilotException {
		try {
			ossMgr.logintByLenovoId(idType, serverToken, devKeyID, devKey, appID, domainName, groupName);
			loginSuccessed = true;
		} catch (IOException e) {
			loginSuccessed = false;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	/******************************
	 *Desc : create object
	 *@param[in] : bucketID
	 *@param[in] : keyID 
	 *@param[in] : param
	 *@return : PilotOssObjectBase
	 ******************************/
	@Override
	public PilotOssObjectBase createObject(String bucketID, String keyID, Object param) throws PilotException {
		if (loginSuccessed == false) {
			throw new PilotException("don't login to oss");
		}
		
		try {
			// A null map or a missing "location" counts as failure. That PilotException is caught
			// by the handler below and rewrapped, so the caller gets a PilotException whose cause
			// carries the same message.
			Map<String, String> ret = ossMgr.createObject(bucketID, keyID, param);
			if (ret == null || ret.get("location") == null) {
				throw new PilotException("can't create object");
			}
			
			// Bucket and key come from the server's reply, not the arguments, and the object keeps
			// the returned location as its URL instead of building one.
			return new PilotOssObjectForLeSync(ret.get("bucket_name"), ret.get("key"), ret.get("location"), ossMgr);
		} catch(Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	 
	/******************************
	 *Desc : get object
	 *@param[in] : bucketID
	 *@param[in] : keyID 
	 *@return : PilotOssObjectBase
	 ******************************/
	@Override
	public PilotOssObjectBase getOssObject(String bucketID, String keyID)
			throws PilotException {
		if (loginSuccessed == false) {
			throw new PilotException("don't login to oss");
		}
		
		// Construction sends no request. Existence is decided only by the info lookup that
		// follows, and a missing "location" falls through to the "object isn't exist" error.
		PilotOssObjectBase obj = new PilotOssObjectForLeSync(bucketID, keyID, ossMgr);
		try {
			Map<String, String> ret = obj.getObjectInfo();
			if (ret != null && ret.get("location") != null) {
				return obj;
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		
		throw new PilotException("object isn't exist");
	}
	/******************************
	 *Desc : get object
	 *@param[in] : url
	 *@return : PilotOssObjectBase
	 ******************************/
	@Override
	public PilotOssObjectBase getOssObject(String url)
			throws PilotException {
		if (loginSuccessed == false) {
			throw new PilotException("don't login to oss");
		}
		
		// Built from a URL alone, so getBucketID and getKeyID on the returned object stay null.
		PilotOssObjectBase obj = new PilotOssObjectForLeSync(url, ossMgr);
		try {
			Map<String, String> ret = obj.getObjectInfo();
			if (ret != null && ret.get("location") != null) {
				return obj;
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		
		throw new PilotException("object isn't exist");
	}
}
