/*
 * Reads subscriber IDs (IMSI) for SIM slots and decides whether a SIM is usable. Per-slot lookups
 * call TelephonyManager methods by reflection: the Gemini variant on MTK dual-SIM platforms and
 * the plain variant elsewhere. When a slot gives nothing, the default subscriber ID is used
 * instead. Reflection failures are logged and turn into null, so callers get null or an empty
 * value rather than an exception.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Method;

public final class SimCardUtil {
	
	/**
	 * Slot indexes passed to the per-slot subscriber ID methods.
	 */
	private static final int GEMINI_SIM_1 = 0;
	private static final int GEMINI_SIM_2 = 1;
	
	private SimCardUtil(){
		
	}
	
	// Without a ready SIM state, a SIM still counts as present when either slot reports an IMSI
	public static boolean isSimReady(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isSimReady1 = true;
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            String imsi1 = getIMSI(context, GEMINI_SIM_1);
        	String imsi2 = getIMSI(context, GEMINI_SIM_2);
        	if((imsi1 == null || imsi1.equals("")) && (imsi2 == null || imsi2.equals(""))){
        		isSimReady1 = false;
        	}
        }
		return isSimReady1;
	}
	
	/**
	 * Falls back to the device's default subscriber ID when the slot lookup is null or empty. This
	 * means two slots can report the same value.
	 */
	public static String getIMSI(Context context, int simNo) {
		TelephonyManager telephonyMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null; 
		if(PlatformUtil.getMTKGeminiSupport()) {
			imsi = getIMSIbyMTKGemini(simNo,telephonyMan,imsi);	
		} else{	
			imsi = getIMSIbyNormal(simNo, telephonyMan, imsi);
		}
		
		if(imsi == null || imsi.length() == 0){	
			try {
				imsi = telephonyMan.getSubscriberId(); 
			} catch (Exception e) { 
				LogUtil.w(e);
			}
		}
		return imsi; 
	}
	
	/**
	 * The passed imsi is replaced by the reflection result, which is null when the method is
	 * missing or fails.
	 */
	private static String getIMSIbyNormal(int simNo,TelephonyManager telephonyMan,String imsi) {
		try {
			imsi = (String)getTelephonyManagerInvoke(telephonyMan,"getSubscriberId",simNo);
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return imsi; 
	}
	
	/**
	 * Queries only when the passed imsi is empty; getIMSI always passes null.
	 */
	private static String getIMSIbyMTKGemini(int simNo,TelephonyManager telephonyMan,String imsi) {
		if(imsi == null || imsi.length() == 0){
			try {
				imsi = (String)getTelephonyManagerInvoke(telephonyMan,"getSubscriberIdGemini",simNo);
			} catch (Exception e) {
				LogUtil.w(e);
			}
		}
		return imsi; 
	}
	
	/**
	 * Confirms that the name is declared on TelephonyManager before looking up a public method of
	 * that name taking one int on the runtime class. The result is null if the method is absent or
	 * the call throws.
	 */
	private static Object getTelephonyManagerInvoke(TelephonyManager telephonyManager, String method_name, int simNo) {		
		Object object = null;
		try {
			if(getMethodDeclaration(TelephonyManager.class,method_name)){			
				Method method = telephonyManager.getClass().getMethod(method_name, new Class[]{int.class});
				object = method.invoke(telephonyManager, simNo);
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return object;
	}
	
	/**
	 * Matches by name only, so any overload with that name counts as found.
	 */
	private static boolean getMethodDeclaration(Class<?> paramClass, String methodName){
		boolean found=false;
		try{
			Method[] arrayOfMethod = paramClass.getDeclaredMethods();	
		    for(Method method: arrayOfMethod){	      
    		    if(methodName.equals(method.getName())){ 
    		    	found =true;
    		    	break;
    		    }
		    }
		}catch(Exception e){
			LogUtil.w(e);
		} 
		return found;
	}
}
