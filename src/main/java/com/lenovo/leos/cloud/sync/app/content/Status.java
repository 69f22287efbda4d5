package com.lenovo.leos.cloud.sync.app.content;

/**
 * Where an app stands against the cloud: not stored there (NOT_EXISTS), its APK is stored there
 * already and only needs linking to the user (EXISTS), backed up by the user (BACKUPED), stored
 * in an older version than the phone's (NEW_VERSION), or installed on the phone (INSTALLED).
 */
public enum Status {
    NOT_EXISTS,
    EXISTS,
    BACKUPED,
    NEW_VERSION,
    INSTALLED
}
