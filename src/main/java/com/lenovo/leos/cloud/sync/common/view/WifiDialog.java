/*
 * Warns that the device is not on Wi-Fi and offers two choices: continue anyway or open the
 * network settings. Both buttons share one listener, which acts on the pressed button and then
 * dismisses the dialog.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.lps.cloud.sync.row.R;

public class WifiDialog extends Dialogs.ConfirmDialog {

    private Context context;
    private OnGoingListener onGoingListener;
    /**
     * The positive button calls onGoing only if a listener was set; without one, continuing just
     * closes the dialog. The negative button opens the system network settings.
     */
    private OnClickListener onWifiListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (onGoingListener != null) {
                    onGoingListener.onGoing();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Networks.opentNetworkSettingActivity(context);
                break;
            }
            dismiss();
            
        }
    };

    /**
     * Passes 0 as the second constructor argument; both buttons are wired to onWifiListener.
     */
    public WifiDialog(Context context) {
        super(context, 0);
        this.context = context;
        setTitle(context.getString(R.string.setting_network));
        setMessage(context.getString(R.string.photo_dialog_wifi_model));
        setPositiveButton(context.getString(R.string.exit_dialog_continue),
                onWifiListener);
        setNegativeButton(context.getString(R.string.photo_dialog_setting_net),
                onWifiListener);
    }

    /**
     * May be set or replaced at any time before a button is pressed, since the listener field is
     * read at click time.
     */
    public void setOnGoingListener(OnGoingListener onGoingListener) {
        this.onGoingListener = onGoingListener;
    }

    /**
     * Callback for the user choosing to continue without Wi-Fi.
     */
    public interface OnGoingListener {
        void onGoing();
    }
}
