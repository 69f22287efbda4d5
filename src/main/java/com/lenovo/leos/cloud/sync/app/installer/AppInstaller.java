/*
 * Contract for installers that take an APK path plus its package name and version code and return
 * one of the INSTALL_RESULT_ codes.
 */
package com.lenovo.leos.cloud.sync.app.installer;

public interface AppInstaller{
    /*安装过程等待步长*/
    public final static int INSTALL_WAIT_STEP_TIME = 100;   
    /*安装过程等待次数上限*/
    public final static int INSTALL_WAIT_COUNT = 600;
    
    /**
     * Success is 1, and NONE (-999) means no outcome was reported; the remaining codes are
     * failures, some positive and some negative.
     */
    public final static int INSTALL_RESULT_SUCCESS = 1 ;
    public final static int INSTALL_RESULT_FAILED_TIME_OUT = 2 ;
    public final static int INSTALL_RESULT_FAILED_FILE_NOT_EXIT = 3 ;
    public final static int INSTALL_RESULT_FAILED_FILE_INVALIDE = 4 ;
    public final static int INSTALL_RESULT_FAILED_SYSTEM_BUSY = 5 ;
    public final static int INSTALL_RESULT_FAILED_SECURITY = 6 ;
    public final static int INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE = -4 ;
    public final static int INSTALL_RESULT_FAILED_INVALID_APK = -2 ;
    public final static int INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER = -13 ;
    public final static int INSTALL_RESULT_NONE = -999 ;
    
    /**
     * Tri-state for a cached capability check, where NONE means not yet checked.
     */
    public final static int SURPPORT_SLIENT_NONE = -1;
    public final static int SURPPORT_SLIENT_TRUE = 1;
    public final static int SURPPORT_SLIENT_FALSE = 0;
    
    abstract int installApp(String filePath, String pkgName, String verCode);
}
