/*
 * Clickable feature tile that inflates sync_button_layout (icon, name, description) into itself in
 * the constructor and sends its clicks to a SyncExecuteOnClickListener. Callers fill the parts
 * with resource ids and give that listener a Handler, optionally with a module value, through
 * setSyncButtonHandler.
 */
package com.lenovo.leos.cloud.sync.common.compnent;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.SyncExecuteOnClickListener;
import com.lenovo.lps.cloud.sync.row.R;

public class SyncButton extends RelativeLayout {
	private Context context;
	private ImageView featureIcon;
	private TextView featureName;
	private TextView featureDesc;

	private SyncExecuteOnClickListener syncButtonOnClick;

	public SyncButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initInflater();
	}

	/**
	 * After normal touch handling, copies this view's pressed state to each direct child, so the
	 * inflated content shows its pressed look together with the tile; the default handling's
	 * result is returned unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ok = super.onTouchEvent(event);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setPressed(isPressed());
		}
		return ok;
	}

	public void initInflater() {
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.sync_button_layout, null);

		addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		featureIcon = (ImageView) rootView.findViewById(R.id.featurnIcon);
		featureName = (TextView) rootView.findViewById(R.id.featureName);
		featureDesc = (TextView) rootView.findViewById(R.id.featureDesc);

		// One listener is kept per button, so later setSyncButtonHandler calls configure the same
		// instance that receives the clicks.
		syncButtonOnClick = new SyncExecuteOnClickListener();
		this.setOnClickListener(syncButtonOnClick);
	}

	/**
	 * Returns this so fill calls can be chained.
	 */
	public SyncButton fillFeatureIcon(int resId) {
		featureIcon.setImageResource(resId);
		return this;
	}

	public SyncButton fillFeatureName(int resId) {
		featureName.setText(resId);
		return this;
	}

	public SyncButton fillFeatureDesc(int resId) {
		featureDesc.setText(resId);
		return this;
	}

	public void fillFeaturePart(int fillFeatureIcon, int fillFeatureName,
			int fillFeatureDesc) {
		this.featureIcon.setImageResource(fillFeatureIcon);
		this.featureName.setText(fillFeatureName);
		this.featureDesc.setText(fillFeatureDesc);
	}

	public void setSyncButtonHandler(Handler syncButtonHandler) {
		syncButtonOnClick.setHandler(syncButtonHandler);
	}

	public void setSyncButtonHandler(Handler syncButtonHandler, int moduleValue) {
		syncButtonOnClick.setHandler(syncButtonHandler);
		syncButtonOnClick.setModuleValue(moduleValue);
	}

	/**
	 * Holds the three resource ids in the same order that fillFeaturePart takes them.
	 */
	public static class Field {
		public int icon;
		public int name;
		public int desc;

		public Field(int icon, int name, int desc) {
			this.icon = icon;
			this.name = name;
			this.desc = desc;
		}
	}
}
