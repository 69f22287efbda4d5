/*
 * Declares a dialog that can be shown or hidden, given a title and a message by text or resource
 * id, and given one button listener.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.DialogInterface;

public interface ResultDialog extends DialogInterface{
	
	void show();
	void hide();
	void setTitle(CharSequence title);
	void setTitle(final int titleId);
	Dialogs.MessageDialog setMessage(CharSequence message);
	Dialogs.MessageDialog setMessage(int message);
	void setButtonClickListener(OnClickListener listener);
	
}
