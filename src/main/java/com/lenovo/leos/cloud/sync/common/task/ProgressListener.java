package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

public interface ProgressListener{
	 
	  void onFinish(Bundle bundle);

	 /**
	  * 
	  * @param progressStatus 备份状态/恢复状态
	  * @param totalSize 数据总数/进度
	  * @param bundle
	  */
	  void onProgress(int progressStatus ,final int[] totalSize,Bundle bundle);
	  
	  /**
	   * 表示传输过程中的进度处理 
	   * @param transState
	   * @param transSize
	   * @param bundle
	   */
	  void onTransferProgress(final int transState,final int[] transSize,Bundle bundle);

}
