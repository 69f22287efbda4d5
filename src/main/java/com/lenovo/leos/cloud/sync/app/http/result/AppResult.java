package com.lenovo.leos.cloud.sync.app.http.result;

import java.io.File;

/**
 * Result of an app download: the result code and the file the APK was saved to.
 */
public class AppResult extends HttpResult {
    private File downloadFile;

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
