/*
 * Hosts either a recycle-bin page or a time-machine page, chosen by the "displayPage" extra and
 * defaulting to the recycle bin. onCreateBody builds the views and a one-fragment pager adapter,
 * then wires the network and tab listeners and checks login. On success it attaches the adapter
 * and a page listener; on failure it reports the error and finishes. onStateChanged, from
 * OnStateChangeListener, shows one of the loading, error, blank or pager views. Back presses go to
 * the first fragment first.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseFragmentActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactFragmentPageAdapter;
import com.lenovo.leos.cloud.sync.contact.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.contact.fragment.RecycleBinFragment;
import com.lenovo.leos.cloud.sync.contact.fragment.TimeMachineFragment;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 回收站
 */
public class ContactRevertActivity extends ListEditBaseFragmentActivity implements OnStateChangeListener{

	/**
	 * Values accepted for the DISPLAY_PAGE extra.
	 */
	public static final String PAGE_TIME_MACHINE = "pageTimeMachine";
	public static final String PAGE_RECYCLE_BIN = "pageRevert";
	public static final String DISPLAY_PAGE = "displayPage";
	private Activity mContext = this;
	// initial value matches no known state, so the first state change is always applied
	private int currentState = STATE_NOT_INIT;
	private TabToggleButton mToggleButton;
	private ViewPager mViewPager;
	private ContactFragmentPageAdapter adapter;
	private View.OnClickListener networkButtonListener, toggleButtonListener;
	private String currentPage;
	/**
	 * Field initializers run in declaration order, so mContext is already this when the
	 * authenticator is built.
	 */
	private LoginAuthenticator loginAuthenticator = new LoginAuthenticator(mContext);
	/**
	 * Calls initFragments, which reads currentPage, so currentPage must be set first. The adapter
	 * must exist before the listeners and the login callback use it.
	 */
	private void initView() {

		mToggleButton = (TabToggleButton) findViewById(R.id.contact_revert_tab);
		mViewPager = (ViewPager) findViewById(R.id.revert_view_pager);
		ImageView blankImage = (ImageView) findViewById(R.id.blank_bg);
		blankImage.setImageResource(R.drawable.img_recycle_bin_empty);
		topBar.changeBGtoNormal();
		initFragments();
	}

