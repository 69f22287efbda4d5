/*
 * Settings screen with on/off switches for automatic sync of contacts, SMS and call logs, each
 * kept as a boolean in SettingTools under a fixed key. At creation the switch images are drawn
 * from the stored values. Tapping a row flips its stored value, redraws the image, sets the
 * general auto-sync flag and records a tracking action. Contacts default to on and the others to
 * off, and updateAllSwitcher and the listener constructor must keep the same defaults, or an
 * unsaved key would show one state and toggle from another.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.lps.cloud.sync.row.R;

public class WifiAutoSyncActivity extends SyncReaperActivity {
    public static final String TAG = "tag";
    
    private ImageView contactSwitcher;
    private ImageView smsSwitcher;
    private ImageView calllogSwitcher;
    private View contactLayout;
    private View smsLayout;
    private View calllogLayout;
    private ListTopBar mainTopBar;
    
    private void initMainTopBar() {
        mainTopBar = (ListTopBar) this.findViewById(R.id.top_bar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.wifi_auto_sync_setting_title);
        mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {

            @Override
            public void onClickRightHideBtn(View v, boolean isHide) {

            }

            @Override
            public void onClickLeftBtn(View v) {
                WifiAutoSyncActivity.this.finish();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingv3_wifi_auto_sync_layout);
        
        contactSwitcher = (ImageView) this.findViewById(R.id.contact_sync_switcher);
        smsSwitcher = (ImageView) this.findViewById(R.id.sms_sync_switcher);
        calllogSwitcher = (ImageView) this.findViewById(R.id.calllog_sync_switcher);
        
        contactLayout = this.findViewById(R.id.contact_items);
        contactLayout.setOnClickListener(new SwitcherOnClicklistener(contactSwitcher, "CONTACT_IS_AUTO_SYNC"));
        
        smsLayout = this.findViewById(R.id.sms_items);
        smsLayout.setOnClickListener(new SwitcherOnClicklistener(smsSwitcher, "SMS_IS_AUTO_SYNC"));
        // Rows for features that Config disables are hidden but keep their listeners.
        if(!Config.isSmsEnabled()){
            smsLayout.setVisibility(View.GONE);
        }
        
        calllogLayout = this.findViewById(R.id.calllog_items);
        calllogLayout.setOnClickListener(new SwitcherOnClicklistener(calllogSwitcher, "CALLLOG_IS_AUTO_SYNC"));
        if(!Config.isCalllogEnabled()){
            calllogLayout.setVisibility(View.GONE);
        }
        
        // With both SMS and call log off only the contact row shows, so the tip is hidden;
        // otherwise the two rows get the item selector background.
        if(!Config.isSmsEnabled() && !Config.isCalllogEnabled()){
            View view = this.findViewById(R.id.auto_sync_tipe);
            view.setVisibility(View.GONE);
        }else{
            smsLayout.setBackgroundResource(R.drawable.settingv3_item_bg_selector);
            calllogLayout.setBackgroundResource(R.drawable.settingv3_item_bg_selector);
        }
        
        updateAllSwitcher();
        initMainTopBar();
    }

    private void updateAllSwitcher() {
        
        // Defaults must match SwitcherOnClicklistener.defaultBoolean for each key: true for
        // contacts, false for SMS and call log.
        boolean contactSync = SettingTools.readBoolean(this, "CONTACT_IS_AUTO_SYNC", true);
        boolean smsSync = SettingTools.readBoolean(this, "SMS_IS_AUTO_SYNC", false);
        boolean calllogSync = SettingTools.readBoolean(this, "CALLLOG_IS_AUTO_SYNC", false);
        updateSwitcher(contactSwitcher, contactSync);
        updateSwitcher(smsSwitcher, smsSync);
        updateSwitcher(calllogSwitcher, calllogSync);
    }
    
    /**
     * Only changes the image; saving the value is up to the caller.
     */
    protected void updateSwitcher(ImageView switcher, boolean sync) {
        if(sync){
            switcher.setImageResource(R.drawable.settingv3_btn_on);
        }else{
            switcher.setImageResource(R.drawable.settingv3_btn_off);
        }
    }
    
    private class SwitcherOnClicklistener implements View.OnClickListener {
        
        private ImageView switcher;
        private String switcherKey;
        /**
         * Default used when the key has never been saved; the constructor makes it true only for
         * the contact key.
         */
        private boolean defaultBoolean = false;
        
        public SwitcherOnClicklistener(ImageView contactSwitcher,String switcherKey) {
            this.switcher = contactSwitcher;
            this.switcherKey = switcherKey;
            if("CONTACT_IS_AUTO_SYNC".equals(switcherKey)){
                defaultBoolean = true;
            }
        }

        @Override
        public void onClick(View v) {
            
            // Read-then-write toggle: an unsaved contact key reads true, so the first tap saves
            // false and draws the off image.
            boolean sync = SettingTools.readBoolean(WifiAutoSyncActivity.this,
                    switcherKey, defaultBoolean);
            SettingTools.saveBoolean(WifiAutoSyncActivity.this,
                    switcherKey, !sync);
            updateSwitcher(switcher,!sync);
            String userAction;
            if("CONTACT_IS_AUTO_SYNC".equals(switcherKey)) {
                userAction = "setContactSyncBtn";
            } else if("SMS_IS_AUTO_SYNC".equals(switcherKey)) {
                userAction = "setSMSBackupBtn";
            } else {
                // Any key other than the contact and SMS keys is tracked as the call-log action.
                userAction = "setCalllogBackupBtn";
            }
            // Set to true on every tap, whichever way the switch moved.
            SettingTools.saveBoolean(WifiAutoSyncActivity.this,
                    "EASY_SYNC_SETTING_AUTO_SYNC", true);
            ReaperUtil.trackUserAction(userAction, "setMain");
        }
    }
    
}
