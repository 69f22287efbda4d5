/*
 * Shows a splash screen for one second, then starts the main activity with the launching intent's
 * extras and finishes itself. While the splash is visible, loadCurrentSplashImage swaps in a
 * downloaded photo, but only inside a stored start/end time window. A background thread adds a
 * launcher shortcut once, tracked by a preference flag. On the first launch of each version code,
 * the delayed runnable clears that version's introduce flag, records notification timing and
 * reports install data through ReaperUtil. Back presses are ignored, so the user cannot leave
 * before the timed handoff.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.icc.manager.IccContactManagerImpl;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashScreenActivity extends SyncReaperActivity {

    public static final String TAG = "SplashScreenActivity";

    private Context context;
    public static final String PREFERENCE_NAME = "sync_helper_preference";

    public static final String SHOW_INTRODUCE = "show_introduce";
    public static final String AUTO_CREATED_SHORTCUT = "auto_created_shorcut";

    /**
     * Both stored window bounds must be 14-digit timestamps in this pattern; a value that fails to
     * parse skips the custom image entirely.
     */
    private final SimpleDateFormat splashDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public static final String DATE_STYLE = "yyyyMMdd";

    /**
     * Formats the install time sent as a reaper parameter in reaperInstall.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ImageView ivSplash;

    /**
     * The layout's default background is replaced only if all of these hold: both bounds are
     * stored, both parse, the current time is inside the window and the main photo file exists.
     * Otherwise the inflated layout is left untouched.
     */
    private void loadCurrentSplashImage() {
        ivSplash = (ImageView) findViewById(R.id.ivSplash);

        long currentDate = System.currentTimeMillis();
        String start = SettingTools.readString(this, "AUTO_SPLASH_PHOTO_START_TIME", null);
        String end = SettingTools.readString(this, "AUTO_SPLASH_PHOTO_END_TIME", null);

        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            try {
                long startTime = splashDateFormat.parse(start).getTime();
                long endTime = splashDateFormat.parse(end).getTime();

                // Both ends are inclusive, so a launch at exactly the start or end millisecond
                // still shows the photo.
                if (startTime <= currentDate && currentDate <= endTime) {
                    File mainPhotoFile = SplashPhotoService.getMainPhotoUrlPath(this);
                    if (mainPhotoFile != null && mainPhotoFile.exists()) {
                        setSplashImage(ivSplash, mainPhotoFile);
                    }
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Any exception while opening or decoding the file falls back to the bundled poster_image, so
     * the view still gets a background.
     */
    protected void setSplashImage(ImageView view, File image) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(image);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            Drawable d = new BitmapDrawable(bitmap);
            view.setBackgroundDrawable(d);
        } catch (Exception e) {
            view.setBackgroundResource(R.drawable.poster_image);
        } finally {
            // The stream is closed on both the success and fallback paths; errors from close are
            // swallowed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The INSTALL_SHORTCUT broadcast is sent only when isShortCutExists finds no favorite with the
     * app name. Returns true only if the broadcast was sent; an exception from the lookup or the
     * send is printed and yields false.
     */
    protected boolean addShortcut() {
        boolean broadcastSent = false;
        try {
            if (!isShortCutExists()) {
                Intent shortcut = new Intent();
                shortcut.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.lesync_app_name));
                // Tells the receiving launcher not to add a second copy if one is already present.
                shortcut.putExtra("duplicate", false);
                // The shortcut's launch intent targets this component, so tapping it opens the
                // splash screen again.
                shortcut.putExtra("android.intent.extra.shortcut.INTENT", getIntentShortcut());
                shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this, R.drawable.logo));
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendOrderedBroadcast(shortcut, null);
                broadcastSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return broadcastSent;
    }

    protected Intent getIntentShortcut() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(this.getComponentName());
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return i;
    }

    /**
     * Looks up the launcher favorites provider for a row whose title equals the app name.
     * Exceptions propagate to addShortcut. The cursor is closed in finally, which also covers the
     * early return.
     */
    protected boolean isShortCutExists() {
        Cursor c = null;
        try {
            ContentResolver cr = this.getContentResolver();
            int sysVersion = getSystemVersion();
            String AUTHORITY = null;

            // The authority depends on the SDK level. A level above FROYO (8), for example 10,
            // queries launcher2; level 8 or lower queries the older launcher authority.
            if (sysVersion > Build.VERSION_CODES.FROYO) {
                AUTHORITY = "com.android.launcher2.settings";
            } else {
                AUTHORITY = "com.android.launcher.settings";
            }

            final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
            c = cr.query(CONTENT_URI,
                    null, "title = ?", new String[]{getString(R.string.lesync_app_name)}, null);

            if (c != null && c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Reports an install event whose numeric flag packs two bits: a system app adds 2 and an
     * updated install adds 1. For example, an updated system app sends 3 and a fresh user install
     * sends 0. Everything is inside one try, so a failure, such as a null package info, only
     * prints a stack trace.
     */
    protected void reaperInstall() {
        try {
            PackageInfo pi = ApplicationUtil.getCurPackageInfo(SplashScreenActivity.this);
            ApplicationInfo info = pi.applicationInfo;

            String appChannel = ApplicationUtil.getMetaData(SplashScreenActivity.this, "lenovo:channel");
            ReaperUtil.setCommonParams(this);

            long installTime = 0l;
            long updateTime = 0l;

            try {
                // Both timestamps are read reflectively as public fields. If the lookup fails,
                // both are set to now, so the update bit stays 0.
                Class<? extends PackageInfo> clazz = pi.getClass();
                Field field = clazz.getField("firstInstallTime");
                if (field != null) {
                    installTime = field.getLong(pi);
                }
                field = clazz.getField("lastUpdateTime");
                if (field != null) {
                    updateTime = field.getLong(pi);
                }
            } catch (Exception e) {
                installTime = updateTime = System.currentTimeMillis();
            }


            ReaperUtil.setParam(5, "installTime", sdf.format(new Date(installTime)));
            boolean bIsSysApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            int flag = 0;

            // An update is counted only when the update time exceeds the install time by more than
            // 1 ms; equal times count as a fresh install.
            boolean bIsUpdate = (updateTime - installTime) > 1;

            if (bIsSysApp) {
                flag += 2;
            }

            if (bIsUpdate) {
                flag += 1;
            }

            ReaperUtil.trackEvent("PCMGen", "G02", appChannel, flag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every extra from the launching intent, so data sent to the splash screen reaches the
     * activity class held in Config.sMAIN_ACTIVITY.
     */
    protected Intent createMainActivityIntent() {
        Intent mainIntent = new Intent(this, Config.sMAIN_ACTIVITY);
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            Bundle bundle = fromIntent.getExtras();
            if (bundle != null) {
                mainIntent.putExtras(bundle);
            }
        }
        return mainIntent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        context = this.getApplicationContext();
        ReaperUtil.checkOrInit(this);
        super.onCreate(savedInstanceState);
        AppInitWork.getInstance(this.getApplicationContext()).setUiRuning(true);
        SettingTools.saveBoolean(context, "hasNewVersion", false);
        // The version code is appended, so the first-run branch fires once per version. For
        // example, code 12 gives the key "show_introduce12".
        final String showIntroduceVersion = SHOW_INTRODUCE+Devices.getVersionCode();

        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_loading1);//loading
        loadCurrentSplashImage();

        // Runs on the main thread after 1000 ms and hands off to the main activity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                boolean result =  SettingTools.readBoolean(context, showIntroduceVersion, true);
                if(result) {
                    SettingTools.saveBoolean(context, showIntroduceVersion, false);
                    SettingTools.saveBoolean(context,"show_firstNotify",false);
                    // The timestamp is written only while "show_NotifySystem_time_first" is unset
                    // or true; this class never writes that flag.
                    if (SettingTools.readBoolean(SplashScreenActivity.this,"show_NotifySystem_time_first",true)) {
                        SettingTools.saveLong(SplashScreenActivity.this, "show_NotifySystem_time", System.currentTimeMillis());
                    }
                    reaperInstall();
                }

                ReaperUtil.setDailyReaper(getApplicationContext(), 0);

                Intent intent = createMainActivityIntent();
                startActivity(intent);
                // Finishing removes the splash screen from the back stack, so Back from the main
                // activity does not return here.
                finish();
            }
        }, 1000);

        // Keeps the launcher provider query off the UI thread. The flag is saved after addShortcut
        // whatever it returned, so a failed or unneeded attempt is never retried.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean createdShortCut = SettingTools.readBoolean(context, AUTO_CREATED_SHORTCUT, false);
                if (!createdShortCut) {
                    addShortcut();
                    SettingTools.saveBoolean(context, AUTO_CREATED_SHORTCUT, true);
                }
            }

        }).start();
    }

    /**
     * switch off back button while this showing
     */
    @Override
    public void onBackPressed() {    }


    /**
     * Starts a SIM contact import when the auto-import flag is false or absent; this method does
     * not set the flag itself.
     */
    private void checkAndImportSimcard() {
        boolean hasAutoImported = SettingTools.readBoolean(getApplicationContext(), "CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);
        if (!hasAutoImported) {
            IccContactManagerImpl.getInstance().startImport(getApplicationContext(), null);//自动导入联系人。
        }
    }
}
