/*
 * Flattens the map of change lists into one row list for a ListView. Each non-empty group adds its
 * key string as a header row, followed by its PrepareOperationContact rows, in the map's iteration
 * order. getItemViewType tells the two kinds apart by the item's class. getView inflates or reuses
 * a row of that kind through its view holder, and bindData fills in a name and phone number, or a
 * header label with the group's count.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactPreviewAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Holds String group keys as header rows, mixed with the contact rows that follow each key.
	 */
	private List<Object> listDataSource;
	/**
	 * View types have to lie between 0 and getViewTypeCount() - 1 for ListView recycling, so these
	 * two values match the count of 2.
	 */
	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_PREVIEW = 1;
	private static final String TYPE_MODIF = "ptmodif";
	private static final String TYPE_ADD = "ptadd";
	private static final String TYPE_DEL = "ptdelete";
	/**
	 * These point at the holder of the row being bound. getViewFromXml or getHoderFromViewCache
	 * sets them just before bindData reads them, so they only hold within one getView call.
	 */
	private ViewHolderPreview holderPreview;
	private ViewHolderNormal holderNormal;
	/**
	 * Computed once in the constructor from the full map and shown in the header labels.
	 */
	private int addCount;
	private int modifCount;
	private int delCount;

	private static class ViewHolderPreview {
		private TextView flag;// 标志
	}

	private static class ViewHolderNormal {
		private TextView name;// 姓名
		private TextView phoneNum;// 电话号码
	}

	/**
	 * The map must not be null, since building the list calls entrySet on it.
	 */
	public ContactPreviewAdapter(Context context,Map<String, List<PrepareOperationContact>> previewDataSource) {
		this.mContext = context;
		buildListDataSource(previewDataSource);
		getTypeGroupCount(previewDataSource);
	}

	@Override
	public int getCount() {
		return listDataSource.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object itemData = listDataSource.get(position);
		// Any item that is not a contact, meaning a key string, is treated as a header.
		return (itemData instanceof PrepareOperationContact) ? VIEW_TYPE_NORMAL
				: VIEW_TYPE_PREVIEW;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return listDataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View fConvertView, ViewGroup parent) {
		View convertView = fConvertView;
		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = getViewFromXml(type);
		} else {
			// ListView hands back only a recycled view of the same type, so its tag already holds
			// the matching holder.
			getHoderFromViewCache(convertView,type);
		}
		bindData(type,position);
		return convertView;
	}
	
	private View getViewFromXml(int type){
		View convertView=null;
		switch (type) {
		case VIEW_TYPE_NORMAL:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contact_preview_list_item_normal, null);
			holderNormal = new ViewHolderNormal();
			holderNormal.name = (TextView) convertView.findViewById(R.id.contactName);
			holderNormal.phoneNum = (TextView) convertView.findViewById(R.id.contactPhone); 
			convertView.setTag(holderNormal);
			break;
		case VIEW_TYPE_PREVIEW:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contact_preview_list_item_type, null);
			holderPreview = new ViewHolderPreview();
			holderPreview.flag = (TextView)convertView.findViewById(R.id.prewviewType);  
			convertView.setTag(holderPreview);
			
			break;
		}
		return convertView;
	}
	
	private void getHoderFromViewCache(View convertView,int type){
		switch (type) {
		case VIEW_TYPE_NORMAL:
			holderNormal = (ViewHolderNormal)convertView.getTag();
			
			break;
		case VIEW_TYPE_PREVIEW:
			holderPreview = (ViewHolderPreview)convertView.getTag();
			break;
		}		
	}
	
	private void bindData(int type , int position){
		switch (type) {
		case VIEW_TYPE_NORMAL:
			PrepareOperationContact itemData = (PrepareOperationContact) listDataSource
					.get(position);
			holderNormal.name.setText(itemData.getDisplayName());
			holderNormal.phoneNum.setText(itemData.getPhoneNum());
			break;
		case VIEW_TYPE_PREVIEW:
			StringBuilder sb = new StringBuilder();
			// With 3 items under "ptadd", for example, the header reads the add label followed by
			// "(3)". Any other key leaves the header's text as inflated or recycled.
			String flag = (String)listDataSource.get(position);
			if(TYPE_ADD.equals(flag)){
				holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_add)).append("(").append(addCount).append(")").toString());
			}else if(TYPE_DEL.equals(flag)){
				holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_del)).append("(").append(delCount).append(")").toString());
			}else if(TYPE_MODIF.equals(flag)){
				holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_modif)).append("(").append(modifCount).append(")").toString());
			}
	
			break;
		}
		
	}
	
	/**
	 * Empty or null lists are skipped so that no header appears without rows. For example,
	 * {ptadd:[A,B], ptdelete:[]} becomes ["ptadd", A, B].
	 */
	private void buildListDataSource(Map<String, List<PrepareOperationContact>> dataSource){
		listDataSource = new ArrayList<Object>();
		List<PrepareOperationContact> children = null;
		for (Map.Entry<String, List<PrepareOperationContact>> entry : dataSource
				.entrySet()) {
			String key = entry.getKey();
			children = entry.getValue();
			if (children == null || children.size() <= 0) {
				continue;
			} else {
				listDataSource.add(key);
				listDataSource.addAll(children);
			}
		}
		
	}
	
	/**
	 * A missing key counts as 0. Counts come from the whole map, so they match the rows listed
	 * under each header.
	 */
	private void  getTypeGroupCount(Map<String, List<PrepareOperationContact>> dataSource){
		delCount=dataSource.get(TYPE_DEL)==null?0:dataSource.get(TYPE_DEL).size();
		addCount=dataSource.get(TYPE_ADD)==null?0:dataSource.get(TYPE_ADD).size();
		modifCount=dataSource.get(TYPE_MODIF)==null?0:dataSource.get(TYPE_MODIF).size();
	}
}
