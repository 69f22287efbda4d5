/*
 * Builds a dialog holding a radio group inflated from a layout, which the user cannot cancel with
 * the back key or by touching outside it. Callers add buttons one by one with a title and a string
 * tag, then read the checked button through getCheckedRadioButton.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lenovo.lps.cloud.sync.row.R;

public class RadioGroupDialog extends CustomDialog {
	RadioGroup  radioGroup;
	LinearLayout rootView;


	public RadioGroupDialog(Context context) {
		super(context, false, null);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		rootView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.radio_dialog_layout, null);
		radioGroup = (RadioGroup)rootView.findViewById(R.id.location_radio_group);
		setView(rootView);
	}
	
	public void addRadioButton(String title , String tag ,boolean checked) {
		// Does nothing if inflation left no root or group, so the button is then silently dropped.
		if((null!=rootView)&&(null!= radioGroup)){
			RadioButton newRadioButton = new RadioButton(getContext());
			newRadioButton.setTextColor(Color.BLACK);
			newRadioButton.setText(title);
			radioGroup.addView(newRadioButton);
			// The button is checked only after it joins the group, so the group tracks it as the
			// selected button.
			newRadioButton.setChecked(checked);
			newRadioButton.setTag(tag);
			newRadioButton.setButtonDrawable(R.drawable.sd_radio_btn_selector);
			newRadioButton.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.sdcard_choose_padding), 0, 0, 0);
			///set radio button margin.
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
			lp.leftMargin = dip2px(5);
			lp.rightMargin =dip2px(5);
			lp.topMargin = dip2px(5);
			lp.bottomMargin = dip2px(5);
			newRadioButton.setLayoutParams(lp);
		}
	}
	
	public RadioButton getCheckedRadioButton(){
		int id = radioGroup.getCheckedRadioButtonId();
		// Returns null when nothing is checked, since the group then reports id -1.
		return (RadioButton) radioGroup.findViewById(id);
	}
	
	 /**
     * convert dip to pix.
     * 
     * @param dipValue
     *            the value of dip.
     * @return the value of pix
     */
    private int dip2px(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 5 dip at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) (dipValue * scale + 0.5f);
    }

}
