/*
 * Shows a fixed system-error dialog with a title, a message and a confirm button. The dialog acts
 * as its own click listener for that button.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.lps.cloud.sync.row.R;

public class SystemExceptionDialog extends MessageResultDialog implements DialogInterface.OnClickListener {

    public SystemExceptionDialog(Context context) {
        super(context, R.style.Theme_Sync_Dialog);
        
        setMessageGravity(Gravity.CENTER_VERTICAL);
    
        this.setTitle(context.getString(R.string.tip_system_error));
        this.setMessage(context.getString(R.string.system_exception_dialog_message));
        this.setPositiveButton(context.getString(R.string.dialog_confirm), this);
    }

    /**
     * Changes how the message text is aligned; the constructor applies vertical centering.
     */
    public void setMessageGravity(int gravity){
        mText.setGravity(gravity);
    }
    
    public Button getConfirmButton(){
        return getButtonById(DialogInterface.BUTTON_POSITIVE);
    }
    
    /**
     * The negative button cancels the dialog and any other button dismisses it. Only the positive
     * button is registered with this listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEGATIVE){
            dialog.cancel();
        }else{
            dialog.dismiss();
        }
    }

}
