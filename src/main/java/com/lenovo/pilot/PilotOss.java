package com.lenovo.pilot;

/**
*	The entry point to access OSS service.
*/
public interface PilotOss {
	/******************************
	 *Desc : login by normal mode
	 *@param[in] : appID  applicaiton id
	 *@param[in] : devKeyID  developer key id
	 *@param[in] : devKey     developer key
	 *@param[in] : userName  user name
	 *@param[in] : password   password
	 *@param[in] : metaInfo   
	 *@param[in] : description
	 *@return : void
	 ******************************/
	public void login(String appID, String devKeyID, String devKey, String userName, String password, String metaInfo, String description) throws PilotException;
	
	/******************************
	 *Desc : login by server token
	 *@param[in] : appID    application id
	 *@param[in] : devKeyID developer key id
	 *@param[in] : devKey    develver key
	 *@param[in] : idType    id type
	 *@param[in] : serverToken user server token
	 *@param[in] : metaInfo   
	 *@param[in] : description
	 *@return : void
	 ******************************/
	public void loginByLenovoST(String appID, String devKeyID, String devKey, String idType, String serverToken, String metaInfo, String description) throws PilotException;
	
	/******************************
	 *Desc : create object
	 *@param[in] : bucketID    bucketID
	 *@param[in] : keyID      keyID
	 *@param[in] : param      user param
	 *@return : PilotOssObjectBase
	 ******************************/
	public PilotOssObjectBase createObject(String bucketID, String keyID, Object param)  throws PilotException;
	
	/******************************
	 *Desc : get existing object
	 *@param[in] : bucketID    bucketID
	 *@param[in] : keyID      keyID
	 *@return : PilotOssObjectBase
	 ******************************/
	public PilotOssObjectBase getOssObject(String bucketID, String keyID)  throws PilotException;
	/**
	 * Looks up an existing object by URL alone. In the LeSync implementation the returned object
	 * has no bucket or key, so getBucketID and getKeyID return null. It throws PilotException when
	 * not logged in, when the info lookup fails, or when the info carries no location.
	 */
	public PilotOssObjectBase getOssObject(String url)  throws PilotException;
}
