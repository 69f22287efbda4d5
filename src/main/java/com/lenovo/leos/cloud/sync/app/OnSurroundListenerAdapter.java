/*
 * Empty implementations of the surround listener callbacks with Integer progress, so subclasses
 * override only the ones they need.
 */
package com.lenovo.leos.cloud.sync.app;

public class OnSurroundListenerAdapter implements AsyncTaskExecuter.OnSurroundListener<Integer> {

	@Override
	public void before(Object app) {
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	}

	@Override
	public void after(Object result) {
	}

	@Override
	public void onCancelled(Object result) {
	}

	@Override
	public void onAbort() {
	}

}
