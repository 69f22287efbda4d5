/*
 * A modal loading dialog with an indeterminate spinner and an optional message. init() builds the
 * views, either from onCreate or earlier from the first setMessage call. Each time the dialog is
 * shown, a new Timer ticks at a fixed period: the first tick makes it cancelable if closeable is
 * set, and the tenth dismisses it and cancels the timer. onStop cancels the timer so it does not
 * outlive the dialog.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 加载中对话框：显示10秒后可取消，显示100秒后自动关闭
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;
    private ProgressBar progressView;
    private int mMessageResId;
    private Timer timer;
    /**
     * When false, the dialog stays non-cancelable for good, because only the first timer tick ever
     * lifts the restriction.
     */
    private boolean closeable = true;

    public LoadingDialog(Context context, int messageResId, boolean closeable) {
        super(context, R.style.loading_dialog);
        this.mMessageResId = messageResId;
        this.closeable = closeable;
    }
    
    public LoadingDialog(Context context, boolean closeable) {
        super(context, R.style.loading_dialog);
        this.closeable = closeable;
    }
    
    public LoadingDialog(Context context) {
        this(context, true);
    }
    
    public LoadingDialog(Context context, int messageResId) {
        this(context, messageResId, true);
    }

    @Override
        protected void onStop() {
            if (timer != null) {
                timer.cancel();
            }
            super.onStop();
        }

    protected void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog, null);
        messageView = (TextView) view.findViewById(android.R.id.text1);
        // The constructors without a resource id leave this at 0, so the layout's own text stays.
        if (mMessageResId > 0) {
        	messageView.setText(mMessageResId);
        }
        progressView = (ProgressBar) view.findViewById(android.R.id.progress);
        progressView.setIndeterminate(true);
        setContentView(view);
        // The back key and outside touches are blocked until the first timer tick.
        setCancelable(false);
    	setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// A new timer and task are made on every show, so the tick count starts again from
				// zero each time.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					private int timercount = 0;
					@Override
					public void run() {
						timercount++;
						if (timercount == 1) {
						    setDlgCancelable();
                        }
						if (timercount == 10) {
							dismissLoadingDlg();
							timer.cancel();
						}
					}
					
					private void dismissLoadingDlg() {
						if (LoadingDialog.this != null && LoadingDialog.this.isShowing()) {
							try {
								LoadingDialog.this.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					private void setDlgCancelable() {
						if (closeable && LoadingDialog.this != null && LoadingDialog.this.isShowing()) {
						    try {
						        LoadingDialog.this.setCancelable(true);
						    } catch (Exception e) {
		                        e.printStackTrace();
		                    }
						}
					}
				}, 1000 * 10, 1000 * 10);
			}
		});
    }

    public void setMessage(CharSequence message) {
        // Calling setMessage before onCreate builds the views early; onCreate then skips init
        // because messageView is already set.
        if (messageView == null) {
            init();
        }
        messageView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (messageView == null) {
            init();
        }
    }
}
