/*
 * Runs the app's main screen: a left-hand menu list with account, update-check and settings
 * buttons, and a right-hand pane whose fragment follows the chosen menu entry. The chosen index
 * lives in `selected`, which is saved and restored across recreation and read by the adapter to
 * highlight one row. While a task is running and the host has disabled sliding, menu and button
 * clicks are refused with a toast, and the screen orientation is locked. The account name is
 * refreshed from the statistics data source through a listener that is added in onResume and
 * removed in onStop.
 */
package com.lenovo.lps.cloud.sync.row;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.Sliding;
import com.lenovo.leos.cloud.sync.common.activity.v3.fragment.ContactBackupRestoreFragment;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ServerAppConfig;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.lps.cloud.sync.row.fragment.SDBackupRestoreFragment;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SYNCitMainActivity extends FragmentActivity implements Sliding,
        AdapterView.OnItemClickListener, View.OnClickListener, StatisticsInfoDataSource.DataChangeListener {

    /**
     * Picks the orientation from the current display size; for example, 1280x800 gives landscape
     * and 800x1280 gives portrait, and a square display counts as portrait.
     */
    private int getOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        return width > height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * The orientation requested when the activity was created, restored by setRotation(false) to
     * undo a lock.
     */
    private int mLastOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaperUtil.checkOrInit(getApplicationContext());

        setContentView(R.layout.syncit_main);
        // Captured before any lock is applied, so it holds the manifest or default request.
        mLastOrientation = getRequestedOrientation();
        sdcardFragment = new SDBackupRestoreFragment();

        View leftFrag = findViewById(R.id.left_content);
        settingListView = (ListView) leftFrag.findViewById(R.id.menu_list);
        int[] buttons = {
                R.id.account_layout,
                R.id.check_update,
                R.id.open_setting,
        };
        for (int id : buttons) {
            View view = leftFrag.findViewById(id);
            if (view != null)
                view.setOnClickListener(this);
        }
        mAccount = (TextView) leftFrag.findViewById(R.id.account);
        String userName = Utility.getUserName(this);
        updateLoginUserName(mAccount, userName);
        // The saved index must be restored before the menu list and adapter are built, so the
        // right row is highlighted and the matching fragment is shown.
        if (savedInstanceState != null)
            selected = savedInstanceState.getInt("menu_selected", 0);
        ArrayList<Menu> menus = getMenuList(selected);
        settingAdapter = new MenuAdapter(SYNCitMainActivity.this, R.layout.syncit_menu_item, 0, menus);
        // The header must be added before setAdapter, because older Android versions reject
        // addHeaderView once an adapter is set.
        addHeadDivider(settingListView);
        settingListView.setAdapter(settingAdapter);
        settingListView.setOnItemClickListener(this);

        // Here an index is passed, so switchFragment takes its 0 or 1 branch rather than an icon
        // id.
        switchFragment(selected);

        initData();
    }

    /**
     * With lock true it fixes the current orientation so the activity is not rotated and recreated
     * mid-task; with false it goes back to the orientation captured in onCreate.
     */
    private void setRotation(boolean lock) {
        if (lock)
            setRequestedOrientation(getOrientation());
        else
            setRequestedOrientation(mLastOrientation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.putInt("menu_selected", selected);
    }

    /**
     * Starts config and statistics loading and marks the UI as running; onDataChange later
     * receives the loaded statistics.
     */
    private void initData() {
        ServerAppConfig.readConfigFromNetwork(this, null);
        StatisticsInfoDataSource.getInstance(this).reloadData();
        StatisticsInfoDataSource.getInstance(this).queryLocalChangeByVersion();

        AppInitWork.getInstance(this.getApplicationContext()).init();
        AppInitWork.getInstance(this).setUiRuning(true);
    }

    @Override
    protected void onResume() {
        // Set again on each resume because onBackPressed clears the flag.
        AppInitWork.getInstance(this).setUiRuning(true);
        super.onResume();
        registerStatisticsListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the listener using the same class-name key that registerStatisticsListener added
        // it under, so each resume/stop pair leaves at most one listener.
        StatisticsInfoDataSource.getInstance(this).removeDataChangeListener(getClass().getName());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppInitWork.getInstance(this.getApplicationContext()).setUiRuning(false);
    }

    @Override
    public void onDataChange(Map<String, String> statisticsData) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final Map<String, String> statisticsData_f = statisticsData;

        // The callback may come from a non-UI thread, so the TextView is only touched inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                String userName = statisticsData_f
                        .get("USERNAME");
                // A missing or empty USERNAME entry falls back to the locally stored name, so the
                // label is not blanked by partial data.
                if (TextUtils.isEmpty(userName)) {
                    userName = Utility.getUserName(SYNCitMainActivity.this);
                }
                updateLoginUserName(mAccount, userName);
            }
        });
    }

    private void registerStatisticsListener() {
        StatisticsInfoDataSource.getInstance(this).addDataChangeListener(
                getClass().getName(), this);
    }

    private void updateLoginUserName(TextView text, String userName) {
        if (TextUtils.isEmpty(userName)) {
            text.setText(R.string.sync_setting_account_null);
        } else {
            text.setText(userName);
        }
    }

    /**
     * An empty LinearLayout header only supplies a top divider, but it shifts every item position
     * by one, which onItemClick undoes.
     */
    private void addHeadDivider(ListView listView) {
        listView.setHeaderDividersEnabled(true);
        LinearLayout head = new LinearLayout(this);
        listView.addHeaderView(head);
    }

    /**
     * Kept false by the host while a task blocks navigation, through setSlidingEnabled.
     */
    private boolean mSlidingEnabled = true;

    @Override
    public void onClick(View v) {
        // Clicks are ignored entirely while OperationEnableTimer has operations disabled, for
        // example during the 3000 ms after the account page is opened.
        if (OperationEnableTimer.isEnable()) {
            if (!mSlidingEnabled && isTaskRunning()) {
                int resId = R.string.during_back_up;
                // A task type of 1 shows the backup message and any other type shows the restore
                // message; with no status, getCurrentTaskType reports 1.
                if (getCurrentTaskType() != 1) {
                    resId = R.string.during_restore;
                }
                Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = null;
            int id = v.getId();
            switch (id) {
                case R.id.account_layout:
                    PsAuthenServiceL.showAccountPage(this, "contact.cloud.lps.lenovo.com");
                    // Blocks further clicks for 3000 ms so a repeated tap does not open the
                    // account page twice.
                    OperationEnableTimer.disableOperation(3000L);
                    break;
                case R.id.open_setting:
                    intent = new Intent(this, SyncSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.check_update:
                    try {
                        ReaperUtil.trackUserAction("boxCheckUpdateBtn",
                                "boxMain");
                        // The result arrives on updateVersionHandler.
                        VersionUpdateUtil.autoVersionByMenu(this,
                                updateVersionHandler);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * True only when a current holder exists and its status is STATUS_PROGRESS; no holder or no
     * status counts as not running.
     */
    private boolean isTaskRunning() {
        TaskHolder holder = TaskHoldersManager.getCurrent();
        TaskStatus status = null;
        if (holder != null) {
            status = holder.getCurrentStatus();
        }
        return status != null && status.taskStatus == TaskStatus.STATUS_PROGRESS;
    }

    private int getCurrentTaskType() {
        TaskHolder holder = TaskHoldersManager.getCurrent();
        TaskStatus status = null;
        if (holder != null) {
            status = holder.getCurrentStatus();
        }
        if (status != null) {
            return status.taskType;
        }
        // Default when no task status is available, so callers show the backup message.
        return 1;
    }


    private class MenuAdapter extends ArrayAdapter<Menu> {
        private LayoutInflater inflater;
        private int mResource;

        public MenuAdapter(Context context, int resource, int textViewResourceId,
                           List<Menu> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            mResource = resource;
        }

        /**
         * Reuses convertView when given and otherwise inflates without attaching to the parent.
         * The row is highlighted by comparing menu.id with the activity's selected field, so
         * notifyDataSetChanged is enough to move the highlight.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(mResource, parent, false);
            }
            Menu menu = getItem(position);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(menu.name);
            TextView desc = (TextView) view.findViewById(R.id.desc);
            desc.setText(menu.desc);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(menu.icon);
            ImageView selectedView = (ImageView) view.findViewById(R.id.selected);
            if (menu.id == selected) {
                view.setBackgroundResource(R.drawable.syncit_menu_item_press);
                selectedView.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundDrawable(null);
                selectedView.setVisibility(View.INVISIBLE);
            }
            // The tag carries the Menu so onItemClick can read its icon id from the clicked view.
            view.setTag(menu);
            return view;
        }
    }

    /**
     * Builds one entry per name in home_menu, taking the description and icon at the same index;
     * home_menu_desc must have at least as many entries as names, and a missing icon yields -1.
     */
    private ArrayList<Menu> getMenuList(int selected) {
        ArrayList<Menu> menus = new ArrayList<Menu>();
        String[] menuNames = getResources().getStringArray(
                R.array.home_menu);
        String[] menuDesc = getResources().getStringArray(
                R.array.home_menu_desc);
        TypedArray typeArray = getResources().obtainTypedArray(
                R.array.home_menu_icon);
        for (int i = 0; i < menuNames.length; i++) {
            Menu m = new Menu();
            m.id = i;
            m.name = menuNames[i];
            m.icon = typeArray.getResourceId(i, -1);
            m.desc = menuDesc[i];
            menus.add(m);
        }
        // The TypedArray has to be recycled after use, and only after all icon ids have been read.
        typeArray.recycle();

        return menus;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The list has a header view, so shift the position back by one
        position = position -1;
        if (!mSlidingEnabled && isTaskRunning()) {
            int resId = R.string.during_back_up;
            if (getCurrentTaskType() != 1) {
                resId = R.string.during_restore;
            }
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
            return;
        }
        // The adapter is refreshed only when the selection changes, which redraws the highlight.
        if (selected != position) {
            selected = position;
            if (settingAdapter != null) {
                settingAdapter.notifyDataSetChanged();
            }
        }
        // switchFragment receives the icon id here rather than the index, and matches its drawable
        // cases.
        Menu menu = (Menu) view.getTag();
        if (menu != null) {
            switchFragment(menu.icon);
        }
    }

    private TextView mAccount;
    private int selected = 0;
    private MenuAdapter settingAdapter;
    private ListView settingListView;
    private Fragment mLastFragment;

    /**
     * Created once in onCreate and reused on every switch, whereas the contact fragment is created
     * anew each time.
     */
    private SDBackupRestoreFragment sdcardFragment;

    protected void switchFragment(int id) {
        // Accepts either a menu index or the menu's icon resource id
        switch (id) {
            case 0:
            case R.drawable.menu_item_contact: {
                switchContent(new ContactBackupRestoreFragment());
                break;
            }
            case 1:
            case R.drawable.menu_item_backup_sd: {
                switchContent(sdcardFragment);
                break;
            }
            // Any other id clears the right pane.
            default: {
                switchContent(null);
            }
        }
    }

    /**
     * Message 1 starts the automatic update with this same handler, and the show and hide messages
     * store the hasNewVersion flag through SettingTools.
     */
    public Handler updateVersionHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    VersionUpdateUtil.autoUpdateVersion(SYNCitMainActivity.this,
                            updateVersionHandler);
                    break;
                case VersionUpdateUtil.NOTIFY_MAINACTIVTY_SHOW_POINT:
                    SettingTools.saveBoolean(SYNCitMainActivity.this,
                            "hasNewVersion", true);
                    break;
                case VersionUpdateUtil.NOTIFY_MAINACTIVTY_HIDE_POINT:
                    SettingTools.saveBoolean(SYNCitMainActivity.this,
                            "hasNewVersion", false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * mLastFragment tracks what is in right_content so that a null switch can remove it.
     * commitAllowingStateLoss lets a switch made after state saving go through instead of
     * throwing.
     */
    private void switchContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragment == null) {
            if (mLastFragment != null) {
                fragmentManager.beginTransaction().remove(mLastFragment)
                        .commitAllowingStateLoss();
            }
            mLastFragment = null;
        } else {
            FragmentTransaction tran = fragmentManager.beginTransaction();
            tran.replace(R.id.right_content, fragment);
            tran.commitAllowingStateLoss();
            mLastFragment = fragment;
        }
    }

    private class Menu {
        int id;
        int icon;
        String name;
        String desc;
    }

    @Override
    public void toggle() {
    }

    @Override
    public boolean isSlidingEnabled() {
        return false;
    }

    @Override
    public boolean isSlidingMenu() {
        return false;
    }

    @Override
    public void setSlidingEnabled(boolean enabled) {
        // The rotation is locked only if a task is running at the moment of the call; otherwise it
        // returns to the orientation captured in onCreate.
        mSlidingEnabled = enabled;
        setRotation(isTaskRunning());
    }

    @Override
    public void setPathMaskVisibility(int visibility) {
    }

    @Override
    public boolean isScrolling() {
        return false;
    }
}
