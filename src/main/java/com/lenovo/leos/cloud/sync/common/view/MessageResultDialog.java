/*
 * Message dialog whose positive button carries the result listener as its view tag, for handling
 * elsewhere in the dialog code.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

public class MessageResultDialog extends Dialogs.MessageDialog implements
		ResultDialog {

    public MessageResultDialog(Context context, int theme) {
        super(context, theme);
    }

	@Override
	public void setButtonClickListener(DialogInterface.OnClickListener impl) {
		getButtonById(DialogInterface.BUTTON_POSITIVE)
				.setTag(impl);
	}

}
