/*
 * Models one user operation log entry: the operation text, traffic text, status description, time,
 * success flag, row id and cancel flag, and it is Serializable. The field-label constants are the
 * map keys UserLogDao.getAll fills, and TableColumns names the SQLite columns those values are
 * stored in.
 */
package com.lenovo.leos.cloud.sync.common.userlog;

import java.io.Serializable;
import java.util.Date;

public class UserLog implements Serializable{
    /**
     * Label keys for the maps built from stored rows; the Chinese strings are the keys themselves,
     * so they must match wherever the maps are read.
     */
    public static final String ID             = "ID";
    public static final String TIME_FIELD     = "时间";
    public static final String STATUS_FLAG_FIELD= "状态标识";
    public static final String STATUS_FIELD   = "状态";
    public static final String FLUX_FIELD     = "流量";
    public static final String OPERATE_FIELD  = "操作";
    public static final String IS_CANCELED    = "是否取消";

    private static final long serialVersionUID = 6560054954433851796L;

    private String operate;

    private String flux;

    private String statusDescription;

    private Date time;

    /**
     * Holds 1 after setSuccess(true) and 0 after setSuccess(false), which is what gets stored in
     * the status flag column.
     */
    private int flag;

    /**
     * Stays 1 until UserLogDao.addUserLog overwrites it with the inserted row id.
     */
    private long id =1;
    
    private boolean isCanceled = false;

    /**
     * Stamps the entry with the current moment, so a log built this way always has a time unless
     * setTime replaces it.
     */
    public UserLog() {
        this.time = new Date();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getFlag() {
        return flag;
    }

    public void setSuccess(boolean status) {
        if(status){
            flag = 1;
        }else{
            flag = 0;
        }
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getFlux() {
        return flux;
    }

    public void setFlux(String flux) {
        this.flux = flux;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
    
    public boolean isCanceled(){
    	return isCanceled;
    }
    
    public void setCanceled(boolean isCanceled){
    	this.isCanceled = isCanceled;
    }
    
    /**
     * Column names of the user_operation_log table; COLUMN_ACCOUNT_NAME is what every query and
     * delete filters by.
     */
    public interface TableColumns {
        String _ID = "_id";
        String COLUMN_ACCOUNT_NAME = "accoutName";
        String COLUMN_DATE = "date";
        String COLUMN_STATUS_FLAG = "statusFlag";
        String COLUMN_STATUS = "status";
        String COLUMN_FLUX = "flux";
        String COLUMN_OPERATE = "operate";
        String COLUMN_IS_CANCELED = "isCancel";
    }
}
