/*
 * A dialog that switches one content area between a progress view and a finished view, both from a
 * single inflated layout. The show methods set the two visibilities as a pair, and isProgress and
 * isFinished report the state by reading those visibilities back.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;
import com.lenovo.lps.cloud.sync.row.R;

public class SDcardMulitProgressDialog extends CustomDialog {

    private OnekeyProgressView progressView;
    private OnekeyFinishedView finishedView;

    public SDcardMulitProgressDialog(Context context) {
        super(context, false , null);
        View view = LayoutInflater.from(mContext).inflate(R.layout.sdcard_multi_progress_dialog, null);
        progressView = (OnekeyProgressView) view.findViewById(R.id.contentProgress);
        finishedView = (OnekeyFinishedView) view.findViewById(R.id.one_key_finished_view);
        setView(view);
    }

    public boolean isProgress(){
    	return progressView.getVisibility() == View.VISIBLE;
    }
    
    public boolean isFinished(){
    	return finishedView.getVisibility() == View.VISIBLE;
    }
    

    public void showProgressView(){
    	progressView.setVisibility(View.VISIBLE);
    	finishedView.setVisibility(View.GONE);
    }
    
    public void showFinisedView(){
    	progressView.setVisibility(View.GONE);
    	finishedView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides only the progress view and leaves the finished view as it was, so afterwards both
     * isProgress and isFinished can return false.
     */
    public void cancelled(){
    	progressView.setVisibility(View.GONE);
    }
    
    public void setDialogTitle(String title){
    	getTitleView().setText(title);
    }
    
    public View getContentProgressView() {
		return progressView;
	}
    
	public View getContentAfterView() {
		return finishedView;
	}

}
