/*
 * Tells the user there is no network, and offers to open the network settings or to cancel the
 * dialog.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.lps.cloud.sync.row.R;

public class NetworkTipDialog extends MessageResultDialog implements
        DialogInterface.OnClickListener {

    private Context context;

    public NetworkTipDialog(Context context) {
        super(context, 0);
        this.context = context;
        setTitle(R.string.net_title);
        setMessage(R.string.net_not_connect);
        setCancelable(true);
        setPositiveButton(R.string.netsetting, this);
        setNegativeButton(R.string.cancel, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lenovo_dialog_confirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button cancels the dialog; any other button opens network settings using
        // the stored context, then dismisses.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        } else {
            Networks.opentNetworkSettingActivity(context);
            dialog.dismiss();
        }
    }

}
