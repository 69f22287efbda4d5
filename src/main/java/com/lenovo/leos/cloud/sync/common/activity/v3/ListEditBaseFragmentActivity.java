/*
 * Provides the same top-bar, bottom-bar and body frame for FragmentActivity subclasses, with the
 * same onCreate order: build the frame, wire the bars, let the subclass build its body, then apply
 * the show model. It reads the show-model extra under the key and values defined on
 * ListEditBaseActivity. It also initialises ReaperUtil in onCreate and reports page resume and
 * pause while autoReaper is true. Pages are reported under a name set by the subclass or taken
 * from the runtime class name.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.common.compnent.v3.ListBottomBar;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Map;

public abstract class ListEditBaseFragmentActivity extends FragmentActivity {
    private boolean isEdit = false;
    private View body;
    protected ListTopBar topBar;
    protected ListBottomBar bottomBar;

    /**
     * Protected here, so subclasses can read which model the intent requested.
     */
    protected int showModel;
    private RelativeLayout root;
    /**
     * Page tracking is on unless a subclass turns it off.
     */
    private boolean autoReaper = true;
    /**
     * Cached page name; an empty value is treated as unset and is worked out again by
     * getActivityName.
     */
    private String activityName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long s = System.currentTimeMillis();
        // Runs at the start of onCreate, before any onResume tracking call in this activity.
        ReaperUtil.checkOrInit(getApplicationContext());
        // let implement to know to init suitable activity.
        showModel = getIntent().getIntExtra(ListEditBaseActivity.LIST_ACTIVITY_SHOW_MODEL, ListEditBaseActivity.LIST_ACTIVITY_SHOW_RESTORE);
        root = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_edit_base, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Uses the superclass version because the overridden overloads add into list_body, which
        // only exists once this frame is attached.
        super.setContentView(root, params);
        // init topbar, bottombar
        initBar();
        // Needs the bars from initBar; the subclass body and the show model are applied after it.
        addOnClickTopBarBackCall();

        // inflate body view
        onCreateBody(savedInstanceState);
        // init show model
        initShowModel();

        if(Devices.debug){
            Log.d("ListBarLargeActivity", "Use: " + (System.currentTimeMillis() - s) + "ms");
        }
    }
    
    /**
     * Enters edit mode only when the extra equals the cloud value (1).
     */
    private void initShowModel() {
        if (ListEditBaseActivity.LIST_ACTIVITY_SHOW_CLOUD == showModel) {
            showEditBar();
        }
    }
    
    private void initBar() {
        topBar = (ListTopBar) findViewById(R.id.list_top);
        topBar.initInflater();
        bottomBar = (ListBottomBar) findViewById(R.id.list_bottom);
        bottomBar.initInflater();
        // Unlike the Activity variant, the top-bar background is always changed during setup.
        topBar.changeBackground();
    }
    
    /**
     * Only the resource-id overload is redirected to the top bar here.
     */
    @Override
    public void setTitle(int titleId){
        topBar.setTitle(titleId);
    }

    @Override
    public void setContentView(int layoutResID) {
        body = getLayoutInflater().inflate(layoutResID, null);
        setContentView(body);
    }

    @Override
    public void setContentView(View view) {
        LinearLayout.LayoutParams params = getChildParams();
        setContentView(view, params);
    }
    
    /**
     * Layout params used for views added to the LinearLayout body.
     */
    protected LinearLayout.LayoutParams getChildParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Each call appends another child to list_body rather than replacing the previous one.
        LinearLayout listBody = (LinearLayout) findViewById(R.id.list_body);
        listBody.addView(view, params);
    }

    public void setOnClickBottomBarBackCall(ListBottomBar.BackCallOnClickBottomView b) {
        bottomBar.setBackCallOnClick(b);
    }

    public void setOnClickTopBarBackCall(ListTopBar.BackCallOnClickTopView b) {
        topBar.setBackCallOnClick(b);
    }

    /**
     * Default listener that forwards top-bar clicks to the two hooks below; passing another
     * listener to setOnClickTopBarBackCall replaces it.
     */
    protected void addOnClickTopBarBackCall() {
        topBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {

            @Override
            public void onClickRightHideBtn(View v, boolean checkAll) {
                onBackCallClickSelectBtn(v, checkAll);
            }

            @Override
            public void onClickLeftBtn(View v) {
                onBackCallClickBackBtn(v);
            }

        });
    }

    protected void onBackCallClickSelectBtn(View v, boolean checkAll) {

    }

    /**
     * Default back behaviour closes the activity.
     */
    protected void onBackCallClickBackBtn(View v) {
        finish();
    }
    
    public void addBottomView(Map<Integer, Integer> view) {
        bottomBar.addBottomViews(view);
    }

    public void setBottomViewText(int index, CharSequence text) {
    	bottomBar.setViewText(index, text);
    }

    public void settBottomViewText(int index, int strTd) {
    	bottomBar.setViewText(index, strTd);
    }
    
    public void showEditBar() {
        isEdit = true;
        topBar.showEditButtons();
        bottomBar.showBottomBar();
        // The subclass hook runs after both bars have entered edit mode.
        hideChildBottomBar();
    }

    public void hideEditBar() {
        isEdit = false;
        topBar.hideEditButtons();
        bottomBar.hideBottomBar();
        showChildBottomBar();
    }

    public void setCheckAll(boolean checkAll) {
        topBar.setCheckAll(checkAll);
    }

    public boolean isEdit() {
        return isEdit;
    }
    
    public View getBodyView() {
        return body;
    }

    public void setVisibility(int id,int visibility){
        View view = findViewById(id);
        if(view != null){
            view.setVisibility(visibility);
        }
    }
    
    public void setVisibility(View v,int visibility){
        if(v != null)v.setVisibility(visibility);
    }
    
    protected abstract void showChildBottomBar();

    protected abstract void hideChildBottomBar();
    protected abstract void onCreateBody(Bundle savedInstanceState);

    /**
     * Runs on the UI thread. Code 2 shows the fixed auth-error toast and then also errMsg if it is
     * non-empty; code 1 shows the network dialog only; any other code toasts errMsg when it is
     * non-empty.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String message = activity.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(ListEditBaseFragmentActivity.this,message);
                }
                if (errCode == 1) {
                    Utility.getNetDialog(activity).show();
                } else {
                    if (!TextUtils.isEmpty(errMsg))
                        ToastUtil.showMessage(ListEditBaseFragmentActivity.this,errMsg);
                }
            }
        });

    }
    
    /**
     * Takes effect at the next onResume or onPause; changing it between the two means a resume can
     * be reported without the matching pause, or the reverse.
     */
    public void setAutoReaper(boolean auto) {
        autoReaper = auto;
    }
    
    /**
     * A null or empty name falls back to the class-derived name.
     */
    public void setActivityName(String name) {
        activityName = name;
    }
    
    /**
     * Keeps the text after the last dot of the runtime class name; for example a.b.FooActivity
     * gives FooActivity. A name with no dot yields an empty string, which is recomputed on each
     * call because it still counts as unset.
     */
    private String getActivityName() {
        if(TextUtils.isEmpty(activityName)) {
            String calssName = getClass().getName();
            if (!TextUtils.isEmpty(calssName)) {
                int idx = calssName.lastIndexOf('.');
                if (idx != -1) {
                    activityName = calssName.substring(idx + 1);
                } else {
                    activityName = "";
                }
            }else {
                activityName = "";
            }
        }
        return activityName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(autoReaper) {
            ReaperUtil.trackPageResume(getActivityName());
        }
    }

    @Override
    protected void onPause() {
        if(autoReaper) {
            // Reported before super.onPause, while the activity is still in its resumed state.
            ReaperUtil.trackPagePause(getActivityName());
        }
        super.onPause();
    }
}
