package com.lenovo.leos.cloud.sync.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Opens and closes a group of path buttons: every child of the wrapper flies out of the wrapper's
 * top right corner (where the button that opens them sits) to its place, and back in when closing.
 */
public final class PathAnimation {

    private PathAnimation() {
    }

    /**
     * Moves every child from the corner to its place and shows it.
     */
    public static void startAnimationsIn(ViewGroup wrapper, int durationMillis) {
        int count = wrapper.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = wrapper.getChildAt(i);
            child.setVisibility(View.VISIBLE);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new TranslateAnimation(offsetX(wrapper, child), 0f,
                    offsetY(child), 0f));
            set.addAnimation(new AlphaAnimation(0f, 1f));
            set.setDuration(durationMillis);
            set.setFillAfter(true);
            child.startAnimation(set);
        }
    }

    /**
     * Moves every child back into the corner and fades it out. The listener hears the end
     * of the last child's animation; with no children it is told at once.
     */
    public static void startAnimationsOut(ViewGroup wrapper, int durationMillis,
            Animation.AnimationListener listener) {
        int count = wrapper.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = wrapper.getChildAt(i);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new TranslateAnimation(0f, offsetX(wrapper, child),
                    0f, offsetY(child)));
            set.addAnimation(new AlphaAnimation(1f, 0f));
            set.setDuration(durationMillis);
            set.setFillAfter(true);
            if (i == count - 1) {
                set.setAnimationListener(listener);
            }
            child.startAnimation(set);
        }
        if (count == 0 && listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    private static float offsetX(ViewGroup wrapper, View child) {
        return wrapper.getWidth() - child.getRight();
    }

    private static float offsetY(View child) {
        return -child.getTop();
    }
}
