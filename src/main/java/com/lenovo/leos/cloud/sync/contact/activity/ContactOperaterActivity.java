/*
 * Hosts the contact operation fragment in a ViewPager and swaps the pager with loading, error and
 * empty views. onCreateBody builds the views, the adapter and the click listeners, then checks
 * login. The adapter is attached to the pager only when login succeeds, and a failed login reports
 * the error and closes the screen. Fragments drive the placeholder views through onStateChanged,
 * which ignores a state that repeats.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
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
import com.lenovo.leos.cloud.sync.contact.fragment.OperaterContactFragment;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class ContactOperaterActivity extends ListEditBaseFragmentActivity implements OnStateChangeListener{

    static final int DIALOG_LOADING = 1;
    static final int DIALOG_LOADING_LOGIN= 111;

    private Activity mContext = this;
    private ViewPager mViewPager;
    private TabToggleButton mToggleButton;
    private ContactFragmentPageAdapter adapter;
    /**
     * STATE_NOT_INIT matches no handled state, so the first onStateChanged call always updates the
     * views.
     */
    private int currentState = STATE_NOT_INIT;
    /**
     * Field initializers run in textual order, so mContext already holds this activity when the
     * authenticator is built.
     */
    private LoginAuthenticator loginAuthenticator = new LoginAuthenticator(mContext);
    
    // 竖屏返回0，横屏返回1
    protected final int getOrientation() {
        // A square display, where width equals height, counts as portrait and returns 0.
        Display dp=getWindowManager().getDefaultDisplay();
        int sw=dp.getWidth();
        int sh=dp.getHeight();
        return sw<=sh?0:1;
    }
    
    
    
    
    @Override
    public void setTheme(int resid) {
        // The passed resid is ignored: portrait always gets LeAppTheme and landscape always gets
        // LeAppSettingDialog.
        super.setTheme(getOrientation()==0? R.style.LeAppTheme : R.style.LeAppSettingDialog);
    }
    
    private void initView(){
        mToggleButton = (TabToggleButton)findViewById(R.id.contact_revert_tab);
        mViewPager = (ViewPager)findViewById(R.id.revert_view_pager);

        //设置空页面图标
        ((ImageView)findViewById(R.id.blank_bg)).setImageResource(R.drawable.img_recycle_bin_empty);
        topBar.changeBGtoNormal();

        // The adapter is created here, but it is attached to mViewPager only in the login success
        // callback.
        initFragments();
    }
    
    private View.OnClickListener networkButtonListener;
    private View.OnClickListener toggleButtonListener;
    private void initListener(){
        
        // app_list_set opens the system network settings. Any other view using this listener, such
        // as the refresh button, reloads the data of the fragment on the current page.
        networkButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.app_list_set) {
                    Networks.opentNetworkSettingActivity(mContext);
                } else {
                    ((BaseFragment) adapter.getItem(mViewPager.getCurrentItem())).initPageData();
                }
            }
        };
        
        toggleButtonListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if(mViewPager != null) {
                    // The left tab selects page 0, and every other id selects page 1.
                    if(v.getId() == R.id.tab_toggle_left) {
                        mViewPager.setCurrentItem(0);
                    } else {
                        mViewPager.setCurrentItem(1);
                    }
                }
                
            }
        };
        
                
    }
    
    /**
     * Must run after initListener, because it attaches the listener fields, which are null until
     * then.
     */
    private void setListener(){
        findViewById(R.id.app_list_set).setOnClickListener(networkButtonListener);
        findViewById(R.id.app_list_refresh).setOnClickListener(networkButtonListener);
        mToggleButton.setOnClickListener(toggleButtonListener);
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
    }
    
    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.contact_revert_layout);
        setTitle(R.string.operater_contact);
        initView();
        initListener();
        setListener();
        // The login check runs last, so mViewPager and the adapter already exist when a callback
        // uses them.
        loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback(){
            @Override
            public void onSuccess(String lpsust, String realmId) {
                
                mViewPager.setAdapter(adapter);

                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        // Keeps the tab buttons in step with swipes and tells the newly shown
                        // fragment that it has been entered.
                        mToggleButton.setButtonSelected(pos);
                        BaseFragment f = (BaseFragment)adapter.getItem(pos);
                        if(f != null) {
                            f.onPageEntered();
                        }
                        
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                mViewPager.setCurrentItem(0);

            }
 
            @Override
            public void onFail(int rc, String msg) {
                processAuthFail(rc, msg);
                // The screen is closed only after processAuthFail has handled the failure code and
                // message.
                finish();
            }
            // Nothing happens here, so the pager stays without an adapter.
            @Override
            public void onServerUnReachable() {
                
            }
            
        });
       
        
    }

    
    private void initFragments(){
        List<BaseFragment> fragments = getFragments();
        adapter = new ContactFragmentPageAdapter(getSupportFragmentManager(), fragments);
    }
    
    private List<BaseFragment> getFragments(){
        // Only one fragment is created, so adapter position 0 is always the contact operation
        // fragment.
        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        BaseFragment dataFr = new OperaterContactFragment(); 
        
        fragments.add(dataFr);
        return fragments;
    }
    

    @Override
    public void onStateChanged(int state) {
        Log.d("##########", "state:" + state); 
        // A repeated state returns early without touching the views.
        if(currentState == state) {
            return;
        }
        currentState = state;
        
        View loading = findViewById(R.id.app_loading_tab);
        View error = findViewById(R.id.app_group_error_tab);
        View blank = findViewById(R.id.app_blank_tab);
        TextView blankText = (TextView)findViewById(R.id.blank_info);
        // All four areas are hidden first, so each case only has to show its own area; an unknown
        // state leaves all of them hidden.
        error.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        blank.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        switch (state) {
            case STATE_NORMAL:
                mViewPager.setVisibility(View.VISIBLE);
                Log.d("State", "STATE_NORMAL");
                break;
            //加载框
            case STATE_LOADING:
                mViewPager.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            //鉴权失败
            case STATE_AUTH_ERROR:
                blank.setVisibility(View.VISIBLE);
                blankText.setText(R.string.photo_authorization_failure);
                break;
            //错误页面
            case STATE_NETWORK_ERROR:
                error.setVisibility(View.VISIBLE);
                break;
            case STATE_EMPTY:
                blank.setVisibility(View.VISIBLE);
                blankText.setText(R.string.contact_no_recovery);
                break;
            
            default:
                break;
        }
        
    }
    
    /**
     * Every dialog id gets a new LoadingDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id,Bundle args) {
        return new LoadingDialog(this);
    }
    
    public void showLoginLoadingDialog(int stringId) {
        DialogUtil.showProgressDialog(this,null, getString(stringId), null, null,true);
    }
    
    public void hideLoginLoadingDialog() {
        DialogUtil.dismissDialog();
    }
    
    @Override
    protected void showChildBottomBar() {
        
    }
    
    @Override
    protected void hideChildBottomBar() {
        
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
    
    
    @Override
    public void onBackPressed() {
        // Only the first fragment is asked. The activity's default back handling runs only when
        // that fragment returns true; otherwise the fragment has handled the press itself.
        BaseFragment fragment = (BaseFragment)adapter.getItem(0);
        if(fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
    
}
