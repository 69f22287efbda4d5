/*
 * Extends the app expandable adapter to four groups, the first three showing local contact, SMS
 * and call log counts. The constructor starts a background thread that queries the three counts
 * and unchecks any group whose count is null or "0". The thread then posts notifyDataSetChanged to
 * the UI thread, so initGroupView redraws the rows with the counts.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.List;

public class SDcardAppBackupExpandableAdatper extends SDcardAppExpandableAdatper {

	/**
	 * The counts stay null until the background query finishes, and until then the rows show no
	 * count and are disabled.
	 */
	String contactLocalNumber = null ;
	String calllogLocalNumber = null ;
	String smsLocalNumber = null ;
	
	public SDcardAppBackupExpandableAdatper(Context context,
			List<LocalAppInfo> localAppsInfo) {
		super(context, localAppsInfo);
		updateNumber();
		// Only the first three groups start checked; the array length, four, is also the group
		// count.
		hasCheckeds = new boolean[] {true, true, true, false};
	}

	private void updateNumber(){
 		Thread thread = new Thread(new Runnable() {
 
 			@Override
 			public void run() {

 				calllogLocalNumber = CalllogUtil.doQueryLocalCalllogNumber(mContext);
 				smsLocalNumber = SmsUtil.doQueryLocalSmsNumber(mContext);
 				contactLocalNumber = ContactUtil.doQueryLocalContactNumber(mContext);

				if (isZero(contactLocalNumber)) {
					hasCheckeds[0] = false;
				}

				if (isZero(smsLocalNumber)) {
					hasCheckeds[1] = false;
				}

				if (isZero(calllogLocalNumber)) {
					hasCheckeds[2] = false;
				}
 				ThreadUtil.runOnUiThread(new Runnable() {
 					@Override
 					public void run() {
 						notifyDataSetChanged();
 					}
 				});
 
 			}
 		});
 		thread.start();
 	}
	
	
	@Override
	public int getGroupCount() {
		return hasCheckeds.length;
	}
	
	protected boolean isZero(String number) {
		// Only null or exactly "0" count as zero; "00" and "5" do not.
		return number == null || "0".equals(number);
	}

	@Override
	public NoChildGroupHolder initGroupView(int position, View convertView) {
		NoChildGroupHolder holder =  super.initGroupView(position, convertView);
        switch (position) {
		case 0://contact
			// A count of "12" shows as "(12)" with the row enabled; "0" shows "(0)" and disables
			// the row; null shows empty text and also disables it.
			holder.getGroupText().setText(contactLocalNumber == null ? "" : "(" + contactLocalNumber + ")");
			if (isZero(contactLocalNumber)) {
				holder.getRowLayout().setEnabled(false);
			} else {
				holder.getRowLayout().setEnabled(true);
			}
			break;
		case 1://sms
			holder.getGroupText().setText(smsLocalNumber == null ? "" : "(" + smsLocalNumber + ")");
			if (isZero(smsLocalNumber)) {
				holder.getRowLayout().setEnabled(false);
			} else {
				holder.getRowLayout().setEnabled(true);
			}
			break;
		case 2://calllog
			holder.getGroupText().setText(calllogLocalNumber == null ? "" : "(" + calllogLocalNumber + ")");
			if (isZero(calllogLocalNumber)) {
				holder.getRowLayout().setEnabled(false);
			} else {
				holder.getRowLayout().setEnabled(true);
			}
			break;
		// The fourth group keeps whatever the parent's initGroupView set.
		default:
			break;
		}
        return holder;
	}
    
}
