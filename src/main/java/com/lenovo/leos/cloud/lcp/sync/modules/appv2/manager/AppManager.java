/*
 * Declares two queries that return apps grouped by AppStatus. One checks local apps against
 * backups and the other lists apps to restore. Either can fail with IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AppManager {
	Map<AppStatus, List<AppInfo>> queryCheksumAppList(boolean isShowDatalist) throws IOException;

	Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean isShowDataList) throws IOException;

}
