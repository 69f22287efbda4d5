/*
 * A bar of four time-range tabs, inflated from a layout, with a ScrollerLine indicator underneath.
 * A tab tap, accepted only after setClick(true), asks the ScrollerLine to snap to that tab's
 * index. The ScrollerLine reports the tab it reaches through TimeScrollToTabListener, and
 * changeTabState then notifies the registered listener and recolours the tabs.
 * setOnSlideBarChangeListener must be called before any tab is reached, since changeTabState calls
 * the listener without a null check.
 */
package com.lenovo.leos.cloud.sync.smsv2.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class TopSlidebar extends LinearLayout implements View.OnClickListener{
	private ViewGroup root;
	private Context mContext;
	private ScrollerLine scrollLine;
	private OnSlideBarChangeListener slideBarChangeListener;
	/**
	 * False until setClick(true), so taps are ignored by default. This is separate from
	 * enableClick, which changes the tabs' enabled state.
	 */
	private boolean isClick = false;
	
	private TextView oneWeek;
	private TextView twoWeek;
	private TextView oneMonth;
	private TextView all;
	
	public interface OnSlideBarChangeListener{
		public void onSlideBarChanged(int index);
	}
	

 public TopSlidebar(Context context) {
	super(context);
	mContext =context;
	init();
}
 public TopSlidebar(Context context, AttributeSet attrs){    
	      super(context, attrs);  
	      mContext =context;
	      init();
}
 
 /**
  * Both constructors call this. The layout is inflated with no parent and then added with
  * wrap-content size.
  */
 public void init(){
	 Log.d("MainActivity","------------TobSlideBar init start----------");
	 root = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.sms_top_tab_bar, null);   
     addView(root,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
     
     oneWeek = (TextView)root.findViewById(R.id.oneweek);
     twoWeek = (TextView)root.findViewById(R.id.twoweek);
     oneMonth = (TextView)root.findViewById(R.id.onemonth);
     all = (TextView)root.findViewById(R.id.all);
     
     oneWeek.setOnClickListener(this);
     twoWeek.setOnClickListener(this);
     oneMonth.setOnClickListener(this);
     all.setOnClickListener(this);
     
     scrollLine = (ScrollerLine)root.findViewById(R.id.scrollLine);
     scrollLine.setOnScrollToTabListener(new TimeScrollToTabListener());
     Log.d("MainActivity","------------TobSlideBar init end----------");
     
 }
 
 /**
  * Disabled tabs deliver no clicks, so this blocks taps even while isClick is true.
  */
 public void enableClick(boolean enable){
	 this.oneMonth.setEnabled(enable);
	 this.twoWeek.setEnabled(enable);
	 this.oneWeek.setEnabled(enable);
	 this.all.setEnabled(enable);
	
 }
 
 public void setClick(boolean click){
	 isClick = click;
 }
 
 @Override
 public void onClick(View v) {
	 if(isClick){
		// The second argument is the tab index, 0 to 3 from oneWeek to all, which is the same
		// index changeTabState later receives.
		switch (v.getId()) {
		case R.id.oneweek:				
			scrollLine.snapToScreenOffset(4, 0);					
			break;
		case R.id.twoweek:				
			scrollLine.snapToScreenOffset(4, 1);	
			break;
		case R.id.onemonth:		
			scrollLine.snapToScreenOffset(4, 2);		
			break;
		case R.id.all:		
			scrollLine.snapToScreenOffset(4, 3);			
			break;
		default:
			break;
		}		
	 }	 
 }
 
 /**
  * The listener is notified before the colours change. Index 0 to 3 gives the matching tab the
  * highlight colour and the other three grey; any other index only notifies.
  */
 private void changeTabState(int which){
	 slideBarChangeListener.onSlideBarChanged(which);
	 switch (which) {
		case 0:
			oneWeek.setTextColor(Color.parseColor("#007fe0"));
			twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
			oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
			all.setTextColor(Color.parseColor("#B5B2AA"));
			break;
		case 1:
			oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
			twoWeek.setTextColor(Color.parseColor("#007fe0"));
			oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
			all.setTextColor(Color.parseColor("#B5B2AA"));
			break;
		case 2:
			oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
			twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
			oneMonth.setTextColor(Color.parseColor("#007fe0"));
			all.setTextColor(Color.parseColor("#B5B2AA"));
			break;
		case 3:
			oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
			twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
			oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
			all.setTextColor(Color.parseColor("#007fe0"));
			break;
		default:
			break;
		}
 }
 
 public void setOnSlideBarChangeListener(OnSlideBarChangeListener listener){
	 slideBarChangeListener = listener;
 }
 
 /**
  * Moves the indicator back to the first position.
  */
 public void clearPosition(){
	 scrollLine.setDefaultScreen(0);
 }
 
 /**
  * Connects the ScrollerLine's callback to changeTabState, so tab state changes only when the
  * indicator reports where it landed.
  */
 private class TimeScrollToTabListener implements ScrollerLine.OnScrollToTabListener {

	@Override
	public void doAction(int which) {
		changeTabState(which);
	}
	  
}
}
