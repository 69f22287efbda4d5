/*
 * Hosts the SMS backup screen: a three-page ViewPager (contact, time, content) inside the
 * list-edit base activity, switched by a tab toggle button. onCreateBody sets the layout, wires
 * the top bar, finds the views and builds the fragments, and only then attaches the adapter,
 * because the adapter needs both the pager and the fragment list. Tab clicks move the pager, and
 * page changes move the toggle highlight back, so the two stay in step whether the user taps or
 * swipes. The shared contact-name cache is cleared when the activity is destroyed.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseFragmentActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsTimeFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupActivity extends ListEditBaseFragmentActivity {
	
	/**
	 * Passed to setOffscreenPageLimit; the support ViewPager raises values below 1 to its default
	 * of 1, so neighbouring pages are still kept.
	 */
	private static final int TOTAL_PAGE = 0;
	/**
	 * Tab constants are pager indices and must match the order in which initFragment adds the
	 * fragments.
	 */
	private static final int TAB_CONTACT = 0;
	private static final int TAB_TIME = 1;
	private static final int TAB_CONTENT = 2;
	
	protected TabToggleButton mToggleButton;
	private ViewPager viewPager;	
	private List<BaseFragment> fragments;
	
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.sms_backup_layout);
        initMaintopBar();
		initView();
		initFragment();
		setTitle(R.string.backup_sms);
		// The adapter takes the fragments in list order, so index 0 is the contact page, 1 the
		// time page and 2 the content page.
		viewPager.setAdapter(new SmsFragmentPagerAdapter(getSupportFragmentManager(), fragments));  
		viewPager.setOffscreenPageLimit(TOTAL_PAGE);     
	}

	/**
	 * The base activity calls these hooks when it toggles its child bottom bar; this screen has
	 * nothing extra to show or hide.
	 */
	@Override
	protected void showChildBottomBar() {
		
	}

	@Override
	protected void hideChildBottomBar() {
		
	}

	public void initView(){        
		viewPager = (ViewPager) findViewById(R.id.sms_view_pager);   
		mToggleButton = (TabToggleButton) findViewById(R.id.sms_tab);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The clicked view's id picks the page; an id matching none of the three tab
				// buttons leaves the page as it is.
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
            	// The page index is passed straight to the toggle, so toggle positions must follow
            	// the same 0 to 2 order as the pager.
            	mToggleButton.setButtonSelectedV2(arg0);
            	hideKeyboard();
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){
            	// Scroll callbacks only log; they take no part in tab syncing.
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
		// Does nothing when the service or the focused view is missing. HIDE_NOT_ALWAYS leaves a
		// keyboard that was shown with SHOW_FORCED open.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currView = getCurrentFocus();
		if (inputMethodManager != null && currView != null) {
			inputMethodManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void initFragment(){
		// Builds the list only once, so a repeated call keeps the existing fragment instances.
		if(fragments == null) {
			fragments = new ArrayList<BaseFragment>();
			fragments.add(new SmsContactFragment());
			fragments.add(new SmsTimeFragment());
			fragments.add(new SmsContentFragment());
		}
	}

	private void initMaintopBar() {
		this.setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {

			@Override
			public void onClickRightHideBtn(View v, boolean isChecked) {
			}

			@Override
			public void onClickLeftBtn(View v) {
				SmsBackupActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is shared by the SMS screens, so it is emptied once this screen is gone.
		ContactNameCache.clear();
	}
	
}
