/*
 * Adds to the shared task status a map from each module identifier to its latest progress Bundle.
 */
package com.lenovo.leos.cloud.sync.onekey.holder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

import java.util.Map;

public class OnekeyTaskStatus extends TaskStatus {

	public Map<String,Bundle> taskIdentifiersProgress;//Listviewbackup的每项对应执行状态

}
