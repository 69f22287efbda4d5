package com.lenovo.leos.cloud.sync.smsv2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

/**
 * The marker line under a row of equal tabs. snapToScreenOffset tells the listener which tab was
 * chosen and slides the line under it; setDefaultScreen puts the line back without telling.
 */
public class ScrollerLine extends View {
	private static final int SNAP_DURATION = 250;

	public interface OnScrollToTabListener {
		public void doAction(int which);
	}

	private final Scroller scroller;
	private final Paint paint = new Paint();
	private OnScrollToTabListener listener;
	private int tabCount = 4;
	private int currentTab = 0;
	/** Left edge of the line, in pixels. */
	private int lineLeft = 0;

	public ScrollerLine(Context context) {
		this(context, null);
	}

	public ScrollerLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		paint.setColor(Color.parseColor("#007fe0"));
		paint.setStyle(Paint.Style.FILL);
	}

	public void setOnScrollToTabListener(OnScrollToTabListener listener) {
		this.listener = listener;
	}

	/**
	 * Chooses tab which of count tabs.
	 */
	public void snapToScreenOffset(int count, int which) {
		tabCount = count;
		currentTab = which;
		if (listener != null) {
			listener.doAction(which);
		}
		int target = tabLeft(which);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		scroller.startScroll(lineLeft, 0, target - lineLeft, 0, SNAP_DURATION);
		invalidate();
	}

	public void setDefaultScreen(int which) {
		currentTab = which;
		scroller.abortAnimation();
		lineLeft = tabLeft(which);
		invalidate();
	}

	private int tabLeft(int which) {
		return tabCount <= 0 ? 0 : which * getWidth() / tabCount;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scroller.abortAnimation();
		lineLeft = tabLeft(currentTab);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			lineLeft = scroller.getCurrX();
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabCount > 0) {
			canvas.drawRect(lineLeft, 0, lineLeft + getWidth() / tabCount, getHeight(), paint);
		}
	}
}
