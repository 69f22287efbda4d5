/*
 * Backs a list of SMS messages: row data and counts come from an SmsListProxy, selection state
 * lives in an SmsChooser, and selection changes go to a DataUpdatedCallback. refreshData must run
 * before doSearch, getChooseResult, getSelectedCount or selectAll, because it creates the chooser
 * those calls use. Each row uses an inbox or a sent layout and shows a month header on the first
 * row and wherever the month or year changes from the row above. In cloud mode rows are read-only:
 * the checkbox is hidden and no click handlers are attached.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsChooser;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsListProxy;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.lps.cloud.sync.row.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsListAdapter extends BaseAdapter {
	/**
	 * Null until doSearch sets it; getView highlights matches only while it is non-empty.
	 */
	private String keyword = null;
	
	private SmsListProxy smsListProxy;
	private SmsChooser smsChooser;
	/**
	 * The same value is handed to the proxy and to every chooser that refreshData builds.
	 */
	private long chooseType;
	private DataUpdatedCallback dataUpdatedCallback;
	private Activity mActivity;
	private Context mContext;
	/**
	 * A snapshot, not a live value: refreshData sets it to the proxy total, and doSearch
	 * overwrites it with the number of search matches.
	 */
	private int allCount;
	private static final int VIEW_TYPE_INBOX = 0;
	private static final int VIEW_TYPE_SENT = 1;
	private DateFormat dateFormat;
	private DateFormat monthFormat;
	/**
	 * Set only by the second constructor.
	 */
	private boolean isCloud = false;
	
	public SmsListAdapter(Activity activity,long chooseType, DataUpdatedCallback dataUpdatedCallback, SmsManage smsService) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		this.chooseType = chooseType;
		smsListProxy = new SmsListProxy(chooseType, dataUpdatedCallback, smsService);
		this.dataUpdatedCallback = dataUpdatedCallback;
		// The date patterns come from string resources, so each locale's resources can change the
		// row and header formats.
		dateFormat = new SimpleDateFormat(mContext.getString(R.string.sms_date_format));
		monthFormat = new SimpleDateFormat(mContext.getString(R.string.sms_month_format));
	}
	
	public SmsListAdapter(Activity activity,long chooseType, DataUpdatedCallback dataUpdatedCallback, SmsManage smsService,boolean iscloud) {
		this(activity,chooseType,dataUpdatedCallback,smsService);		
		isCloud = iscloud;
	}
	
	/**
	 * A new SmsChooser replaces the old one, so every refresh drops any earlier selection.
	 */
	public void refreshData() {
		allCount = smsListProxy.getAllCount();
		smsChooser = new SmsChooser(allCount, chooseType, smsListProxy.getEndTime());
		smsListProxy.refreshData();
	}
	
	/**
	 * Unlike getAllCount, this returns the cached value, which after a search is the match count
	 * rather than the proxy total.
	 */
	public int getCachedAllCount() {
		return allCount;
	}

	public int getAllCount(){
		return smsListProxy.getAllCount();
	}
	
	/**
	 * Each call starts a new thread. More data is loaded only while fewer rows are loaded than the
	 * proxy reports in total.
	 */
	public void updateDataIfPossible(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(getCount() < getAllCount()){
					smsListProxy.updateData();
				}
			}
		}).start();
	}
	
	public void recoverCacheData() {
		smsListProxy.recoverData();
	}
	
	/**
	 * The keyword goes to the chooser and the selection is cleared before the proxy searches; the
	 * match count then becomes both the chooser's list size and allCount.
	 */
	public void doSearch(String key) {
		keyword = key;
		smsChooser.setKeyword(key);
		SmsChooseResult chooseResult = this.getChooseResult();
		chooseResult.getSmsList().clear();
		smsChooser.selectAll(false);
		int count = smsListProxy.doSearch(key);
		smsChooser.setAllSmsListSize(count);
		allCount = count;
	}
	
	
	
	public SmsChooseResult getChooseResult() {
		return smsChooser.getChooseResult();
	}
	
	public int getSelectedCount() {
		return smsChooser.getSelectedCount();
	}

	public void selectAll(boolean selectAll) {
		smsChooser.selectAll(selectAll);
		// Rows are redrawn first so their checkboxes match, then the new selected count is
		// reported.
		this.notifyDataSetChanged();
		dataUpdatedCallback.onCountChanged(smsChooser.getSelectedCount());
	}
	
	@Override
	public int getCount() {
		return smsListProxy.getCurrentCount();
	}
	
	public boolean hasQueryData(){
		return smsListProxy.hasQueryData();
	}

	@Override
	public Object getItem(int position) {
		return smsListProxy.getSms(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable once data changes.
		return position;
	}
		
	@Override
	public int getItemViewType(int position) {
		Sms sms = smsListProxy.getSms(position);
		if(sms != null){
			return (sms.getType() == Sms.MESSAGE_TYPE_INBOX) ? VIEW_TYPE_INBOX : VIEW_TYPE_SENT;
		}else{
			// A position with no loaded message uses the sent layout.
			return VIEW_TYPE_SENT;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	/**
	 * Marks each case-insensitive match with a colour span, searching again from just past each
	 * match so matches never overlap. For "Hello hello" and keyword "lo", matches are found at 3
	 * and at 9, giving spans [3,5) and [9,11). getView calls it only when the keyword is non-empty
	 * and the body contains it.
	 */
	private  SpannableStringBuilder highlightKeyword(String text){
		String highl = text.toLowerCase();
		String keyw = keyword.toLowerCase();
		int i = 0;
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		int start=0;
		do{
			start = highl.indexOf(keyw,i);
			if(start ==-1)
				break;
			i = start + keyword.length();
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7272")), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}while(start!=-1);

		return ssb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view is inflated only when none is recycled; getViewTypeCount of 2 lets the list
		// recycle inbox and sent rows separately.
		if (convertView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			if(getItemViewType(position) == VIEW_TYPE_INBOX)
				view = inflater.inflate(R.layout.sms_list_item_inbox, parent, false);
			else
				view = inflater.inflate(R.layout.sms_list_item_sent, parent, false);

		}
		OneSmsViewHolder viewHolder = new OneSmsViewHolder(view);
		
		final Sms sms = smsListProxy.getSms(position);
		if(sms == null){
			// A missing message replaces the whole row with the holder's empty view.
			view = viewHolder.getEmptyView();
		}else{
			
			if(sms.getLocked() ==1)
				viewHolder.getImageFavorite().setVisibility(View.VISIBLE);
			else
				viewHolder.getImageFavorite().setVisibility(View.GONE);
			
			// The checked state is set on every bind because recycled views keep the last row's
			// state.
			if(smsChooser != null){
				viewHolder.getCheckBox().setChecked(smsChooser.isSmsSelected(sms));
			}
			// The checkbox and the whole row both toggle selection for the message captured at
			// bind time and report the new selected count; the row handler finds the checkbox by
			// id.
			if(isCloud == false){
				viewHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean isChecked = smsChooser.isSmsSelected(sms);
								smsChooser.select(sms, !isChecked);
								((CheckBox)v).setChecked(!isChecked);
								dataUpdatedCallback.onCountChanged(getSelectedCount());
							}
		 });
				view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean isChecked = smsChooser.isSmsSelected(sms);
								smsChooser.select(sms, !isChecked);
								((CheckBox)v.findViewById(R.id.smsCheckBox)).setChecked(!isChecked);
								dataUpdatedCallback.onCountChanged(getSelectedCount());
							}
						});
			}else{
				viewHolder.getCheckBox().setVisibility(View.GONE);
			}			
			
			// Hidden first so a recycled view does not keep an old header. It is shown only at
			// position 0 or where the month or year differs from the previous row.
			viewHolder.getMonthText().setVisibility(View.GONE);
			
			// The looked-up display text is cut to 11 characters plus "...", so a 14-character
			// value is shown as 14 characters: the first 11, then the three dots.
			String address = ContactNameCache.getInstance(mContext).getPhoneAndName(sms.getAddress());
			// address length > 11, shrink it
			if (address.length() > 11) {
				address = address.substring(0, 11) + "...";
			}
			viewHolder.getNameText().setText(address);
			
			String content = sms.getBody();
			// This check is case-insensitive like highlightKeyword, so a match is highlighted
			// whatever its case.
			if(!TextUtils.isEmpty(keyword) && content != null && content.toLowerCase().contains(keyword.toLowerCase())){
				viewHolder.getContentText().setText(highlightKeyword(sms.getBody()));	
			}else{
			    viewHolder.getContentText().setText(content);
			}
			
			
			Date smsDate = new java.util.Date(sms.getDate());
			viewHolder.getTimeText().setText(dateFormat.format(smsDate));
			
			// Only the previous row is compared; if it is not loaded, no header is shown.
			if(position == 0){
				viewHolder.getMonthText().setVisibility(View.VISIBLE);
				viewHolder.getMonthText().setText(monthFormat.format(smsDate));
			}else{
				Sms lastSms = smsListProxy.getSms(position -1);
				if(lastSms != null){
					Date lastSmsDate = new java.util.Date(lastSms.getDate());
					// Both month and year are compared, so the same month in a different year
					// still gets a header. These Date getters use the default time zone.
					if(lastSmsDate.getMonth() != smsDate.getMonth() || lastSmsDate.getYear() != smsDate.getYear()){
						viewHolder.getMonthText().setVisibility(View.VISIBLE);
						viewHolder.getMonthText().setText(monthFormat.format(smsDate));
					}
				}
				
			}
		}
		return view;
	}

}
