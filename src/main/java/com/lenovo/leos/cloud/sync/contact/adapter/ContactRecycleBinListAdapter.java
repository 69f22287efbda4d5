/*
 * Backs a checkable recycle-bin list of RecyclableContact rows and reports the selected count to
 * an OnSelectionChangedListener after every selection change. Selection lives in each contact's
 * isSelected flag, so the held list is the single source of truth and is changed in place. The
 * constructor selects every item, a row or checkbox click toggles one, selectByStatus sets all,
 * and getSelectedContacts collects the flagged ones. Names that contain the search keyword get the
 * matching part colored.
 */
package com.lenovo.leos.cloud.sync.contact.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.contact.fragment.RecycleBinFragment.OnSelectionChangedListener;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask.RecyclableContact;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class ContactRecycleBinListAdapter extends BaseAdapter {

    private Activity mContext;
    private List<RecyclableContact> contactList;

	private OnSelectionChangedListener listener;
	private String keyword;
	
    /**
     * Marks every passed contact selected and reports the full size. An empty list reports
     * nothing. A null list throws, and a null listener throws once the list has items.
     */
    public ContactRecycleBinListAdapter(Activity context,
            List<RecyclableContact> list,
            OnSelectionChangedListener listener) {
        this.mContext=context;
        this.contactList=list;
        this.listener = listener;
		if (list.size() > 0) {
        	for (RecyclableContact contact : list) {
        		contact.isSelected = true;
			}
			this.listener.onSelectionChanged(list.size());
        }
    }
    
    /**
     * Unlike the constructor, keeps whatever isSelected flags the new contacts already carry
     * before reporting. For example, 3 of 10 flagged reports 3.
     */
    public void setContactList(List<RecyclableContact> contactList){
    	this.contactList = contactList;
    	notifyDataSetChanged();
    	int count = getSelectedCount();
    	listener.onSelectionChanged(count);
    }
    
    private int getSelectedCount() {
		int count = 0;
		for (RecyclableContact contact : contactList) {
			if(contact.isSelected) {
				count++;
			}
		}
		return count;
	}

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids refer to a different contact after setContactList.
        return position;
    }

    public void setKeyword(String keyword) {
    	this.keyword = keyword;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView reuses convertView, so the text, checkbox state and both click handlers
        // below are set again on every call. Otherwise a recycled row would keep a previous
        // contact's state and handlers.
        final RecyclableContact currentContact = contactList.get(position);

        if(convertView== null){
            convertView=mContext.getLayoutInflater().inflate(R.layout.contact_recycle_bin_list_item, parent,false);
        }

        TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
        String displayName = currentContact.displayName;
        if(displayName == null) {
        	displayName = "";
        }
		// Matching is case-sensitive and only the first occurrence is colored. For example,
		// keyword "li" in "Li Lili" colors index 5 to 7 and skips the capital "Li".
		if (keyword != null && !keyword.equals("") && displayName.contains(keyword)) {
			int index = displayName.indexOf(keyword);
			int end = index + keyword.length();
			SpannableStringBuilder spanName = new SpannableStringBuilder(displayName);
			spanName.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7272")), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置关键字文字的颜色
			nameText.setText(spanName);
		} else {
			nameText.setText(displayName);
		}

        TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
        
        String phone = currentContact.phone;
        if(phone == null) {
        	phone = "";
        }
        
        contentText.setText(phone);
        
        // A click anywhere on the row flips the contact's flag and syncs the checkbox to it. It
        // then reports the new count and redraws.
        convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb = (CheckBox) v.findViewById(R.id.smsCheckBox);
							currentContact.isSelected = !currentContact.isSelected;
							cb.setChecked(currentContact.isSelected);
							listener.onSelectionChanged(getSelectedCount());
							notifyDataSetChanged();
						}
					});

        CheckBox cb = (CheckBox) convertView.findViewById(R.id.smsCheckBox);
        cb.setChecked(currentContact.isSelected);
        // The checkbox needs its own handler because it takes its clicks itself. It has already
        // toggled when onClick runs, and setChecked brings it back in line with the flipped model
        // flag.
        cb.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        		CheckBox cb = (CheckBox) v
        				.findViewById(R.id.smsCheckBox);
        		currentContact.isSelected = !currentContact.isSelected;
        		cb.setChecked(currentContact.isSelected);
        		listener.onSelectionChanged(getSelectedCount());
        		notifyDataSetChanged();
            }
        });

        return convertView;
    }
    
    /**
     * Every item gets the same flag, so the reported count is either the list size or 0.
     */
    public void selectByStatus(boolean isSelected) {
    	
    	for (RecyclableContact contact : contactList) {
    		contact.isSelected = isSelected;
    	}
    	listener.onSelectionChanged(getSelectedCount());
    	notifyDataSetChanged();
    }

	/**
	 * Builds a new list in display order. It holds the adapter's own contact objects, so changing
	 * one changes its row.
	 */
	public List<RecyclableContact> getSelectedContacts() {
		List<RecyclableContact> list = new ArrayList<RecyclableContact>();
		for (RecyclableContact contact : contactList) {
			if(contact.isSelected) {
				list.add(contact);
			}
		}
		return list;
	}
}
