/*
 * Feeds the restore report list, where each row shows an app's name, its preloaded icon and a
 * state taken from the record's install status. Rows are recycled through a Holder kept in the
 * view tag. Each bind attaches a new click listener so the open button launches that row's
 * package.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreAppReportAdapter extends BaseAdapter{

	/**
	 * Replaced by the list passed to the constructor, so the adapter shares that list and the icon
	 * map with the activity rather than holding its own.
	 */
	private List<RestoredAppInfo> restoredAppInfos = new ArrayList<RestoredAppInfo>();
	private Map<String,Drawable> allDrawable = new HashMap<String,Drawable>();
	private LayoutInflater inflater;
	private Context context;

	public RestoreAppReportAdapter(List<RestoredAppInfo> infos,Context context,Map<String,Drawable> allDrawable){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.restoredAppInfos = infos;
		this.context = context;
		this.allDrawable = allDrawable;
	}

	@Override
	public int getCount() {
		return restoredAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups.
	 */
	private static class Holder{
		TextView appName;
		ImageView icon;
		TextView installState;
		TextView openButton;
		TextView installFaliedText;
		TextView itemStatus;
	}
	
	class OnButtonClickListener implements View.OnClickListener {
		
		private RestoredAppInfo info;
		
		public OnButtonClickListener(RestoredAppInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(final View v) {
			// Only clicks on the open button act, and other view ids fall through.
			switch (v.getId()) {
			case R.id.open_button:
				Installer.runApp(context,info.getPackageName());
				break;
			}
		}
	}
	
	/**
	 * Installed apps get a grey label and an open button. Apps that are installed but cannot be
	 * opened get the grey label plus the item status line, and failed installs get a red label and
	 * the failure text. Each branch sets all four views because recycled rows keep the previous
	 * row's state; any other status leaves them as the recycled row had them.
	 */
	private void setAppStatus(int status,Holder holder){
		switch (status) {
		case RestoredAppInfo.APP_INSTALLED:
			holder.installState.setText(context.getString(R.string.app_recommend_installed));
			holder.installState.setTextColor(Color.GRAY);
			holder.openButton.setVisibility(View.VISIBLE);
			holder.installFaliedText.setVisibility(View.GONE);
			holder.itemStatus.setVisibility(View.GONE);
			break;
		case RestoredAppInfo.APP_CAN_NOT_OPEN:
			holder.installState.setText(context.getString(R.string.app_recommend_installed));
			holder.installState.setTextColor(Color.GRAY);
			holder.openButton.setVisibility(View.GONE);
			holder.installFaliedText.setVisibility(View.GONE);
			holder.itemStatus.setVisibility(View.VISIBLE);
			break;
		case RestoredAppInfo.APP_NOT_INSTALLED:
			holder.installState.setText(context.getString(R.string.app_installed_fail));
			holder.installState.setTextColor(Color.RED);
			holder.openButton.setVisibility(View.GONE);
			holder.installFaliedText.setVisibility(View.VISIBLE);
			holder.itemStatus.setVisibility(View.GONE);
			break;

		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		RestoredAppInfo info = this.restoredAppInfos.get(position);
		// A new row is inflated without a parent and its Holder is stored in the tag, while a
		// recycled row reuses its Holder.
		if(convertView == null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.restore_app_report_item, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.app_icon);
			holder.appName = (TextView)convertView.findViewById(R.id.item_name);
			holder.installState = (TextView)convertView.findViewById(R.id.installed_state);
			holder.openButton = (TextView)convertView.findViewById(R.id.open_button);
			holder.installFaliedText = (TextView)convertView.findViewById(R.id.install_failed_text);
			holder.itemStatus = (TextView)convertView.findViewById(R.id.item_status);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		} 
		holder.appName.setText(info.getAppName());
		Drawable drawable = allDrawable.get(info.getPackageName());
		// The icon is set only when one was loaded for this package.
		if(drawable != null) {
			holder.icon.setImageDrawable(drawable);
		}
		// A new listener on each bind ties the button to the info now shown, not to the row's
		// earlier item.
		holder.openButton.setOnClickListener(new OnButtonClickListener(info));
		setAppStatus(info.getInstallStatus(),holder);
		return convertView;
	}

}
