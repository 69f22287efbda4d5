package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;

import org.json.JSONObject;

public class ForceUpgradeService extends ConfigBaseService {
    private Context context;
    private static volatile ConfigBaseService selfTaskService;
    
    public ForceUpgradeService(Context context){
        this.context = context;
    }
    @Override
    public boolean checkAndstart() {
        boolean haveNewTask = false;
        int networkStrategyInt = SettingTools.readInt(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", -1);
        boolean result = SettingTools.readBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
        if(!result && networkStrategyInt != -1){
            NetworkStrategyEnum networkStrategy = NetworkStrategyEnum.getEnum(networkStrategyInt);
            if(Networks.isConnectionByNetworkStrategy(context, networkStrategy) && !AppInitWork.getInstance(context).isUiRuning()){
                haveNewTask = true;
                // The counter is raised before posting and lowered inside the runnable, after
                // autoForceUpdate returns.
                ApplicationUtil.increaseBackgroundTask();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VersionUpdateUtil.autoForceUpdate(context);
                        ApplicationUtil.decreaseBackgroundTask(context);
                    }
                });
            }
        }
        return haveNewTask;
    }

    @Override
    public void resolveJson(JSONObject pJson) {
        this.clearSetting();
        int result = pJson.optInt("result");
        if(result == 0){
            JSONObject forceUpdateObj = pJson.optJSONObject("force_update");
            if(forceUpdateObj != null){
                boolean forceUpdateValue = forceUpdateObj.optBoolean("update");
                if(forceUpdateValue){
                    // A missing strategy is saved as 0, which NetworkStrategyEnum.getEnum reads as
                    // WIFI.
                    Integer networkStrategy = forceUpdateObj.optInt("network_strategy");
                    SettingTools.saveInt(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", networkStrategy);
                }
            }
        }
    }
    
    private void clearSetting(){
       SettingTools.remove(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY");
       SettingTools.remove(context, "AUTO_FORCE_UPDATE_RESULT");
    }
    
    /**
     * Only the first caller's context is kept.
     */
    public static ConfigBaseService getInstance(Context context){
        if(selfTaskService == null){
            synchronized(SplashPhotoService.class){
                if(selfTaskService == null){
                    selfTaskService = new ForceUpgradeService(context);
                }
            }
        }
        return selfTaskService;
    }
 
}
