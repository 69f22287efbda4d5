/*
 * Holds result and identifier keys and turns traffic byte counts into text: bytes become rounded
 * kilobytes, and appendRealFluxMessage picks a string resource by real bytes, then fills it with
 * the action word, the saved amount and the real share of total traffic.
 */
package com.lenovo.leos.cloud.sync.common.constants;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * @todo 同步端侧常用常量类
 */
public class SyncConstants {
	public static final String RESULT = "result";
	public static final String FAIL = "FAIL";
	public static final String SUCCESS = "SUCCESS";
	public static final String CANCEL = "CANCEL";
	public static final String CLOSE = "CLOSE";
	public static final String CHANGE = "CHANGE";
	
	public static final String DATA = "data";
	public static final String CONTACT_IDENTIFY = "CONTACT_IDENTIFY";
	
	public static final String SMS_IDENTIFY = "SMS_IDENTIFY";
	
	public static final String CALLLOG_IDENTIFY = "CALLLOG_IDENTIFY";
	
	//	文件路径
	public static final String DOC_SETTING_INTERNAL = "DOC_SETTING_INTERNAL";
	public static final String DOC_SETTING_EXTERNAL = "DOC_SETTING_EXTERNAL";
	
	
	public static long calculateFlow(long flow){
		// Dividing by 1024.0 lets the result round half up instead of truncating: 1536 bytes gives
		// 2, 511 gives 0.
		return Math.round(flow / 1024.0);
	}
	
	public static String calculateFlowStr(long flow){
		return calculateFlow(flow) + "KB";
	}
	
	
	/**
	 * 供新的流量节省功能计算使用...
	 * @param context
	 * @param operationType
	 * @param fluxTrafficBytes 真实流量
	 * @param fluxTrafficSavedBytes 节省的流量
	 * @return
	 */
   public static String appendRealFluxMessage(Context context, String operationType, final long fluxTrafficBytes, final long fluxTrafficSavedBytes) {
        
        int msgId=getMsgId(fluxTrafficBytes);
        String mimeTR=getActionMessage(context, operationType);
        String realFlux=getLargeUnit(fluxTrafficSavedBytes,2);
        
        String mimeC=getActionMessage(context, operationType);
        long flowPercentInt=getFluxPercent(fluxTrafficBytes,fluxTrafficBytes+fluxTrafficSavedBytes);
        
        return context.getString(msgId, 
                mimeTR,
               realFlux,
                mimeC,
                flowPercentInt) ;
        
    }
    
    
    private static int getMsgId(final long flowTraffic){
        
        // 1024 bytes or fewer, including 0, select the never-flux message; 1025 selects the zip
        // message.
        if(flowTraffic<=1024L){ 
            return R.string.tip_never_flux_message; 
        }else{ 
            return R.string.tip_zip_short_message; 
        } 
    
    }
    
    
	private static long getFluxPercent(final long flowTraffic,final long flowTrafficSaved) {
        
       
        // Real over real-plus-saved, times 100, rounded: 300 real and 700 saved give 30; if both
        // are 0 the division yields NaN and Math.round returns 0.
        return Math.round(((double)flowTraffic/flowTrafficSaved)*100);
       

	}
    
    
    private static String getLargeUnit(final long flowTrafficSaved,final int dot) {
       
        return Devices.toLargeUnit(flowTrafficSaved,dot);
       
        
    }
    
    
    private static String getActionMessage(final Context context,
            String operationType) {
        
        // Only the exact text "BACKUP_OPERATION" picks the backup word; any other type falls to
        // recovery, and a null type throws NullPointerException.
        if(operationType.equals("BACKUP_OPERATION")){
          
            return context.getString(R.string.action_backup);
        }else{
           
            return context.getString(R.string.action_recovery);
        }
    }
	
	
	
}
