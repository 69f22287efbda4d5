package host;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.auto.ContactObserver;
import com.lenovo.leos.cloud.sync.common.userlog.UserLogDao;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: every test is a new start of the app, but the screens' shared parts (the counts,
 * the UI state, the contact observer, the operation log, the device info, the task API) are made
 * once per process and keep the context (the app) of their first use; this lets the test's own app
 * have them anew.
 */
public final class FreshApp {

    private FreshApp() {
    }

    public static void forgetEarlierStart() throws Exception {
        set(StatisticsInfoDataSource.class, "single", null);
        set(AppInitWork.class, "single", null);
        set(ContactObserver.class, "instance", null);
        set(UserLogDao.class, "userLogDao", null);
        set(LCPSyncAPICloudImpl.class, "syncApi", null);
        set(LCPSyncAPILocalImpl.class, "syncApi", null);
        Context app = RuntimeEnvironment.getApplication();
        set(com.lenovo.leos.cloud.sync.common.util.Devices.class, "sApplicationContext", app);
        set(com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices.class, "sApplicationContext", app);
    }

    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
