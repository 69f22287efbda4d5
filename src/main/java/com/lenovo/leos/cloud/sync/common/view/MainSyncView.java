/*
 * Shows a three-state sync control (wait, going, end) that keeps a percentage, a rising water
 * wave, a rotating progress image and a pulsing glow in step with the sync state. State changes go
 * through switchSyncState, which callers reach either directly (initProgress, finishProgress) or
 * through messages that mHandler handles 50 ms later (construction, showProgress). setProgress
 * turns a 0–100 value into a vertical scroll of the wave view, using content offsets captured in
 * onMeasure. The glow shows only in the wait state, and it hides while the sync button is pressed.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.lps.cloud.sync.row.R;

public  class MainSyncView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Public state codes returned by getState; the MSG_ codes below are a separate, private
     * numbering for mHandler.
     */
    public final static int STATE_SYNC_WAIT = 0x01;
    public final static int STATE_SYNC_GOING = 0x02;
    public final static int STATE_SYNC_END = 0x03;
    private final static int MSG_INIT_WAIT_STATE = 0x01;
    private final static int MSG_SHOW_PROGRESS = 0x02;
    private final static int MSG_SHOW_ANIM = 0x03;

    private final static int MAX_PROGRESS = 100;

    private final static int DELAY_TIME = 50;

    private Context mContext;
	private ImageView mSyncProgress;
	private ImageView mSyncBlaze;
	/**
	 * Wave travel distance, 7/8 of the water content height as computed in onMeasure; setProgress
	 * scales it by the progress rate.
	 */
	private int mContentHeight;
	/**
	 * Wave scroll origin, 5/8 of the water content top as computed in onMeasure; moveWave
	 * subtracts the sweep from it.
	 */
	private int mContentTop;
	private View mSyncWaterContent;
	private Bitmap mSyncBlazeBitmap;
	private Bitmap mSyncProgressBitmap;
	private TextView mSyncNum;
	private ImageView mSyncTitleImg;
	private TextView mSyncTipTxt;
	private View mSyncBtn;
	private WaterWaveView mSyncWave;
	/**
	 * Remembered tip visibility, so the wait state can restore whatever setSyncTipVisible last
	 * asked for after the going or end state hid the tip.
	 */
	private boolean mSyncTipTxtVisible;
	/**
	 * State reported by getState and isSyncRunning; it can run ahead of mLastState because
	 * showProgress sets it before the delayed switch runs.
	 */
	private int mCurState;
	/**
	 * Starts at -1 so the first setProgress call always updates the text and the wave.
	 */
	private int mLastProgress = -1;
	/**
	 * Starts at -1 so the first switchSyncState call always applies its view changes; later calls
	 * with the same state are no-ops.
	 */
	private int mLastState = -1;
	private View mSyncNumLayout;
	private Animation blazeAnim;
	private Animation animation;
	private Animation centerScaleAnimation;
	private Animation mProgressAnimation;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so delayed
	 * state switches run on that same thread.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_WAIT_STATE:
			    switchSyncState(STATE_SYNC_WAIT);
			    break;
			case MSG_SHOW_PROGRESS:
				switchSyncState(STATE_SYNC_GOING);
				break;
			case MSG_SHOW_ANIM:
				showBlazeAnim();
				break;
			}
		}
	};


	public MainSyncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		try {
			// Layout children must exist before initBlazeAnim and initView run, because both look
			// up views from this layout.
			View.inflate(context, R.layout.contact_sync_view, this);
		} catch (OutOfMemoryError e) {
		}
		// blazeAnim must be created before initView, which attaches it to the glow image.
		initBlazeAnim();
		initView();
		animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_animation);
	    centerScaleAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.scale_animation_center);
	    mProgressAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.main_sync_progress);
		mSyncProgress.setAnimation(mProgressAnimation);
	}

	private void initView() {
		mSyncProgress = (ImageView) findViewById(R.id.sync_view_progress);
	
		mSyncWaterContent = findViewById(R.id.sync_view_water_content);
		mSyncBlaze = (ImageView) findViewById(R.id.sync_view_blaze3);
		mSyncBlaze.setAnimation(blazeAnim);

		mSyncWave = (WaterWaveView) findViewById(R.id.sync_view_water_wave);
		mSyncNumLayout = findViewById(R.id.sync_view_number_layout);
		mSyncNum = (TextView) findViewById(R.id.sync_view_number);
		mSyncTitleImg = (ImageView) findViewById(R.id.sync_view_title);
		mSyncTipTxt = (TextView) findViewById(R.id.sync_view_tips);
		
		mSyncBtn = findViewById(R.id.sync_view_btn);
		mSyncBtn.setOnTouchListener(this);
		
		// Drops any pending initial switch before posting a new one, so the view enters the wait
		// state once, DELAY_TIME ms after construction.
		mHandler.removeMessages(MSG_INIT_WAIT_STATE);
		mHandler.sendEmptyMessageDelayed(MSG_INIT_WAIT_STATE, DELAY_TIME);
		// Shadow size follows the screen density, matched exactly against 1, 1.5, 2 and 3 with a
		// small tolerance because density is a floating value; other densities get no shadow.
		if(Math.abs(ApplicationUtil.density - 1.5) < 0.00000001) {
		    mSyncNum.setShadowLayer(7, 0, 5, mContext.getResources().getColor(
                    R.color.main_sync_tips_shadow));
		} else if(Math.abs(ApplicationUtil.density - 1) < 0.00000001) {
            mSyncNum.setShadowLayer(5, 0, 3, mContext.getResources().getColor(
                    R.color.main_sync_tips_shadow));
        } else if(Math.abs(ApplicationUtil.density - 2) < 0.00000001) {
            mSyncNum.setShadowLayer(18, 0, 12, mContext.getResources().getColor(
                    R.color.main_sync_tips_shadow));
        } else if(Math.abs(ApplicationUtil.density - 3) < 0.00000001) {
            mSyncNum.setShadowLayer(27, 0, 18, mContext.getResources().getColor(
                    R.color.main_sync_tips_shadow));
        }
	}

	/**
	 * reset then start restarts the pulse from full transparency each time, even if it was already
	 * running.
	 */
	private void showBlazeAnim() {
		blazeAnim.reset();
		blazeAnim.start();
		mSyncBlaze.setImageBitmap(mSyncBlazeBitmap);
		mSyncBlaze.setVisibility(View.VISIBLE); 
	}

	private void cancelBlazeAnim() {
		if (blazeAnim.hasStarted()) {
			blazeAnim.cancel();
		}
		 // Only detaches the bitmap; mSyncBlazeBitmap is kept for the next showBlazeAnim.
		 mSyncBlaze.setImageBitmap(null);
		 mSyncBlaze.setVisibility(View.GONE);
	}

	private void initBlazeAnim() {
		mSyncBlazeBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.main_sync_view_blaze);
		// Fades 0 to 1 over 1800 ms, then back, repeating forever, so one full pulse takes 3600
		// ms.
		blazeAnim = new AlphaAnimation(0, 1);
		blazeAnim.setInterpolator(new LinearInterpolator());
		blazeAnim.setFillBefore(true);
		blazeAnim.setRepeatCount(Animation.INFINITE);
		blazeAnim.setRepeatMode(Animation.REVERSE);
		blazeAnim.setDuration(1800);
	}
	
	private void switchBlazeAnim(boolean open) {
		if (open) {
			showBlazeAnim();
		} else {
			cancelBlazeAnim();
		}
	}
	
	private void switchProgressAnim(boolean open) {
		// Does nothing when the image is already in the requested visibility, so repeated calls do
		// not restart the animation or decode the bitmap again.
		if (open && mSyncProgress.getVisibility() == View.VISIBLE
				|| !open && mSyncProgress.getVisibility() == View.GONE) {
			return;
		}
		if (open) {
		    // The bitmap is decoded lazily, and again after the close path has recycled it.
		    if(mSyncProgressBitmap == null || mSyncProgressBitmap.isRecycled()) {
		        try {
		            mSyncProgressBitmap = BitmapFactory.decodeResource(mContext.getResources(),
	                        R.drawable.main_sync_view_progress);
		        } catch(OutOfMemoryError e) {
		            mSyncProgressBitmap = null;
		        }		        
		    }
		    // If decoding ran out of memory the bitmap is null, so the progress image stays hidden
		    // and the rest of the state change still goes on.
		    if(mSyncProgressBitmap != null) {
		        mSyncProgress.setImageBitmap(mSyncProgressBitmap);
		        mProgressAnimation.reset();
		        mProgressAnimation.start();
		        mSyncProgress.setVisibility(View.VISIBLE);
		    }			
		} else {
		    if (mProgressAnimation.hasStarted()) {
		        mProgressAnimation.cancel();
		    }
		    // The image is detached before the bitmap is recycled, and the field is nulled so the
		    // next open decodes a fresh copy.
		    mSyncProgress.setImageBitmap(null);
			if(mSyncProgressBitmap != null && !mSyncProgressBitmap.isRecycled()) {
			    System.gc();
			    mSyncProgressBitmap.recycle();
			    mSyncProgressBitmap = null;
			}
		    mSyncProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These sizes come from the child's last layout, so they read 0 until the first layout
		// pass; the conditionals below keep 0 in that case.
		mContentHeight = mSyncWaterContent.getHeight();
		mContentTop = mSyncWaterContent.getTop();
		// Shifts give 1/2 + 1/8 = 5/8 of the top, for example a top of 80 gives 40 + 10 = 50.
		mContentTop = (mContentTop != 0) ? ((mContentTop >> 1) + (mContentTop >> 3)) : 0;
		// Subtracting an eighth gives 7/8 of the height, for example 160 gives 160 - 20 = 140.
		mContentHeight = (mContentHeight != 0) ? (mContentHeight - (mContentHeight >> 3)) : 0;
	}
	
	private void moveWave(final int position) {
		if (mSyncWave != null) {
			// The scroll is posted 30 ms later on the wave view, and position is captured as a
			// final value so each post applies the value it was given.
			mSyncWave.postDelayed(new Runnable() {
				@Override
				public void run() {
					// With mContentTop 50 and position 105 this scrolls to y = -55; position 0
					// (full progress) scrolls to y = 50.
					mSyncWave.scrollTo(0, mContentTop - position);
				}
			}, 30);
		}
	}

	public void setSyncTitle(final int resourceId, boolean scaleTipTxt) {
	    // The backup_sdcard title is shown as fixed text instead of an image; every other resource
	    // is swapped into the title image with a scale animation.
	    if(resourceId == R.drawable.backup_sdcard) {
	        TextView textView = (TextView) findViewById(R.id.sync_view_title_text);
	        textView.setText(R.string.one_key_title);
	        textView.setVisibility(VISIBLE);
            mSyncTitleImg.setVisibility(GONE);
	    } else {
	        mSyncTitleImg.startAnimation(animation);
	        if(scaleTipTxt) {
	            mSyncTipTxt.startAnimation(centerScaleAnimation);
	        }
	        animation.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	                // The new image appears when the scale animation starts, so the swap happens
	                // inside the animation instead of before it.
	                mSyncTitleImg.setImageResource(resourceId);
	            }
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	            }
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            }
	        });
	       
	    }
	}

	public void setSyncTipVisible(boolean visible) {
		// mSyncTipTxtVisible is applied again on entering the wait state.
		mSyncTipTxtVisible = visible;
		mSyncTipTxt.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void performSyncButtonClick() {
		mSyncBtn.performClick();
	}
	
	/**
	 * mCurState is set at once so isSyncRunning is true immediately, while the going-state views
	 * appear only after DELAY_TIME ms via MSG_SHOW_PROGRESS.
	 */
	public void showProgress() {
	    mCurState = STATE_SYNC_GOING;
		setProgress(0);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DELAY_TIME);
	}
	public void initProgress() {
	    // Removing the pending MSG_SHOW_PROGRESS stops a recent showProgress from later overriding
	    // the wait state.
	    mHandler.removeMessages(MSG_SHOW_PROGRESS);
	    switchSyncState(STATE_SYNC_WAIT);
	}

	/**
	 * 注意：消息提示由外界提供
	 * @param text
	 */
	public void setSyncTipText(String text){
		mSyncTipTxt.setText(text);
	}
	
	/**
     * 注意：消息提示由外界提供
	 * @param resId
	 */
	public void setSyncTipText(int resId){
		setSyncTipText(getContext().getString(resId));
	}
	
	public int getState() {
		return mCurState;
	}

	
	/**
	 * 注意：工具在此方法中只是简单的把进度设置为100%。
	 * 同步结束后其它进度相关UI的处理不管（如提示信息）、
	 * 请外界自行处理。
	 */
	public void finishProgress() {
		// As in initProgress, a pending going switch is dropped so it cannot follow the end state.
		mHandler.removeMessages(MSG_SHOW_PROGRESS);
		switchSyncState(STATE_SYNC_END);
	}

	public void setProgress(int fProgress) {
		// Clamps to 0..MAX_PROGRESS, so -5 becomes 0 and 150 becomes 100.
		int progress = fProgress < 0 ? 0 : (fProgress > MAX_PROGRESS ? MAX_PROGRESS
				: fProgress);
		if (mLastProgress != progress) {
			mLastProgress = progress;
			mSyncNum.setText(String.valueOf(progress));
			float rate = progress * 1.0f / MAX_PROGRESS;
			// Sweep is the unfilled part of the wave travel: with mContentHeight 140 and progress
			// 25, the rate is 0.25 and the sweep is 140 - 35 = 105.
			float sweep = mContentHeight - mContentHeight * rate;
			moveWave((int) sweep);
		}
	}

	public View getSyncButton() {
		return mSyncBtn;
	}

	private void switchSyncState(int state) {
		// mCurState is updated even when the state is unchanged; the view work below runs only on
		// an actual change.
		mCurState = state;
		if (mLastState != state) {
			mLastState = state;
			switch (state) {
			case STATE_SYNC_WAIT:
			    // Waiting shows a full wave (100) with the number hidden.
			    setProgress(MAX_PROGRESS);
			    switchProgressAnim(false);
                switchBlazeAnim(true);
                mSyncBtn.setClickable(true);
                mSyncNumLayout.setVisibility(View.INVISIBLE);
                mSyncTitleImg.setVisibility(View.VISIBLE);
                setSyncTipVisible(mSyncTipTxtVisible);
				mSyncWave.switchAnim(false);
				break;
			case STATE_SYNC_GOING:
			    // Going hides the title and tip, shows the number, and locks the button by making
			    // it unclickable.
			    switchProgressAnim(true);
				switchBlazeAnim(false);
				mSyncBtn.setClickable(false);
				mSyncNumLayout.setVisibility(View.VISIBLE);
				mSyncTitleImg.setVisibility(View.INVISIBLE);
				mSyncTipTxt.setVisibility(View.INVISIBLE);
				mSyncWave.switchAnim(true);
				break;
			case STATE_SYNC_END:
			    // End keeps the number visible at 100 and leaves the button unclickable.
			    setProgress(MAX_PROGRESS);
			    switchProgressAnim(false);
				switchBlazeAnim(false);
				mSyncBtn.setClickable(false);
				mSyncNumLayout.setVisibility(View.VISIBLE);
				mSyncTitleImg.setVisibility(View.INVISIBLE);
				mSyncTipTxt.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	public boolean isSyncRunning() {
	    return (mCurState == STATE_SYNC_GOING);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The glow goes off while the button is held and returns on release or cancel, but only in
		// the wait state.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switchBlazeAnim(false);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		    if (mCurState == STATE_SYNC_WAIT) {
		        switchBlazeAnim(true);
		    }
			break;
		}
		// Returning false leaves the event to the button's own handling, so its clicks still fire.
		return false;
	}

}
