package com.lenovo.leos.cloud.lcp.common.util;

import android.database.Cursor;

public final class DBUtil {

    private DBUtil() {
    }

    /**
     * Closes each cursor that is not null and not closed yet.
     */
    public static void close(Cursor... cursors) {
        if (cursors == null) {
            return;
        }
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
