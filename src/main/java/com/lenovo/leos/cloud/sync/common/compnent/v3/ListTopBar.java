/*
 * Builds a top bar: a LinearLayout header with a left image button, a title and a right image
 * button that toggles select-all, with clicks forwarded to a registered callback. initInflater
 * must run before any method that touches these views, since it inflates the layout and looks them
 * up. checkAll holds the toggle state. Clicking the right button flips it, swaps the icon through
 * setCheckAll, and passes the new value to the callback. showRightBtn resets the state to false
 * each time the button is shown.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v3;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class ListTopBar extends LinearLayout{
    
    private ImageView leftBtn,rightHideBtn;
    private TextView titleView;
    /**
     * Toggle state, starting false; only setCheckAll and the right button's click change it.
     */
    private boolean checkAll = false;
    
    private Context mContext;
    
    private BackCallOnClickTopView onBackCall;

    public ListTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    public boolean isCheckAll(){
        return checkAll;
    }
    
    
    /**
     * The state updates even before inflation, but the icon changes only once rightHideBtn exists:
     * the select-all image for true, the plain select image for false.
     */
    public void setCheckAll(boolean checkAll){
        this.checkAll = checkAll;
        
        if(rightHideBtn != null){
            if(this.checkAll){
                rightHideBtn.setImageResource(R.drawable.list_top_select_all_selector);
            }else{
                rightHideBtn.setImageResource(R.drawable.list_top_select_selector);
            }
        }
    }
    
    public interface BackCallOnClickTopView{
        public void onClickLeftBtn(View v);
        public void onClickRightHideBtn(View v,boolean checkAll);
        
    }
    
    public void setBackCallOnClick(BackCallOnClickTopView onBackCall){
        this.onBackCall = onBackCall;
    }
    
    public void initInflater(){
        initInflater(-1);
    }
    
    /**
     * Switches to the list_top_bg_t background; changeBGtoNormal restores list_top_bg.
     */
    public void changeBackground(){
        changeBackground(R.drawable.list_top_bg_t);
        
    }
    
    public void changeBGtoNormal(){
        changeBackground(R.drawable.list_top_bg);
    }
    
    public void changeBackground(int resID){
        // The topBarBg view is looked up on every call and must exist in the inflated layout.
        findViewById(R.id.topBarBg).setBackgroundResource(resID);
    }
    
    public void initInflater(int resId){
        // -1 selects the default top bar layout.
        if(resId ==-1){
            resId = R.layout.list_top_bar;
        }
        View view =LayoutInflater.from(mContext).inflate(resId, null);
        LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(view, params);
        if(view != null){
            titleView = (TextView)findViewById(R.id.title);
            leftBtn = (ImageView)findViewById(R.id.backBtn);
            rightHideBtn = (ImageView)findViewById(R.id.selectBtn);
        }
        
        // The listeners check for a callback, so clicks before setBackCallOnClick only change
        // local state.
        leftBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(onBackCall != null){
                    onBackCall.onClickLeftBtn(v);
                }
            } 
        });
        
        rightHideBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flip happens before the callback, so a click in the unchecked state passes
                // true.
                checkAll = !checkAll;
                Log.i("Test", checkAll + "");
                // Reassigns the same value, mainly so the icon matches the new state.
                setCheckAll(checkAll);
                if(onBackCall != null){
                    onBackCall.onClickRightHideBtn(v, checkAll);
                }
            }
        });
        
        
    }
    
    public void setTitle(int resTitle){
        titleView.setText(resTitle);
    }
    
    public void setTitle(CharSequence text){
        titleView.setText(text);
    }
    
    public void showLeftBtn(){
        leftBtn.setVisibility(View.VISIBLE);
    }
    
    public void showRightBtn(){
        // Showing the button always resets the toggle to unchecked and sets the plain select icon.
        setCheckAll(false);
        rightHideBtn.setVisibility(View.VISIBLE);
    }
    
    public void hideLeftBtn(){
        leftBtn.setVisibility(View.GONE);
    }
    
    public void hideRightHideBtn(){
        rightHideBtn.setVisibility(View.GONE);
    }
    
    public void showTitle(){
        titleView.setVisibility(View.VISIBLE);
    }
    
    public void hideTitle(){
        titleView.setVisibility(View.GONE);
    }
    
    public void enableLeftBtn(boolean enable){
        leftBtn.setEnabled(enable);
    }
    
    public void enableRightHideBtn(boolean enable){
        rightHideBtn.setEnabled(enable);
    }
    
    /**
     * Edit buttons here mean only the right button; showEditButtons and hideEditButtons delegate
     * to it.
     */
    public void showEditButtons(){
        showRightBtn();
    }
    
    public void hideEditButtons(){
        hideRightHideBtn();
    }
    
    /**
     * Returns a View visibility constant such as VISIBLE or GONE.
     */
    public int getLeftBtnVisibility(){
        return leftBtn.getVisibility();
    }
    
    
    public int getRightHideBtnVisibility(){
        return rightHideBtn.getVisibility();
    }
    
    public void setLeftBtnBg(int resId){
        leftBtn.setImageResource(resId);
    }
    
    public void setRightHideBtnBg(int resId){
        rightHideBtn.setImageResource(resId);
    }
}
