/*
 * Enumerates app states, each carrying a fixed int code from -1 for NOT_EXISTS to 5 for
 * NOT_COMPATIBLE.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

public enum AppStatus{
	NOT_EXISTS(-1),
	EXISTS(0),
    BACKUPED(1),
    NEW_VERSION(2),
    NOT_INSTALL(3),
    INSTALLED(4),
	NOT_COMPATIBLE(5);

    private AppStatus(int value) {
        this.value = value;
    }
    private int value;
    public int value() {
        return value;
    }
}
