/*
 * Turns two or three child buttons of an inflated layout into a single-choice tab bar.
 * onFinishInflate finds the buttons and routes their clicks to this view. onClick passes each
 * click to the listener stored by setOnClickListener, then calls switchButton, which disables and
 * whitens the chosen button and re-enables the others. Callers can also select a tab by position,
 * set button texts on the main thread, or recolor all but one button.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.lps.cloud.sync.row.R;

public class TabToggleButton extends LinearLayout implements View.OnClickListener {

	private Button btnLeft;
	private Button btnRight;
	private Button btnMiddle;
	private int currentId;
	private OnClickListener mListener;

	public TabToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabToggleButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		btnLeft = (Button) findViewById(R.id.tab_toggle_left);
		if (btnLeft != null) {
			// The left button starts disabled as the initially selected tab, but keeps the text
			// color from its layout.
			btnLeft.setEnabled(false);
		}
		btnRight = (Button) findViewById(R.id.tab_toggle_right);
		btnMiddle = (Button) findViewById(R.id.tab_toggle_middle);
		// If the left or right button is missing, its call throws; the exception is printed and
		// the listener registrations after it are skipped.
		try {
			btnLeft.setOnClickListener(this);
			btnRight.setOnClickListener(this);
			if (btnMiddle != null) {
				btnMiddle.setOnClickListener(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View v) {
		// While the whole bar is disabled, clicks are ignored.
		if (this.isEnabled()) {
			if (mListener != null) {
				// The outer listener runs before switchButton, so during the callback the buttons
				// still show the previous selection.
				mListener.onClick(v);
			}
			// A click on the already-selected button only notifies the listener.
			if (currentId != v.getId() && isEnabled()) {
				switchButton(v);
			}
			currentId = v.getId();
		}
	}

	/**
	 * 
	 * @param position
	 *            0左，1右，2中
	 */
	public void setButtonSelected(int position) {
		// switchButton updates currentId.
		switch (position) {
		// Positions here are 0 left, 1 right and 2 middle; other values do nothing.
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			switchButton(btnRight);
			break;
		case 2:
			if (btnMiddle != null) {
				switchButton(btnMiddle);
			}
			break;
		}

	}
	public void setButtonSelectedV2(int position) {
	 
		// Unlike setButtonSelected, 1 selects the middle button and 2 the right one.
		switch (position) {
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			switchButton(btnMiddle);
			break;
		case 2:
			switchButton(btnRight);
			break;
		}

	}
	
	/**
	 * 
	 * @param txt
	 *            左按钮文字
	 * @param txt2
	 *            右按钮文字
	 */
	public void updateButtonText(String txt, String txt2) {
		// Calls from other threads are dropped without effect.
		if (UI.inMainThread()) {
			btnLeft.setText(txt);
			btnRight.setText(txt2);
		}
	}

	public void setButtonText(String txt, String txt2, String txt3) {
		if (UI.inMainThread()) {
			// The second argument goes to the middle button and the third to the right one.
			btnLeft.setText(txt);
			btnRight.setText(txt3);
			btnMiddle.setText(txt2);
		}
	}

	private void buttonChanged(Button button, boolean enable, int res) {
		if (button != null) {
			button.setEnabled(enable);
			button.setTextColor(getResources().getColor(res));

		}
	}

	protected void switchButton(View v) {
		currentId = v.getId();
		// The matched button is disabled and drawn white, and the other two are enabled in the bar
		// color. Selecting the right button, for example, leaves left and middle clickable. A view
		// that matches none of them enables all three.
		if (btnLeft != null && btnLeft.getId() == v.getId()) {
			buttonChanged(btnLeft, false, R.color.white);
			buttonChanged(btnRight, true, R.color.top_bar_font);
			buttonChanged(btnMiddle, true, R.color.top_bar_font);
		} else if (btnMiddle != null && btnMiddle.getId() == v.getId()) {
			buttonChanged(btnMiddle, false, R.color.white);
			buttonChanged(btnRight, true, R.color.top_bar_font);
			buttonChanged(btnLeft, true, R.color.top_bar_font);
		} else if (btnRight != null && btnRight.getId() == v.getId()) {
			buttonChanged(btnRight, false, R.color.white);
			buttonChanged(btnMiddle, true, R.color.top_bar_font);
			buttonChanged(btnLeft, true, R.color.top_bar_font);
		} else {
			buttonChanged(btnRight, true, R.color.top_bar_font);
			buttonChanged(btnMiddle, true, R.color.top_bar_font);
			buttonChanged(btnLeft, true, R.color.top_bar_font);
		}
	}

	/**
	 * Only text colors change, not enabled state. btnNotinclude names the button left untouched: 0
	 * left, 1 middle, 2 right. Any other value changes nothing.
	 */
	public void setButtonEnable(boolean enable, int btnNotinclude) {
		Resources res = getResources();
		if (enable) {
			switch (btnNotinclude) {
			case 0:
				if (btnMiddle != null) {
					btnMiddle.setTextColor(res.getColor(R.color.top_bar_font));
				}
				if (btnRight != null) {
					btnRight.setTextColor(res.getColor(R.color.top_bar_font));
				}
				break;
			case 1:
				if (btnLeft != null) {
					btnLeft.setTextColor(res.getColor(R.color.top_bar_font));
				}
				if (btnRight != null) {
					btnRight.setTextColor(res.getColor(R.color.top_bar_font));
				}
				break;
			case 2:
				if (btnMiddle != null) {
					btnMiddle.setTextColor(res.getColor(R.color.top_bar_font));
				}
				if (btnLeft != null) {
					btnLeft.setTextColor(res.getColor(R.color.top_bar_font));
				}
				break;
			}

		} else {
			switch (btnNotinclude) {
			case 0:
				if (btnMiddle != null) {
					btnMiddle.setTextColor(res
							.getColor(R.color.list_top_btn_disenabled));
				}
				if (btnRight != null) {
					btnRight.setTextColor(res.getColor(R.color.list_top_btn_disenabled));
				}
				break;
			case 1:
				if (btnLeft != null) {
					btnLeft.setTextColor(res.getColor(R.color.list_top_btn_disenabled));
				}
				if (btnRight != null) {
					btnRight.setTextColor(res.getColor(R.color.list_top_btn_disenabled));
				}
				break;
			case 2:
				if (btnMiddle != null) {
					btnMiddle.setTextColor(res
							.getColor(R.color.list_top_btn_disenabled));
				}
				if (btnLeft != null) {
					btnLeft.setTextColor(res.getColor(R.color.list_top_btn_disenabled));
				}
				break;
			}
		}
	}

}
