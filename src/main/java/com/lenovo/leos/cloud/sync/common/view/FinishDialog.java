/*
 * A result dialog with a fixed finish title, vertically centred message text and a confirm button
 * with no click action. setMessage writes straight into the inherited text view, and setButtonTest
 * relabels the confirm button only when the base class returns one.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.lps.cloud.sync.row.R;

public class FinishDialog extends MessageResultDialog {

    public FinishDialog(Context context) {
        // Theme 0 is passed on to the base dialog, which then picks its own theme.
        this(context, 0);
    }

    public FinishDialog(Context context, int theme) {
        super(context, theme);

        this.setTitle(context.getString(R.string.dialog_finish_title));

        setMessageGravity(Gravity.CENTER_VERTICAL);
        setPositiveButton(context.getString(R.string.dialog_confirm), null);
    }

	public FinishDialog setButtonTest(String str) {
		Button confimButton = getConfirmButton();
		if (confimButton != null) {
				confimButton.setText(str);
		}
		return this;
	}
    public void setMessageGravity(int gravity) {
        mText.setGravity(gravity);
    }

    @Override
    public Dialogs.MessageDialog setMessage(CharSequence text) {
    	mText.setText(text);
    	return this;
    }

    public Button getConfirmButton() {
        return this.getButtonById(BUTTON_POSITIVE);
    }
}
