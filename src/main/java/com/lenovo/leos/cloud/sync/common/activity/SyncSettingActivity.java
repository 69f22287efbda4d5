/*
 * Shows a settings screen as a ListView whose rows are plain maps. Each map holds an int tag that
 * picks the row's layout, background and click action. The toggle rows for contact sync and
 * contact photo sync read their current stored boolean when clicked, flip their icon and save the
 * inverse. Each toggle then reports the change on a background runnable. The other rows open
 * activities or dialogs, and the log row first goes through a login check. Because the list is
 * rebuilt from stored preferences on each resume, the rows show values changed on other screens.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcard.SDBackupRestoreActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row dispatch is by the integer tags below, so each tag must stay distinct from the others and
 * from SPACE.
 */
public class SyncSettingActivity extends SyncReaperActivity {

  public static final int MAX = 20;
  public static final int DFT_AUTO_CONTACT_BACKUP = -1;
  public static final int DFT_AUTO_PHOTO_QUALITY = 6;
  public static final int DFT_AUTO_MSG_BACKUP_PERIOD = -1;
  public static final String TAG1 = "SyncSettingActivity";
  public static final String INTENT_ACTION = "com.lenovo.leos.cloud.sync.intent.action.SyncSettingActivity";
  /**
   * Tag for spacer rows: getView inflates the spacer layout for it and attaches no click listener
   * or text.
   */
  private static final int SPACE = -1;
  private static final int CONTACT_SYNC = 1;
  private static final int CONTACT_PHOTO_SYNC = 2;
  private static final int AUTO_SYNC = 3;
  private static final int SDCARD_BACKUP = 4;
  private static final int DAILY_LOTTERY = 6;
  private static final int GOOD_APP = 7;
  private static final int CHECK_OPERATE = 8;
  private static final int SHARE = 9;
  private static final int PRIVACY_STATEMENT = 10;
  private static final int COMMON_PROBLEM = 11;
  private static final int USER_FEEDBACK = 12;
  private static final int DOWNLOAD_LOCATION = 13;
  private static final int ABOUT = 14;
  /**
   * Preference key counting share clicks, incremented by clickShareBtnAction starting from a
   * default of 0.
   */
  public static final String NEW_SHARE_SHOW = "NEW_SHARE_SHOW";
  public static final String NEW_SDCARD_SHOW = "NEW_SDCARD_SHOW";

  public static final String TYPE_SPACE = "0";
  public static final String TYPE_TEXT = "1";
  public static final String TYPE_ON_OFF = "2";

  private ListTopBar mainTopBar;
  private LoginAuthenticator loginAuthenticator;
  protected ListView settingListView;
  protected GroupListAdapter groupListAdapter;
  /**
   * Snapshots read in buildSettingListData only; click handlers reread the preferences instead of
   * trusting these fields.
   */
  protected boolean autoContact;
  protected boolean autoContactPhoto;

