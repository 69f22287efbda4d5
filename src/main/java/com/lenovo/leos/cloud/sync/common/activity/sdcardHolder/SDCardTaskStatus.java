/*
 * Task status that also keeps the latest progress bundle of each module, keyed by module number.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcardHolder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

import java.util.Map;

public class SDCardTaskStatus extends TaskStatus {

	// taskIdentifier-taskIdentifierProgressInfo
	public Map<Integer, Bundle> taskIdentifiersProgress;
}
