/*
 * Stand-in for the sliding menu UI library: a small replacement, not the original.
 * A FrameLayout holding a menu view behind a content view. showMenu shows the menu and hides
 * the content, showContent does the reverse, toggle switches between them; there are no touch
 * gestures or animation. While sliding is disabled, showMenu (and a toggle that would open
 * the menu) does nothing; an open menu stays open.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private boolean menuShowing;
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        menuFrame.setVisibility(View.GONE);
        addView(menuFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts view behind the content, replacing any earlier menu view. */
    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts view above the menu, replacing any earlier content view. */
    public void setContent(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (!slidingEnabled) {
            return;
        }
        menuShowing = true;
        menuFrame.setVisibility(View.VISIBLE);
        contentFrame.setVisibility(View.GONE);
    }

    public void showContent() {
        menuShowing = false;
        contentFrame.setVisibility(View.VISIBLE);
        menuFrame.setVisibility(View.GONE);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }
}
