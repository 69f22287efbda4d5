package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import org.json.JSONObject;

public abstract class ConfigBaseService{
    public abstract void resolveJson(JSONObject json);
    
    /**
     * Subclasses that start no work keep this default of false.
     */
    public boolean checkAndstart(){
        return false;
    }
}
