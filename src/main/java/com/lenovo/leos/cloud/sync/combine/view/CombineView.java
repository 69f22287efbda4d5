/*
 * Lays out a titled group of CombineCheckBox rows inflated from combine_view into groupLayout, and
 * keeps one box checked at a time: a click on any attached checkbox checks the box whose tag
 * matches the clicked view's tag and unchecks the rest. Boxes are read back by position from
 * groupLayout starting at child 2, so the first two children are never treated as checkboxes. Only
 * the two-argument constructor inflates the layout and builds the lists; after the one-argument
 * constructor, groupLayout, tvTitle and both lists are still null.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class CombineView extends LinearLayout implements View.OnClickListener {

    public final static int CHOICE_TYPE_SINGLE = 0x01;
    public final static int CHOICE_TYPE_MULIT = 0x02;
    private int choiceType = 0;
    private int checkBoxCount = 0;
    private CombineCheckBox combineCheckbox;
    private View rootView;
    private TextView tvTitle;
    private LinearLayout groupLayout;
    private List<CombineCheckBox> combineCheckboxs;
    private List<CombineCheckBox> selectedBox;

    public CombineView(Context context) {
        super(context);
    }

    public CombineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = LayoutInflater.from(context).inflate(R.layout.combine_view, this);
        if (rootView != null) {
            tvTitle = (TextView) rootView.findViewById(R.id.tv_type);
            groupLayout = (LinearLayout) rootView.findViewById(R.id.rootlayout);
        }
        combineCheckboxs = new ArrayList<CombineCheckBox>();
        selectedBox = new ArrayList<CombineCheckBox>();
    }

    public void addChildView(CombineCheckBox[] combineCheckBoxs) {
        for (CombineCheckBox combineCheckBox : combineCheckBoxs) {
            groupLayout.addView(combineCheckBox);
        }
    }

    public void addChildView(CombineCheckBox combineCheckBox) {
        groupLayout.addView(combineCheckBox);
    }

    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setChoiceType(int choiceType) {
        this.choiceType = choiceType;
    }

    public int getChoiceType() {
        return choiceType;
    }

    public CombineCheckBox getCheckboxByIndex(int index) {
        // Index 0 maps to child 2 of groupLayout, and the box found is also kept in
        // combineCheckbox.
        combineCheckbox = (CombineCheckBox) groupLayout.getChildAt(index + 2);
        return combineCheckbox;
    }

    public List<CombineCheckBox> getSelectedCheckboxs() {
        // Returns the same list each call, cleared and refilled, so a caller that keeps the result
        // sees it change on the next call; getCheckboxs reuses its list the same way.
        selectedBox.clear();
        for (int i = 0; i < groupLayout.getChildCount() - 2; i++) {
            CombineCheckBox cb = (CombineCheckBox) groupLayout.getChildAt(i + 2);
            if (cb.isChecked()) {
                selectedBox.add(cb);
            }
        }
        return selectedBox;
    }

    public List<CombineCheckBox> getCheckboxs() {
        combineCheckboxs.clear();
        for (int i = 0; i < groupLayout.getChildCount() - 2; i++) {
            CombineCheckBox cb = (CombineCheckBox) groupLayout.getChildAt(i + 2);
            combineCheckboxs.add(cb);
        }
        return combineCheckboxs;
    }

    public void addChildCheckboxClickListener(CombineCheckBox[] cbLayouts) {
        for (CombineCheckBox cbLayout : cbLayouts) {
            cbLayout.getCheckBox().setOnClickListener(this);
        }
    }

    public void addChildCheckboxClickListener(CombineCheckBox cbLayout) {
        cbLayout.getCheckBox().setOnClickListener(this);
    }

    /**
     * Example: tag 2 with checked false unchecks box 2 and checks every other box.
     */
    public void updateSigleCheckedState(int tag, boolean checked) {
        combineCheckboxs = getCheckboxs();
        for (CombineCheckBox cb : combineCheckboxs) {
            if (cb.getCheckboxTag() == tag) {
                cb.setChecked(checked);
            } else {
                cb.setChecked(!checked);
            }
        }
    }

    @Override
    public void onClick(View v) {// 点击事件
        combineCheckboxs = getCheckboxs();
        for (CombineCheckBox cb : combineCheckboxs) {
            // The clicked view's tag must be an Integer; if no box's checkbox tag matches it,
            // every box ends up unchecked.
            if (cb.getCheckboxTag() == ((Integer) v.getTag()).intValue()) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        }

    }

    /**
     * The count is only stored here; it is not derived from the children of groupLayout.
     */
    public void setCheckBoxCount(int checkboxCount) {
        this.checkBoxCount = checkboxCount;
    }

    public int getCheckBoxCount() {
        return checkBoxCount;
    }

}
