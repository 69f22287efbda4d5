/*
 * Callback reporting a step's index and how many items it has processed.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

public interface StepProgressListener {
	  
	  public void onStepProgress( int stepIndex,int ProcessedNum,Bundle bundle);
}