  /**
   * The back button closes the activity; the right hide button has no action here.
   */
  private void initMainTopBar() {
    mainTopBar = (ListTopBar) findViewById(R.id.top_bar);
    mainTopBar.initInflater();
    mainTopBar.setTitle(R.string.netsetting);
    mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {
      @Override
      public void onClickLeftBtn(View view) {
        finish();
      }
      @Override
      public void onClickRightHideBtn(View view, boolean isMore) {
        
      }
    });
  }

  /**
   * When SMS and call log are both disabled, the rows are: space, contact sync toggle, photo
   * toggle, space, log, privacy, common problem, feedback, about, space, which is 10 rows.
   * Otherwise the first toggle becomes a plain link to the Wi-Fi auto-sync screen.
   */
  private List<Map<String, Object>> buildSettingListData() {
    autoContact = SettingTools.readBoolean(SyncSettingActivity.this, "CONTACT_IS_AUTO_SYNC", false);
    autoContactPhoto = SettingTools.readBoolean(SyncSettingActivity.this, "AUTO_CONTACT_PHOTO", true);

    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    // This one map instance is added as all three spacer rows; nothing writes to it after this.
    Map<String, Object> space = new HashMap<String, Object>();
    space.put(GroupListAdapter.TAG, SPACE);
    dataList.add(space);

    Map<String, Object> map = new HashMap<String, Object>();

    if (!Config.isSmsEnabled() && !Config.isCalllogEnabled()) {
      map.put(GroupListAdapter.TEXT, R.string.setting_contact_is_auto_sync);
      map.put(GroupListAdapter.TAG, CONTACT_SYNC);
      map.put(GroupListAdapter.ICON1, R.drawable.settingv3_btn_on);
      map.put(GroupListAdapter.ICON2, R.drawable.settingv3_btn_off);
      map.put(GroupListAdapter.VALUE, autoContact);
    } else {
      map.put(GroupListAdapter.TEXT, R.string.wifi_auto_sync_setting);
      // This row carries no VALUE or ICON keys; getView reads those keys only for the two toggle
      // tags.
      map.put(GroupListAdapter.TAG, AUTO_SYNC);
    }

    dataList.add(map);

    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.sync_setting_autocontactphoto);
    map.put(GroupListAdapter.TAG, CONTACT_PHOTO_SYNC);
    map.put(GroupListAdapter.ICON1, R.drawable.settingv3_btn_on);
    map.put(GroupListAdapter.ICON2, R.drawable.settingv3_btn_off);
    map.put(GroupListAdapter.VALUE, autoContactPhoto);
    dataList.add(map);
    // This spacer closes the first group; the start and end backgrounds in getView frame each
    // group.
    dataList.add(space);

    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.setting_log);
    map.put(GroupListAdapter.TAG, CHECK_OPERATE);
    dataList.add(map);

    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.setting_privacy_statement);
    map.put(GroupListAdapter.TAG, PRIVACY_STATEMENT);
    dataList.add(map);
    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.setting_common_problem);
    map.put(GroupListAdapter.TAG, COMMON_PROBLEM);
    dataList.add(map);

    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.setting_advice);
    map.put(GroupListAdapter.TAG, USER_FEEDBACK);
    dataList.add(map);


    map = new HashMap<String, Object>();
    map.put(GroupListAdapter.TEXT, R.string.setting_about);
    map.put(GroupListAdapter.TAG, ABOUT);
    dataList.add(map);
    dataList.add(space);

    return dataList;
  }

  /**
   * setContentView must run before initMainTopBar and initSettingPageRun, since both look up views
   * by id. loginAuthenticator must exist before any row click reaches the log entry.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setActivityName("setMain");
    // Resets AUTO_PHOTO_UPLOAD to false each time this screen is created.
    SettingTools.saveBoolean(this, "AUTO_PHOTO_UPLOAD", false);
    loginAuthenticator = new LoginAuthenticator(this);
    setContentView(R.layout.settingv3_list);
    initMainTopBar();
    initSettingPageRun();
  }

  /**
   * Creates a fresh adapter on every call, so the stored preferences are read again; onResume
   * relies on this to refresh the toggles.
   */
  private void initSettingPageRun() {
    settingListView = (ListView) findViewById(R.id.settingv3_listview);
    groupListAdapter = new GroupListAdapter(this, buildSettingListData());
    settingListView.setAdapter(groupListAdapter);
  }

  /**
   * Inner, non-static class, so the click listeners can call the enclosing activity's methods and
   * fields.
   */
  class GroupListAdapter extends BaseAdapter {

    public static final String TEXT = "TEXT";
    public static final String TYPE = "TYPE";
    public static final String TAG = "tag";
    public static final String VALUE = "value";
    public static final String ICON1 = "ICON1";
    public static final String ICON2 = "ICON2";

    private List<Map<String, Object>> dataList;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Keeps the caller's list by reference; the list is never modified after construction.
     */
    public GroupListAdapter(Context context, List<Map<String, Object>> dataList) {
      this.context = context;
      this.dataList = dataList;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return this.dataList.size();
    }

    @Override
    public Object getItem(int i) {
      return this.dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The row position doubles as its id; rows have no other stable identifier.
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      long start = System.currentTimeMillis();
      // Every row map must have an Integer TAG, or unboxing throws.
      final int tag = (Integer) dataList.get(i).get(TAG);
      if (tag == SPACE) {
        view = inflater.inflate(R.layout.settingv3_item_space, null);
      } else {
        view = inflater.inflate(R.layout.settingv3_item, null);
        TextView textView = (TextView) view.findViewById(R.id.titel);
        // TEXT must be a string resource id stored as an Integer.
        textView.setText((Integer)dataList.get(i).get(TEXT));
        final ImageView btn = (ImageView)view.findViewById(R.id.btn);
        switch (tag) {
          case CONTACT_SYNC:
            // The start selector marks the first row of a group and the end selector the last;
            // rows between keep the layout's own background.
            view.setBackgroundResource(R.drawable.settingv3_item_bg_start_selector);
            // Toggle rows must carry a Boolean VALUE and both icon ids, otherwise the casts and
            // unboxing fail.
            if ((Boolean) dataList.get(i).get(VALUE)) {
              btn.setImageResource((Integer) dataList.get(i).get(ICON1));
            }else {
              btn.setImageResource((Integer) dataList.get(i).get(ICON2));
            }
            break;
          case CONTACT_PHOTO_SYNC:
            view.setBackgroundResource(R.drawable.settingv3_item_bg_end_selector);
            if ((Boolean) dataList.get(i).get(VALUE)) {
              btn.setImageResource((Integer) dataList.get(i).get(ICON1));
            }else {
              btn.setImageResource((Integer) dataList.get(i).get(ICON2));
            }
            break;
          case SDCARD_BACKUP:
          case AUTO_SYNC:
          case CHECK_OPERATE:
           view.setBackgroundResource(R.drawable.settingv3_item_bg_start_selector);
           break;
          case USER_FEEDBACK:
          case COMMON_PROBLEM:
          case PRIVACY_STATEMENT:
            break;
          case SHARE:
            break;
          case DOWNLOAD_LOCATION:
            break;
          case ABOUT:
            view.setBackgroundResource(R.drawable.settingv3_item_bg_end_selector);
            break;
          case GOOD_APP:
            view.setBackgroundResource(R.drawable.settingv3_item_bg_end_selector);
            break;
        }
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The tag comes from the enclosing getView call, so each listener acts for the row it
            // was built with.
            switch (tag) {
              case CONTACT_SYNC:
                // Sets this flag to true on every contact-sync click, before the toggle itself is
                // applied.
                SettingTools.saveBoolean(context, "EASY_SYNC_SETTING_AUTO_SYNC", true);
                ImageView imageContact = (ImageView) view.findViewById(R.id.btn);
                // Uses the stored value rather than the row's VALUE, so repeated clicks on one
                // screen alternate correctly. For example, stored false shows the on icon and
                // saves true.
                boolean contact = SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC", false);
                contactButtonOnclickListenerChange(imageContact, contact, context);
                break;
              case CONTACT_PHOTO_SYNC:
                ImageView image = (ImageView) view.findViewById(R.id.btn);
                boolean autoContactPhoto = SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
                buttonOnclickListenerChange(image, autoContactPhoto, context);
                break;
              case AUTO_SYNC:
                openActivity(WifiAutoSyncActivity.class);
                break;
              case SDCARD_BACKUP:
                ReaperUtil.trackUserAction("sdcardBtn","setMain");
                openActivity(SDBackupRestoreActivity.class);
                break;
              case CHECK_OPERATE:
                // On success the operation log opens; on failure processAuthFail reports the
                // error; when the server is unreachable nothing happens.
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                  public void onSuccess(String lpsust, String realmId) {
                    queryLogActivity();
                  }
                  public void onFail(int errCode, String exception) {
                    processAuthFail(errCode, exception);
                  }
                  @Override
                  public void onServerUnReachable() {
                  }
                });
                break;
              case SHARE:
                clickShareBtnAction();
                break;
              case PRIVACY_STATEMENT:
                openActivity(PrivacyStatementActivity.class);
                break;
              case COMMON_PROBLEM:
                openActivity(CommonProblemActivity.class);
                break;
              case USER_FEEDBACK:
                openActivity(UserAdviceActivity.class);
                break;
              case DOWNLOAD_LOCATION:
                processDownloadLocationButtonClick(context);
                break;
              case ABOUT:
                openActivity(AboutActivity.class);
                break;
              case GOOD_APP:
                break;
            }
          }
        });
        // The new badge is hidden on every non-spacer row.
        view.findViewById(R.id.new_tag).setVisibility(View.GONE);
      }
      Log.d("tag", "getView item:" + "(" + i + ") time:" + (System.currentTimeMillis() - start));
      return view;
    }
  }


  /**
   * Falls back to BackupPCTipActivity when the package is missing or its metadata flag is absent
   * or false. A missing package only prints the exception, leaving packageInfo null. When
   * getPackageManager returns null, nothing is started.
   */
  private void tryToStartMobileAssistant() {
    PackageManager pm = getPackageManager();
    if (pm != null) {
      PackageInfo packageInfo = null;
      try {
        packageInfo = pm.getPackageInfo(
            "com.lenovo.magicplus", PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      if(packageInfo != null){
        Bundle bundle = packageInfo.applicationInfo.metaData;
        if(bundle != null && bundle.getBoolean("magicplus:backup")){
          Intent intent = new Intent("com.lenovo.magicplus.action.BackupRecoverActivity");
          startActivity(intent);
          return;
        }
      }
      Intent intent = new Intent(this, BackupPCTipActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Wraps the storage text in a font tag so that Html.fromHtml renders it grey. The confirm button
   * only dismisses the dialog, and the click is tracked.
   */
  private void processDownloadLocationButtonClick(Context context) {
    String defaultValueStr = BackupLocationHelper.getWrappedStorage(context);
    defaultValueStr = "<font color=\"#767c7e\">" + defaultValueStr + "</font>";
    DialogUtil.showTipDialog(this, getString(R.string.setting_default_download_location),
            Html.fromHtml(defaultValueStr), getString(R.string.exit_dialog_confirm), null,
            true, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();
              }
            });
    ReaperUtil.trackUserAction("setDocBtn", "setMain");
  }

  /**
   * The first click reads the default 0 and stores 1; each later click adds one before the share
   * dialog opens.
   */
  private void clickShareBtnAction() {
    ReaperUtil.trackUserAction("setShareBtn", "setMain");
    int clickTime = SettingTools.readInt(this, NEW_SHARE_SHOW, 0);
    clickTime++;
    SettingTools.saveInt(this, NEW_SHARE_SHOW, clickTime);
    DialogUtil.showShareDialog(this);
  }

  private void openActivity(Class cls) {
    Intent intent = new Intent(this, cls);
    startActivity(intent);
  }

  /**
   * Opens the log screen only when at least one operation log exists; with zero logs, a toast is
   * shown instead.
   */
  private void queryLogActivity() {
    int logCount = OperateLogTools.getLogCount(this);
    if(logCount > 0) {
      openActivity(QueryLogActivity.class);
    }else {
      ToastUtil.showMessage(this, R.string.log_message_alert);
    }
  }

  /**
   * Posts to the UI thread so that toasts and dialogs are shown from it whatever thread the
   * callback ran on. Code 2 shows the password error and then also falls into the else branch, so
   * a non-empty exception text gives a second toast. Code 1 shows only the network dialog.
   */
  protected void processAuthFail(final int errCode, final String exception) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (errCode == 2) {
          String errStr = SyncSettingActivity.this.getString(R.string.lenovouser_psauthen_error9);
          ToastUtil.showMessage(SyncSettingActivity.this, errStr);
        }
        if (errCode == 1) {
          Utility.getNetDialog(SyncSettingActivity.this).show();
        } else {

          if (!TextUtils.isEmpty(exception)) {
            ToastUtil.showMessage(SyncSettingActivity.this, exception);
          }
        }
      }
    });
  }

  /**
   * bsync is the current stored value. The icon shows the new state !bsync, the fast local check
   * flag is cleared and !bsync is saved.
   */
  private void buttonOnclickListenerChange(ImageView btn, boolean bsync, Context context) {
    if(!bsync){
      btn.setImageResource(R.drawable.settingv3_btn_on);
    }else {
      btn.setImageResource(R.drawable.settingv3_btn_off);
    }
    SettingTools.saveBoolean(context, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
    processToggleButtonClick(context, "AUTO_CONTACT_PHOTO", !bsync);
    ReaperUtil.trackUserAction("setContactPhotoBtn", "setMain");
  }

  /**
   * Same flow as buttonOnclickListenerChange, applied to the contact sync key and its own tracking
   * action.
   */
  private void contactButtonOnclickListenerChange(ImageView btn, boolean bsync, Context context){
    if(!bsync){
      btn.setImageResource(R.drawable.settingv3_btn_on);
    }else {
      btn.setImageResource(R.drawable.settingv3_btn_off);
    }
    SettingTools.saveBoolean(context, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
    processToggleButtonClick(context, "CONTACT_IS_AUTO_SYNC", !bsync);
    ReaperUtil.trackUserAction("setContactSyncBtn", "setMain");
  }

  /**
   * Saves the new value first, then reports result 1 when the switch was turned on and 0 when it
   * was turned off.
   */
  private void processToggleButtonClick(Context context, String value, boolean isBackup) {
    SettingTools.saveBoolean(context, value, isBackup);
    // Switcher type "5" is the contact photo switch, "4" the contact sync switch
    if (isBackup) {
      if (value.equals("AUTO_CONTACT_PHOTO")) {
        reaperRecord(context, 1, "5", "");
      } else {
        reaperRecord(context, 1, "4", "");
      }
    } else {
      if (value.equals("AUTO_CONTACT_PHOTO")) {
        reaperRecord(context, 0, "5", "");
      } else {
        reaperRecord(context, 0, "4", "");
      }
    }
  }

  /**
   * Both parameters are set before trackEvent inside the same runnable, so the event carries them.
   * Every caller in this class passes an empty operateValue.
   */
  public void reaperRecord(final Context context, final int result, final String operateType, final String operateValue) {
    WeakRunUtil.execute(new Runnable() {
      @Override
      public void run() {
        ReaperUtil.setParam(1,"switcherType",operateType);
        ReaperUtil.setParam(2,"switcherValue",operateValue);
        ReaperUtil.trackEvent("PCMGen", "SET", Utility.getUserName(context), result);
      }
    });
  }
  
  /**
   * groupListAdapter is already set by onCreate, so this runs on every resume. Called from the UI
   * thread, runOnUiThread runs the rebuild at once, and the new adapter replaces the old one.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if(groupListAdapter != null){
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          initSettingPageRun();
          groupListAdapter.notifyDataSetChanged();
        }
      });
    }
  }

}
