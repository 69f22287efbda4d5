/*
 * Shows a dialog that cannot be cancelled, listing three auto-sync switches (contacts, SMS, call
 * log) backed by SettingTools booleans. Building the dialog first writes defaults for the three
 * flags (true, true, false), then passes a list of row maps to the adapter. Tapping a row flips
 * the stored flag, the switch icon and that row's VALUE, so rebound views stay in step. On its own
 * thread, the OK button stores EASY_SYNC_SETTING_AUTO_SYNC as true, while the dialog is dismissed
 * through DialogUtil.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//封装的自定义对话框
public class AutoSyncSettingDialog extends CustomDialog {

	LinearLayout rootView;

	/**
	 * Row map keys: TEXT holds a string resource id, VALUE the switch state as a Boolean, and TAG
	 * the row number 0 to 2, which selects the setting key when the row is tapped.
	 */
	public static final String TEXT = "TEXT";

	public static final String ICON1 = "ICON1";

	public static final String ICON2 = "ICON2";

	public static final String VALUE = "value";

	public static final String TAG = "tag";
	
	public static final String TITLE = "TITLE";
	
	public static final String TYPE = "TYPE";
	
	public static final int TITLE_TYPE = 0;
	
	public static final int ITEM_TYPE = 1;

	/**
	 * Renders each row map as a label and an on/off image. The list is the same one built by
	 * getData, and taps change it in place.
	 */
	private static class SyncSettingAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<Map<String, Object>> dataList;

		private Context context;

		public SyncSettingAdapter(Context context,
				List<Map<String, Object>> dataList) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.dataList = dataList;
		}

		public void setDataList(List<Map<String, Object>> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return getData(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private Map<String, Object> getData(int position) {
			return dataList.get(position);
		}

		@Override
		public View getView(int position, View fConvertView, ViewGroup parent) {
			View convertView = fConvertView;
			// Reuses a recycled row view when one is given; otherwise it inflates a new one
			// without a parent.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.lenovo_sync_setting_sync_dialog_item, null);
			}
			Map<String, Object> data = getData(position);
			ImageView icon2 = (ImageView) convertView
					.findViewById(R.id.setting_feature_icon2);
			// Every row must carry VALUE as a Boolean, because unboxing a missing value throws
			// NullPointerException.
			Boolean val = (Boolean) data.get(VALUE);
			if (val) {
				icon2.setImageResource(R.drawable.settingv3_btn_on);
			}else {
				icon2.setImageResource(R.drawable.settingv3_btn_off);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.setting_feature_text);
			text.setText(context.getString(((Integer) data.get(TEXT))));
			// A fresh listener is attached on every bind, so a recycled view always uses the tag
			// of the row it now shows.
			final Integer tag = (Integer) data
					.get(TAG);
			RelativeLayout itemsView = (RelativeLayout) convertView
					.findViewById(R.id.items);
			if(null != itemsView){
				itemsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked view is the items layout, so the switch icon is looked up
						// inside it.
						ImageView image = (ImageView) v.findViewById(R.id.setting_feature_icon2);
						buttonOnclickListenerChange(image, tag, context);
					}
				});
			}
			return convertView;
		}

	    /**
	     * Maps the tag to a setting key and an analytics event id. For example, tag 1 gives
	     * SMS_IS_AUTO_SYNC and setSMSBackupBtn. Any tag other than 0 or 1 falls to the call log
	     * key.
	     */
	    private void buttonOnclickListenerChange(ImageView view, int tag, Context context) {
	        String flag = null;
	        String eventID = null;

	        if (tag == 0) {
	            flag = "CONTACT_IS_AUTO_SYNC";
	            eventID = "setContactSyncBtn";
	        } else if (tag == 1) {
	            flag = "SMS_IS_AUTO_SYNC";
	            eventID = "setSMSBackupBtn";
	        } else {
	            flag = "CALLLOG_IS_AUTO_SYNC";
	            eventID = "setCalllogBackupBtn";
	        }

	        // Reads the stored flag, defaulting to true, rather than the row's VALUE. For example,
	        // stored false sets the icon to on and saves true.
	        boolean curFlag = SettingTools.readBoolean(context, flag, true);
	        if (!curFlag) {
	        	view.setImageResource(R.drawable.settingv3_btn_on);
	        } else {
	        	view.setImageResource(R.drawable.settingv3_btn_off);
	        }

	        SettingTools.saveBoolean(context, flag, !curFlag);
	        // Keeps the matching row's VALUE equal to the saved flag, so a later getView does not
	        // redraw the old state. Boxed Integer equality is used to compare against the stored
	        // tag.
	        for (Map<String, Object> row : dataList) {
	        	if (Integer.valueOf(tag).equals(row.get(TAG))) {
	        		row.put(VALUE, !curFlag);
	        	}
	        }

	        ReaperUtil.trackUserAction(eventID, "setMain");
	    }
	}

	public AutoSyncSettingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public AutoSyncSettingDialog(Context context) {
		this(context, 0);
	}
    @SuppressWarnings("deprecation")
    public AutoSyncSettingDialog(Context context, int theme) {
        // Passes cancelable false and no cancel listener; the theme argument is not forwarded.
        super(context, false, null);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        rootView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.auto_sync_setting_dialog_layout, null);

        final ListView lv = (ListView) rootView
                .findViewById(R.id.sync_setting_listview);

        // getData saves the default flags each time this dialog is built, replacing earlier stored
        // choices before the rows are shown.
        final SyncSettingAdapter adapter = new SyncSettingAdapter(context,
                getData());

        lv.setAdapter(adapter);

        Button btn = (Button) rootView.findViewById(R.id.sync_setting_dialog_ok);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save runs on a new thread, and the dismiss below does not wait for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						buttonOKAction();
					}
				}).start();
				DialogUtil.dismissDialog();
				return;

			}
		});

        setCancelable(false);
        this.setView(rootView);
    }

    private void buttonOKAction() {
        SettingTools.saveBoolean(getContext(), "EASY_SYNC_SETTING_AUTO_SYNC", true);
    }
    
    private List<Map<String, Object>> getData(){
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		// Defaults: contacts and SMS on, call log off. They are both saved and used as each row's
		// initial VALUE.
		boolean autoContact = true;
		boolean autoSMS = true;
		boolean autoCalllog = false;
		SettingTools.saveBoolean(getContext(),
				"CONTACT_IS_AUTO_SYNC", autoContact);
		SettingTools.saveBoolean(getContext(),
				"SMS_IS_AUTO_SYNC", autoSMS);
		SettingTools.saveBoolean(getContext(),
				"CALLLOG_IS_AUTO_SYNC", autoCalllog);
		Map<String, Object> contactPhoto = new HashMap<String, Object>();
		contactPhoto.put(TEXT, R.string.setting_contact_is_auto_sync);
		contactPhoto.put(VALUE, autoContact);
		contactPhoto.put(TAG, 0);
		contactPhoto.put(ICON2, R.drawable.icon02);
		dataList.add(contactPhoto);
		
		Map<String, Object> sms = new HashMap<String, Object>();
		sms.put(TEXT, R.string.setting_sms_is_auto_sync);
		sms.put(VALUE, autoSMS);
		sms.put(TAG, 1);
		sms.put(ICON2, R.drawable.icon02);
		dataList.add(sms);
		
		Map<String, Object> calllog = new HashMap<String, Object>();
		calllog.put(TEXT, R.string.setting_calllog_is_auto_sync);
		calllog.put(VALUE, autoCalllog);
		calllog.put(TAG, 2);
		calllog.put(ICON2, R.drawable.icon02);
		dataList.add(calllog);
		return dataList;
	}
}
