/*
 * Extends the confirm dialog from Dialogs: it centres the message, makes the negative button
 * dismiss the dialog, and exposes both buttons with null-checked text setters.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

public class ConfirmDialog extends Dialogs.ConfirmDialog {

	public ConfirmDialog(Context context) {
		super(context, 0);
		mText.setGravity(Gravity.CENTER);
		// Replaces any earlier click handler on the negative button. This assumes the button
		// exists here, unlike the setters below.
		this.getCancelButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmDialog.this.dismiss();
			}
		});
	}

	public Button getCancelButton() {
		return getButtonById(DialogInterface.BUTTON_NEGATIVE);
	}
	
	public Button getConfirmButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}
	
	public void setConfirmButtonText(String textValue) {
		Button button = getConfirmButton();
		// getButtonById may return null, in which case no text is set.
		if(button != null) {
			button.setText(textValue);
		}
	}
	
	public void setCancelButtonText(String textValue) {
		Button button = getCancelButton();
		if(button != null) {
			button.setText(textValue);
		}
	}
}
