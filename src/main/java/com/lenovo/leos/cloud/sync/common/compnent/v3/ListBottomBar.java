/*
 * Builds a bottom bar: a LinearLayout that inflates a table and fills its row with clickable text
 * buttons, each with an icon drawn above its label, and reports taps by position. initInflater
 * must run first, because it adds the inflated layout, looks up the table and row, and installs a
 * default single delete button. Before that, addBottomViews does nothing, since row is still null.
 * The views list mirrors the row's children, so the index-based setters for visibility, enabled
 * state and text can reach each button, and they ignore indexes that are out of range.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v3;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListBottomBar extends LinearLayout{
    
    private TableLayout table ;
    private Context mContext;
    
    private TableRow row;
    
    /**
     * Buttons in the order they were added; the position of a button here equals the tag stored on
     * it and the index passed to the callback.
     */
    private List<TextView> views;
    
    private BackCallOnClickBottomView backCallBottomView;

    public ListBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        views = new ArrayList<TextView>();
    }
    
    public interface BackCallOnClickBottomView{
        public void onClickBottomView(int index);
    }
    
    public void setVisibilityView(int index, int visibility){
        TextView view = getTexiView(index);
        if(view != null) view.setVisibility(visibility);
    }
    
    public void enableView(int index, boolean enable){
        TextView view = getTexiView(index);
        if(view != null) view.setEnabled(enable);
    }
    
    public void setViewText(int index, CharSequence charSequence){
        TextView view = getTexiView(index);
        if(view != null) view.setText(charSequence);
    }
    
    public void setViewText(int index, int resId){
        TextView view = getTexiView(index);
        if(view != null) view.setText(resId);
    }
    
    /**
     * Returns null for any index outside 0..size-1, which the public setters treat as a no-op; for
     * example, index 3 with two buttons changes nothing.
     */
    private TextView getTexiView(int index){
        if(index>=0 && index <views.size()){
            return views.get(index);
        }
        return null;
    }
    
    public void showBottomBar(){
        // table is assigned only in initInflater, so this and hideBottomBar need that call first.
        table.setVisibility(View.VISIBLE);
    }
    
    public void hideBottomBar(){
        table.setVisibility(View.GONE);
    }
    
    public void initInflater(){
        initInflater(-1);
    }
    
    /** 
     * 添加在底部进行操作功能按钮
     * @param bottomViews Key:显示名称，Value:对应图标资源
     */
    public void addBottomViews(Map<Integer, Integer> bottomViews){
        // A null or empty map leaves the existing buttons untouched.
        if(bottomViews == null || bottomViews.isEmpty()) return ;
        
        // Existing buttons are replaced, not appended; clearing views as well keeps list indexes
        // aligned with the row's children.
        if(row != null){
            row.removeAllViews();
            views.clear();
            
        }else{
            // Without a row, that is before initInflater, nothing is added.
            return ;
        }
        
        int index = 0;
        // The map's iteration order sets the button order; a LinkedHashMap keeps insertion order.
        for(Map.Entry<Integer, Integer> entry:bottomViews.entrySet()){
            TextView textView = new TextView(mContext);
            // Post-increment tags the first button 0, the second 1, and so on.
            textView.setTag(index++);
            textView.setTextColor(getResources().getColorStateList(R.color.bottom_bar_txt_color_selector));
            textView.setTextSize(12);
            Drawable drawable = getResources().getDrawable(entry.getValue());
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // setCompoundDrawables draws nothing without bounds, so the drawable's intrinsic size
            // is used.
            drawable.setBounds(0, 0, w, h);
            textView.setCompoundDrawables(null, drawable, null, null);
            // The key is a string resource id, resolved by setText(int).
            textView.setText(entry.getKey());
            textView.setClickable(true);
            textView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(backCallBottomView != null){
                        // The tag was stored as an Integer and is read back through its string
                        // form, so a tag of 1 yields position 1.
                        int position = Integer.parseInt(v.getTag().toString());
                        backCallBottomView.onClickBottomView(position);
                    }
                    
                }
            });
            textView.setGravity(Gravity.CENTER);
            row.addView(textView);
            views.add(textView);
        }
    }
    
    public void initInflater(int resId){
        // -1 selects the default bottom bar layout.
        if(resId ==-1){
            resId = R.layout.list_buttom_bar;
        }
        // The view is inflated without a parent and then attached with full width and wrapped
        // height.
        View view =LayoutInflater.from(mContext).inflate(resId, null);
        LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(view, params);
        // findViewById searches this bar's children, so the inflated layout must contain both ids.
        table = (TableLayout)findViewById(R.id.list_bottom_table);
        row = (TableRow)findViewById(R.id.tableRow);
        
        // Default content is one button, the deleted string with the delete icon; a later
        // addBottomViews call replaces it.
        Map<Integer, Integer> bottomViews = new LinkedHashMap<Integer, Integer>();
        bottomViews.put(R.string.deleted, R.drawable.list_delete_selector);
        addBottomViews(bottomViews);
    }
    
    public void setBackCallOnClick(BackCallOnClickBottomView backCall){
        backCallBottomView = backCall;
    }

}
