/*
 * Base for single-progress dialogs that cannot be cancelled. Subclasses supply the message, the
 * cancel listeners and progress updates, and build their views in init(). The constructor calls
 * init() after storing the context and turning cancel off. Back presses are swallowed, so the
 * dialog closes only from code.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.View;

public abstract class AbstractProgressDialog extends Dialogs.SingleProgressDialog {
    protected Context context;

    public abstract String getMessage();

    public abstract void setMessage(String message);

    public abstract void setOnCancelClickListener(View.OnClickListener onCancelClickListener);

    public abstract void setOnCancelNoClickListener(View.OnClickListener cancelNoListener);

    public abstract void setOnCancelYesClickListener(View.OnClickListener cancelYesListener);

    public abstract void changeProgress(int progress, String... messages);

    public AbstractProgressDialog(Context context) {
        // Delegates with theme 0 so that both constructors share one setup path.
        this(context, 0);
    }

    public AbstractProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        this.setCancelable(false);
        // This runs inside the superclass part of a subclass's construction, so the subclass's own
        // field initializers have not run yet when init() executes.
        init();
    }

    /**
     * init the component
     */
    protected abstract void init();

    @Override
    public void onBackPressed() {
        // do nothing, ignore this event.
    }

}
