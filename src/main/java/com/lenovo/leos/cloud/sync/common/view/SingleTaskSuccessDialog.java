/*
 * Shows the success dialog after a single backup or restore task finishes. init sets the title, a
 * confirm button and a cancel button. The three-argument constructor then relabels the negative
 * button according to the task state and data type.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;

import com.lenovo.lps.cloud.sync.row.R;

public class SingleTaskSuccessDialog extends ConfirmResultDialog {
    protected Activity mActivity;
    
    /**
     * Creates the dialog with the default labels from init and no relabelled negative button.
     */
    public SingleTaskSuccessDialog(Activity activity) {
        super(activity);
        init(activity);
    }
    
    /**
     * state 1 uses the cloud label, state 2 picks a label per type (0, 1, 2, 6), and state 3 uses
     * the contact label. Any other state, or an unlisted type under state 2, leaves resourceId at
     * 0, and that value is still passed to setNegativeButtonText. For state 1 with type 6 the
     * negative button is hidden entirely.
     */
    public SingleTaskSuccessDialog(Activity activity, int type, int state) {
        super(activity);
        init(activity);
        
        int resourceId = 0;
        if(state == 1){
            resourceId = R.string.dialog_button_show_cloud;
            
            if(type == 6){
                getButtonById(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
            
        }else if(state == 2){
            switch (type) {
            case 0:
                resourceId = R.string.dialog_button_show_contact;
                break;
            case 1:
                resourceId = R.string.dialog_button_show_sms;
                break;
            case 6:
                resourceId = R.string.dialog_button_show_mms;
                break;
            case 2:
                resourceId = R.string.query_calllog;
                break;
            default:
                break;
            }
        }else if(state == 3){
            resourceId = R.string.dialog_button_show_contact;
        }
        setNegativeButtonText(resourceId);
        
    }

    /**
     * Must run before the negative button is relabelled, since it installs that button with the
     * cancel text. Both buttons get null listeners here.
     */
    public void init(Activity activity){
        mActivity = activity;
        mText.setGravity(Gravity.CENTER_VERTICAL);
        this.setTitle(mActivity.getString(R.string.regain_dialog_succsee_title));
        setCancelable(true);
        this.setPositiveButton(mActivity.getString(R.string.dialog_confirm), null);
        this.setNegativeButton(mActivity.getString(R.string.cancel), (OnClickListener) null);
    }
}
