package com.lenovo.leos.cloud.sync.common.constants;

public final class AppConstants {

    /** Id of the notification that reminds the user to back up. */
    public static final int UPDATE_NOTIFICATION_ID = 1;

    private AppConstants() {
    }
}
