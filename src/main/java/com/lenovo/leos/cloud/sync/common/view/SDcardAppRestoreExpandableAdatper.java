/*
 * Builds the expandable restore list for an SD-card backup, with four fixed groups: contacts, SMS,
 * call log and apps. The constructor reads the per-type counts from the backup's
 * FileReadFinishMessage. initGroupView then shows or hides each group row depending on whether
 * that type's backup file exists. Only group 3 has children: a header row followed by one row per
 * app in appList. Each app row has its own restore button. The button hands the app to
 * startInstall on either the hosting activity or the owning fragment.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lps.cloud.sync.row.fragment.RestoreConfirmFragment;

import java.util.List;

/**
 * Adapter used on the restore confirmation screen; mOwner may be a RestoreConfirmFragment, which
 * receives install requests when the context is not a RestoreConfirmActivity.
 */
public class SDcardAppRestoreExpandableAdatper extends SDcardAppExpandableAdatper{

	private Context context;
	private Object mOwner ;
	private FileReadFinishMessage itemMessage;
	/**
	 * Parsed backup counts shown in parentheses on each group row; a count stays 0 when the
	 * message gives no value for that type.
	 */
	protected int contactCount;
	protected int smsCount;
	protected int diallogCount;
	protected int appCount;
	/**
	 * A count string that is not a valid integer makes the constructor throw
	 * NumberFormatException.
	 */
	public SDcardAppRestoreExpandableAdatper(Object mOwner, Context context,
			List<LocalAppInfo> appList, FileReadFinishMessage itemMessage) {
		super(context, appList);
		this.mOwner = mOwner;
		this.itemMessage = itemMessage;
		this.context = context;
		// groupCount only tallies the types present in the message; getGroupCount ignores it and
		// always returns 4.
		groupCount = 0;
		// Slots 0 to 2 are marked for contacts, SMS and call log when present; no slot is set for
		// apps here.
		hasCheckeds = new boolean[4];
		if(itemMessage.getContactCount() != null){
			contactCount = Integer.valueOf(itemMessage.getContactCount());
			groupCount++;
			hasCheckeds[0] = true;
		}
		if(itemMessage.getSmsCount() != null){
			smsCount = Integer.parseInt(itemMessage.getSmsCount());
			groupCount++;	
			hasCheckeds[1] = true;
		}
		if(itemMessage.getCalllogCount() != null){
			diallogCount = Integer.parseInt(itemMessage.getCalllogCount());
			groupCount++;
			hasCheckeds[2] = true;
		}
		if(itemMessage.getAppCount() != null){
			appCount = Integer.parseInt(itemMessage.getAppCount());
			groupCount++;
		}
		
		// The list size overrides the count from the message; for example, an app count of "5"
		// with a 3-item list leaves appCount at 3, while groupCount was still incremented for the
		// message value.
		if (appList != null) {
			appCount = appList.size();
		}
	}
	/**
	 * Draws children of group 3 only; every other group reports no children, so its convertView is
	 * returned untouched.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ChildHolder holder = new ChildHolder();
		
		// Child 0 of the app group is a header row; the app rows start at child 1, which is why
		// getChildrenCount adds one to the list size.
		if(groupPosition==3){
			if(childPosition==0) {
				// A recycled view is reused only if its id matches the layout needed for this row,
				// because header and app rows share the recycler.
				if(convertView==null || convertView.getId()!=R.id.select_all_row) {
					convertView = mInflater.inflate(R.layout.sd_app_frist_item_layout, null);
				}
				
				holder.setSecondListTitleDes((TextView) convertView.findViewById(R.id.tv_expand_second_list_title));
				holder.getSecondListTitleDes().setText(context.getString(R.string.sdcard_restore_install));
				
				// 隐藏App安装功能的Checkbox
				holder.setAppCheckBox((CheckedTextView) convertView.findViewById(R.id.app_checkbox));
				holder.getAppCheckBox().setVisibility(View.GONE);
			}else{
				if(convertView==null || convertView.getId()!=R.id.item_layout) {
					convertView = mInflater.inflate(R.layout.sd_app_item_layout, null);
				}
				
				holder.setItemLayout((RelativeLayout) convertView.findViewById(R.id.item_layout));
				holder.setAppCheckBox((CheckedTextView) convertView.findViewById(R.id.app_checkbox));
				// 隐藏App安装功能的Checkbox
				holder.getAppCheckBox().setVisibility(View.GONE);
				holder.setAppInstall((TextView) convertView.findViewById(R.id.app_install));
				holder.getAppInstall().setVisibility(View.VISIBLE);
				holder.getAppInstall().setEnabled(true);
				holder.getAppInstall().setText(R.string.action_recovery);
				
				holder.setAppName((TextView) convertView.findViewById(R.id.app_name));
				holder.setAppIcon((ImageView) convertView.findViewById(R.id.app_icon));
				holder.setAppVersion((TextView) convertView.findViewById(R.id.app_version));
				holder.setAppSize((TextView) convertView.findViewById(R.id.app_size));
				
				// The list index comes from getAppPosition, the same mapping used by getChild and
				// for the selection state below.
				final LocalAppInfo appInfo = getChild(groupPosition, childPosition);
				
				// The installed check passes both package name and version code, so a row is
				// marked installed only when that exact version is found on the device.
				boolean installed = Devices.isAppInstalled(context,appInfo.getPackageName(), String.valueOf(appInfo.getVersionCode()));
				if(installed){
					holder.getAppInstall().setEnabled(false);
					holder.getAppInstall().setText(R.string.app_is_installed);
				}
				
				// Tapping disables the button and shows the recovering text before dispatching.
				// The activity takes priority over the owner fragment. If neither matches, the
				// button stays disabled with no install started.
				holder.getAppInstall().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						holder.getAppInstall().setEnabled(false);
						holder.getAppInstall().setText(R.string.action_recovering);
						if(mContext instanceof RestoreConfirmActivity){
							((RestoreConfirmActivity)mContext).startInstall(appInfo);
						}else if(mOwner instanceof RestoreConfirmFragment){
							((RestoreConfirmFragment)mOwner).startInstall(appInfo);
						}
					}
				});
				// The label and icon are read from the app's own resources; any failure there
				// falls back to the name and icon stored on LocalAppInfo.
				try {
					holder.getAppName().setText(appInfo.getResources().getText(appInfo.getAppInfo().labelRes));
					holder.getAppIcon().setImageDrawable(appInfo.getResources().getDrawable(appInfo.getAppInfo().icon));
				}catch(Exception e) {
					holder.getAppName().setText(getChild(groupPosition, childPosition).getName());
					holder.getAppIcon().setImageDrawable(getChild(groupPosition, childPosition).getIcon());
				}
				
				holder.getAppVersion().setText(mContext.getResources().getString(R.string.app_recommend_version,getChild(groupPosition,childPosition).getVersionName()));
				holder.getAppSize().setText(mContext.getResources().getString(R.string.app_recommend_size,getChild(groupPosition,childPosition).getMBSize())+"MB");
				
				holder.getAppSize().setText(mContext.getResources().getString(R.string.app_recommend_size,getChild(groupPosition,childPosition).getMBSize())+"MB");
				// The hidden checkbox still mirrors the item's selected flag, so selection state
				// in appList is kept even though the user cannot toggle it here.
				boolean isChecked = appList.get(getAppPosition(childPosition)).isSelected();
				holder.getAppCheckBox().setChecked(isChecked);
				
			}
		}
		return convertView;
	}
	
	/**
	 * The group count is fixed so that group positions always map to the same data type; absent
	 * types are hidden via row visibility instead of being removed.
	 */
	@Override
	public int getGroupCount() {
		return 4;
	}
	
