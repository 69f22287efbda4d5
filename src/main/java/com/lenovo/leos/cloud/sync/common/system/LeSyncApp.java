/*
 * Application subclass that stores itself in a static field for process-wide access and, when the
 * process starts, configures the sync library, stores the application context and turns the app,
 * SMS and call log modules off through Config.
 */
package com.lenovo.leos.cloud.sync.common.system;

import android.app.Application;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class LeSyncApp extends Application {
	//进程全局唯一
    private static Application mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate; getApplication() returns null until this line has run.
        mApp = this;
        //初始化运行参数
        this.initRuntimeConfiguration();
        ApplicationUtil.setAppContext(getApplicationContext());
        Config.setAppEnabled(false);
        Config.setSmsEnabled(false);
        Config.setCalllogEnabled(false);
    }

    public static Application getApplication() {
        return mApp;
    }

    private void initRuntimeConfiguration() {
        // 不备份SIM卡联系人，并初始化日志
        LCPOptions.I().backupSimCardContact(false);
        LogUtil.init(this.getApplicationContext());
        // The storage scan asks the system for its volumes through this context.
        Devices.checkOrInit(this.getApplicationContext());
    }

}
