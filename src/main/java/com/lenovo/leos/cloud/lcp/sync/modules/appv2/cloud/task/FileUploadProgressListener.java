package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

/**
 * Progress of one app's upload: the bytes of it sent so far, and whether it is done.
 */
public interface FileUploadProgressListener {
	void onUpload(AppInfo appInfo, long sentBytes, boolean finished);
}
