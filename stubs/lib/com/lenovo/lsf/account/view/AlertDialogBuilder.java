/*
 * Stand-in for the account (sign-in) SDK's dialog builder: a title, a message and two buttons on
 * the SDK's dialog layout; a button runs its listener, if any, and closes the dialog.
 */
package com.lenovo.lsf.account.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.lsf.account.PsLoginActivity;

public class AlertDialogBuilder {

    private final Context context;
    private int title;
    private int message;
    private int positiveText;
    private int negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(int title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(int message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public Dialog create() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(PsLoginActivity.getIdentifier(context, "layout", "alert_dialog_holo"));
        ((TextView) dialog.findViewById(PsLoginActivity.getIdentifier(context, "id", "alertTitle"))).setText(title);
        ((TextView) dialog.findViewById(PsLoginActivity.getIdentifier(context, "id", "message"))).setText(message);
        bind(dialog, "dialog_button_ok", positiveText, positiveListener);
        bind(dialog, "dialog_button_cancel", negativeText, negativeListener);
        return dialog;
    }

    private void bind(final Dialog dialog, String id, int text, final View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(PsLoginActivity.getIdentifier(context, "id", id));
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
