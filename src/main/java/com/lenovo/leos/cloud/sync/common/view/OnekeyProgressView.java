/*
 * Progress screen for a one-key backup or restore, with one progress bar and percentage label for
 * each of contacts, messages, call log and apps. setProgressing sends a numeric type code to the
 * matching per-type setter, which updates both the bar and its "N%" label. invisibleAll and the
 * visible…Progress methods pick which rows show, initTitle picks the backup or restore heading,
 * and clearProgress resets every row to 0.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

//一键备份 备份进度页面

public class OnekeyProgressView extends LinearLayout{

	private Context mContext;
	/**
	 * Per-type bars; each is updated together with the matching percent label below.
	 */
	private AnimationProgressBar smsProgressBar;
	private AnimationProgressBar contactProgressBar;
	private AnimationProgressBar dialProgressBar;
	private AnimationProgressBar appProgressBar;
	private Button mBnCancel;
	private TextView subTitle;
	/**百分比显示**/
	private TextView contactPercent;
	private TextView smsPercent;
	private TextView dialPercent;
	private TextView appPercent;
	
	/*布局显示**/
	private LinearLayout contactLayout;
	private LinearLayout smsLayout;
	private LinearLayout dialLayout;
	private LinearLayout appLayout;

    
	public OnekeyProgressView(Context context, AttributeSet attrs) {//XML中使用必须的
		super(context, attrs);
		this.mContext = context;
		initInflater();
	}
	
    public void initInflater(){
        // The inflated root is added with full-width, wrap-height params; bars and the cancel
        // button are looked up in the root, the other views through this layout.
        View mRoot = LayoutInflater.from(mContext).inflate(R.layout.sdcard_muliti_progress_view, null);
        addView(mRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        if (mRoot != null) {
        	contactProgressBar = (AnimationProgressBar)mRoot.findViewById(R.id.contanct_progress_bar);
        	smsProgressBar = (AnimationProgressBar)mRoot.findViewById(R.id.sms_progress_bar);
        	dialProgressBar = (AnimationProgressBar)mRoot.findViewById(R.id.dial_progress_bar);
        	appProgressBar = (AnimationProgressBar)mRoot.findViewById(R.id.app_progress_bar);
        	mBnCancel = (Button)mRoot.findViewById(R.id.one_key_cancel_button);
        	subTitle = (TextView)findViewById(R.id.handle_title);
        	contactPercent = (TextView)findViewById(R.id.contact_percent);
        	dialPercent = (TextView)findViewById(R.id.dial_percent);
        	smsPercent = (TextView)findViewById(R.id.sms_percent);
        	appPercent = (TextView)findViewById(R.id.app_percent);
        	
        	contactLayout = (LinearLayout)findViewById(R.id.contact_progress_layout);
        	dialLayout = (LinearLayout)findViewById(R.id.dial_progress_layout);
        	smsLayout = (LinearLayout)findViewById(R.id.sms_progress_layout);
        	appLayout = (LinearLayout)findViewById(R.id.app_progress_layout);
        }
    }
    public void setOnCancelListener(View.OnClickListener listener){
    	// No listener is attached if the layout has no cancel button.
    	if(mBnCancel!= null)
    		mBnCancel.setOnClickListener(listener);
    }
    public void setContactProgressing(int newProgress){
    	 contactProgressBar.setProgress(newProgress);
    	 // The value is shown as given, not clamped, so 42 is written as "42%".
    	 contactPercent.setText(newProgress+"%");
    }
    public void setDialProgressing(int newProgress){
   	 dialProgressBar.setProgress(newProgress);
   	 dialPercent.setText(newProgress+"%");
    }
    public void setSMSProgressing(int newProgress){
    	 smsProgressBar.setProgress(newProgress);
    	 smsPercent.setText(newProgress+"%");
    }
    public void setAppProgressing(int newProgress){
    	 appProgressBar.setProgress(newProgress);
    	 appPercent.setText(newProgress+"%");
    }
    public void initTitle(int oType){
    	// Type 1 shows the backup heading and 2 the restore heading; any other value leaves the
    	// current heading.
    	switch(oType){
    	case 1:
    		subTitle.setText(R.string.during_back_up);
    		break;
    	case 2:
    		subTitle.setText(R.string.during_restore);
    		break;
    	default:
    		break;
    	}
    }
    /**
     * Sets all four bars and labels to 0 without changing which rows are visible.
     */
    public void clearProgress(){
    	contactProgressBar.setProgress(0);
    	dialProgressBar.setProgress(0);
    	smsProgressBar.setProgress(0);
    	appProgressBar.setProgress(0);
    	contactPercent.setText(0+"%");
        dialPercent.setText(0+"%");
        smsPercent.setText(0+"%");
        appPercent.setText(0+"%");
    }
    public void visibleSMSProgress(){
    	smsLayout.setVisibility(View.VISIBLE);
    }
    
    public void visibleContactProgress(){
    	contactLayout.setVisibility(View.VISIBLE);
    }
    
    public void visibleDialProgress(){
    	dialLayout.setVisibility(View.VISIBLE);
    }
    
    public void visibleAppProgress(){
    	appLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * All four rows become GONE; callers then show the rows they need with the visible…Progress
     * methods.
     */
    public void invisibleAll(){
    	smsLayout.setVisibility(View.GONE);
    	contactLayout.setVisibility(View.GONE);
    	dialLayout.setVisibility(View.GONE);
    	appLayout.setVisibility(View.GONE);
    }

    public void setProgressing(int type, int newProgress){
    	// Type codes: 0 contacts, 1 messages, 2 call log, 3 apps; any other code is ignored.
    	switch(type){
    	case 0:
    		setContactProgressing(newProgress);
    		break;
    	case 1:
    		setSMSProgressing(newProgress);
    		break;
    	case 2:
    		setDialProgressing(newProgress);
    		break;
    	case 3:
    		setAppProgressing(newProgress);
    		break;
    	default :
    		break;
    	}
    }
    
}
