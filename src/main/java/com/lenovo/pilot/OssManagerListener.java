package com.lenovo.pilot;

/**
 * A listener interface to request progress for OSS data transfer operation.
 */
interface OssManagerListener {
	/**
	 * Progress for the current transfer call; userData carries the caller's bookkeeping object.
	 */
	boolean onProgress(long completedSize, long totalSize, Object userData);

	/******************************
	 *Desc : returns progress interval
	 *@param[in] : void
	 *@return : long
	 ******************************/
	long getProgressInterval();
}
