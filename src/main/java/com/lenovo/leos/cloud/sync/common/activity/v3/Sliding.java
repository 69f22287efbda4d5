/*
 * Declares methods for toggling, enabling and querying the state of a sliding view.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

public interface Sliding {

	void toggle();

	void setSlidingEnabled(boolean b);

	boolean isSlidingEnabled();

	boolean isScrolling();

	void setPathMaskVisibility(int visibility);
	
	boolean isSlidingMenu();
	
}
