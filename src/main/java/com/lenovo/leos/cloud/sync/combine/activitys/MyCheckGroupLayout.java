/*
 * This row view shows one group of candidate duplicate contacts. Each setItems call adds one
 * CheckItemLayout for a CheckItem and keeps the item and its view in two parallel lists.
 * getCheckedSet turns the checked items into the id set that a merge needs. The combine and ignore
 * buttons share one listener and carry the row position as their tag.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyCheckGroupLayout extends LinearLayout  {
	/**
	 * This request code is matched in CombineSelectActivity2.onActivityResult.
	 */
	public static int combineReturn = 456;
	private Context context;
	private LinearLayout groupLayout;
	private Button combineButton;
	private Button ignoreButton;
	private int groupId;
	private ArrayList<CheckItem> checkItemList = new ArrayList<CheckItem>();
	private ArrayList<CheckItemLayout> checkLayoutList = new ArrayList<CheckItemLayout>();
	/**
	 * A change to any item's checkbox is applied to every item in the group, so the group checks
	 * or unchecks as a whole.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			for (CheckItemLayout checkItemLayout : checkLayoutList) {
				checkItemLayout.setIsChecked(isChecked);
			}
			
		}
	};
	
	public MyCheckGroupLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.check_group_layout, this);
		groupLayout = (LinearLayout) view.findViewById(R.id.gourp_layout);
		combineButton = (Button) view.findViewById(R.id.combine_button);
		
		ignoreButton = (Button) view.findViewById(R.id.do_not_combine_button);
		this.context = context;
		
        // The ignore button starts hidden, and showButtons reveals only the combine button.
        ignoreButton.setVisibility(View.GONE);
	}
	
	public void hideCheckboxes(){
	}

	public int getGroupId(){
		return groupId;
	}
	
	public void setGroupId(int groupId){
		this.groupId = groupId;
	}
	
	/**
	 * Items are appended, not replaced, so clearItem must run before a row is reused for another
	 * group.
	 */
	public void setItems(CheckItem checkItem){
		CheckItemLayout checkItemLayout = new CheckItemLayout(context, checkedChangeListener);
		checkItemLayout.initItemMessage(checkItem);
		groupLayout.addView(checkItemLayout);
		checkItemList.add(checkItem);
		checkLayoutList.add(checkItemLayout);
		if (checkItem.isFinish()) {
			checkItemLayout.showFinished();
		}
	}
	
	/**
	 * Collects ids whose checked flag equals 1, up to 21 per group, with duplicate ids collapsing
	 * in the set.
	 */
	public Set<Integer> getCheckedSet(){
		Set<Integer> set = new HashSet<Integer>();
		for(CheckItem checkItem : checkItemList){
		    //每组最多取21个
			if (checkItem.getIsCheacked() == 1 && set.size() < 21) {
				set.add(checkItem.getCheckItemId());
			}
		}
		// A merge needs at least two contacts, so zero or one checked id returns null.
		if (set.size() <= 1) {
			set = null;
		}
		return set;
	}
	
	public void hideButtons(){
		combineButton.setVisibility(GONE);
		ignoreButton.setVisibility(GONE);
	}
	
	public void showButtons(){
		combineButton.setVisibility(VISIBLE);
	}
	
	/**
	 * Removes only the item views added by setItems; the buttons remain.
	 */
	public void clearItem(){
		for (CheckItemLayout checkItemLayout : checkLayoutList) {
			if (checkItemLayout != null) {
				groupLayout.removeView(checkItemLayout);
			}
		}
		checkItemList.clear();
		checkLayoutList.clear();
	}
	
	public void setOnButtonClickListener(OnClickListener listener,int position){
		combineButton.setOnClickListener(listener);
		ignoreButton.setOnClickListener(listener);
		// The position tag lets the shared listener tell which row was clicked.
		combineButton.setTag(position);
		ignoreButton.setTag(position);
	}
}
