package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * Modification of {@link ProgressBar} that uses a layer list as its progress
 * drawable and runs the animation layer while the bar is visible.
 * <li>Set secondary Progress == Progress</li>
 */
public class AnimationProgressBar extends ProgressBar {

    private static final int PROGRESS_LAYER = R.drawable.lenovo_dialog_progress_style_layer;

    private AnimationDrawable animDrawable;

    public AnimationProgressBar(Context context) {
        super(context);
        initAnimation();
    }

    public AnimationProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimation();
    }

    public AnimationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    /**
     * Every constructor calls this, so the layer list always replaces any progress drawable given
     * in XML. Layer index 2 must be an AnimationDrawable, or the cast throws during construction.
     */
    private void initAnimation() {
        // 1. get resource drawable of layer list
        LayerDrawable drawable = (LayerDrawable) getDrawable(PROGRESS_LAYER);
        // 2. set layer list as progress drawable
        setProgressDrawable(drawable);
        // 3. get animation layer for start animation
        animDrawable = (AnimationDrawable) drawable.getDrawable(2);
    }

    private Drawable getDrawable(int resourceId) {
        return super.getResources().getDrawable(resourceId);
    }

    /**
     * Secondary progress is always kept equal to progress.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // secondary progress follows progress
        super.setSecondaryProgress(progress);
    }

    /**
     * Only GONE stops the animation and only VISIBLE starts it; INVISIBLE leaves it as it was.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // start progress animation while progress bar is shown, but if progress
        // was hidden, stop animation.
        if (visibility == View.GONE) {
            stopProgressAnimation();
        } else if (visibility == View.VISIBLE) {
            startProgressAnimation();
        }
    }

    /**
     * A running animation is stopped first so that start() restarts it instead of leaving it
     * running.
     */
    public void startProgressAnimation() {
        if (animDrawable != null) {
            if (animDrawable.isRunning()) {
                animDrawable.stop();
            }
            animDrawable.start();
        }
    }

    public void stopProgressAnimation() {
        if (animDrawable != null) {
            animDrawable.stop();
        }
    }

    /**
     * Calls the super setters directly and resets both progress values to 0.
     */
    public void restore() {
        super.setProgress(0);
        super.setSecondaryProgress(0);
    }
}
