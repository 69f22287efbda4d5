/*
 * Confirm dialog implementing ResultDialog that stores one DialogInterface.OnClickListener as the
 * tag of both buttons and sets their text from string resources.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

public class ConfirmResultDialog extends ConfirmDialog implements ResultDialog {

	
	public ConfirmResultDialog(Context context) {
		super(context);
	}

	@Override
	public void setButtonClickListener(DialogInterface.OnClickListener buttonListener) {
		// The listener is only attached as each button's tag. The negative button's click handler
		// stays the dismiss that ConfirmDialog set.
		getButtonById(DialogInterface.BUTTON_NEGATIVE).setTag(buttonListener);
		getButtonById(DialogInterface.BUTTON_POSITIVE).setTag(buttonListener);
	}

	public void setPositiveButtonText(int textValue) {
		getButtonById(DialogInterface.BUTTON_POSITIVE).setText(textValue);
	}

	public void setNegativeButtonText(int textValue) {
		getButtonById(DialogInterface.BUTTON_NEGATIVE).setText(textValue);
	}
}
