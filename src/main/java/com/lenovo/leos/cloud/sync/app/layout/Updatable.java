package com.lenovo.leos.cloud.sync.app.layout;

import android.os.Handler;
import android.view.View;

public interface Updatable<T extends ListItem> {
	public void prepare(int position, InstallListener l);

	/**
	 * 在UI线程更新
	 * @param item
	 */
	public void update(T item);

	/**
	 * 在UI线程之外更新
	 * 
	 * @param item
	 * @param uiHandler UI Handler
	 */
	public void update(T item, Handler uiHandler);
	/**
	 * Callback passed to prepare(). It receives the row, its item and a view.
	 */
	public interface InstallListener {
		public void onInstall(Updatable<ListItem> installView, ListItem item, View view);
	}
}
