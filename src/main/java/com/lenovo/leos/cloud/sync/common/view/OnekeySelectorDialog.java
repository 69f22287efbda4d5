/*
 * Shows a multi-choice list of three items, labelled from string resources and all checked by
 * default, with one confirm button. The constructor switches the list to multiple choice and sets
 * up the button, and setOnButtonClickListener must then be called to attach the confirm logic. On
 * confirm, the checked state of every adapter row is collected. If none is checked, a toast asks
 * for a choice. Otherwise the dialog closes, the listener gets the array, and a tracking event is
 * recorded whose action depends on the operation type.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

public class OnekeySelectorDialog extends Dialogs.ListDialog {
	public static final int OPERATION_TYPE_BACKUP =1;
	public static final int OPERATION_TYPE_REGAIN =2;
	
	/**
	 * Selects the tracked action on confirm: the default backup type gives "OKB" and the regain
	 * type gives "OKR"; any other value also gives "OKB".
	 */
	private int operationType = OPERATION_TYPE_BACKUP;
	
	private String titleText;
	protected Button button;
    protected ListView selectorItems;
    private Context mContext;
    
	public OnekeySelectorDialog(Context context) {
		super(context, 0);
		selectorItems = getList();
		selectorItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mContext = context;
		init();
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		setTitle(titleText);
	}

	protected int getOperationType() {
		return operationType;
	}

	protected String getTitleText() {
		return titleText;
	}

	@Override
	public void resetItemData(){
		// Checks every item again, so a reset restores the all-selected state that getListItems
		// also starts with.
		for(ListItem item:mListItems){
			item.setChecked(true);
		}
	}
	
	protected String[] getCheckBoxsText(){
		Resources resources = getContext().getResources();
		return new String[] {
			resources.getString(R.string.contact_text),
			resources.getString(R.string.sms_text),
			resources.getString(R.string.calllog_text) };
	}
	
	@Override
	public ListItem[] getListItems() {
		String[] names = getCheckBoxsText();
		ListItem[] items = new ListItem[names.length];
		for(int i=0; i<names.length; i++){
			// Each label serves as both fields of the item, so three labels yield three checked
			// items.
			items[i] = new ListItem(names[i], names[i], true);
		}
		return items;
	}

	protected void init() {
		setTitle(getTitleText());
		button = (Button)findViewById(R.id.button1);
		button.setText(R.string.exit_dialog_confirm);

	}
	
	public void setOnButtonClickListener(final OnCheckClickListener clickListener) {
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListAdapter adapter = selectorItems.getAdapter();
				int count = adapter.getCount();
				boolean[] hasCheckeds = new boolean[count];
				boolean hasSelect = false;
				for(int i = 0; i < count ; i++){
					// Every adapter entry must be a ListItem or this cast fails; hasCheckeds keeps
					// adapter order, e.g. {true, false, true} when the first and third rows are
					// checked.
					ListItem item = (ListItem)adapter.getItem(i);
					hasCheckeds[i] = item.isChecked();
					if(hasCheckeds[i]){
						hasSelect = true;
					}
				}
				if(!hasSelect){
					ToastUtil.showMessage(mContext, mContext.getString(R.string.muti_choose_tip), Toast.LENGTH_LONG);
				}else{
					// The dialog closes before the listener runs, and the event is tracked only
					// after the listener returns.
					dismiss();
					clickListener.onCheckClick(hasCheckeds);
					String action = "OKB";
					int operateType = getOperationType();
					if (OnekeySelectorDialog.OPERATION_TYPE_REGAIN == operateType) {
						action = "OKR";
					}
					ReaperUtil.setParam(1,
							"userName",
							Utility.getUserName(mContext));
					ReaperUtil.setParam(2,
							"checkItems",
							ReaperUtil.resolveCheckItems(hasCheckeds));
					ReaperUtil.trackEvent(
							"PCMOnekey", action,
							String.valueOf(-1),
							-1);
				}
			}
		});
		
	}
    public interface OnCheckClickListener{
            public void onCheckClick(boolean[] checkedItems);
    }

	
	
	
}
