/*
 * Shows toast messages from any thread. Each call starts a new thread, which posts the real work
 * to a Handler on the main looper. One shared Toast is reused: later calls change its text and
 * duration and show it again, so a new message replaces the one on screen instead of queueing
 * behind it. synObj guards creation and updating of that shared Toast.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    
    /**
     * Bound to the main looper when the class loads, so toast work always runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Created on the first show, with that call's context, and kept for all later messages.
     */
    private static Toast toast = null;
    
    private static Object synObj = new Object();

    
    /**
     * 可在子线程、非主线程中调用
     * @param context
     * @param text
     */
    public static void showMessage(Context context, String text){
        showMessage(context,text,Toast.LENGTH_SHORT);
    }
    
    /**
     * 可在子线程、非主线程中调用
     * @param context
     * @param resId
     */
    public static void showMessage(Context context,int resId){
        showMessage(context,resId,Toast.LENGTH_SHORT);
    }
    
    public static void cancelToast(){
    }
    
    /**
     * 可在子线程、非主线程中调用
     * @param context
     * @param text
     */
    public static void showMessage(final Context context, final String text,final int duration){
        new Thread (
                new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                synchronized (synObj) {
                                    if(null!=toast){
                                        toast.setText(text);
                                        toast.setDuration(duration);
                                    }else{
                        				// The context from this first call stays with the shared
                        				// Toast for later messages.
                        				toast= Toast.makeText(context, text, duration);
                        			}
                                    toast.show();
                                }
                            }
                        });
                    }
                }
        ).start();
    }
    
    /**
     * 可在子线程、非主线程中调用
     * @param context
     * @param resId
     */
    public static void showMessage(final Context context,final int resId,final int duration){
        new Thread (
                new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                synchronized (synObj) {
                                    if(null!=toast){
                                        // Resolves the resource id through the existing Toast,
                                        // with the context it was created from.
                                        toast.setText(resId);
                                        toast.setDuration(duration);
                                    }else{
                        				toast= Toast.makeText(context,resId, duration);
                        			}
                                    toast.show();
                                }
                            }
                        });
                    }
                }
        ).start();
    }
}
