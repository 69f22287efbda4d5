/*
 * Feeds a list of ICC contacts to a ListView, one row per contact showing the name and a phone
 * number. Rows are inflated from one layout and reused through convertView. The list is stored by
 * reference as passed in.
 */
package com.lenovo.leos.cloud.sync.contact.icc.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

public class IccContactListAdapter extends BaseAdapter {

	private Context context;
	private List<IccContact> dataList;

	public IccContactListAdapter(Context context, List<IccContact> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// Only getCount guards against a null list; getItem and getView read it directly.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the row position.
		return index;
	}

	public View getView(int index, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_preview_list_item_normal, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.contactName);
		name.setText(dataList.get(index).getName());
		TextView phoneNum = (TextView) convertView.findViewById(R.id.contactPhone);
		String number = dataList.get(index).getNumber();
		// When the first number is empty or null the second number is shown instead; if both are
		// empty the field stays blank.
		if(TextUtils.isEmpty(number)){
			number = dataList.get(index).getNumber2();
		}
		phoneNum.setText(number);
		return convertView;
	}

}
