/*
 * A progress dialog with a message, a bar and a percent label. init() binds the views, takes an
 * animation out of the bar's drawable, starts it on show and stops it on dismiss, then resets the
 * progress through initProgress. changeProgress keeps the bar and the label in step and, unless
 * forced, only moves them forward. The yes and cancel accessors both return the positive button.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class LeProgressDialog extends AbstractProgressDialog {
	public static final String TAG = "LeProgressDialog";
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView progressNumberView;
	private LinearLayout confirmButtons;
	private AnimationDrawable animDrawable;

	public LeProgressDialog(Context context) {
		super(context);
	}

	public void initProgress() {
		if (messageView != null) {
			messageView.setText(R.string.dialog_loading_desc);
		}
		// Unlike messageView, these two views are not null-checked, so this needs init() to have
		// bound them, or it throws NullPointerException.
		progressNumberView.setText(context.getString(R.string.zero_percentage));
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		// A maximum of 100 makes each counter a percentage, which matches the "%d%%" label written
		// by changeProgress.
		progressBar.setMax(100);
	}

	@Override
	protected void init() {
		messageView = (TextView) findViewById(R.id.lenovo_dialog_status_text);
		progressBar = (ProgressBar) findViewById(R.id.lenovo_dialog_progress);
		progressNumberView = (TextView) findViewById(R.id.lenovo_dialog_progress_text);

        // The bar's progress drawable must be a LayerDrawable whose layer at index 2 is an
        // AnimationDrawable; otherwise these casts or the index throw.
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable drawable = layerDrawable.getDrawable(2);
        animDrawable = (AnimationDrawable) drawable;

		this.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Log.i(TAG, animDrawable.isRunning() + "");
				// Stopping a running animation first makes start() play it again from the
				// beginning on every show.
				if (animDrawable.isRunning()) {
					animDrawable.stop();
				}
				animDrawable.start();
			}
		});
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
            public void onDismiss(DialogInterface dialog) {
			    LeProgressDialog.this.animDrawable.stop();
            }
        });
		initProgress();
	}

	@Override
	public void setMessage(String message) {
		if (messageView != null) {
			messageView.setText(message);
		}
	}
	
	@Override
	public String getMessage() {
		// Returns null when no message view is bound.
		return messageView != null ? messageView.getText().toString() : null;
	}
	
    /**
     * Example: with the bar at 40, a counter of 30 is ignored. Forced, it sets the bar, the
     * secondary progress and the label back to "30%". A counter of 40 or more always applies.
     */
    public void changeProgress(int counter, boolean isForce, String... params) {
    	int progress = progressBar.getProgress();
    	if (progress <= counter || isForce) {
            progressBar.setProgress(counter);
            progressBar.setSecondaryProgress(counter);
            setProgressNumber(String.format("%d%%", counter));
    	}
	}
	
	@Override
	public void changeProgress(int counter, String... params) {
		changeProgress(counter, false, params);
	}
	
    @Override
    public void setOnCancelYesClickListener(View.OnClickListener listener) {
        // getCancelButton is the positive button, so this method and setOnCancelClickListener
        // overwrite each other's listener.
        Button yesButton = getCancelButton();
        if (yesButton != null) {
        	yesButton.setOnClickListener(listener);
        }
    }

    @Override
    public void setOnCancelNoClickListener(View.OnClickListener listener) {
        Button noButton = getNoButton();
        if (noButton != null) {
        	noButton.setOnClickListener(listener);
        }
    }

    @Override
    public void setOnCancelClickListener(View.OnClickListener listener) {
        Button cancelButton = getCancelButton();
        if (cancelButton != null) {
        	cancelButton.setOnClickListener(listener);
        }
    }
	
	public void setProgressNumber(String number) {
		progressNumberView.setText(number);
	}

	public TextView getMessageView() {
		return messageView;
	}

	public void setMessageView(TextView messageView) {
		this.messageView = messageView;
	}
	
	public Button getCancelButton() {
		return this.getYesButton();
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getProgressNumberView() {
		return progressNumberView;
	}

	public void setProgressNumberView(TextView progressNumberView) {
		this.progressNumberView = progressNumberView;
	}

	public Button getYesButton() {
		return this.getButtonById(BUTTON_POSITIVE);
	}
	public Button getNoButton() {
		return this.getButtonById(BUTTON_NEGATIVE);
	}
	
	public LinearLayout getConfirmButtons() {
		return confirmButtons;
	}
	
	public void setConfirmButtons(LinearLayout confirmButtons) {
		this.confirmButtons = confirmButtons;
	}
	
}
