/*
 * Runs the SMS operate screen: the same three-tab pager layout as the backup screen, filled with
 * the operate variants of the contact, time and content fragments. Unlike the backup and restore
 * screens, it extends FragmentActivity directly and sets up its own MainTopBar instead of relying
 * on a list-edit base class. onCreate sets the layout, configures the top bar, wires the tab
 * toggle and pager, builds the fragments and attaches the adapter in that order, then asks the
 * statistics source to reload SMS data. The back button records a user action, finishes the
 * activity and clears the current task holder.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.operate.SmsOperateTimeFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SmsOperateActivity extends FragmentActivity {
	
	/**
	 * A limit of 2 with three pages keeps every page alive: from page 0, pages 1 and 2 are both
	 * within reach, so switching tabs never tears down a fragment.
	 */
	private static final int TOTAL_PAGE = 2;
	/**
	 * Pager indices that must match the add order in initFragment.
	 */
	private static final int TAB_CONTACT = 0;
	private static final int TAB_TIME = 1;
	private static final int TAB_CONTENT = 2;
	
	protected TabToggleButton mToggleButton;
	private ViewPager viewPager;	
	private List<BaseFragment> fragments;
	private MainTopBar mainTopBar;
	
	
	@Override
	protected void onCreate(Bundle saveInastance) {
		// The platform requires super.onCreate to run before the layout is set.
		super.onCreate(saveInastance);
		setContentView(R.layout.sms_backup_layout);
		initMaintopBar();
		initView();
		initFragment();
		// Requires initView and initFragment to have run first, or the pager or the fragment list
		// would be null.
		viewPager.setAdapter(new SmsFragmentPagerAdapter(getSupportFragmentManager(), fragments));           
		viewPager.setOffscreenPageLimit(TOTAL_PAGE);  
		//清空短信缓存，重新统计所有短信
		StatisticsInfoDataSource.getInstance(getApplicationContext()).reloadSmsData();
	}
	

	public void initView(){        
		viewPager = (ViewPager) findViewById(R.id.sms_view_pager);   
		mToggleButton = (TabToggleButton) findViewById(R.id.sms_tab);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Maps the tapped button's id to a page; unknown ids are ignored.
				int tabID = view.getId();
                if (tabID == R.id.tab_toggle_left) {
                	viewPager.setCurrentItem(TAB_CONTACT);
                }else if (tabID == R.id.tab_toggle_middle) {
                	viewPager.setCurrentItem(TAB_TIME);
                }else if (tabID == R.id.tab_toggle_right) {
                	viewPager.setCurrentItem(TAB_CONTENT);
                }
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { 
            @Override
            public void onPageSelected(int arg0){
            	// Keeps the toggle highlight on the page reached by a swipe and drops any open
            	// keyboard from the page just left.
            	mToggleButton.setButtonSelectedV2(arg0);
            	hideKeyboard();
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){
            	// Logs under the backup screen's tag, so both screens show up under one log
            	// filter.
            	Log.d("SmsBackupActivity", "-----onPageScrolled-------arg0="+arg0+",-----arg1="+arg1+"-----arg2="+arg2);
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0){
            	Log.d("SmsBackupActivity", "-----onPageScrollStateChanged-------arg0="+arg0);
            }            
		});
	}    
	
	/**
	 * 收起软键盘
	 */
	protected void hideKeyboard(){
		// Silently skips when no view holds focus, since there is no window token to hide from.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currView = getCurrentFocus();
		if (inputMethodManager != null && currView != null) {
			inputMethodManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void initFragment(){
		// Fragments are created once; the list is reused on later calls.
		if(fragments == null) {
			fragments = new ArrayList<BaseFragment>();
			fragments.add(new SmsOperateContactFragment());
			fragments.add(new SmsOperateTimeFragment());
			fragments.add(new SmsOperateContentFragment());
		}
	}

	private void initMaintopBar() {
		// The top bar lives in the layout, so it can only be found after setContentView in
		// onCreate.
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.operate_sms);
        // finish() does not stop the listener, so the task holder is still cleared after the
        // activity is marked to close.
        mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View clickTarget) {
            	ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                SmsOperateActivity.this.finish();
                TaskHoldersManager.clearCurrentTask();
            }
        }, R.string.lesync_common_top_bar_left_button);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the contact-name cache shared with the other SMS screens.
		ContactNameCache.clear();
	}
	
    private static void fixMainTopBarBackgroundRepeat(View mtb) {
        if (mtb != null) {
            Drawable drawable = mtb.getBackground();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) drawable;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }
	
}
