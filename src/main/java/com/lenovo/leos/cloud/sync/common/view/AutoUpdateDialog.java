/*
 * Offers an app update, showing a version line, a scrollable description and a checkbox whose
 * state is saved as AUTO_UPDATE_APK. Callers set the public fields and call resetNofityMessage to
 * fill in the text. The download button passes those fields to SUS.downloadApp, and the later
 * button calls SUS.finish; both dismiss through DialogUtil.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lps.sus.SUS;

public class AutoUpdateDialog extends CustomDialog{
	private View rootView=null;
	private CheckBox checkBox;
	private TextView textView;
	private TextView newVersionView;
	/**
	 * These fields are read only when the download button is clicked, so they may be set any time
	 * before then.
	 */
	public String url=null;
	public String chanelKey=null;
	public String packageId=null;
	public String fileName =null;
	public long size=0L;
	public String newVersion;
	public String desc;
	private Context context; 
	
	public AutoUpdateDialog( final Context context ) throws PackageManager.NameNotFoundException {
		super(context, false, null);
		this.context = context;
		rootView = LayoutInflater.from(mContext).inflate(R.layout.updateinfo_dialog, null);
		checkBox=(CheckBox) rootView.findViewById(R.id.usersettings_neverprompt_checkbox);
		textView=(TextView) rootView.findViewById(R.id.SUS_versiondescribe);
		newVersionView = (TextView) rootView.findViewById(R.id.newVersion);
		// Lets a long description scroll inside its TextView.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		checkBox.setChecked(
                SettingTools.readBoolean(context,
                		"AUTO_UPDATE_APK", 
                		false));  
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingTools.saveBoolean(context, "AUTO_UPDATE_APK",checkBox.isChecked());
            }  
        });
        
		setTitle(context.getString(R.string.update_version)); 
		setCancelable(true); 
		setNegativeButton(context.getString(R.string.update_download),
				new android.content.DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the download starts. A failure from
						// downloadApp is only printed, so nothing reopens the dialog.
						DialogUtil.dismissDialog();
						try {
							//启动downloader，开始下载
							SUS.downloadApp(context,
									url,
									fileName,
									size,
									context.getPackageName(),
									chanelKey,
									packageId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				},R.drawable.btn_bg_blue_selector,R.color.btn_white_selector);
		
		setPositiveButton(context.getString(R.string.update_download_later), 
				new android.content.DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog,int whichButton) {
						try {
							SUS.finish();
							DialogUtil.dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		setView(rootView);
	}
    /**
     * Returns the same layout the constructor inflates.
     */
    protected int getLayoutId() {
        return R.layout.updateinfo_dialog;
    }
	/**
	 * A null or empty newVersion or desc leaves the current text unchanged. The version string is
	 * inserted into the new_version_info format.
	 */
	public void resetNofityMessage() throws PackageManager.NameNotFoundException {
		if(!TextUtils.isEmpty(newVersion)){
			newVersionView.setText(String.format(context.getString(R.string.new_version_info), newVersion));
		}
		if(!TextUtils.isEmpty(desc)){
			textView.setText(desc);
		}
	}
}
