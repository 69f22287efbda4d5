package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import static host.phone.PhoneMessages.CALLS;
import static host.phone.PhoneMessages.CALL_COLUMNS;
import static host.phone.PhoneMessages.call;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.Sliding;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;
import host.HolderRun;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowLooper;

/** The call log page backs the calls up to the cloud and restores them. */
@RunWith(AppProcessRunner.class)
public class CalllogFragmentTest {

    private static final String USER = "alice@example.com";

    /** The sliding-menu home the page is meant for (absent from the app): just holds the page. */
    public static class HomeHost extends FragmentActivity implements Sliding {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(android.R.id.custom);
            setContentView(frame);
        }

        public void toggle() {
        }

        public void setSlidingEnabled(boolean b) {
        }

        public boolean isSlidingEnabled() {
            return false;
        }

        public boolean isScrolling() {
            return false;
        }

        public void setPathMaskVisibility(int visibility) {
        }

        public boolean isSlidingMenu() {
            return false;
        }
    }

    static <F extends Fragment> F show(F page) {
        HomeHost home = Robolectric.buildActivity(HomeHost.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, page).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return page;
    }

    private static void tap(CalllogFragment page, int id) throws Exception {
        // The page ignores a second tap within a second of the first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        page.getView().findViewById(id).performClick();
    }

    @Test
    public void callLogGoesToTheCloudAndComesBack() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        long t = 1700000000000L;
        call(host.app, "5551001", t, 1, 30);
        call(host.app, "5551002", t + 5000, 2, 12);
        call(host.app, "5551001", t + 40L * 24 * 3600 * 1000, 3, 0);
        List<String> before = rows(host.app, CALLS, CALL_COLUMNS, "date");
        CalllogFragment page = show(new CalllogFragment());

        page.syncView.getSyncButton().performClick();
        waitFor(() -> host.sms.store(USER).calls.size() == 3
                && LCPSyncAPICloudImpl.getInstance(host.app).getRunningTaskID().isEmpty());

        host.app.getContentResolver().delete(CALLS, "date > ?", new String[]{String.valueOf(t)});
        tap(page, R.id.home_right_btn);
        waitFor(() -> rows(host.app, CALLS, CALL_COLUMNS, "date").size() == 3
                && LCPSyncAPICloudImpl.getInstance(host.app).getRunningTaskID().isEmpty());
        assertEquals(before, rows(host.app, CALLS, CALL_COLUMNS, "date"));
    }

    /** Runs the call log holder as the page does and waits for it to finish. */
    private static void run(Host host, int taskType) throws Exception {
        final Bundle[] finished = new Bundle[1];
        TaskHoldersManager.init(taskType, 2);
        TaskHoldersManager.start(host.app, HolderRun.listener(finished, false));
        waitFor(() -> finished[0] != null && LCPSyncAPICloudImpl.getInstance(host.app).getRunningTaskID().isEmpty());
    }

    @Test
    public void laterRunsMoveOnlyTheMissingCallsAndDuplicatesGo() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        long t = 1700000000000L;
        call(host.app, "5551001", t, 1, 30);
        call(host.app, "5551001", t, 1, 30);
        call(host.app, "555 1002", t + 5000, 2, 12);
        call(host.app, "5551003", t + 9000, 5, 0);
        run(host, 1);
        // The second copy of the same call left the phone; the rejected call stays off the cloud.
        assertEquals(3, rows(host.app, CALLS, CALL_COLUMNS, "date").size());
        assertEquals(2, host.sms.store(USER).calls.size());

        call(host.app, "5551001", t + 60000, 3, 0);
        run(host, 1);
        assertEquals(3, host.sms.store(USER).calls.size());

        List<String> before = rows(host.app, CALLS, CALL_COLUMNS, "date");
        host.app.getContentResolver().delete(CALLS, "date = ?", new String[]{String.valueOf(t + 5000)});
        run(host, 2);
        assertEquals(before, rows(host.app, CALLS, CALL_COLUMNS, "date"));
    }
}
