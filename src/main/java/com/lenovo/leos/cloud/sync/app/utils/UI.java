/*
 * Thread checks against Android's main looper: one compares the current thread with the looper's
 * thread, the other throws IllegalStateException when called off it.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.os.Looper;

public class UI {

	public static boolean inMainThread() {
		Looper mainlooper = Looper.getMainLooper();
		Thread mainthread = mainlooper.getThread();
		Thread thisthread = Thread.currentThread();
		return mainthread == thisthread;
	}
	
	public static void forceMainThread()throws IllegalStateException{
		if(!inMainThread()){
			throw new IllegalStateException("Not in main thread!");
		}
	}
	
	

}
