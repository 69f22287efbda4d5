/*
 * Stand-in for the sliding menu UI library: a small replacement, not the original.
 * A FragmentActivity whose window holds a SlidingMenu. setContentView puts the layout into the
 * content frame above the menu. switchContent shows a
 * fragment in the content frame (replacing the one there) and closes the menu; getSavedFragment
 * returns the fragment in the content frame, including one restored after re-creation, or null.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    /** Id of the content frame, the container switchContent puts fragments in. */
    private static final int CONTENT_FRAME_ID = 0x0051d001;

    private SlidingMenu slidingMenu;
    private FrameLayout contentFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        contentFrame = new FrameLayout(this);
        contentFrame.setId(CONTENT_FRAME_ID);
        slidingMenu.setContent(contentFrame);
        super.setContentView(slidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        contentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, params);
    }

    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(CONTENT_FRAME_ID, fragment)
                .commit();
        slidingMenu.showContent();
    }

    public Fragment getSavedFragment() {
        return getSupportFragmentManager().findFragmentById(CONTENT_FRAME_ID);
    }
}
