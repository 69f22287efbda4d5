/*
 * A bottom bar holding up to two buttons, which slides in and out by animation. Every initButton
 * variant funnels into the seven-argument form. For each button, that form sets text, background
 * and text colour, or hides the button when its text is empty, and it shows the spacer view only
 * when both buttons are visible. Clicks reach onClick, which calls the stored listener's leftClick
 * or rightClick according to the button id.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * 底部的同步状态的View
 */
public class MainSyncStateView extends RelativeLayout implements View.OnClickListener {
	/**
	 * A marker meaning "use the default" for the drawable and colour arguments of initButton; any
	 * other value is used as a resource id.
	 */
	public static final int NULL_SRC = -1;
	private Context mContext;
	private RelativeLayout mMainSyncStateLayout;
	private Button mBtnPositive;
	private Button mBtnNegative;
	private View mBtnWeight;

	/**
	 * Changes only the label, leaving visibility, enabled state and listener as initButton set
	 * them.
	 */
	public void setPositiveButtonText(int strResId) {
		mBtnPositive.setText(strResId);
	}

	public void setNegativeButtonText(int strResId) {
		mBtnNegative.setText(strResId);
	}

	private SyncStateViewListener mStateViewListener;

	/**
	 * When the slide-out ends, the layout is set GONE again, at the end of the animation.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			mMainSyncStateLayout.setVisibility(View.GONE);
		}
	};

	public MainSyncStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The layout is inflated without a parent and then added, so the layout_ attributes on the
		// XML root are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.contact_sync_state_view, null);
		addView(view);
		initView();
	}

	private void initView() {
		mMainSyncStateLayout = (RelativeLayout) findViewById(R.id.main_sync_state_layout);
		mBtnPositive = (Button) findViewById(R.id.btn_positive);
		mBtnNegative = (Button) findViewById(R.id.btn_negative);
		mBtnWeight = findViewById(R.id.btn_weight);
	}

	/** 显示悬浮框的动画效果*/
	public void showStateView() {
		// Animates only when not already visible, so repeated calls while shown don't replay the
		// slide-in.
		if (mMainSyncStateLayout.getVisibility() != View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_view_slide_appear);
			mMainSyncStateLayout.startAnimation(animation);
			mMainSyncStateLayout.setVisibility(View.VISIBLE);
		}
	}

	/** 隐藏悬浮框的动画效果*/
	public void hideStateView() {
		// Only a visible layout is animated out, so hiding an already hidden bar does nothing.
		if (mMainSyncStateLayout.getVisibility() != View.INVISIBLE && mMainSyncStateLayout.getVisibility() != View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_view_slide_disappear);
			animation.setAnimationListener(animationListener);
			mMainSyncStateLayout.startAnimation(animation);
			mMainSyncStateLayout.setVisibility(View.GONE);
		}
	}

	public void setLeftBtnEnable(boolean b) {
		mBtnPositive.setEnabled(b);
	}

	public void setRightBtnEnable(boolean b) {
		mBtnNegative.setEnabled(b);
	}

	public void initButton(String leftText, SyncStateViewListener stateViewListener) {
		// A null right text hides the negative button and the spacer.
		initButton(leftText, NULL_SRC, NULL_SRC, null, NULL_SRC, NULL_SRC, stateViewListener);
	}

	public void initButton(String leftText, String rightText, SyncStateViewListener stateViewListener) {
		initButton(leftText, NULL_SRC, NULL_SRC, rightText, NULL_SRC, NULL_SRC, stateViewListener);
	}

	public void initRightHiLightButton(String leftText, String rightText, SyncStateViewListener stateViewListener) {
		// The right button gets the blue background and white text; the left one falls back to
		// gray and black.
		initButton(leftText, NULL_SRC, NULL_SRC, rightText, R.drawable.btn_bg_blue_selector, R.color.btn_white_selector, stateViewListener);
	}

	public void initLeftHiLightButton(String leftText, String rightText, SyncStateViewListener stateViewListener) {
		initButton(leftText, R.drawable.btn_bg_blue_selector, R.color.btn_white_selector, rightText, NULL_SRC, NULL_SRC, stateViewListener);
	}

	public void initButton(String leftText, int leftTextDrawable, int leftTextColor, String rightText,
			int rightTextDrawable, int rightTextColor, SyncStateViewListener stateViewListener) {
		// Counts the buttons made visible, which decides the spacer below.
		int i = 0;
		if (!TextUtils.isEmpty(leftText)) {
			mBtnPositive.setText(leftText);
			mBtnPositive.setVisibility(View.VISIBLE);
			// Re-enabled on every setup, undoing any earlier setLeftBtnEnable(false).
			mBtnPositive.setEnabled(true);
			mBtnPositive.setOnClickListener(this);
			// 设置按钮的背景和字体色
			if (leftTextDrawable != NULL_SRC) {
				mBtnPositive.setBackgroundResource(leftTextDrawable);
			} else {
				mBtnPositive.setBackgroundResource(R.drawable.btn_bg_gray_selector);
			}
			if (leftTextColor != NULL_SRC) {
				mBtnPositive.setTextColor(mContext.getResources().getColorStateList(leftTextColor));
			} else {
				mBtnPositive.setTextColor(mContext.getResources().getColorStateList(R.color.btn_black_selector));
			}
			i++;
		} else {
			mBtnPositive.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(rightText)) {
			mBtnNegative.setText(rightText);
			mBtnNegative.setVisibility(View.VISIBLE);
			mBtnNegative.setEnabled(true);
			mBtnNegative.setOnClickListener(this);
			// 设置按钮的背景和字体色
			if (rightTextDrawable != NULL_SRC) {
				mBtnNegative.setBackgroundResource(rightTextDrawable);
			} else {
				mBtnNegative.setBackgroundResource(R.drawable.btn_bg_gray_selector);
			}
			if (rightTextColor != NULL_SRC) {
				mBtnNegative.setTextColor(mContext.getResources().getColorStateList(rightTextColor));
			} else {
				mBtnNegative.setTextColor(mContext.getResources().getColorStateList(R.color.btn_black_selector));
			}
			i++;
		} else {
			mBtnNegative.setVisibility(View.GONE);
		}
		// Example: left "Sync" and right "" give i = 1, so the spacer is hidden; both texts give i
		// = 2, so it is shown.
		if (i >= 2) {
			mBtnWeight.setVisibility(View.VISIBLE);
		} else {
			mBtnWeight.setVisibility(View.GONE);
		}
		// The listener is replaced even with null, and a null listener makes onClick ignore
		// clicks.
		this.mStateViewListener = stateViewListener;
	}

	/** 该悬浮框的监听事件*/
	public interface SyncStateViewListener {
		void leftClick();

		void rightClick();
	}

	/** 按钮的监听事件*/
	@Override
	public void onClick(View v) {
		if (mStateViewListener != null) {
			// Only the two buttons that initButton gave this view as their listener reach here;
			// any other id does nothing.
			switch (v.getId()) {
			case R.id.btn_positive: {
				mStateViewListener.leftClick();
				break;
			}
			case R.id.btn_negative: {
				mStateViewListener.rightClick();
				break;
			}
			}
		}
	}
}
