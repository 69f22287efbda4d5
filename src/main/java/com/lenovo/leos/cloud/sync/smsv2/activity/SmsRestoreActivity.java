/*
 * Runs the SMS restore screen: a three-tab pager of restore fragments inside the list-edit base
 * activity, with a field for each fragment so that top-bar and bottom-bar actions reach the
 * fragment on the current page. The bottom bar starts a cloud delete and the top bar's hidden
 * right button toggles select-all, both dispatched by the pager's current index. In edit mode,
 * switching pages resets the selection instead of updating the tab state, and a CustomViewPager
 * that reports it cannot scroll is snapped back to the last page chosen outside edit mode.
 * Entering edit mode also retitles the screen.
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
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListBottomBar;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.view.CustomViewPager;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.fragment.restore.SmsRestoreContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.restore.SmsRestoreContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.restore.SmsRestoreTimeFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SmsRestoreActivity extends ListEditBaseFragmentActivity {

	/**
	 * With three pages, a limit of 2 keeps all fragments alive, so the stored fragment references
	 * keep their views while tabs change.
	 */
	private static final int TOTAL_PAGE = 2;
	/**
	 * Set together with the list in initFragment; the listeners dispatch to these fields directly.
	 */
	private SmsRestoreContactFragment smsRestoreContactFragment;
	private SmsRestoreTimeFragment smsRestoreTimeFragment;
	private SmsRestoreContentFragment smsRestoreContentFragment;

	private static final int TAB_CONTACT = 0;
	private static final int TAB_TIME = 1;
	private static final int TAB_CONTENT = 2;

	protected TabToggleButton mToggleButton;
	private CustomViewPager viewPager;
	private List<BaseFragment> fragments;
	/**
	 * Last page selected outside edit mode, starting at 0; used as the snap-back target when
	 * scrolling is disabled.
	 */
	private int currentPage;

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.sms_backup_layout);
		initMaintopBar();
		initView();
		initFragment();
		setTitle(R.string.regain_sms);
		viewPager.setAdapter(new SmsFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		viewPager.setOffscreenPageLimit(TOTAL_PAGE);
		// The clicked id is ignored; the current pager index alone chooses the fragment. Example:
		// on the time tab (index 1), smsRestoreTimeFragment starts the delete.
		this.setOnClickBottomBarBackCall(new ListBottomBar.BackCallOnClickBottomView() {

			@Override
			public void onClickBottomView(int id) {
				// Indices outside 0 to 2 fall to default and do nothing.
				switch (viewPager.getCurrentItem()) {
				case TAB_CONTACT:
					smsRestoreContactFragment.startDeleteCloudMessage();
					break;
				case TAB_TIME:
					smsRestoreTimeFragment.startDeleteCloudMessage();
					break;
				case TAB_CONTENT:
					smsRestoreContentFragment.startDeleteCloudMessage();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void showChildBottomBar() {

	}

	@Override
	protected void hideChildBottomBar() {

	}

    public void initView(){
		
		viewPager = (CustomViewPager) findViewById(R.id.sms_view_pager);
		mToggleButton = (TabToggleButton) findViewById(R.id.sms_tab);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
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
			public void onPageSelected(int arg0) {
				// In edit mode, the select-all box is cleared and the fragment at the pager's
				// current item is deselected. The toggle highlight, currentPage and keyboard are
				// left as they were in this branch.
				if (isEdit()) {
					setCheckAll(false);
	    			changeAllSelectState(false);
				}else {
					if (arg0==0) {
						// Only the contact tab gets its bottom layout reset here.
						smsRestoreContactFragment.setBottomLayoutVisibility(View.VISIBLE);
					}
					// currentPage is updated only here, so during edit mode it keeps the page that
					// was current when editing began.
					mToggleButton.setButtonSelectedV2(arg0);
					currentPage = arg0;
					hideKeyboard();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// When CustomViewPager reports scrolling disabled, every scroll step jumps back to
				// currentPage, pinning the pager to that page.
				if (!viewPager.isCanScroll()){
					viewPager.setCurrentItem(currentPage);
				}
				Log.d("SmsBackupActivity", "-----onPageScrolled-------arg0="+position+",-----arg1="+positionOffset+"-----arg2="+positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("SmsBackupActivity", "-----onPageScrollStateChanged-------arg0="+state);
			}
		});
	}

	/**
	 * 全选改变状态
	 */
	private void changeAllSelectState(boolean isChecked) {
		// Routes the select-all state to the fragment on the current page; other indices are
		// ignored.
		switch (viewPager.getCurrentItem()) {
		case TAB_CONTACT:
			smsRestoreContactFragment.changeAllSelectState(isChecked);
			break;
		case TAB_TIME:
			smsRestoreTimeFragment.changeAllSelectState(isChecked);
			break;
		case TAB_CONTENT:
			smsRestoreContentFragment.changeAllSelectState(isChecked);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 收起软键盘
	 */
	protected void hideKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currView = getCurrentFocus();
		if (inputMethodManager != null && currView != null) {
			inputMethodManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void initFragment() {
		// Each fragment is built once and stored both in the list for the adapter and in its field
		// for dispatch; the add order must match the TAB constants.
		if (fragments == null) {
			fragments = new ArrayList<BaseFragment>();
			smsRestoreContactFragment = new SmsRestoreContactFragment();
			smsRestoreTimeFragment = new SmsRestoreTimeFragment();
			smsRestoreContentFragment = new SmsRestoreContentFragment();
			
			fragments.add(smsRestoreContactFragment);
			fragments.add(smsRestoreTimeFragment);
			fragments.add(smsRestoreContentFragment);
		}
	}

	private void initMaintopBar() {
		// The hidden right button's checked state becomes select-all for the current tab; the left
		// button closes the screen.
		this.setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {

			@Override
			public void onClickRightHideBtn(View v,
					boolean isChecked) {
				changeAllSelectState(isChecked);
			}

			@Override
			public void onClickLeftBtn(View v) {
				SmsRestoreActivity.this.finish();
			}
		});
	}

	@Override
	public void showEditBar() {
		// The base class shows the edit bar first, then the title switches from the restore title
		// to the manage title.
		super.showEditBar();
		setTitle(R.string.manage_sms);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptied after the base teardown, since the cache is shared with the other SMS screens.
		ContactNameCache.clear();
	}
	
}
