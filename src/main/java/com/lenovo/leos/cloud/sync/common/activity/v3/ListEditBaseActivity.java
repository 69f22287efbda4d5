/*
 * Wraps each subclass screen in a fixed frame made of a top bar, a bottom bar and a LinearLayout
 * body. onCreate inflates the list_edit_base frame and attaches it through the superclass. It then
 * wires the bars and calls onCreateBody, so the subclass's setContentView calls land inside the
 * body rather than replacing the frame. Edit mode is switched by showEditBar and hideEditBar,
 * which flip isEdit, change both bars and call the subclass hooks that hide or show its own bottom
 * bar. When the intent asks for the cloud model, edit mode is entered as soon as the body exists.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListBottomBar;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Map;

public abstract class ListEditBaseActivity extends SyncReaperActivity {
    /**
     * Intent extra key read in onCreate; its expected values are the two constants below, and a
     * missing extra means restore.
     */
    public static final String LIST_ACTIVITY_SHOW_MODEL = "list_activity_show_model";
    public static final int LIST_ACTIVITY_SHOW_RESTORE = 0;
    public static final int LIST_ACTIVITY_SHOW_CLOUD = 1;
    
    /**
     * Set only by showEditBar and hideEditBar, so it reflects whichever of the two ran last.
     */
    private boolean isEdit = false;
    /**
     * Assigned only by setContentView(int); stays null when a subclass passes a View directly.
     */
    private View body;
    protected ListTopBar topBar;
    protected ListBottomBar bottomBar;

    private int showModel;
    private RelativeLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long s = System.currentTimeMillis();
        // let implement to know to init suitable activity.
        showModel = getIntent().getIntExtra(LIST_ACTIVITY_SHOW_MODEL, LIST_ACTIVITY_SHOW_RESTORE);
        // Inflated with a null parent, so the explicit MATCH_PARENT params below decide its size.
        root = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_edit_base, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Must call the superclass version, because this class's own setContentView overloads add
        // into list_body, which does not exist until this frame is attached.
        super.setContentView(root, params);
        // init topbar, bottombar
        initBar();
        // Runs after initBar because it needs a non-null topBar; the body and the show model are
        // handled next, so the subclass builds its views before edit mode can call its hooks.
        addOnClickTopBarBackCall();

        // inflate body view
        onCreateBody(savedInstanceState);
        // init show model
        initShowModel();
        
        // Debug-only timing of the whole onCreate, in milliseconds.
        if(Devices.debug){
            Log.d("ListBarLargeActivity", "Use: " + (System.currentTimeMillis() - s) + "ms");
        }
    }
    
    /**
     * Only the cloud value (1) enters edit mode; restore (0) or any other value leaves the bars in
     * their default state.
     */
    private void initShowModel() {
        if (LIST_ACTIVITY_SHOW_CLOUD == showModel) {
            showEditBar();
        }
    }
    
    /**
     * Every method that delegates to topBar or bottomBar depends on this having run, so none of
     * them can be used before onCreate.
     */
    private void initBar() {
        topBar = (ListTopBar) findViewById(R.id.list_top);
        topBar.initInflater();
        bottomBar = (ListBottomBar) findViewById(R.id.list_bottom);
        bottomBar.initInflater();
    }
    
    /**
     * Sets the title on the top bar, not on the window title.
     */
    @Override
    public void setTitle(int titleId) {
        topBar.setTitle(titleId);
    }
    
    public void setTitle(String title) {
        topBar.setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so getChildParams supplies its layout params on the way into
        // the body.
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

    /**
     * Adds rather than replaces, so repeated calls stack children inside list_body in call order.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        LinearLayout listBody = (LinearLayout) findViewById(R.id.list_body);
        listBody.addView(view, params);
    }

    public void setOnClickBottomBarBackCall(ListBottomBar.BackCallOnClickBottomView b) {
        bottomBar.setBackCallOnClick(b);
    }

    public void setOnClickTopBarBackCall(ListTopBar.BackCallOnClickTopView b) {
        topBar.setBackCallOnClick(b);
    }

    public void addBottomView(Map<Integer, Integer> view) {
        bottomBar.addBottomViews(view);
    }

    /**
     * Installs the default listener that routes top-bar clicks to the two overridable hooks below;
     * setOnClickTopBarBackCall replaces it and bypasses those hooks.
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

    /**
     * No-op by default; subclasses override it to react to the select-all toggle.
     */
    protected void onBackCallClickSelectBtn(View v, boolean checkAll) {
    }

    /**
     * Default back behaviour closes the activity.
     */
    protected void onBackCallClickBackBtn(View v) {
        finish();
    }
    
    public void showEditBar() {
        isEdit = true;
        topBar.showEditButtons();
        bottomBar.showBottomBar();
        // The subclass hook runs last, after both bars have switched to edit mode.
        hideChildBottomBar();
    }
    
    public void showSelectBtn() {
        topBar.showRightBtn();
    }

    public void hideEditBar() {
        isEdit = false;
        topBar.hideEditButtons();
        bottomBar.hideBottomBar();
        showChildBottomBar();
    }

    public void hideSelectButton() {
        topBar.hideRightHideBtn();
    }

    public void changeTopBarBackground() {
        topBar.changeBackground();
    }

    public void enableBottomView(int index, boolean enable) {
        bottomBar.enableView(index, enable);
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setCheckAll(boolean checkAll) {
        topBar.setCheckAll(checkAll);
    }

    public View getBodyView() {
        return body;
    }

    public void setVisibility(int id, int visibility) {
        View view = findViewById(id);
        // An unknown id is ignored instead of failing.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setVisibility(View v, int visibility) {
        if (v != null)
            v.setVisibility(visibility);
    }
    
    protected abstract void showChildBottomBar();

    protected abstract void hideChildBottomBar();

    public void setBottomViewText(int index, CharSequence text) {
    	bottomBar.setViewText(index, text);
    }

    public void settBottomViewText(int index, int strTd) {
    	bottomBar.setViewText(index, strTd);
    }

    protected abstract void onCreateBody(Bundle savedInstanceState);

    /**
     * Posts to the UI thread, so it can be called from a background thread. Code 2 shows the fixed
     * auth-error toast and, because 2 is not 1, also toasts errMsg when it is non-empty; code 1
     * shows the network dialog and ignores errMsg; any other code only toasts a non-empty errMsg.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String message = activity.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(ListEditBaseActivity.this,message);
                }
                if (errCode == 1) {
                    Utility.getNetDialog(activity).show();
                } else {
                    if (!TextUtils.isEmpty(errMsg))
                        ToastUtil.showMessage(ListEditBaseActivity.this,errMsg);
                }
            }
        });
    }

}
