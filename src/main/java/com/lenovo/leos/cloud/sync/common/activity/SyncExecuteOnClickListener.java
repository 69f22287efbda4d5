/*
 * Turns a view click into a Handler message whose what is the clicked view's id, optionally tagged
 * with a module value in arg1, so one handler can route clicks from many buttons.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class SyncExecuteOnClickListener implements View.OnClickListener {
    private Handler handler;
    private int moduleValue;

    public SyncExecuteOnClickListener() {
        this(null);
    }

    public SyncExecuteOnClickListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        // With no handler set, clicks are ignored. A moduleValue of 0 or less leaves arg1 as
        // obtainMessage set it.
        if (handler != null) {
            Message message = handler.obtainMessage(v.getId());
            if (moduleValue > 0) {
                message.arg1 = moduleValue;
            }
            handler.sendMessage(message);
        }
    }
    
    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setModuleValue(int moduleValue) {
        this.moduleValue = moduleValue;
    }

}
