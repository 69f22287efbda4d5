package com.lenovo.leos.cloud.sync.app.content;

/**
 * One package of a backup check answer: its status and, for backed up apps, when its data was
 * last backed up ("yyyy-MM-dd HH:mm:ss", or null).
 */
public class BackupStatus {
    private final String packageName;
    private final Status status;
    private final String dataTime;

    public BackupStatus(String packageName, Status status) {
        this(packageName, status, null);
    }

    public BackupStatus(String packageName, Status status, String dataTime) {
        this.packageName = packageName;
        this.status = status;
        this.dataTime = dataTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public Status getStatus() {
        return status;
    }

    public String getDataTime() {
        return dataTime;
    }
}
