package com.lenovo.pilot;

/**
* A listener interface to request progress for data transfer operation. 
*/
public interface PilotOssListener {
	/******************************
	 *Desc : reutrn progress about data transfer
	 *@param[in] : status  transfer task status
	 *@param[in] : completed transfer data size
	 *@param[in] : total total data size for transfer
	 *@param[in] : userData  user data
	 *@param[in] : errCode 
	 *@return : boolean
	 ******************************/
	boolean onProgress(TaskStatus status, long completedSize, long totalSize, Object userData, int errCode);
}
