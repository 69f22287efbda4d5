package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the server's auto-sync settings for contacts, SMS and call history.
 */
public final class AutoTaskService extends ConfigBaseService {
    private Context context;
    private static volatile ConfigBaseService selfTaskService;
    
    private AutoTaskService(Context context){
        this.context = context;
    }

    @Override
    public void resolveJson(JSONObject pJson) {
        if(pJson != null){
            // All nine keys are cleared first. A module left out of auto_config, or a nonzero
            // result, therefore leaves that module with no stored settings.
            this.clearSetting();
            int result = pJson.optInt("result");
            if(result == 0){
                JSONArray autoConfig = pJson.optJSONArray("auto_config");
                if(autoConfig != null && autoConfig.length() > 0){
                    for(int i=0; i<autoConfig.length(); i++){
                        JSONObject perConfig = autoConfig.optJSONObject(i);
                        String mod = perConfig.optString("module");
                        // Missing fields default to enabled, an interval of 0 and a strategy of 0.
                        // NetworkStrategyEnum.getEnum reads a strategy of 0 as WIFI.
                        boolean enable = perConfig.optBoolean("enable", true);
                        int internal = perConfig.optInt("interval", 0);
                        Integer networkStrategyInt = perConfig.optInt("network_strategy");
                        // Module names match case-insensitively. Unknown modules are ignored.
                        if("contact".equalsIgnoreCase(mod)){
                            SettingTools.saveBoolean(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                            SettingTools.saveInt(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                            SettingTools.saveInt(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                        } else if("sms".equalsIgnoreCase(mod)){
                            SettingTools.saveBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                            SettingTools.saveInt(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                            SettingTools.saveInt(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                        } else if("callhistory".equalsIgnoreCase(mod)){
                            SettingTools.saveBoolean(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                            SettingTools.saveInt(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                            SettingTools.saveInt(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                        }
                    }
                }
            }
        }
    }
    
    private void clearSetting(){
        SettingTools.remove(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
        
        SettingTools.remove(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");

        SettingTools.remove(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
    }
    
    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static ConfigBaseService getInstance(Context context){
        if(selfTaskService == null){
            synchronized(SplashPhotoService.class){
                if(selfTaskService == null){
                    selfTaskService = new AutoTaskService(context);
                }
            }
        }
        return selfTaskService;
    }
}
