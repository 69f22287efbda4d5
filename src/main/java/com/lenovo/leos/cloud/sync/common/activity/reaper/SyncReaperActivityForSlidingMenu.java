/*
 * Gives SlidingFragmentActivity screens the same page tracking and "finish" broadcast handling as
 * SyncReaperActivity. It has none of that class's theme and window sizing. onCreate initializes
 * ReaperUtil and registers the receiver, onResume and onPause report the page name, and onDestroy
 * removes the receiver. Here super.onPause and super.onDestroy run before this class's own steps,
 * not after them.
 */
package com.lenovo.leos.cloud.sync.common.activity.reaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class SyncReaperActivityForSlidingMenu extends SlidingFragmentActivity {

    /**
     * When false, resume and pause are not reported to ReaperUtil.
     */
    private boolean autoReaper = true;

    /**
     * 设置是否使用自动化，采样功能。默认不设置为true
     */
    public void setAutoReaper(boolean autoReaper) {
        this.autoReaper = autoReaper;
    }

    /**
     * Name reported for this page. While null or empty it is derived again from the class name.
     */
    private String activityName;

    /**
     * 设置文件的名字，默认是类名
     */
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * 获取类的名字，最后一个.后面的字符串
     */
    private String getActivityName() {
        // Example: a class a.b.MainActivity yields "MainActivity", cut after the last '.', and
        // that name is kept for later calls.
        if (TextUtils.isEmpty(activityName)) {
            String calssName = getClass().getName();
            if (!TextUtils.isEmpty(calssName)) {
                int idx = calssName.lastIndexOf('.');
                if (idx != -1) {
                    activityName = calssName.substring(idx + 1);
                } else {
                    activityName = "";
                }
            } else {
                activityName = "";
            }
        }
        return activityName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ReaperUtil is initialized here so it is ready before onResume reports the page.
        ReaperUtil.checkOrInit(getApplicationContext());

        // Any "finish" broadcast sent inside the app (through LocalBroadcastManager) closes this
        // activity. The receiver is registered once per onCreate and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoReaper) {
            ReaperUtil.trackPageResume(getActivityName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unlike SyncReaperActivity, the pause is reported after super.onPause returns.
        if (autoReaper) {
            ReaperUtil.trackPagePause(getActivityName());
        }
    }

    /**
     * Any broadcast matching the "finish" filter ends this activity, whatever extras the intent
     * carries.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after super.onDestroy, so the registration lasts until the
        // very end of the activity's life.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Only a BitmapDrawable background is changed. It is mutated first, then set to tile on both
     * axes.
     */
    @SuppressWarnings("deprecation")
    public static void fixMainTopBarBackgroundRepeat(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) bg;
                bd.mutate();// make sure that we aren't sharing state anymore
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * 解决actionbar背景图片的问题
     * 
     * @param bar
     */
    @SuppressWarnings("deprecation")
    public static void fixMainTopBarBackgroundRepeat(MainTopBar bar) {
        if (bar != null) {
            // Applies the same tiling to the view returned by getBgSmotth. A null bar is skipped.
            View rl = bar.getBgSmotth();
            Drawable bg = rl.getBackground();
            if (bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) bg;
                bd.mutate();// make sure that we aren't sharing state anymore
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }
}
