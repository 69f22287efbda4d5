/*
 * Keeps one shared registry of SMS list fragments. When one fragment deletes messages, every other
 * registered fragment is told to reload its data on the UI thread. Fragments join with
 * addObservable, and the list keeps each one until removeObservable is called.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DelSmsObserver {
	private static DelSmsObserver selfInstance;
	private List<BaseFragment> observables = Collections.synchronizedList(new ArrayList<BaseFragment>());

	private DelSmsObserver() {

	}

	/**
	 * Lazily creates the single instance; the static synchronized lock stops two threads from each
	 * building one.
	 */
	public synchronized static DelSmsObserver getInstance() {
		if (selfInstance == null) {
			selfInstance = new DelSmsObserver();
		}
		return selfInstance;
	}

	public void addObservable(BaseFragment o) {
		// Locks on the singleton so add, remove and notify never interleave, and the contains
		// check keeps a fragment from being listed twice.
		synchronized (selfInstance) {
			if (!observables.contains(o)) {
				observables.add(o);
			}
		}
	}

	public void removeObservable(BaseFragment o) {
		synchronized (selfInstance) {
			observables.remove(o);
		}
	}

	public void notifyObservable(final BaseFragment selfFragment) {
		synchronized (selfInstance) {
			for (final BaseFragment observable : observables) {
				// The sender is skipped by reference. Each other fragment's initData is posted to
				// the UI thread rather than run inline.
				if (selfFragment != observable) {
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							observable.initData();
						}
					});

				}
			}
		}
	}
}
