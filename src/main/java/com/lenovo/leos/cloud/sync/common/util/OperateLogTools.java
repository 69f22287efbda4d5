/*
 * Static shortcuts that save, list, count and delete user operation logs, each passing its call to
 * the UserLogDao instance for the given context.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.userlog.UserLogDao;

import java.util.List;
import java.util.Map;

public final class OperateLogTools {

    private OperateLogTools() {
    }

    public static void save(Context context, UserLog userLog) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        userLogDao.addUserLog(userLog);
    }

    public static List<Map<String, ?>> getAll(Context context) {
        // Passes null to UserLogDao.getAll and returns its list of row maps unchanged.
        return UserLogDao.getInstance(context).getAll(null);
    }

    public static int getLogCount(Context context) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        return userLogDao.getLogCount();
    }

    public static int deleteAll(Context context) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        return userLogDao.deleteAll();
    }

}