	@Override
	public LocalAppInfo getChild(int groupPosition, int childPosition) {
		return appList==null ? null : appList.get(getAppPosition(childPosition));
	}
	
	/**
	 * Example: three apps gives 4 children in group 3 (header plus three rows); a null list gives
	 * 0 for every group.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return appList!=null &&groupPosition == 3 ? (appList.size()+1) : 0;
	}
	
	@Override
	public NoChildGroupHolder initGroupView(int groupPosition,View convertView){
		NoChildGroupHolder holder = super.initGroupView(groupPosition, convertView);
		switch (groupPosition) {
		case 0:
			if(itemMessage.getContactFileName()==null){
				holder.getRowLayout().setVisibility(convertView.GONE);
				break;
			}
			if(SDCardBackupUtil.fileIsExists(itemMessage.getContactFileName())){
				holder.getGroupText().setText("("+contactCount+")");
				holder.getRowLayout().setVisibility(convertView.VISIBLE);
			}else{
				holder.getRowLayout().setVisibility(convertView.GONE);
			}
			break;
		case 1:
			if(itemMessage.getSmsFileName()==null){
				holder.getRowLayout().setVisibility(convertView.GONE);
				break;
			}
			if(SDCardBackupUtil.fileIsExists(itemMessage.getSmsFileName())){
				holder.getGroupText().setText("("+smsCount+")");
				holder.getRowLayout().setVisibility(convertView.VISIBLE);
			}else{
				holder.getRowLayout().setVisibility(convertView.GONE);
			}
			break;
		case 2:
			if(itemMessage.getCalllogFileName()==null){
				holder.getRowLayout().setVisibility(convertView.GONE);
				break;
			}
			if(SDCardBackupUtil.fileIsExists(itemMessage.getCalllogFileName())){
				holder.getGroupText().setText("("+diallogCount+")");	
				holder.getRowLayout().setVisibility(convertView.VISIBLE);
			}else{
				holder.getRowLayout().setVisibility(convertView.GONE);
			}
			break;
		case 3:
			if(itemMessage.getAppFileName()==null){
				holder.getRowLayout().setVisibility(convertView.GONE);
				break;
			}
			if(SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())){
				holder.getGroupText().setText("("+appCount+")");	
				// 隐藏App安装功能的“全选”按钮、只可安装
				holder.getGroupSlectText().setVisibility(convertView.GONE);
				holder.getRowLayout().setVisibility(convertView.VISIBLE);
			}else{
				holder.getRowLayout().setVisibility(convertView.GONE);
			}
			break;
		}
		return holder;
	}
}
