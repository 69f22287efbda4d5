package com.lenovo.pilot;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
* Define the interface for oss data object, including data transfer, data manipulation. 
*/
public interface PilotOssObjectBase {
	/******************************
	 *Desc : get bucketID
	 *@param[in] : void
	 *@return : String
	 ******************************/
	String getBucketID();
	
	/******************************
	 *Desc : get keyID
	 *@param[in] : void
	 *@return : String
	 ******************************/
	String getKeyID();
	
	/******************************
	 *Desc : get url
	 *@param[in] : void
	 *@return : String
	 ******************************/
	String getUrl();
	
	/******************************
	 *Desc :regisger listener
	 *@param[in] : listener
	 *@return : void
	 ******************************/
	void registerListener(PilotOssListener listener);
	
	/******************************
	 *Desc : unregister listener
	 *@param[in] : listener
	 *@return : void
	 ******************************/
	void unregisterListener(PilotOssListener listener);
	
	/******************************
	 *Desc : put object 
	 *@param[in] : stream stream
	 *@param[in] : contentType content type
	 *@param[in] : objectOffset object offset
	 *@param[in] : size  ojbect size
	 *@param[in] : otherInfo 
	 *@param[in] : userData user data
	 *@return : void
	 ******************************/
	void putObject(InputStream stream, String contentType, long objectOffset, long size, Object otherInfo, Object userData) throws PilotException;
	
	/******************************
	 *Desc :get object 
	 *@param[in] : stream stream
	 *@param[in] : objectOffset object offset
	 *@param[in] : objectSize  object size
	 *@param[in] : UserData  user data for transporting data
	 *@return : void
	 ******************************/
	void getObject(OutputStream stream, long objectOffset, long objectSize, Object UserData) throws PilotException;
	
	/******************************
	 *Desc : delete Object by url
	 *@param[in] : param user param
	 *@return : void
	 ******************************/
	void deleteObject(Object param) throws PilotException;
	
	/******************************
	 *Desc : get object info
	 *@param[in] : void
	 *@return : Map<String,String>
	 ******************************/
	Map<String,String> getObjectInfo() throws PilotException;
	
	/******************************
	 *Desc : get object thumb
	 *@param[in] : width object weight
	 *@param[in] : height object height
	 *@return : byte
	 ******************************/
	byte[] getObjectThumbnail(int width, int height) throws PilotException;
	
	/******************************
	 *Desc : create object public link
	 *@param[in] : param user param
	 *@return : String
	 ******************************/
	String createObjectPublicLink(Object param) throws PilotException;
	
	/******************************
	 *Desc : delete object public link
	 *@param[in] : param user param
	 *@return : void
	 ******************************/
	void deleteObjectPublicLink(Object param) throws PilotException;
}
