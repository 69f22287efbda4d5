/*
 * Keeps one shared registry of SMS list fragments and calls notifyChangeName on each of them when
 * notifyObservable runs. Fragments join with addObservable and leave with removeObservable.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhoneNum2NameObserver {
	private static PhoneNum2NameObserver selfInstance;
	private List<BaseFragment> observables = Collections
			.synchronizedList(new ArrayList<BaseFragment>());

	private PhoneNum2NameObserver() {

	}

	public synchronized static PhoneNum2NameObserver getInstance() {
		if (selfInstance == null) {
			selfInstance = new PhoneNum2NameObserver();
		}
		return selfInstance;
	}

	public void addObservable(BaseFragment o) {
		synchronized (selfInstance) {
			// Duplicates are ignored, so a fragment gets at most one call per notification.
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

	/**
	 * Unlike the delete observer, this calls every registered fragment directly on the caller's
	 * thread, with no UI-thread posting and no sender excluded.
	 */
	public void notifyObservable() {
		synchronized (selfInstance) {
			for (BaseFragment observable : observables) {
				observable.notifyChangeName();
			}
		}
	}
}
