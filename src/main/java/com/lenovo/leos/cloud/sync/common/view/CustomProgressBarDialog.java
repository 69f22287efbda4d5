/*
 * Shows a non-cancelable dialog holding a progress bar, a percentage label and an optional status
 * line. These are inflated in onCreate and handed to CustomDialog as its custom view before
 * super.onCreate lays the dialog out. Its own mMessage and message fields hide the parent's, so
 * status text goes to the inflated status view. Because a custom view is set, the parent ignores
 * any text passed through setMessage(CharSequence).
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class CustomProgressBarDialog extends CustomDialog {
    private AnimationProgressBar mProgressBar;
    private TextView mCountView;
    private TextView mMessage;
    private Context context;
    private String message;

    public CustomProgressBarDialog(Context context) {
        super(context, false, null);
        this.context = context;
    }

    /**
     * Writes to the title view directly without touching mTitle, so it needs onCreate to have run
     * and shows only if a title was set beforehand.
     */
    public void setProgressBarTitle(String title) {
        getTitleView().setText(title);
    }

    /**
     * Puts the text, at 18sp, into the same label as the percentage, so the next setProgress call
     * overwrites it.
     */
    public void setProgressBarMsg(String msg) {
        if (mCountView != null) {
            mCountView.setTextSize(18);
            mCountView.setText(msg);
        }
    }

    public void setProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
        if (mCountView != null) {
            // For example, 42 shows as "42%".
            mCountView.setText(progress + "%");
        }
    }

    /**
     * Needs onCreate to have run. It changes only the text, so a status view hidden at creation
     * for lack of a message stays hidden.
     */
    public void updateMessage(String message) {
        if(!TextUtils.isEmpty(message)){
            mMessage.setText(message);
        }
    }

    /**
     * Any lookup failure leaves message null, which hides the status line at creation.
     */
    @Override
    public void setMessage(int msgId) {
        try {
            message = context.getResources().getString(msgId);
        } catch (Exception e) {
            message = null;
        }
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before super.onCreate, whose build() adds it to the
        // dialog's content panel.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.custom_dialog_single_progress, null);
        setView(view);
        mProgressBar = (AnimationProgressBar) view
                .findViewById(com.lenovo.lsf.account.res.R.id.progress);
        mProgressBar.setProgress(0);
        mCountView = (TextView) view.findViewById(R.id.progress_percent);
        mMessage = (TextView)view.findViewById(R.id.status_text);
        
        if(TextUtils.isEmpty(message)){ 
            mMessage.setVisibility(View.GONE);
        }else{ 
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(message);
        }
        super.onCreate(savedInstanceState);
    }

}
