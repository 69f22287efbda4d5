/*
 * Top bar view that inflates a title, a right button, a left button, a hidden left button and a
 * tiled background strip into itself, and offers setters for their text, visibility, listeners and
 * backgrounds. initInflater must run before the other methods, because the child fields stay null
 * until it looks them up. Hiding the side buttons uses INVISIBLE, which keeps their space, while
 * the title, the hidden left button and the strip use GONE.
 */
package com.lenovo.leos.cloud.sync.common.compnent;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * 主界面顶部控件,带按钮、 自定义文字双边按钮可选
 */
public class MainTopBar extends LinearLayout {
	private Context context;
	private TextView titleView;
	public Button rightButton;
	private Button leftButton;
	private Button leftButtonHidden;
	private ImageView bgSmooth;

	public MainTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void initInflater() {
		initInflater(-1);
	}

	/**
	 * -1 selects the default main_top_bar layout; with another layout, any of these ids it lacks
	 * leaves the matching field null, since the lookup searches this bar's whole tree.
	 */
	public void initInflater(int resLayout) {
		if(resLayout == -1) {
			resLayout = R.layout.main_top_bar;
		}
		
		View rootView = LayoutInflater.from(context).inflate(resLayout, null);
		addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		if (rootView != null) {
			titleView = (TextView) findViewById(R.id.titleView);
			rightButton = (Button) findViewById(R.id.rightButton);
			leftButton = (Button) findViewById(R.id.leftButton);
			leftButtonHidden = (Button) findViewById(R.id.leftButtonHidden);
			bgSmooth = (ImageView) findViewById(R.id.main_content_bg_sawtooth_id);
			// Run right after lookup so the strip's bitmap background is tiled rather than drawn
			// once scaled.
			fixBackgroundRepeat(bgSmooth);
		}
	}

	/**
	 * Looks the strip up lazily in case initInflater has not run; it stays null if no such view
	 * exists.
	 */
	public View getBgSmotth() {
		if (bgSmooth == null) {
			bgSmooth = (ImageView) findViewById(R.id.main_content_bg_sawtooth_id);
		}
		return bgSmooth;
	}

	/**
	 * visi true only shows the button, and false leaves its current visibility; a null listener
	 * keeps the one already set.
	 */
	public void setOnClickRightListener(boolean visi,
			OnClickListener onClickListener, int resText) {
		rightButton.setText(resText);
		if (visi) {
			visibilityRightButton();
		}
		if (onClickListener != null) {
			rightButton.setOnClickListener(onClickListener);
		}
	}

	public void setOnClickLeftListener(boolean visi,
			OnClickListener onClickListener, int resText) {
		leftButton.setText(resText);
		if (visi) {
			visibilityLeftButton();
		}
		if (onClickListener != null) {
			leftButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * drawableId -1 skips the whole call, including text, visibility and listener; otherwise the
	 * drawable sits left of the text at its intrinsic size.
	 */
	public void setOnClickLeftListener(boolean visi,
			OnClickListener onClickListener, int resText, int drawableId) {
		if (drawableId != -1) {
			Drawable drawable = context.getResources().getDrawable(drawableId);
			leftButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
					null, null);
			setOnClickLeftListener(visi, onClickListener, resText);
		}
	}

	public void setLeftHideButtonVisibility(boolean visible) {
		if (visible)
			leftButtonHidden.setVisibility(View.VISIBLE);
		else
			leftButtonHidden.setVisibility(View.GONE);
	}

	public void setLeftHideButtonClickListener(
			OnClickListener clickListener) {
		leftButtonHidden.setOnClickListener(clickListener);
	}

	public void setOnClickRightListener(boolean visi,
			OnClickListener onClickListener) {
		if (visi) {
			visibilityRightButton();
		}
		if (onClickListener != null) {
			rightButton.setOnClickListener(onClickListener);
		}
	}

	public void setTitle(int resTitle) {
		titleView.setText(resTitle);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setLeftButtonText(String text) {
		// Text longer than 11 characters is cut to 11 plus an ellipsis, so a 15-character name
		// becomes 14 characters.
		if (text.length() > 11) {
			text = text.substring(0, 11) + "...";
		}
		leftButton.setText(text);
	}

	public void setRightButtonText(CharSequence text) {
		rightButton.setText(text);
	}

	public void visibilityRightButton() {
		rightButton.setVisibility(View.VISIBLE);
	}

	public void visibilityLeftButton() {
		leftButton.setVisibility(View.VISIBLE);
	}

	public void unvisibilityRightButton() {
		rightButton.setVisibility(View.INVISIBLE);
	}

	public void unvisibilityLeftButton() {
		leftButton.setVisibility(View.INVISIBLE);
	}

	public int getLeftButtonVisibility() {
		return leftButton.getVisibility();
	}

	public void visibilityText() {
		titleView.setVisibility(View.VISIBLE);
	}

	public void unvisibilityText() {
		titleView.setVisibility(View.GONE);
	}

	public void unvisibilityBgSmooth() {
		bgSmooth.setVisibility(View.GONE);
	}

	public void visibileBgSmooth() {
		bgSmooth.setVisibility(View.VISIBLE);
	}

	public void showButtons() {
		visibilityLeftButton();
		visibilityRightButton();
	}

	public void hiddenButtons() {
		unvisibilityLeftButton();
		unvisibilityRightButton();
	}

	public void enableRightButton(boolean enable) {
		rightButton.setEnabled(enable);
	}

	public void performClickRightButton() {
		rightButton.performClick();
	}

	public void performClickLeftButton() {
		leftButton.performClick();
	}

	public void setRightButtonBackground() {
		rightButton.setBackgroundResource(R.drawable.main_top_bar_button_selector);
	}

	public void setRightButtonBackground(int resource) {
		rightButton.setBackgroundResource(resource);
	}

	public void setLeftButtonBackground(int resource) {
		leftButton.setBackgroundResource(resource);
	}

	public void setRightButtonText(int resId) {
		rightButton.setText(resId);
	}

	public void setRightButtonText(String resId) {
		rightButton.setText(resId);
	}

	/**
	 * Recurses through groups and fixes only leaf views; the backgrounds of the groups themselves
	 * are not changed.
	 */
	void fixBackgroundRepeatChild(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				fixBackgroundRepeatChild(vg.getChildAt(i));
			}
		} else {
			fixBackgroundRepeat(view);
		}
	}

	/**
	 * mutate gives this view its own drawable state, so switching to REPEAT tiling on both axes
	 * does not change other views that use the same resource. Missing and non-bitmap backgrounds
	 * are left alone.
	 */
	public static void fixBackgroundRepeat(View view) {
		if (view == null)
			return;
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate();
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	public void changeWaveShape(boolean isShow) {
		
	}

}
