/*
 * Feeds a list of ShareInfo entries to a list view, one row per entry showing its icon and label.
 * The list is held by reference, so entries added to it later show up without building a new
 * adapter.
 */
package com.lenovo.leos.cloud.sync.share.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

public class ShareAppListAdapter extends BaseAdapter {
	
	private List<ShareInfo> data = null;
	
	private LayoutInflater inflater = null;
	
	public ShareAppListAdapter(Context packageCtx, List<ShareInfo> data){
		this.inflater = LayoutInflater.from(packageCtx);
		this.data = data;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only a null convertView inflates a new row; a recycled row is reused as is. Both views
		// are rebound below on every call, so a reused row shows the current entry.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.lenovo_sync_share_list_items, null);
			convertView.setTag(position);
		}
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.lenovo_sync_share_list_image);
		TextView tv = (TextView)convertView.findViewById(R.id.lenovo_sync_share_list_text);
		
		iv.setImageDrawable(this.data.get(position).iconDrable);
		tv.setText(this.data.get(position).label);
		
		return convertView;
	}

}
