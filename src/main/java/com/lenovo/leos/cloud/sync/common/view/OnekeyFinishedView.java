/*
 * Completion screen for the one-key backup, built from an inflated layout with one row each for
 * contacts, call log, messages and apps, plus a confirm button. Callers usually call invisibleAll
 * and then the visible…Row methods for the data types that were handled, and attach the button's
 * action through setViewClickListener. FinishMessage is a serializable record whose constructor
 * stamps the current date.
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

import java.io.Serializable;
import java.util.Calendar;

//一键备份 完成界面

public class OnekeyFinishedView extends LinearLayout{

	private Context mContext;
	private TextView newContact;
	private TextView newMessage;
	private TextView newDial;
	private TextView newApp;
	private View smsRow;
	private View dialRow;
	private View contactRow;
	private View appRow;
	private Button mBackMain;
    
	public OnekeyFinishedView(Context context, AttributeSet attrs) {//XML中使用必须的
		super(context, attrs);
		this.mContext = context;
		initInflater();
	}
	
    public void initInflater(){
        // The layout is inflated with no parent and then added with full-width, wrap-height
        // params; the later findViewById calls search through this added child.
        View mRoot = LayoutInflater.from(mContext).inflate(R.layout.sdcard_multi_finish_view, null);
        addView(mRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        if (mRoot != null) {
        	newContact = (TextView)findViewById(R.id.new_contact);
        	newDial = (TextView)findViewById(R.id.new_dial);
        	newMessage = (TextView)findViewById(R.id.new_message);
        	newApp = (TextView)findViewById(R.id.new_app);
        	contactRow= findViewById(R.id.contact_finish_layout);
        	dialRow = findViewById(R.id.dial_finish_layout);
        	smsRow = findViewById(R.id.sms_finish_layout);
        	appRow = findViewById(R.id.app_finish_layout);
        	mBackMain = (Button)findViewById(R.id.finished_comfirm_button);
        }
    }
	
	/**
	 * Carries the result of a finished run; the date fields come from the moment of construction,
	 * and the rest are filled in by the caller.
	 */
	public static class FinishMessage implements Serializable {

		public int day;
		public int month;
		public int year;

		public int size;
		public long time;
		public long date;
		public int number;
		public int failNumber;
		public int totalNumber; 
        public String errorMessage;
        public FinishMessage() {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so adding 1 stores January as 1.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }
    
    public void setOnekeyTime(FinishMessage message) {
    }
    public void setNewdata(int newContact,int newDial,int newMessage,int newApp){
    	this.newContact.setText(newContact);
    	this.newDial.setText(newDial);
    	this.newMessage.setText(newMessage);
    	this.newApp.setText(newApp);
    }
    /**
     * 设置按钮响应
    */
    public void setViewClickListener(final View.OnClickListener onClickListener){
		if(mBackMain != null){
			mBackMain.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickListener.onClick(v);
				}
			});
		}
      }
    public void setAllClickListener(View.OnClickListener listener1 ,View.OnClickListener listener2, View.OnClickListener listener3){
    	setViewClickListener(listener1);  
    }
    public void setButtonText(String strBuff){
    	mBackMain.setText(strBuff);
    }
    public void visibleContactRow(){
    	contactRow.setVisibility(View.VISIBLE);
    }
    public void visibleSMSRow(){
    	smsRow.setVisibility(View.VISIBLE);
    }
    public void visibleDialRow(){
    	dialRow.setVisibility(View.VISIBLE);
    }
    public void visibleAppRow(){
    	appRow.setVisibility(View.VISIBLE);
    }
    /**
     * All four rows become GONE, so the layout collapses around them until a visible…Row call
     * shows one again.
     */
    public void invisibleAll(){
    	contactRow.setVisibility(View.GONE);
    	smsRow.setVisibility(View.GONE);
    	dialRow.setVisibility(View.GONE);
    	appRow.setVisibility(View.GONE);
    } 
}
