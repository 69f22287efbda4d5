/*
 * Adds to the base task result a backuped flag and a newTimeSum flag; toString appends only
 * backuped, as in "result:0,add:2,update:1,delete:0; backuped:true".
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

public class BackupResult extends TaskResult {
  
    private static final long serialVersionUID = 4624177455276222544L;
    public  boolean backuped=false;
     public  boolean newTimeSum = false;
     
     @Override
     public String toString(){
         return super.toString()+"; backuped:"+backuped;
     }
}