	private void initListener() {

		// Shared by the settings and refresh views. Any id other than settings reloads the data of
		// the fragment on the current pager page.
		networkButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.app_list_set) {
					Networks.opentNetworkSettingActivity(mContext);
				} else {
					BaseFragment fragment = (BaseFragment) adapter.getItem(mViewPager.getCurrentItem());
					fragment.initPageData();
				}
			}
		};

		// The left tab selects page 0, and any other view selects page 1.
		toggleButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mViewPager) {
					if (v.getId() == R.id.tab_toggle_left) {
						mViewPager.setCurrentItem(0);
					} else
						mViewPager.setCurrentItem(1);
				}
			}
		};
	}

	/**
	 * Must follow initListener, or null listeners would be attached. The loading panel starts
	 * hidden until a fragment reports STATE_LOADING.
	 */
	private void setListener() {
		findViewById(R.id.app_list_set).setOnClickListener(networkButtonListener);
		findViewById(R.id.app_list_refresh).setOnClickListener(networkButtonListener);
		mToggleButton.setOnClickListener(toggleButtonListener);
		findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {

		setContentView(R.layout.contact_revert_layout);
		currentPage=getIntent().getStringExtra(DISPLAY_PAGE);
		// A missing or empty extra falls back to the recycle bin. Both branches call initView, so
		// only the title differs.
		if(TextUtils.isEmpty(currentPage)){
			currentPage = PAGE_RECYCLE_BIN;
		}
		
		if(currentPage.equals(PAGE_RECYCLE_BIN)){
			setTitle(R.string.recycle_bin);	
			initView();
		}else{
			setTitle(R.string.timemachine);
			initView();
		}
		initListener();
		setListener();
		// The pager gets its adapter only after login succeeds, so the fragments are not placed in
		// the pager before then.
		loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
			
			@Override
			public void onSuccess(String lpsust, String realmId) {
				mViewPager.setAdapter(adapter);
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Keeps the tab toggle in step with swipes and tells the newly selected
						// fragment it was entered.
						mToggleButton.setButtonSelected(position);
						BaseFragment fragment = (BaseFragment) adapter.getItem(position);
						if (null != fragment) {
							fragment.onPageEntered();

						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				mViewPager.setCurrentItem(0);
			}
			
			@Override
			public void onFail(int error, String errorMsg) {
				processAuthFail(error, errorMsg);
				finish();
			}
			
			// Nothing changes here, so the pager keeps no adapter.
			@Override
			public void onServerUnReachable() {
				
			}
		});
		
	}

	private void initFragments() {
		List<BaseFragment> fragments = getFragments();
		adapter = new ContactFragmentPageAdapter(getSupportFragmentManager(), fragments);
	}

	/**
	 * Always returns exactly one fragment: TimeMachineFragment for PAGE_TIME_MACHINE, and
	 * RecycleBinFragment for any other value.
	 */
	private List<BaseFragment> getFragments() {

		List<BaseFragment> fList = new ArrayList<BaseFragment>();
		BaseFragment fragment = null;

		if (PAGE_TIME_MACHINE.equals(currentPage)) {
			fragment = new TimeMachineFragment();
		} else {
			fragment = new RecycleBinFragment();

		}
		fList.add(fragment);

		return fList;
	}

	/**
	 * A repeat of the current state is ignored. Otherwise the four views are hidden and the one
	 * matching the state is shown, and an unlisted state leaves all four hidden.
	 */
	@Override
	public void onStateChanged(int state) {
		Log.d("##########", "state:" + state);
		if (currentState != state) {
			currentState = state;
			View loading = findViewById(R.id.app_loading_tab);
			View error = findViewById(R.id.app_group_error_tab);
			View blank = findViewById(R.id.app_blank_tab);
			TextView blankText = (TextView) findViewById(R.id.blank_info);

			error.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			blank.setVisibility(View.GONE);
			// Hiding the pager with the rest means only STATE_NORMAL makes it visible.
			mViewPager.setVisibility(View.GONE);

			switch (state) {
			case STATE_AUTH_ERROR: // blank
				blank.setVisibility(View.VISIBLE);
				blankText.setText(R.string.photo_authorization_failure);
				break;
			case STATE_LOADING: // loading
				mViewPager.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				break;
			case STATE_NETWORK_ERROR: // error
				error.setVisibility(View.VISIBLE);
				break;
			case STATE_NORMAL: // normal
				mViewPager.setVisibility(View.VISIBLE);
				Log.d("State", "STATE_NORMAL");
				break;
			case STATE_EMPTY: // blank at recycle bin / time machine
				blank.setVisibility(View.VISIBLE);
				if (PAGE_TIME_MACHINE.equals(currentPage)) {
					blankText.setText(R.string.time_machine_empty_tip);
				} else {
					blankText.setText(R.string.recycle_bin_empty_tip);
				}
				break;
			}
		}
	}
	/**
	 * Only named here. onCreateDialog below returns a LoadingDialog whatever the id.
	 */
	static final int DIALOG_LOADING = 1;
	static final int DIALOG_LOADING_LOGIN = 111;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		return new LoadingDialog(this);
	}

	@Override
	public void onUpdateCount() {
	}

	@Override
	public void onUpdateCount(int count) {
	}

	@Override
	public void onFragmentUpdate() {
	}

	/**
	 * The message comes from the given string resource, and the progress dialog is left to
	 * DialogUtil, which hideLoginLoadingDialog uses to dismiss it.
	 */
	public void showLoginLoadingDialog(int loading_login_resId) {

		DialogUtil.showProgressDialog(this, null, getString(loading_login_resId), null,
				null, true);
	}
	
	public void hideLoginLoadingDialog() {
		
		DialogUtil.dismissDialog();
	}

	@Override
	public void onBackPressed() {
		// Fragment 0 is the only fragment. The activity handles back only when the fragment
		// returns true, so returning false keeps the activity open.
		BaseFragment fragment = (BaseFragment) adapter.getItem(0);
		if (fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void showChildBottomBar() {
		
	}

	@Override
	protected void hideChildBottomBar() {

	}

}
