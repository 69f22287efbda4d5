/*
 * Base activity that initializes ReaperUtil when created, reports each resume and pause under a
 * short page name, and closes itself when an in-app "finish" broadcast arrives. It also adapts the
 * LeAppSettingDialog theme to screen orientation. setTheme records the requested theme and decides
 * whether the dialog theme is really applied, storing that in mSetWindow. The setContentView
 * overloads and onConfigurationChanged read that flag to size the window: content width and full
 * height for the dialog theme, full width otherwise. Two static helpers make a bitmap background
 * tile instead of stretch.
 */
package com.lenovo.leos.cloud.sync.common.activity.reaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.lps.cloud.sync.row.R;

public class SyncReaperActivity extends Activity {

    /**
     * True only when the theme actually applied is LeAppSettingDialog. It is written by setTheme
     * and read by the setContentView overloads and onConfigurationChanged.
     */
    protected boolean mSetWindow = false;
    /**
     * Theme id last passed to setTheme, kept before any landscape substitution so
     * onConfigurationChanged can decide again for the new orientation.
     */
    private int mOldThemeId;

    /**
     * When false, onResume and onPause skip the ReaperUtil calls entirely.
     */
    private boolean autoReaper = true;

    /**
     * 设置是否使用自动化，采样功能。默认不设置为true
     */
    public void setAutoReaper(boolean autoReaper) {
        this.autoReaper = autoReaper;
    }

    /**
     * Page name used for tracking. While null or empty it is derived from the class name on each
     * getActivityName call.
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
        // Example: for a class named a.b.SDBackupRestoreActivity, the text after the last '.'
        // gives "SDBackupRestoreActivity", and that value is cached. An empty result stays empty,
        // so the lookup runs again on the next call.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization runs here in onCreate, which comes before the tracking calls in onResume.
        ReaperUtil.checkOrInit(getApplicationContext());

        // Any broadcast with the action "finish" sent inside the app (through LocalBroadcastManager)
        // closes this activity. Each onCreate registers the receiver once, and onDestroy removes it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoReaper) {
            // Resume and pause are reported under the same name. Calling setActivityName between
            // the two would report the pause under a different page.
            ReaperUtil.trackPageResume(getActivityName());
        }
    }

    @Override
    protected void onPause() {
        if (autoReaper) {
            // Tracking is reported before super.onPause runs.
            ReaperUtil.trackPagePause(getActivityName());
        }
        super.onPause();
    }

    /**
     * The intent's contents are ignored, so any broadcast matching the "finish" filter ends the
     * activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, so no "finish" broadcast reaches an
        // activity that is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * @Description: 解决actionbar背景图片的问题
     * @param bar
     */
    @SuppressWarnings("deprecation")
    public static void fixMainTopBarBackgroundRepeat(MainTopBar bar) {
        // Same steps as the View overload below, applied to the view the bar returns from
        // getBgSmotth. A null bar is ignored.
        if (bar != null) {
            View rl = bar.getBgSmotth();
            Drawable bg = rl.getBackground();
            if (bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) bg;
                bd.mutate();// make sure that we aren't sharing state anymore
                // REPEAT on both axes tiles the bitmap across the view rather than stretching one
                // copy over it.
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * Works on any view. A null view, a null background or a background that is not a
     * BitmapDrawable is left unchanged.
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

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The width is applied after the content is set, so a dialog-themed window wraps its
        // content width while still filling the full height.
        if (mSetWindow) {
            makeWindowSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (mSetWindow) {
            makeWindowSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        if (mSetWindow) {
            makeWindowSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 按当前屏幕方向重新应用原始主题
        setTheme(mOldThemeId);
        // setTheme has just recomputed mSetWindow for the new orientation. Example:
        // LeAppSettingDialog in portrait gives WRAP_CONTENT, while after rotating to landscape the
        // theme becomes LeAppTheme and the window gets MATCH_PARENT.
        makeWindowSize(mSetWindow ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A square display returns 1, because only a width strictly greater than the height yields 0.
     */
    protected final int getOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();

        // 1:竖屏 0：横屏
        return getOrient.getWidth() > getOrient.getHeight() ? 0 : 1;
    }

    @Override
    public void setTheme(int resid) {
        mOldThemeId = resid;
        int newThemeId = resid;
        // Example: LeAppSettingDialog requested on a 1920x1080 display gives orientation 0, so
        // LeAppTheme is applied and mSetWindow becomes false. mOldThemeId still holds
        // LeAppSettingDialog.
        if (resid == R.style.LeAppSettingDialog && getOrientation() == 0) {
            // 横屏时不使用对话框主题
            newThemeId = R.style.LeAppTheme;
        }

        mSetWindow = newThemeId == R.style.LeAppSettingDialog;
        super.setTheme(newThemeId);
    }

    /**
     * The height is always MATCH_PARENT and only the width varies. The size is written both to the
     * window attributes and through setLayout.
     */
    protected void makeWindowSize(int width) {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        w.setAttributes(lp);
        w.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
